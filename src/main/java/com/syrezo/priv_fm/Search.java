/*
 * Search form with a name field, gender and sort spinners and an age range seek bar; the search
 * button sends the chosen values in a Bundle to the fragment registered under the "searchResult"
 * tag. The seek bar works on positions 13 to 39, and setSeekBarValue maps each position to the age
 * shown and sent. The age strings start as "13" and "100", matching the full range before any
 * drag.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Search extends Fragment {

    MainActivity context;
    EditText name;
    Spinner spinnerGender;
    Spinner spinnerSort;
    Button btnSearch;
    JSONObject data;
    LinearLayout seekBarAge;
    ScrollView searchInput;
    TextView textViewAge;
    TextView textViewName;
    TextView textViewGender;
    TextView textViewSort;

    Bundle bundle = new Bundle();

    Handler handler = new Handler();
    Map<String, String> map = new HashMap<String, String>();
    /**
     * Seek bar positions, not ages; position 39 maps to age 100.
     */
    int minAge = 13;
    int maxAge = 39;

    String minValueAge = "13";
    String maxValueAge = "100";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = ((MainActivity) getActivity());

        context.hideProgressBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.search, null);

        name = (EditText) view.findViewById(R.id.edit_text_search);
        spinnerGender = (Spinner) view.findViewById(R.id.spinner_gender_search);
        spinnerSort = (Spinner) view.findViewById(R.id.spinner_sort_search);
        btnSearch = (Button) view.findViewById(R.id.button_search);
        seekBarAge = (LinearLayout) view.findViewById(R.id.seek_bar);
        searchInput = (ScrollView) view.findViewById(R.id.layout_search_input);
        textViewAge = (TextView) view.findViewById(R.id.textview_search_age);

        ArrayAdapter<String> adapterGender = new ArrayAdapter<String>(getActivity(), R.layout.spinner_gray,  context.getResources().getStringArray(R.array.list_search_gender));
        adapterGender.setDropDownViewResource(R.layout.spinner_dropdown);
        spinnerGender.setAdapter(adapterGender);

        ArrayAdapter<String> adapterSort = new ArrayAdapter<String>(getActivity(), R.layout.spinner_gray,  context.getResources().getStringArray(R.array.list_search_sort));
        adapterSort.setDropDownViewResource(R.layout.spinner_dropdown);
        spinnerSort.setAdapter(adapterSort);

        textViewAge.setText(getResources().getString(R.string.textview_search_title_age) + " (" + minAge + " - 100)");

        RangeSeekBar<Integer> seekBarAgeContol = new RangeSeekBar<Integer>(minAge, maxAge, getActivity());
        // Values are reported during the drag, so the label updates live.
        seekBarAgeContol.setNotifyWhileDragging(true);
        seekBarAgeContol.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

                minValueAge = setSeekBarValue(minValue);
                maxValueAge = setSeekBarValue(maxValue);

                textViewAge.setText(getResources().getString(R.string.textview_search_title_age) + " (" + minValueAge + " - " + maxValueAge + ")");

            }
        });

        seekBarAge.addView(seekBarAgeContol);

        // A stored user_gender of 1 preselects spinner item 2; any other value, including the 0
        // default, preselects item 1.
        int gender = context.getPreferences().getInt("user_gender", 0);

        if(gender == 1) spinnerGender.setSelection(2);
        else spinnerGender.setSelection(1); 

        btnSearch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    searchInput.setVisibility(View.GONE);

                    // Spinner positions are sent as ints, not the item text.
                    Integer order = spinnerSort.getSelectedItemPosition();
                    Integer searchGender = spinnerGender.getSelectedItemPosition();

                    // The same bundle field is reused on every search, so each tap overwrites the
                    // previous values.
                    bundle.putInt("search_gender", searchGender);
                    bundle.putInt("search_order", order);
                    bundle.putString("search_first_name", name.getText().toString());        
                    bundle.putString("search_age_min", minValueAge);       
                    bundle.putString("search_age_max", maxValueAge);

                    context.runFragmentByTag("searchResult", bundle);
                }
            });

        return view;

    } 

    // Maps a seek bar position to an age: 1-year steps below 30, then 5-year and 10-year steps
    private String setSeekBarValue(Integer i) {
        String value = "";

        // For example 29 gives 29, 30 gives (30-24)*5 = 30, 34 gives 50, 35 gives (35-29)*10 = 60
        // and 39 gives 100.
        if(i < 30) value = i.toString();
        else if(i < 35) value = Integer.toString((i - 24) * 5);
        else value = Integer.toString((i - 29) * 10);

        return value;
    }
}
