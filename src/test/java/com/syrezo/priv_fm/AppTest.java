package com.syrezo.priv_fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import android.widget.ListView;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import org.robolectric.shadows.ShadowLog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.Store;
import stubserver.StubServers;

/**
 * Runs MainActivity under Robolectric against the replacement servers of stubs/server, with an
 * empty store before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Store store;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void startServers() throws Exception {
        store = StubServers.start();
        store.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // frames come as the clock moves, not by themselves (the chat lays itself out on every frame)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
    }

    SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /** A user who joined and filled in the profile (age, country) as UserSetting sends it. */
    Store.User user(String name) {
        Store.User user = store.join(name.toLowerCase() + "@example.com", "secret", name, "en");
        user.birthdate = "1990-3-7";
        user.gender = 1;
        user.country = "203";
        user.county = "CZ10";
        user.geonameid = 3067696;
        return user;
    }

    /** Stores a message of from to to, as the chat server stores one sent. */
    void say(Store.User from, Store.User to, String text) {
        java.util.Map<String, Object> sender = new java.util.HashMap<>();
        sender.put("id", from.id);
        sender.put("first_name", from.firstName);
        sender.put("avatar", "null");
        store.addMessage(Store.socket(from.id, to.id), sender, text);
    }

    /** Starts the app as user, logged in as MainActivity.setUser leaves it, with an avatar unless noted. */
    MainActivity startAs(Store.User user, boolean avatar) {
        preferences().edit().putBoolean("instruction_completed", true)
                .putInt("user_id", user.id).putString("user_email", user.email)
                .putString("user_password", user.password).putString("user_first_name", user.firstName)
                .putInt("user_age", Store.age(user.birthdate))
                .putInt("user_country_iso_numeric", 203).putString("user_country", "Czechia")
                .putString("user_city", "Prague").putInt("user_gender", user.gender)
                .putString("user_avatar_url_small", avatar ? "http://127.0.0.1:9/none.jpg" : "null")
                .commit();
        return start();
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Closes the app as a user leaving it would, so that its chat sockets disconnect. */
    @After
    public void closeApp() {
        if (controller != null && !activity.isDestroyed()) {
            boolean chat = activity.lastFragmentTag != null && activity.lastFragmentTag.startsWith("chat");
            controller.pause().stop().destroy();
            if (chat) {
                // the chat's connection, which the socket.io client shares per address, closes on its own thread
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Runs what is due on the main looper, the clock moving on a frame. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** Idles the main looper until condition holds (work on threads posts back to it). */
    void await(BooleanSupplier condition) {
        await(condition, 15000);
    }

    /** As await, for up to millis. */
    void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Fragment last = fragment(activity.lastFragmentTag);
        fail("timed out on " + activity.lastFragmentTag + " " + activity.getSupportFragmentManager().getFragments()
                + " stack " + activity.getSupportFragmentManager().getBackStackEntryCount() + (last == null ? "" : " view " + last.getView() + " added " + last.isAdded() + " resumed " + last.isResumed()));
    }

    /**
     * Takes steps while the API's address is a closed port, waits (past the API's ten retries)
     * until done holds, and fails if any of the app's threads crashed meanwhile.
     */
    void whileApiIsDown(Runnable steps, BooleanSupplier done) {
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ClassLoader app = API.class.getClassLoader();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // threads that an earlier test class left running in its own sandbox are not this app's
            if (thread.getContextClassLoader() == app) {
                crashes.add(e);
            }
        });
        String url = API.url;
        API.url = "http://127.0.0.1:9/";
        try {
            steps.run();
            await(() -> !crashes.isEmpty() || done.getAsBoolean(), 40000);
            assertEquals(java.util.List.of(), crashes);
            assertTrue(done.getAsBoolean());
        } finally {
            API.url = url;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * Scrolls fragment's list of two full pages (20 rows each) to its end, then has the server
     * refuse user the next page: its load ends, logged under logTag, and the page is counted back.
     */
    void pagesToTheEndAndIsRefusedTheNext(ListViewFragment fragment, Store.User user, String logTag, IntSupplier page) {
        ListView list = fragment.getListView();
        await(() -> list.getChildCount() > 0);
        await(() -> scrolledTo(list, 19) && fragment.list.size() == 40);
        user.password = "changed";
        await(() -> scrolledTo(list, 39) && !ShadowLog.getLogsForTag(logTag).isEmpty() && page.getAsInt() == 1
                && fragment.progressbarNextPage.getVisibility() == View.GONE && list.getPaddingBottom() == 0);
        user.password = "secret";
    }

    /**
     * Scrolls list until row position shows, as a user does: a list that is resized before it lays
     * out again keeps its first row instead.
     */
    static boolean scrolledTo(ListView list, int position) {
        if (list.getLastVisiblePosition() >= position) {
            return true;
        }
        list.setSelection(position);
        return false;
    }

    /** Waits until the content frame shows the screen of tag, and only it. */
    void awaitScreen(String tag) {
        await(() -> tag.equals(activity.lastFragmentTag) && fragment(tag) != null && fragment(tag).getView() != null
                && shown().getChildCount() == 1 && shown().getChildAt(0) == fragment(tag).getView());
    }

    android.view.ViewGroup shown() {
        return activity.findViewById(R.id.content_frame);
    }

    /** The Back key, as the window hands it to the activity. */
    void back() {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle();
    }

    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(String tag, int id) {
        return (T) fragment(tag).getView().findViewById(id);
    }

    /** The host's camera and gallery apps, and a picture the gallery hands back. */
    Uri hostHasCameraAndGallery() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.nonLocalizedLabel = "Camera";
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        gallery.nonLocalizedLabel = "Gallery";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);

        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://com.example.gallery/picture/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        return uri;
    }

    /** Picks item of the chooser, hands back the picture and confirms the preview. */
    void pickAndConfirm(Uri picture, int item) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(item);
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        PopupWindow preview = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(preview.isShowing());
        assertNotNull(((ImageView) preview.getContentView().findViewById(R.id.popup_imageview)).getDrawable());
        preview.getContentView().findViewById(R.id.popup_button_positive).performClick();
    }
}
