/*
 * Shows a settings form for the signed-in user's description, gender, birth date and country,
 * county and city, fills it from the server and posts changes back. onCreateView builds the fixed
 * spinners and fires four GET requests. Each response returns through callbackSuccess, keyed by a
 * callback id, and fills the matching field or rebuilds a location spinner. The location lists are
 * chained: choosing a country re-requests its counties, and choosing a county re-requests its
 * cities, with the loaded flags suppressing this on each spinner's first selection event. The send
 * button reads every widget, merges the values over the activity's user bundle and posts them to
 * the settings endpoint.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class UserSetting extends Fragment implements APICallbackInterface {

    /**
     * Cast in onCreate, so the fragment assumes its host is a MainActivity, which supplies the
     * user bundle, preferences, progress bar and fragment closing.
     */
    private MainActivity context;
    /**
     * Set only when sending, from the spinner position plus one.
     */
    Integer gender;
    private Spinner birthDay;
    private Spinner birthMonth;
    private Spinner birthYear;
    private Spinner generSpinner;
    private Button buttonSend;
    private EditText edittext;
    /**
     * Backing lists for the birth date spinners; setUserDate searches them by numeric value to
     * turn a stored date back into spinner positions.
     */
    private List<String> birthDayList;
    private List<String> birthMonthList;
    private List<String> birthYearList;
    private Spinner locationSpinnerCountry;
    private Spinner locationSpinnerCounty;
    private Spinner locationSpinnerCity;
    private ArrayAdapter<String> locationCounty;
    private ArrayAdapter<String> locationCity;
    private ArrayAdapter<String> locationCountry;
    /**
     * Display names backing the location adapters. ArrayAdapter keeps a reference to the list it
     * is given, so clearing one of these and calling notifyDataSetChanged empties the visible
     * spinner without a new adapter.
     */
    private ArrayList<String> listCountries = new ArrayList<>();
    private ArrayList<String> listCounties = new ArrayList<>();
    private ArrayList<String> listCities = new ArrayList<>();
    /**
     * Raw rows from the latest location responses, each a JSON array of identifier, display name
     * and preselect flag; spinner position i indexes both the row at i here and the name at i in
     * the matching list.
     */
    private JSONArray mJSONArrayCities;
    private JSONArray mJSONArrayCountry;
    private JSONArray mJSONArrayCounty;
    /**
     * Callback ids passed to APIConnect so that callbackSuccess can tell which request a response
     * answers.
     */
    private static final int CALLBACK_POST = 1;
    private static final int CALLBACK_GET_USER = 2;
    private static final int CALLBACK_GET_COUNTRY = 3;
    private static final int CALLBACK_GET_COUNTY = 4;
    private static final int CALLBACK_GET_CITY = 5;
    /**
     * countryLoaded and countyLoaded turn true on their spinner's first selection event; until
     * then a selection does not reload the next level. All three are reset in onCreateView so a
     * recreated view starts over.
     */
    private Boolean countryLoaded;
    private Boolean countyLoaded;
    private Boolean cityLoaded;

    public UserSetting() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here; onCreateView, the listeners and every callback use it.
        this.context = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        countryLoaded = false;
        countyLoaded = false;
        cityLoaded = false;
        View view = inflater.inflate(R.layout.user_setting, null);
        edittext = (EditText) view.findViewById(R.id.edit_text_contact);
        edittext.setHint(getResources().getString(R.string.edit_text_user_description));
        generSpinner = (Spinner) view.findViewById(R.id.spinner_gender);
        birthDay = (Spinner) view.findViewById(R.id.spinner_birth_day);
        birthMonth = (Spinner) view.findViewById(R.id.spinner_birth_month);
        birthYear = (Spinner) view.findViewById(R.id.spinner_birth_year);

        locationSpinnerCountry = (Spinner) view.findViewById(R.id.spinner_country);
        locationSpinnerCounty = (Spinner) view.findViewById(R.id.spinner_county);
        locationSpinnerCity = (Spinner) view.findViewById(R.id.spinner_city);

        buttonSend = (Button) view.findViewById(R.id.button_contact);
        buttonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gender list drops its first resource entry, so position p maps to gender
                // p+1; setUserGender undoes this by selecting the value minus one.
                gender = generSpinner.getSelectedItemPosition() + 1;
                // Month and day are position plus one and not zero-padded: month position 2 and
                // day position 6 give year-3-7. The day spinner runs to 31 whatever the month.
                String birthdate = birthYearList.get(birthYear.getSelectedItemPosition()) + "-" + Integer.toString(birthMonth.getSelectedItemPosition() + 1) + "-" + Integer.toString(birthDay.getSelectedItemPosition() + 1);
                int geo = 0;
                String county="";
                String country="";
                try {
                    // Index 0 of each row is the identifier. Country and county are sent as
                    // strings, and the city as an int geonameid. If a list is not loaded yet, nothing
                    // is sent, so the stored location is not overwritten with "" or 0.
                    country = mJSONArrayCountry.getJSONArray(locationSpinnerCountry.getSelectedItemPosition()).getString(0);
                    county = mJSONArrayCounty.getJSONArray(locationSpinnerCounty.getSelectedItemPosition()).getString(0);
                    geo = mJSONArrayCities.getJSONArray(locationSpinnerCity.getSelectedItemPosition()).getInt(0);
                } catch (JSONException | NullPointerException ex) {
                    Logger.getLogger(UserSetting.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
                Bundle mBundle = new Bundle();
                // Starts from the bundle returned by context.getUserBundle(), then overrides the
                // settings fields on top of it.
                mBundle.putAll(context.getUserBundle());
                mBundle.putString("user_description", edittext.getText().toString());
                mBundle.putInt("user_gender", gender);
                mBundle.putString("user_birthdate", birthdate);
                mBundle.putInt("user_geonameid", geo);
                mBundle.putString("user_county", county);
                mBundle.putString("user_country", country);

                // The reply arrives in callbackSuccess under CALLBACK_POST, which stores the
                // returned user and closes the fragment.
                APIRequest mAPIRequest = new APIRequest("POST", "settings", mBundle);
                APIConnect mAPIConnect = new APIConnect(UserSetting.this, CALLBACK_POST);
                mAPIConnect.execute(mAPIRequest);
            }
        });
