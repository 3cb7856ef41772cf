/*
 * Hosts every screen of the app as a fragment swapped into one content frame, with a navigation
 * drawer and an action bar whose state follows the active fragment tag. onCreate builds the layout
 * through prepareView and prepareActionBar, then picks the first screen from stored preferences:
 * instructions, login, setup checklist, conversations, or a tag passed in the launching intent's
 * extras. Each screen change goes through runFragment, which hides the keyboard, sets orientation,
 * lets setFragmentOptions show or hide the bar and drawer, commits a replace onto the back stack
 * and records lastFragmentTag. For a logged-in user it then starts NotificationCountTask, whose
 * result fills drawer counters and the action-bar badge. User state lives in one private
 * SharedPreferences file, written by setUser and read by the checks that decide routing.
 */
package com.syrezo.priv_fm;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    

    /**
     * Set in onCreate from the application object; runFragment sends a screen hit through it on
     * every switch, so runFragment must not run before onCreate has set it.
     */
    public Tracker t;            //Google Analytics tracker
    /**
     * Display size in pixels, refreshed by reloadConfiguration at start-up and on each
     * configuration change; windowWidth drives the title format and getAllowedPhotoSize.
     */
    public int                  windowHeight;
    public int                  windowWidth;
    /**
     * Read from the drawer_size dimension in prepareActionBar.
     */
    public int                  drawerSize;
    public ActionBar            actionBar;
    /**
     * Written by runFragment and closeFragment; onKeyDown and onConfigurationChanged branch on it.
     * It stays null until the first fragment runs.
     */
    public String               lastFragmentTag = null;                                             //current fragment tag
    /**
     * Created in onCreate with this activity.
     */
    public Sound                sound;

    /**
     * Drawer menu items keyed by list position. Loops over it read keys 0 to size() - 1, so keys
     * must stay dense from 0. Filled from the list_drawer_menu array and extended by
     * conversationListener.
     */
    Map<Integer, DrawerListItem> drawerListMap = new HashMap<>();
    /**
     * Created when the activity object is constructed, so it is bound to the thread that builds
     * the activity.
     */
    Handler                     handler = new Handler();
    /**
     * Cache directory, set in onCreate.
     */
    File                        outputDir;
    ImageView                   progressBarImageView;
    PopupWindow                 popupWindow;
    ImageView                   userAvatar;
    ImageView                   userAvatarBackground;                                                      //user image view
    Bitmap                      avatar = null;                                                      //user avatar
    ListView                    drawerList;                                                         //drawer list
    /**
     * Each tag names a fragment in its transaction and back-stack entry, and also forms the string
     * resource name "fragment_title_" + tag in setFragmentOptions, so any tag that is shown needs
     * such a resource.
     */
    static final String         FRAGMENT_CHAT_CONVERSATION = "chatConversation";
    static final String         FRAGMENT_CHAT_RANDOM = "chatRandom";
    static final String         FRAGMENT_CHECKLIST = "checklist";
    static final String         FRAGMENT_CONTACT = "contact";
    static final String         FRAGMENT_CONVERSATION = "conversation";
    static final String         FRAGMENT_FAVORITE = "favorite";
    static final String         FRAGMENT_FRIEND = "friend";
    static final String         FRAGMENT_INSTRUCTION = "instruction";
    static final String         FRAGMENT_JOIN = "join";
    static final String         FRAGMENT_LIST_VIEW_TAB_FAVORITE = "listViewTabFavorite";
    static final String         FRAGMENT_LIST_VIEW_TAB_FRIEND = "listViewTabFriend";
    static final String         FRAGMENT_LOGIN = "login";
    static final String         FRAGMENT_NOTIFICATION = "notification";
    static final String         FRAGMENT_ONLINE = "online";
    static final String         FRAGMENT_SEARCH = "search";
    static final String         FRAGMENT_SEARCH_RESULT = "searchResult";
    static final String         FRAGMENT_SETTING = "setting";
    static final String         FRAGMENT_SUGGESTED_FRIEND = "suggestedFriend";
    static final String         FRAGMENT_USER_BROWSER = "userBrowser";
    static final String         FRAGMENT_USER_INFO = "userInfo";
    static final String         FRAGMENT_USER_LIST_EMPTY = "userListEmpty";
    static final String         FRAGMENT_USER_PANEL_TABS = "userPanelTabs";
    static final String         FRAGMENT_USER_PANEL = "userPanel";
    static final String         FRAGMENT_USER_SETTING = "userSetting";
    /**
     * Prefix for the Log.d tags written by this class.
     */
    static final String         logTag = "xxx ";
    private DrawerListAdapter   drawerListAdapter;
    private View                drawerHeader;                                                       //drawer header
    private FrameLayout         frameLayout;                                                        //Content Frame Layout
    private FragmentManager     fragmentManager;                                                    //Fragment Manager
    private Button              notificationBadge;                                                  //notification badge
    private LinearLayout        progressBar;                                                        //progress bar
    private RelativeLayout      parentLayout;                                                       //Main Parent Layout
    /**
     * True on tablets with the static drawer layout. The drawer then stays open and cannot be
     * toggled, and setDrawerVisibility shifts the content instead.
     */
    private boolean             isDrawerLocked = false;                                             //Drawer lock
    /**
     * Left margin of the content parent as the layout defines it, captured once in
     * prepareActionBar before setDrawerVisibility can set it to zero; used to restore the margin
     * later.
     */
    private int                 drawerLeftMargin;                                                   //Drawer left margin
    DrawerLayout                drawerLayout;                                                       //Drawer
    /**
     * Zero means the photo_size resource has not been read yet; getAllowedPhotoSize caches it
     * here.
     */
    private int                 allowedPhotoSize = 0;                                               //allowed photo size
    /**
     * Null until prepareActionBar creates it, which is why onPostCreate, onConfigurationChanged
     * and onOptionsItemSelected check it first.
     */
    private ActionBarDrawerToggle drawerToggle;                                                     //Drawer Toggle
    
     @Override
    protected void onPause() {
        super.onPause();
        
    }

    /**
     * Tablet rozpoznávání
     * @return 
     */
    public boolean isTablet() {
        // Masks the screen-size bits of the configuration; large and extra-large layouts both
        // compare as at least SCREENLAYOUT_SIZE_LARGE and count as tablet.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * View příprava
     */
    void prepareView() {
        // Runs once from onCreate. Window size is read before the layout is set so
        // setFragmentOptions has windowWidth ready, and on tablets isDrawerLocked is set before
        // prepareActionBar reads it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                       //Screen zůstane zapnutý
        reloadConfiguration();
        if (isTablet()) {
            // Tablets are held in landscape and get the layout with the always-visible drawer;
            // phones follow the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isDrawerLocked = true;
            setContentView(R.layout.main_static_drawer);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            setContentView(R.layout.main);
        }
        prepareActionBar();
        progressBar = (LinearLayout) findViewById(R.id.progressbar);
        progressBarImageView = (ImageView) findViewById(R.id.progressbar_imageview);
        // showProgressBar casts this background to AnimationDrawable, so custom_loader has to stay
        // a frame animation.
        progressBarImageView.setBackgroundResource(R.drawable.custom_loader);
    }

    /**
     * Google anylatics
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Google analytics
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /*
     |--------------------------------------------------------------------------
     | onCreate
     |--------------------------------------------------------------------------
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The tracker comes from the application object; one app view is recorded for the activity
        // here and one screen view per fragment in runFragment.
        MainApplication mApplication = (MainApplication) getApplication();
        t = mApplication.getTracker(MainApplication.TrackerName.APP_TRACKER);

        t.setScreenName("MainActivity");
        t.send(new HitBuilders.AppViewBuilder().build());

        outputDir = getCacheDir();
        fragmentManager = getSupportFragmentManager();

        sound = new Sound(this);

        // Must come before any runFragment call, because runFragment uses the action bar, drawer
        // and progress bar that prepareView and prepareActionBar look up.
        prepareView();

        /*
            Instruction or fragment by ID
         */
        if (!getPreferences().getBoolean("instruction_completed", false)) {
            // Until instruction_completed is stored, by setInstructionCompleted or by setUser's
            // logout path, every start shows only the instruction screen.
            runFragment(new Instruction(), FRAGMENT_INSTRUCTION, null);
        } else {
            // Every path below this point starts with the progress bar hidden; runFragment shows
            // it again for the screen it opens.
            hideProgressBar();
            if (checkLoggedIn()) {

                // open_app counts launches by a logged-in user. The rating prompt shows when the
                // count before this launch is a positive multiple of 20, e.g. 20 or 40, and never
                // at 0. setUser resets the count to 0 on login.
                if ((getPreferences().getInt("open_app", 0) % 20 == 0) && (getPreferences().getInt("open_app", 0) > 0)) {
                    Helper.rating(this);
                }
                SharedPreferences.Editor edit = getPreferences().edit();
                edit.putInt("open_app", getPreferences().getInt("open_app", 0) + 1);
                edit.commit();

                // A launch intent carrying a "fragment" extra opens that screen directly with all
                // extras as its arguments; the return skips gcm.register and the default choice
                // below.
                Intent mIntent = getIntent();
                Bundle mBundle = mIntent.getExtras();
                if (mBundle != null) {
                    String fragmentTag = mBundle.getString("fragment");
                    if (fragmentTag != null) {
                        Bundle fragmentBundle = new Bundle();
                        fragmentBundle.putAll(mBundle);
                        // runFragmentByTag throws UnsupportedOperationException for a tag it does
                        // not handle, so the sender must use one of the FRAGMENT_ constants listed
                        // there.
                        runFragmentByTag(fragmentTag, fragmentBundle);
                        mBundle.clear();
                        return;
                    }
                }

                gcm.register();

                // A user missing age, country or avatar lands on the checklist; only a complete
                // profile goes to the conversation list.
                if (isUserDataCompleted() && isAvatarAdded()) {
                    runFragment(new Conversation(), FRAGMENT_CONVERSATION, mBundle);
                } else {
                    runFragment(new Checklist(), FRAGMENT_CHECKLIST, mBundle);
                }
            } else {
                // Without a stored user_id the login screen runs.
                runFragment(new Login(), FRAGMENT_LOGIN, null);
            }
        }
    }                                                                                               /*
        Po připojení k wifi
    */
    private static final Integer BACK_FROM_WIFI = 112;                                              //ID ukončení wifi
    /**
     * A result with request code BACK_FROM_WIFI recreates the activity, so onCreate runs its whole
     * start-up routing again; other results go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BACK_FROM_WIFI) {
            recreate();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     |--------------------------------------------------------------------------
     | User management
     |--------------------------------------------------------------------------
     */

    /* 
        Kontrola zda je uzivatel prihlasen
    */
    boolean checkLoggedIn() {
        // Login state is only a nonzero user_id in preferences: setUser with JSON stores it and
        // setUser(null) clears it.
        return (getPreferences().getInt("user_id", 0) != 0);
    }

    /*
     |--------------------------------------------------------------------------
     | Image management
     |--------------------------------------------------------------------------
     */

    /* 
        Nacita uzivatelovi avatar do bocniho panelu
    */
    void loadUserAvatar() {
        // Needs drawerHeader, which prepareActionBar inflates, so this works only after that. The
        // download runs in ImageTask; a missing URL falls back to the default avatar there.
        userAvatar = (ImageView) drawerHeader.findViewById(R.id.imageview_drawer_avatar);
        userAvatarBackground = (ImageView) drawerHeader.findViewById(R.id.imageview_drawer_avatar_background);

        new ImageTask(userAvatar, userAvatarBackground, getPreferences().getString("user_avatar_url_small", null)).execute();
    }

    /* 
        Uzivatel nastavil vsechny potrebne informace (vek a stát)
    */
    boolean isUserDataCompleted() {
        // Age and country must both be stored and positive; a stored 0 counts as missing.
        return getPreferences().contains("user_country_iso_numeric")
                && getPreferences().contains("user_age")
                && getPreferences().getInt("user_age", 0) > 0
                && getPreferences().getInt("user_country_iso_numeric", 0) > 0;
    }

    /* 
        Container has user avatara
    */
    boolean isAvatarAdded() {
        // setUser stores the avatar URL through JSONObject.getString, which turns a JSON null into
        // the text "null", so that text is treated as no avatar.
        return getPreferences().contains("user_avatar_url_small")
                && !getPreferences().getString("user_avatar_url_small", null).equals(null)
                && !getPreferences().getString("user_avatar_url_small", null).equals("null");
    }

    /*
     |--------------------------------------------------------------------------
     | Action bar
     |--------------------------------------------------------------------------
     */
    private void prepareActionBar() {
        LayoutInflater mInflater = getLayoutInflater();

        actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.app_name));

        parentLayout = (RelativeLayout) findViewById(R.id.content_parent);
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // This header becomes list position 0 once added below, so selectItem treats position 0 as
        // the avatar and shifts menu positions down by one when reading the adapter.
        drawerHeader = mInflater.inflate(R.layout.drawer_header, null);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // Read before setDrawerVisibility below can change the margin, so it keeps the layout's
        // own value.
        drawerLeftMargin = ((ViewGroup.MarginLayoutParams) parentLayout.getLayoutParams()).leftMargin;
        drawerSize = (int) getResources().getDimension(R.dimen.drawer_size);

        if (isTablet()) {
            // The tablet layout marks a pinned drawer by giving the content a left margin equal to
            // drawer_size; prepareView already sets the flag on tablets, so this is a second route
            // to true.
            if (drawerLeftMargin == (int) getResources().getDimension(R.dimen.drawer_size)) {
                isDrawerLocked = true;
            }
        }

        // A logged-out user gets no room for the drawer and no avatar request.
        if (checkLoggedIn()) {
            setDrawerVisibility(true);
            loadUserAvatar();
        } else {
            setDrawerVisibility(false);
        }

        // Set the adapter for the list view
        String mMenuOptionsString[] = getResources().getStringArray(R.array.list_drawer_menu);
        // Items are keyed 0 to n - 1 in array order, which gives the dense keys later loops over
        // drawerListMap expect.
        for (int i = 0; i < mMenuOptionsString.length; i++) {
            DrawerListItem element = new DrawerListItem(this, mMenuOptionsString[i]);
            drawerListMap.put(i, element);
        }

        // set a custom header to the list
        drawerList.addHeaderView(drawerHeader);
        // create the array adapter and pass the data to it.
        drawerListAdapter = new DrawerListAdapter(this, drawerListMap);
        // set the custom array adapter to the listview
        drawerList.setAdapter(drawerListAdapter);

        // Set the list's click listener
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The toggle drives the home button only when the drawer can slide. A pinned drawer is
        // opened once and locked open, and the toggle is never attached as its listener.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name);

        if (!isDrawerLocked) {
            drawerLayout.setDrawerListener(drawerToggle);
        } else {
            drawerLayout.openDrawer(drawerList);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }
        
        
        
    }

    /**
     * Adds a drawer shortcut for a chat partner and stops if any item already carries a bundle
     * with the same guest_id; opening chat with guest_id 7 twice therefore adds one entry.
     * newBundle must not be null, since getInt is called on it. The loop relies on dense keys from
     * 0.
     */
    private void conversationListener(Bundle newBundle) {
        for (int i = 0; i < drawerListMap.size(); i++) {
            if (drawerListMap.get(i).getBundle() != null && (drawerListMap.get(i).getBundle().getInt("guest_id") == newBundle.getInt("guest_id"))) {
                return;
            }
        }

        String guestFirstName = newBundle.getString("guest_first_name");
        
        // The item is a level 1 entry titled with the partner's first name; it goes with key 2 to
        // Helper.putValueToHashMap, and the map that call returns replaces the drawer items.
        DrawerListItem element = new DrawerListItem(this, FRAGMENT_CHAT_CONVERSATION);
        element.setTitle(guestFirstName);
        element.setBundle(newBundle);
        element.setLevel(1);

        Map<Integer, DrawerListItem> tmpDrawerListMap = Helper.putValueToHashMap(drawerListMap, 2, element);
        refreshDrawerListMap(tmpDrawerListMap);
    }

    /*
         Nahrazení položek drawer listu a obnovení adaptéru
     */
    public void refreshDrawerListMap(Map<Integer, DrawerListItem> tmpDrawerListMap) {
        // Contents are replaced inside the existing map instead of assigning a new one, so
        // drawerListAdapter, which was built with this map, works on the new items; both notify
        // calls then make the list redraw.
        drawerListMap.clear();
        drawerListMap.putAll(tmpDrawerListMap);
        drawerListAdapter.notifyDataSetChanged();
        drawerListAdapter.notifyDataSetInvalidated();
    }

    /**
     * Nastavuje uživatelské informace
     * ---Odhlášení
     * @param userJSON
     */
    void setUser(JSONObject userJSON) {
        // A null argument means logout. Logout wipes all preferences but keeps the last email for
        // the login form, and marks instructions done only when an email was stored, so someone
        // who has logged in before skips the instruction screen. The first commit writes the wipe;
        // the puts that follow go through the same editor in a second commit.
        SharedPreferences.Editor edit = getPreferences().edit();
        if (userJSON == null) {
            String lastEmail = getPreferences().getString("user_email", "");
            Boolean instructionComplete = false;
            if (!lastEmail.equals("")) {
                instructionComplete = true;
            }
            edit.clear();
            edit.commit();
            // on logout set just email field with email from last logins
            edit.putString("user_email", lastEmail);
            edit.putBoolean("instruction_completed", instructionComplete);
            edit.commit();
            
        } else {
            try {

                // Login copies each profile field from the JSON and resets open_app so the rating
                // prompt counts launches from this login. A missing or mistyped field throws
                // JSONException, which is only logged; commit is the last step in the try, so
                // nothing from such a call is written.
                edit.putInt("user_id", userJSON.getInt("user_id"));
                edit.putString("user_email", userJSON.getString("user_email"));
                edit.putString("user_password", userJSON.getString("user_password"));
                edit.putString("user_first_name", userJSON.getString("user_first_name"));
                edit.putString("user_last_name", userJSON.getString("user_last_name"));
                edit.putString("user_avatar_url_small", userJSON.getString("user_avatar_url_small"));
                edit.putString("user_avatar_url_medium", userJSON.getString("user_avatar_url_medium"));
                edit.putString("user_avatar_url_large", userJSON.getString("user_avatar_url_large"));
                edit.putInt("user_gender", userJSON.getInt("user_gender"));
                edit.putString("user_country", userJSON.getString("user_country"));
                edit.putString("user_city", userJSON.getString("user_city"));
                edit.putInt("user_country_iso_numeric", userJSON.getInt("user_country_iso_numeric"));
                edit.putInt("user_age", userJSON.getInt("user_age"));
                edit.putInt("open_app", 0);
                edit.commit();
                // Reloads the drawer avatar from the newly stored small avatar URL.
                loadUserAvatar();
                
            } catch (JSONException e) {
                Log.d(logTag + MainActivity.class.getSimpleName() + " setUser", e.toString());
            }
        }
    }
    
    /**
     * Built in a field initializer with this activity, before onCreate runs; onCreate calls
     * register only for a logged-in user whose intent carries no fragment extra.
     */
    GCM gcm = new GCM(this);
    public Bundle getUserBundle() {                                                                       
        // app_version is added when the package info is found; email and password are added only
        // when an email is stored. After logout only the email survives, so user_password is then
        // put as null.
        Bundle userBundle = new Bundle();
        try {
            userBundle.putString("app_version", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        if (getPreferences().contains("user_email")) {
            userBundle.putString("user_email", getPreferences().getString("user_email", null));
            userBundle.putString("user_password", getPreferences().getString("user_password", null));
        }
        return userBundle;
    }
                  
    /*
     |--------------------------------------------------------------------------
     | View management
     |--------------------------------------------------------------------------
     */
    public void setInstructionCompleted() {
        // Keeps onCreate from showing the instruction screen on later starts.
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("instruction_completed", true);
        edit.commit();
    }

    /**
     * Sdílené nastavení aplikace
     * @return
     */
    public SharedPreferences getPreferences() {
        // All user and app state in this class lives in this one private file, named after the
        // class.
        return getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
    }
    

    /**
     * ---Aktualizace
     */
    void reloadConfiguration() {
        // Default display size in pixels; rotation swaps width and height, so
        // onConfigurationChanged calls this again.
        windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        windowHeight = getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Zavření
     */
    public void closeFragment() {
        // With one entry or none this does nothing; onKeyDown handles the last entry itself.
        // popBackStack is queued and runs later, so the count still includes the entry being
        // removed and index count - 2 is the entry that becomes current. For a stack A, B, C the
        // count is 3 and index 1 gives B.
        if (fragmentManager.getBackStackEntryCount() > 1) {

            fragmentManager.popBackStack();

            // get tag of current fragment (to refresh)
            FragmentManager.BackStackEntry fragment = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2);
            String tag = fragment.getName();
            // The entry's name is the tag runFragment passed to addToBackStack, so bar, drawer and
            // title follow the screen being returned to.
            lastFragmentTag = tag;

            // we want refresh current fragment
            setFragmentOptions(tag);
        }
    }

    /**
     * Zobrazení progress baru
     */
    public void showProgressBar() {
        // Posting defers the start until the pending layout pass has run and the view is attached,
        // so the frame animation starts on a laid-out view.
        progressBar.setVisibility(View.VISIBLE);
        progressBarImageView.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) progressBarImageView.getBackground();
                frameAnimation.start();
            }
        });
    }

    /**
     * Skrití
     */
    public void hideProgressBar() {
        // progressBar is null before prepareView has found it, hence the check.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronizace drawer list
     * @param savedInstanceState
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            // Aligns the toggle's indicator with the drawer's open state after state restore.
            drawerToggle.syncState();
        }
    }

    /**
     * Restartování
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Width and height are re-read first; only the user panel is rebuilt on a configuration
        // change, other screens keep their views.
        reloadConfiguration();

        if (lastFragmentTag != null && lastFragmentTag.equals(FRAGMENT_USER_PANEL)) {
            refreshFragment(lastFragmentTag);
        }
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Akční lišta
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Výběr položky
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // The drawer toggle gets first chance at each item, which lets the home button open the
        // drawer; items it does not take fall to the switch.
        if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.action_share:
                    // Share text is built from the stored user_id and first name, which default to
                    // 0 and the empty string if missing.
                    String shareBodyText = "https://profiles.example/profile/" + getPreferences().getInt("user_id", 0) + "@" + getPreferences().getString("user_first_name", "");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.text_share_profil)));
                    break;
                case R.id.action_search:
                    runFragment(new Search(), FRAGMENT_SEARCH, null);
                    break;
                case R.id.action_notification:
                    // The notification item toggles the drawer, where the per-item counts are
                    // shown.
                    if (drawerLayout.isDrawerOpen(drawerList)) {
                        drawerLayout.closeDrawer(drawerList);
                    } else {
                        drawerLayout.openDrawer(drawerList);
                    }
                    retVal = super.onOptionsItemSelected(item);
                    break;
                default:
                    retVal = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return retVal;
    }

    /**
     * Tlačítko listener
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass is called first and its result ignored; only the menu-key drawer toggle
        // returns true, every other path returns false.
        super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:                                                                 //OPEN DRAWER
                // The menu key toggles the drawer only for a logged-in user with a complete
                // profile and an unpinned drawer; otherwise it falls through to false.
                if (checkLoggedIn() && isUserDataCompleted()) {
                    if (!isDrawerLocked) {
                        if (drawerLayout.isDrawerOpen(drawerList)) {
                            drawerLayout.closeDrawer(drawerList);
                        } else {
                            drawerLayout.openDrawer(drawerList);
                        }
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK:                                                                 //CLOSE
                // when you are on userListEmpty fragment exit app
                if ((lastFragmentTag != null && lastFragmentTag.equals(FRAGMENT_USER_LIST_EMPTY))) {
                    // On the empty user list screen Back empties the back stack and ends the
                    // activity.
                    clearBackStack();
                    finish();
                    break;
                }
                // otherwise close current fragment
                if (fragmentManager.getBackStackEntryCount() > 1) {
                    // With more than one entry closeFragment returns to the previous screen; at
                    // the last entry the activity's own Back handling runs and the activity
                    // finishes.
                    closeFragment();
                } else {
                    super.onBackPressed();
                    finish();
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                // FRAGMENT_SEARCH
                if (lastFragmentTag.equals(FRAGMENT_SEARCH) == false) {
                    // The search and camera keys open search and settings unless that screen is
                    // already current.
                    runFragment(new Search(), FRAGMENT_SEARCH, Bundle.EMPTY);
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
                // FRAGMENT_SETTINGS
                if (lastFragmentTag.equals(FRAGMENT_SETTING) == false) {
                    runFragment(new Setting(), FRAGMENT_SETTING, Bundle.EMPTY);
                }
                break;
        }

        return false;
    }

    /**
     * Nastavení akční lišty a draweru podle fragmentu
     * @param tag
     */
    void setFragmentOptions(String tag) {
        /*
         * HIDE DRAWER AND ACTION BAR
         */
        if (tag.equals(FRAGMENT_LOGIN) || tag.equals(FRAGMENT_JOIN) || tag.equals(FRAGMENT_INSTRUCTION) || tag.equals(FRAGMENT_CHECKLIST)) {
            // The four start-up screens (login, join, instruction, checklist) run without action
            // bar and drawer; every other tag shows both.
            setActionBarState(false, false);
            setDrawerState(false);
            setDrawerVisibility(false);
        } else {
            setActionBarState(true, true);
            setDrawerState(true);
            setDrawerVisibility(true);
        }

        /*
         * SET APP TITLE FOR LARGE SCREEN
         */
        if (windowWidth > 640) {
            // The title resource is found by the name "fragment_title_" + tag, so tag "search"
            // uses fragment_title_search. Wider than 640 pixels, the title becomes the app name, "
            // | " and that fragment title; narrower screens show the fragment title alone.
            actionBar.setTitle(getResources().getString(R.string.app_name) + " | " + getResources().getString(Helper.getResourceIdByString("fragment_title_" + tag, R.string.class)));
        } else {
            actionBar.setTitle(getResources().getString(Helper.getResourceIdByString("fragment_title_" + tag, R.string.class)));
        }
    }

    /**
     * Remove all fragments from backstack
     */
    void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Nastavení stavu drawer
     * ---Zavřeno/Otevřeno
     * @param state
     */
    void setDrawerState(boolean state) {
        // A pinned drawer is left alone; otherwise the drawer is closed first and then either
        // unlocked with its list enabled, or locked closed with its list disabled.
        if (!isDrawerLocked) {
            drawerLayout.closeDrawer(drawerList);
            if (state) {
                drawerList.setEnabled(true);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerList.setEnabled(false);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Stav akční lišty
     * @param state
     * @param clickable
     */
    void setActionBarState(boolean state, boolean clickable) {
        if (state) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
        // A pinned drawer cannot be toggled, so the home button stays off whatever the caller asks
        // for.
        if (isDrawerLocked) {
            clickable = false;
        }
        getActionBar().setDisplayHomeAsUpEnabled(clickable);
        getActionBar().setHomeButtonEnabled(clickable);
    }

    /**
     * Viditelnost drawer list
     * ---Odsazení na levo
     * @param visibility
     */
    void setDrawerVisibility(boolean visibility) {
        // Only the pinned tablet drawer needs this: content is shifted right by drawerLeftMargin
        // to sit beside the drawer, or set to 0 to take the full width when the drawer is hidden.
        if (isDrawerLocked) {
            ViewGroup.MarginLayoutParams marginParams;
            marginParams = (ViewGroup.MarginLayoutParams) parentLayout.getLayoutParams();

            if (visibility) {
                marginParams.setMargins(drawerLeftMargin, 0, 0, 0);
            } else {
                marginParams.setMargins(0, 0, 0, 0);
            }
            parentLayout.setLayoutParams(marginParams);
        }
    }

    /**
     * Akční lišta
     * ---Nastavení
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The badge item starts hidden and shows only when notificationNotSeen is positive;
        // NotificationCountTask sets that count and calls invalidateOptionsMenu, which runs this
        // method again.
        MenuItem item = menu.findItem(R.id.action_notification);

        if (item != null) {
            item.setVisible(false);
        }

        notificationBadge = (Button) item.getActionView().findViewById(R.id.notification_count);

        if (notificationNotSeen > 0) {
            item.setVisible(true);
            // The badge shows the total, e.g. 3 other notifications and 2 chats give "5"; clicking
            // it toggles the drawer.
            notificationBadge.setText(Integer.toString(notificationNotSeen));
            notificationBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawerLayout.isDrawerOpen(drawerList)) {
                        drawerLayout.closeDrawer(drawerList);
                    } else {
                        drawerLayout.openDrawer(drawerList);
                    }
                }
            });
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     |--------------------------------------------------------------------------
     | Fragment management
     |--------------------------------------------------------------------------
     */
    /**
     * Run fragment by fragment mánager
     * @param newFragment
     * @param tag
     * @param args
     */
    public void runFragment(Fragment newFragment, String tag, Bundle args) {

        Log.d(logTag + MainActivity.class.getSimpleName() + " runFragment", tag);
        
        // The progress bar is shown on every switch and stays visible until hideProgressBar is
        // called.
        showProgressBar();

        // Google analytics
        t.setScreenName("Fragment:" + tag);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Hides the soft keyboard of the focused view so it does not stay open over the new
        // screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Instruction is the only screen forced to portrait; every other screen returns to
        // landscape on tablets and to the sensor on phones.
        if (tag.equals(FRAGMENT_INSTRUCTION)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        // Update action bar and drawer for the new fragment
        setFragmentOptions(tag);

        // Opening a chat adds its drawer shortcut, so args must be non-null here and carry
        // guest_id.
        if (tag.equals(FRAGMENT_CHAT_CONVERSATION)) {
            conversationListener(args);
        }

        newFragment.setArguments(args);

        // When the tag matches the current screen the pop is queued before the replace below. The
        // replace uses commitAllowingStateLoss, which does not throw after onSaveInstanceState but
        // can lose the transaction if the activity is restored, and names the back-stack entry by
        // tag, which closeFragment reads back through getName.
        if (lastFragmentTag != null && lastFragmentTag.equals(tag)) {
            // same fragment is already added: its entry gives way, so Back gains no step
            fragmentManager.popBackStack();
        }
        // run new fragment
        fragmentManager.beginTransaction().replace(R.id.content_frame, newFragment, tag).addToBackStack(tag).commitAllowingStateLoss();

        lastFragmentTag = tag;

        // Counts are refreshed after each switch, but only for a logged-in user.
        if (checkLoggedIn()) {
            NotificationCountTask notificationTask = new NotificationCountTask();
            notificationTask.execute();
        }
    }

    /**
     * Aktualizované info při změně konfigurace (konkrétně FRAGMENT_USER_PANEL)
     *
     * @param fragmentTag
     */
    void refreshFragment(String fragmentTag) {
        // Detach and attach in one transaction rebuild the fragment's view on the same instance
        // with the same arguments, so its layout follows the new configuration; counts are then
        // reloaded. A tag with no fragment does nothing.
        Fragment myFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (myFragment != null) {
            fragmentManager.beginTransaction()
                    .detach(myFragment)
                    .attach(myFragment)
                    .commitAllowingStateLoss();
            NotificationCountTask notificationTask = new NotificationCountTask();
            notificationTask.execute();
        }
    }

    /**
     * Run new fragment by tag and bundle
     *
     * @param tag
     * @param args bundle
     */
    void runFragmentByTag(String tag, Bundle args) {
        
        // Maps a tag to a new fragment. Most screens get no arguments even when args is passed;
        // only the list tabs, search result, chat conversation and user panel receive them. An
        // unknown tag throws UnsupportedOperationException.
        if (tag.equals(FRAGMENT_CHAT_RANDOM)) {
            runFragment(new ChatRandom(), FRAGMENT_CHAT_RANDOM, null);
        } else if (tag.equals(FRAGMENT_CONVERSATION)) {
            runFragment(new Conversation(), FRAGMENT_CONVERSATION, null);
        } else if (tag.equals(FRAGMENT_USER_BROWSER)) {
            runFragment(new UserBrowser(), FRAGMENT_USER_BROWSER, null);
        } else if (tag.equals(FRAGMENT_NOTIFICATION)) {
            runFragment(new Notification(), FRAGMENT_NOTIFICATION, null);
        } else if (tag.equals(FRAGMENT_FAVORITE)) {
            runFragment(new Favorite(), FRAGMENT_FAVORITE, null);
        } else if (tag.equals(FRAGMENT_FRIEND)) {
            runFragment(new Friend(), FRAGMENT_FRIEND, null);
        } else if (tag.equals(FRAGMENT_LIST_VIEW_TAB_FRIEND)) {
            // Without arguments a list tab shows the logged-in user's own list, since guest_id
            // defaults to the stored user_id; type tells ListViewTab which list to show.
            if(args == null){
                args = new Bundle();
                args.putInt("guest_id", getPreferences().getInt("user_id", 0));
            }
            args.putString("type", FRAGMENT_FRIEND);
            runFragment(new ListViewTab(), FRAGMENT_LIST_VIEW_TAB_FRIEND, args);
        } else if (tag.equals(FRAGMENT_LIST_VIEW_TAB_FAVORITE)) {
            if(args == null){
                args = new Bundle();
                args.putInt("guest_id", getPreferences().getInt("user_id", 0));
            }
            args.putString("type", FRAGMENT_FAVORITE);
            runFragment(new ListViewTab(), FRAGMENT_LIST_VIEW_TAB_FAVORITE, args);
        } else if (tag.equals(FRAGMENT_SEARCH_RESULT)) {
            runFragment(new SearchResult(), FRAGMENT_SEARCH_RESULT, args);
        } else if (tag.equals(FRAGMENT_SEARCH)) {
            runFragment(new Search(), FRAGMENT_SEARCH, null);
        } else if (tag.equals(FRAGMENT_SETTING)) {
            runFragment(new Setting(), FRAGMENT_SETTING, null);
        } else if (tag.equals(FRAGMENT_USER_LIST_EMPTY)) {
            runFragment(new UserListEmpty(), FRAGMENT_USER_LIST_EMPTY, null);
        } else if (tag.equals(FRAGMENT_USER_SETTING)) {
            runFragment(new UserSetting(), FRAGMENT_USER_SETTING, null);
        } else if (tag.equals(FRAGMENT_CONTACT)) {
            runFragment(new Contact(), FRAGMENT_CONTACT, null);
        } else if (tag.equals(FRAGMENT_LOGIN)) {
            runFragment(new Login(), FRAGMENT_LOGIN, null);
        } else if (tag.equals(FRAGMENT_CHECKLIST)) {
            runFragment(new Checklist(), FRAGMENT_CHECKLIST, null);
        } else if (tag.equals(FRAGMENT_CHAT_CONVERSATION)) {
            // args must be non-null and hold guest_id, because runFragment passes them to
            // conversationListener for this tag.
            runFragment(new ChatConversation(), FRAGMENT_CHAT_CONVERSATION, args);
        } else if (tag.equals(FRAGMENT_USER_PANEL)) {
            runFragment(new UserPanel(), FRAGMENT_USER_PANEL, args);
        } else if (tag.equals(FRAGMENT_ONLINE)) {
            runFragment(new Online(), FRAGMENT_ONLINE, null);
        } else {
            throw new UnsupportedOperationException("MainActivity -> runFragmentByTag -> not supported");
        }
    }

    /**
     * Position 0 is the header; menu items start at list position 1, so the adapter is read at
     * position - 1, e.g. list position 1 reads adapter item 0.
     */
    private void selectItem(int position) {

        // update selected item and title, then close the drawer
        drawerList.setItemChecked(position, true);
        // A pinned drawer stays open after a selection.
        if (!isDrawerLocked) {
            drawerLayout.closeDrawer(drawerList);
        }

        if (position == 0) {
            // if we are on AVATAR in Drawer, go to user panel
            Bundle newBundle = new Bundle();
            // The header opens the logged-in user's own panel by passing the stored user_id as
            // guest_id.
            newBundle.putInt("guest_id", getPreferences().getInt("user_id", 0));
            runFragment(new UserPanel(), FRAGMENT_USER_PANEL, newBundle);
        } else {
            // otherwise read from array adapter
            DrawerListItem item = (DrawerListItem) drawerListAdapter.getItem(position - 1); //item in drawe list adapter
            runFragmentByTag(item.getTag(), item.getBundle());
        }
    }

    /**
     * Drawer cliker
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /* 
        Allowed photo size based on device and portrait/landscape
    */
    int getAllowedPhotoSize() {
        // The resource is read once and cached. Narrower screens get half their width instead:
        // with a photo_size of 800 and windowWidth 720, the result is 360. Integer division
        // already rounds down, so Math.floor leaves the value unchanged.
        if (allowedPhotoSize == 0) {
            allowedPhotoSize = getResources().getInteger(R.integer.photo_size);
        }
        
        if (windowWidth < allowedPhotoSize) {
            return (int) Math.floor((windowWidth / 2));
        }

        return allowedPhotoSize;
    }

    
    
    /*
     |--------------------------------------------------------------------------
     | Async
     |--------------------------------------------------------------------------
     */

    /*
     Načtení počtu nových notifikací a konverzací z API
     */
    public class NotificationCountTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Waits 500 ms before the request; an interruption only cuts the wait short.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            // Sends "notifications_count" by POST through API.request. A null response or a
            // missing "data" object gives null, and onPostExecute then changes nothing.
            JSONObject jsonResponse = API.request(MainActivity.this, "notifications_count", "POST");
            if (jsonResponse == null) {
                return null;
            }
            try {
                return jsonResponse.getJSONObject("data");
            } catch (JSONException e) {
                Log.d(logTag + MainActivity.class.getSimpleName() + " NotificationCountTask doInBackground", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                super.onPostExecute(result);
                if (result != null) {
                    // Counts arrive as strings and are parsed to int; their sum drives the badge,
                    // e.g. 3 other notifications plus 2 chats gives 5.
                    notificationTypeOther = Integer.parseInt(result.getString("notification_count"));
                    notificationTypeChat = Integer.parseInt(result.getString("conversation_count"));

                    notificationNotSeen = notificationTypeOther + notificationTypeChat;

                    // The notification item gets the other-notification count and the conversation
                    // item the chat count; the loop relies on dense keys from 0.
                    for (int i = 0; i < drawerListMap.size(); i++) {
                        if (drawerListMap.get(i).getTag().equals(FRAGMENT_NOTIFICATION)==true) {
                            drawerListMap.get(i).setNotificatioNum(notificationTypeOther);
                        } else if (drawerListMap.get(i).getTag().equals(FRAGMENT_CONVERSATION)) {
                            drawerListMap.get(i).setNotificatioNum(notificationTypeChat);
                        }
                    }
                    // Makes the system call onPrepareOptionsMenu again so the badge shows the new
                    // total.
                    invalidateOptionsMenu();
                    drawerListAdapter.notifyDataSetChanged();
                    drawerListAdapter.notifyDataSetInvalidated();
                }

            } catch (JSONException e) {
                Log.d(logTag + MainActivity.class.getSimpleName() + " onPostExecute doInBackground", e.toString());
            }
        }
    }

    /**
     * Written only by NotificationCountTask.onPostExecute on the main thread; onPrepareOptionsMenu
     * reads notificationNotSeen. The starting 0 keeps the badge hidden until the first result
     * arrives.
     */
    int                         notificationTypeChat = 0;                                                       //chat notification count
    int                         notificationTypeOther = 0;                                                      //other notification count
    int                         notificationNotSeen = 0;                                                        //total unseen count
    
    /**
     * Downloads the image at url off the main thread, then sets a blurred copy as the background
     * and a circular version as the foreground. The execute parameters are unused; views and URL
     * come through the constructor.
     */
    private class ImageTask extends AsyncTask<ImageView, Void, Bitmap> {

        private final ImageView imageView;
        private final ImageView imageViewBackground;
        private final String    url;

        public ImageTask(ImageView imageView, ImageView imageViewBackground, String url) {
            this.imageView = imageView;
            this.imageViewBackground = imageViewBackground;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {
            Bitmap mIcon1 = null;
            try {
                // The current time is appended as a query parameter so each request URL differs
                // and an HTTP cache cannot answer with an old avatar. A null url becomes the text
                // "null?t=…", which URL rejects, so the default avatar is shown.
                URL aURL = new URL(url + "?t=" + Long.toString(System.currentTimeMillis()));
                URLConnection conn = aURL.openConnection();
                // Only connecting is limited to 500 ms; no read timeout is set. Any exception is
                // logged and gives null.
                conn.setConnectTimeout(500);

                InputStream is = conn.getInputStream();

                mIcon1 = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                Log.d(logTag + MainActivity.class.getSimpleName() + " ImageTask doInBackground", e.toString());
                mIcon1 = null;
            }
            return mIcon1;
        }

        @Override
        protected void onPostExecute(Bitmap loadedImage) {

            // nastavení defaultního avatar
            if (loadedImage == null) {
                // A failed download or undecodable data falls back to the bundled default_avatar,
                // so both views always get an image.
                loadedImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
            }

            // blured IMAGE on background from loaded image
            Bitmap blurredBitmap = loadedImage.copy(loadedImage.getConfig(), true);
            // The blur works on a mutable copy, which leaves loadedImage intact for the circle
            // crop below; the values 16 and 4 are passed to Helper as they stand.
            blurredBitmap = Helper.blurBitmap(blurredBitmap, 16);
            imageViewBackground.setImageBitmap(blurredBitmap);

            // IMAGE
            loadedImage = new Helper.CircleTransform().setBorder(loadedImage, 4);
            imageView.setImageBitmap(loadedImage);

        }

    }
    
    /**
     * Being Runnables, these toasts can be posted, for example through handler, to the main
     * thread, where toasts must be shown.
     */
    final Runnable noAPIToast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_server_disconnection), Toast.LENGTH_SHORT).show();
        }
    };

    final Runnable unexpectedErrorToast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    };
}
