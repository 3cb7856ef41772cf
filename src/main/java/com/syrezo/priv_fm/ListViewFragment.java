/*
 * A ListFragment that shows its own list of ListViewObject rows through ListViewAdapter. The three
 * flags are copied into the adapter in onCreateView, so they must be set before the view is built.
 * Items arrive through addItem, taps go to each item's own listener, and loadCompleted hides the
 * progress bars when loading ends. An optional extra view is added into the layout's
 * RelativeLayout.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ListViewFragment extends ListFragment
{

    MainActivity context;
    ListView listView;
    ProgressBar progressbarNextPage;
    
    View view;
    ListViewAdapter adapter;
    API api = new API();
    List<ListViewObject> list = new ArrayList<ListViewObject>();
    String url;
    
    boolean autoscroll = false;
    boolean allowEmoticons  = false;
    boolean allowLinkify    = true;

    private View extraView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context     = (MainActivity) getActivity();
    }
    
    void addItem(ListViewObject object) {
        list.add(object);
        
        if (autoscroll) {
            
            // Posted so the scroll runs after the list has laid out the new row. It needs
            // onCreateView to have run, since listView is read here.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(listView.getCount() - 1);
                }
            });
        }
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.listview, null);
        listView = (ListView) view.findViewById(android.R.id.list);
        
        progressbarNextPage = (ProgressBar) view.findViewById(R.id.progressbarListView);
        
        adapter = new ListViewAdapter(context, android.R.layout.simple_list_item_1, list);
        adapter.setAllowLinkify(allowLinkify);
        adapter.setAllowEmoticons(allowEmoticons);
        
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (extraView != null) {
            // Added only when it has no parent, because addView throws for a view that is already
            // attached.
            if (extraView.getParent() == null) { 
                RelativeLayout item = (RelativeLayout) view.findViewById(R.id.listview_parent);
                item.addView(extraView);
            }
        }
    }

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        OnClickListener listener = list.get(position).getOnClickListener();
        // Items without a listener ignore the tap.
        if (listener != null) {
            listener.onClick(v);
        }
    }

    public void setExtraView(View view) {
        extraView = view;
    }

    void loadCompleted() {
        
        // The bar is null when the view was never built.
        if (progressbarNextPage!=null)
            progressbarNextPage.setVisibility(View.GONE);

        context.hideProgressBar();
    }

}