//gender
        List<String> myResArrayList = Arrays.asList(getResources().getStringArray(R.array.list_search_gender));
        List<String> myResMutableList = new ArrayList<>(myResArrayList);
        // Removes the first entry of the gender resource array, so the spinner shows only the
        // remaining entries and position 0 stands for gender 1.
        myResMutableList.remove(0);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_gray, myResMutableList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        generSpinner.setAdapter(adapter);
//gender


// birth date

        //day

        birthDayList = new ArrayList<>();
        // Days 1 through 31 as strings; each position is the value minus one.
        for (int i = 1; i < 32; i++) {
            birthDayList.add(Integer.toString(i));
        }
        ArrayAdapter<String> birthDayAdapter = new ArrayAdapter<>(context, R.layout.spinner_gray, birthDayList);
        birthDayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        //day

        //month

        birthMonthList = new ArrayList<>();
        for (int i = 1; i < 13; i++) {
            birthMonthList.add(Integer.toString(i));
        }
        ArrayAdapter<String> birthMonthAdapter = new ArrayAdapter<>(context, R.layout.spinner_gray, birthMonthList);
        birthMonthAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        //month

        //year

        birthYearList = new ArrayList<>();
        // Years from twelve to ninety-nine years before the current year, newest first: for a
        // current year Y the list runs from Y-12 at position 0 down to Y-99 at position 87, 88
        // entries in all.
        for (int i = Calendar.getInstance().get(Calendar.YEAR) - 12; i > Calendar.getInstance().get(Calendar.YEAR) - 100; i--) {
            birthYearList.add(Integer.toString(i));
        }

        ArrayAdapter<String> birthYearAdapter = new ArrayAdapter<>(context, R.layout.spinner_gray, birthYearList);
        birthYearAdapter.setDropDownViewResource(R.layout.spinner_dropdown);


        //year

        birthDay.setAdapter(birthDayAdapter);
        birthMonth.setAdapter(birthMonthAdapter);
        birthYear.setAdapter(birthYearAdapter);


