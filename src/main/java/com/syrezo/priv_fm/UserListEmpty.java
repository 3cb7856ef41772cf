/*
 * Shows the empty-state screen for a list, with a message and two buttons that open other screens.
 * The "fragment" argument picks the text and the button wiring. For favorite and friend the
 * buttons keep their inflated labels, the first goes to search and the second to SuggestedFriend.
 * For notification and conversation the buttons are relabelled and the targets swapped. Any other
 * tag leaves the text and buttons as inflated, with no click listeners.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class UserListEmpty extends Fragment {
    MainActivity            context;
    TextView                textview;
    Button                  buttonFirst;
    Button                  buttonSecond;
    String                  fragmentTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (MainActivity) getActivity();
        // Hidden as soon as the view is built, since this screen loads nothing.
        context.hideProgressBar();
        View view = inflater.inflate(R.layout.user_list_empty, null);

        Bundle mBundle = getArguments();
        if (mBundle != null) {
            fragmentTag = mBundle.getString("fragment");
        }

        textview = (TextView) view.findViewById(R.id.textview_user_list_empty);
        buttonFirst = (Button) view.findViewById(R.id.button_user_list_empty_first);
        buttonSecond = (Button) view.findViewById(R.id.button_user_list_empty_second);

        View.OnClickListener listenerSuggested = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SuggestedFriend is created fresh through runFragment, while search and
                // chatRandom are reached by tag through runFragmentByTag.
                context.runFragment(new SuggestedFriend(), "suggestedFriend", null);
            }
        };
        View.OnClickListener listenerChatRandom = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.runFragmentByTag("chatRandom", null);
            }
        };
        View.OnClickListener listenerSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.runFragmentByTag("search", null);
            }
        };

        // favorite and friend share the same button wiring and differ only in the message.
        if (fragmentTag.equals("favorite")) {
            textview.setText(context.getResources().getString(R.string.textview_user_list_empty_favorite));

            buttonFirst.setOnClickListener(listenerSearch);
            buttonSecond.setOnClickListener(listenerSuggested);
        }
        else if (fragmentTag.equals("friend")) {
            textview.setText(context.getResources().getString(R.string.textview_user_list_empty_friend));

            buttonFirst.setOnClickListener(listenerSearch);
            buttonSecond.setOnClickListener(listenerSuggested);
        }
        else if (fragmentTag.equals("notification")) {
            textview.setText(context.getResources().getString(R.string.textview_user_list_empty_notification));
            // Labels are set here so they match the swapped targets: first button to suggested,
            // second to search.
            buttonFirst.setText(context.getResources().getString(R.string.btn_go_to_suggested));
            buttonSecond.setText(context.getResources().getString(R.string.btn_go_to_search));

            buttonFirst.setOnClickListener(listenerSuggested);
            buttonSecond.setOnClickListener(listenerSearch);
        }
        else if (fragmentTag.equals("conversation")) {
            textview.setText(context.getResources().getString(R.string.textview_user_list_empty_conversation));
            buttonFirst.setText(context.getResources().getString(R.string.btn_go_to_suggested));
            buttonSecond.setText(context.getResources().getString(R.string.btn_go_to_search));

            buttonFirst.setOnClickListener(listenerSuggested);
            buttonSecond.setOnClickListener(listenerSearch);
        }

        return view;
    }
}