// birth date

        Integer userID = context.getPreferences().getInt("user_id", 0);

        // The four GETs run independently, and their callbacks may return in any order; each list
        // callback builds its own spinner, and the user callback only sets the text field and the
        // fixed spinners.
        APIRequest mAPIRequestUser = new APIRequest("GET", "user/" + Integer.toString(userID), context.getUserBundle());
        APIConnect mAPIConnectUser = new APIConnect(this, CALLBACK_GET_USER);
        mAPIConnectUser.execute(mAPIRequestUser);

        APIRequest mAPIRequestCountry = new APIRequest("GET", "countries", context.getUserBundle());
        APIConnect mAPIConnectCountry = new APIConnect(this, CALLBACK_GET_COUNTRY);
        mAPIConnectCountry.execute(mAPIRequestCountry);

        // The first county and city lists are requested without a parent filter; later ones are
        // requested per selection through the spinner listeners.
        APIRequest mAPIRequestCounty = new APIRequest("GET", "counties", context.getUserBundle());
        APIConnect mAPIConnectCounty = new APIConnect(this, CALLBACK_GET_COUNTY);
        mAPIConnectCounty.execute(mAPIRequestCounty);

        APIRequest mAPIRequestCity = new APIRequest("GET", "cities", context.getUserBundle());
        APIConnect mAPIConnectCity = new APIConnect(this, CALLBACK_GET_CITY);
        mAPIConnectCity.execute(mAPIRequestCity);

        return view;
    }

    @Override
    public void callbackError(int callbackId) {
    }

    private void setUserDescription(String description) {
        // The literal "null" is treated as blank because org.json's getString renders a JSON null
        // as that text.
        if (description.equals("null") || description.equals("")) {
            edittext.setText("");
        } else {
            edittext.setText(description);
        }
    }

    private void setUserGender(String gender) {
        if (!gender.equals("null") && !gender.equals("")) {
            // Stored gender is 1-based to match the +1 applied when sending, so gender 2 selects
            // position 1.
            Integer genderInt = Integer.parseInt(gender);
            generSpinner.setSelection(genderInt - 1);
        }
    }

    private void setUserDate(String date) {
        if (!date.equals("null") && !date.equals("")) {
            // Expects year, month and day separated by hyphens. Values are compared as integers,
            // so a zero-padded month "03" matches the list entry "3" and selects position 2. A
            // year outside the list's range leaves the year spinner unchanged.
            String[] dateArray = date.split("-");

            for (int i = 0; i < birthYearList.size(); i++) {
                if (Integer.parseInt(birthYearList.get(i)) == Integer.parseInt(dateArray[0])) {
                    birthYear.setSelection(i);
                }
            }
            if (dateArray.length > 1) {
                for (int i = 0; i < birthMonthList.size(); i++) {
                    if (Integer.parseInt(birthMonthList.get(i)) == Integer.parseInt(dateArray[1])) {
                        birthMonth.setSelection(i);
                    }
                }
                for (int i = 0; i < birthDayList.size(); i++) {
                    if (Integer.parseInt(birthDayList.get(i)) == Integer.parseInt(dateArray[2])) {
                        birthDay.setSelection(i);
                    }
                }
            }
        }
    }

    private void prepareSpinnerCountry(int mCountry) {
        locationCountry = new ArrayAdapter<>(context, R.layout.spinner_gray, listCountries);
        locationCountry.setDropDownViewResource(R.layout.spinner_dropdown);
        locationSpinnerCountry.setAdapter(locationCountry);
        locationSpinnerCountry.setSelection(mCountry);
        locationSpinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // The first selection event after the listener is attached only sets
                // countryLoaded, so the preselected country does not discard the counties already
                // requested. Each later choice empties counties and cities and requests the
                // counties of the chosen country.
                if (countryLoaded) {
                    listCounties.clear();
                    locationCounty.notifyDataSetChanged();
                    listCities.clear();
                    locationCity.notifyDataSetChanged();
                    try {
                        // Reparses the selected row from its string form and takes index 0, the
                        // identifier, to build the path counties/<identifier>.
                        String mCountryname = new JSONArray(mJSONArrayCountry.get(locationSpinnerCountry.getSelectedItemPosition()).toString()).getString(0);
                        APIRequest mAPIRequestCounty = new APIRequest("GET", "counties/" + mCountryname, context.getUserBundle());
                        APIConnect mAPIConnectCounty = new APIConnect(UserSetting.this, CALLBACK_GET_COUNTY);
                        mAPIConnectCounty.execute(mAPIRequestCounty);
                    } catch (JSONException ex) {
                        Logger.getLogger(UserSetting.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                countryLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void prepareSpinnerCounty(int mCounty) {
        locationCounty = new ArrayAdapter<>(context, R.layout.spinner_gray, listCounties);
        locationCounty.setDropDownViewResource(R.layout.spinner_dropdown);
        locationSpinnerCounty.setAdapter(locationCounty);
        locationSpinnerCounty.setSelection(mCounty);
        locationSpinnerCounty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same first-event rule as the country spinner; each later choice empties the
                // cities and requests cities/<identifier> for the chosen county.
                if (countyLoaded) {
                    listCities.clear();
                    locationCity.notifyDataSetChanged();
                    try {
                        String mCountyname = new JSONArray(mJSONArrayCounty.get(locationSpinnerCounty.getSelectedItemPosition()).toString()).getString(0);
                        APIRequest mAPIRequestCity = new APIRequest("GET", "cities/" + mCountyname, context.getUserBundle());
                        APIConnect mAPIConnectCity = new APIConnect(UserSetting.this, CALLBACK_GET_CITY);
                        mAPIConnectCity.execute(mAPIRequestCity);
                    } catch (JSONException ex) {
                        Logger.getLogger(UserSetting.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                countyLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Unlike the other two levels, the city spinner gets no listener; its selection is read
     * directly when sending.
     */
    private void prepareSpinnerCity(int mCity, String mCityName) {
        locationCity = new ArrayAdapter<>(context, R.layout.spinner_gray, listCities);
        locationCity.setDropDownViewResource(R.layout.spinner_dropdown);
        locationSpinnerCity.setAdapter(locationCity);
        locationSpinnerCity.setSelection(mCity);
    }

    @Override
    public void callbackSuccess(int callbackId, APIResponse mAPIResponse) {
        switch (callbackId) {
            case CALLBACK_POST:
                try {
                    // Hands the returned user object to the activity; the fragment is closed even
                    // if reading it fails.
                    context.setUser(mAPIResponse.getDataObject());
                } catch (JSONException ex) {
                    Logger.getLogger(UserSetting.class.getName()).log(Level.SEVERE, null, ex);
                }
                context.closeFragment();
                break;
            case CALLBACK_GET_USER:
                try {
                    // Description, date and gender are read in turn, so a missing key throws and
                    // skips the fields after it.
                    String description = mAPIResponse.getDataObject().getString("user_description");
                    setUserDescription(description);
                    String date = mAPIResponse.getDataObject().getString("user_birthdate");
                    setUserDate(date);
                    String gender = mAPIResponse.getDataObject().getString("user_gender");
                    setUserGender(gender);
                } catch (JSONException ex) {
                    Logger.getLogger(UserSetting.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            case CALLBACK_GET_COUNTRY:
                // Only the country response hides the progress bar.
                context.hideProgressBar();
                // Position of the row whose third element parses to 1; the last such row wins, and
                // position 0 is used when none is flagged.
                int mCountryPosition = 0;
                try {
                    listCountries.clear();
                    mJSONArrayCountry = mAPIResponse.getDataArray();
                    for (int i = 0; i < mJSONArrayCountry.length(); i++) {
                        JSONArray element = new JSONArray(mJSONArrayCountry.get(i).toString());
                        listCountries.add(element.getString(1));
                        if (Integer.parseInt(element.getString(2)) == 1) {
                            mCountryPosition = i;
                        }
                    }
                    prepareSpinnerCountry(mCountryPosition);
                } catch (Exception ex) {
                    Logger.getLogger(UserSetting.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            case CALLBACK_GET_COUNTY:
                // Same row format and preselection rule as countries. Runs for the initial
                // unfiltered request and again for each country change, building a new adapter
                // each time.
                int mCountyPosition = 0;
                try {
                    listCounties.clear();
                    mJSONArrayCounty = mAPIResponse.getDataArray();
                    for (int i = 0; i < mJSONArrayCounty.length(); i++) {
                        JSONArray element = new JSONArray(mJSONArrayCounty.get(i).toString());
                        listCounties.add(element.getString(1));
                        if (Integer.parseInt(element.getString(2)) == 1) {
                            mCountyPosition = i;
                        }
                    }
                    prepareSpinnerCounty(mCountyPosition);
                } catch (Exception ex) {
                    Logger.getLogger(UserSetting.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            case CALLBACK_GET_CITY:
                int mCityPosition = 0;
                // Same rule as the other levels, but it also records the identifier of the flagged
                // row along with its position.
                String mCityName = null;
                try {
                    listCities.clear();
                    mJSONArrayCities = mAPIResponse.getDataArray();
                    for (int i = 0; i < mJSONArrayCities.length(); i++) {
                        JSONArray element = new JSONArray(mJSONArrayCities.get(i).toString());
                        listCities.add(element.getString(1));
                        if (Integer.parseInt(element.getString(2)) == 1) {
                            mCityPosition = i;
                            mCityName = element.getString(0);
                        }
                    }
                    prepareSpinnerCity(mCityPosition, mCityName);
                } catch (Exception ex) {
                    Logger.getLogger(UserSetting.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
        }
    }

}
