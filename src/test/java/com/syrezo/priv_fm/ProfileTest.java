/*
 * Robolectric tests that drive the profile settings form, and the avatar upload from the checklist
 * and from the settings screen, through a running MainActivity. Each test creates a user in the
 * store, starts the app as that user, opens a screen by its tag and then waits until spinners,
 * toasts or the drawer image reach the expected state, because the lists and uploads answer
 * asynchronously. Once the form is sent or the upload confirmed, the tests check what reached the
 * store's user record, the shared preferences and the drawer avatar. Native graphics mode gives
 * bitmaps real pixels, so the settings test can read a colour from the drawer avatar.
 */
package com.syrezo.priv_fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** The profile settings form, the avatar and the settings screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    /**
     * Resolves the string through the activity's resources, so a toast is compared with the text
     * the app itself shows.
     */
    private String text(int id) {
        return activity.getResources().getString(id);
    }

    /**
     * Gives the spinner's selected item as an object; callers compare it with a String through
     * equals, so a spinner with no selection (null) simply fails to match.
     */
    private Object selected(String tag, int spinner) {
        return ((Spinner) view(tag, spinner)).getSelectedItem();
    }

    @Test
    public void profileSettingsLoadReloadTheListsAndSend() {
        // The profile is preset so the form has a known state to load: gender 2 is expected to
        // show as "Woman", county code CZ64 as "South Moravia" and geonameid 3078610 as "Brno".
        Store.User ann = user("Ann");
        ann.description = "Hello";
        ann.gender = 2;
        ann.county = "CZ64";
        ann.geonameid = 3078610;
        startAs(ann, true);
        activity.runFragmentByTag("userSetting", null);
        // The city spinner is filled only after the country and county lists, so waiting for
        // "Brno" there means every spinner is loaded before the assertions run.
        await(() -> fragment("userSetting") != null && fragment("userSetting").getView() != null
                && "Brno".equals(selected("userSetting", R.id.spinner_city)));
        assertEquals("Hello", ((EditText) view("userSetting", R.id.edit_text_contact)).getText().toString());
        assertEquals("Woman", selected("userSetting", R.id.spinner_gender));
        // The birth date is not set above; the year, month and day come from the user as the store
        // creates it.
        assertEquals("1990", selected("userSetting", R.id.spinner_birth_year));
        assertEquals("3", selected("userSetting", R.id.spinner_birth_month));
        assertEquals("7", selected("userSetting", R.id.spinner_birth_day));
        assertEquals("Czechia", selected("userSetting", R.id.spinner_country));
        assertEquals("South Moravia", selected("userSetting", R.id.spinner_county));

        ((Spinner) view("userSetting", R.id.spinner_country)).setSelection(1);
        await(() -> "Berlin".equals(selected("userSetting", R.id.spinner_county))
                && "Berlin".equals(selected("userSetting", R.id.spinner_city)));
        ((Spinner) view("userSetting", R.id.spinner_county)).setSelection(1);
        // A new county alone reloads only the city list, whose first entry for the second county
        // is "Munich".
        await(() -> "Munich".equals(selected("userSetting", R.id.spinner_city)));

        ((EditText) view("userSetting", R.id.edit_text_contact)).setText("Servus");
        view("userSetting", R.id.button_contact).performClick();
        // Sending leaves the settings screen, so a changed tag shows that the answer has come back
        // and the store can be read.
        await(() -> !"userSetting".equals(activity.lastFragmentTag));
        assertEquals("Servus", ann.description);
        // The store keeps the country as a numeric code ("276"), while the preferences keep the
        // name ("Germany"), as the later assertion shows.
        assertEquals("276", ann.country);
        assertEquals("DE-BY", ann.county);
        assertEquals(2867714, ann.geonameid);
        // The date is stored as year-month-day without zero padding, so March 7 gives "1990-3-7".
        assertEquals("1990-3-7", ann.birthdate);
        assertEquals(2, ann.gender);
        assertEquals("Germany", preferences().getString("user_country", null));
        assertEquals("Munich", preferences().getString("user_city", null));
    }

    @Test
    public void profileSettingsOutliveRecreationAndSendNoLocationWithoutTheirLists() {
        Store.User ann = user("Ann");
        startAs(ann, true);
        activity.runFragmentByTag("userSetting", null);
        await(() -> fragment("userSetting") != null && fragment("userSetting").getView() != null
                && "Prague".equals(selected("userSetting", R.id.spinner_city)));
        // the system builds the app anew with the screen in it, as after a restart
        Bundle state = new Bundle();
        // Saving the state before teardown and passing it to setup is what lets the form restore
        // its selections in the rebuilt activity.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        // The fields are reassigned so that every later helper call acts on the new activity
        // rather than on the destroyed one.
        activity = controller.get();
        activity.runFragmentByTag("userSetting", null);
        awaitScreen("userSetting");
        await(() -> "Prague".equals(selected("userSetting", R.id.spinner_city)));

        // the counties of the new country don't come: the county and city lists stay empty
        ann.password = "changed";
        ((Spinner) view("userSetting", R.id.spinner_country)).setSelection(1);
        // A changed password makes the store refuse the requests, so the county and city spinners
        // get no entries and show no selection (INVALID_POSITION).
        await(() -> ((Spinner) view("userSetting", R.id.spinner_county)).getSelectedItemPosition() == AdapterView.INVALID_POSITION
                && ((Spinner) view("userSetting", R.id.spinner_city)).getSelectedItemPosition() == AdapterView.INVALID_POSITION);
        // Pending requests are let through while the password is still wrong, so none of them can
        // succeed after it is restored.
        settle();
        // With the right password back, the send request is no longer refused on login; what it
        // may change is checked below.
        ann.password = "secret";
        view("userSetting", R.id.button_contact).performClick();
        settle();
        // The form stays on its screen, and the stored location keeps the values the form showed
        // as Prague, which the assertions below pin down.
        assertEquals("userSetting", activity.lastFragmentTag);
        assertEquals("203", ann.country);
        assertEquals("CZ10", ann.county);
        assertEquals(3067696, ann.geonameid);

        // the country list doesn't come either
        ann.password = "changed";
        // The password is wrong again, so this time even the country list gets no answer.
        activity.runFragmentByTag("userSetting", null);
        awaitScreen("userSetting");
        settle();
        // With no country loaded, sending keeps the screen in place.
        view("userSetting", R.id.button_contact).performClick();
        assertEquals("userSetting", activity.lastFragmentTag);
    }

    /** Lets the requests under way come back. */
    private void settle() {
        // A fixed 500 ms of wall-clock time is waited out through await; a request slower than
        // this would still be under way afterwards.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void avatarFromTheChecklistIsUploadedAndShown() {
        Store.User ann = user("Ann");
        startAs(ann, false);
        activity.runFragmentByTag("checklist", null);
        awaitScreen("checklist");
        Uri picture = hostHasCameraAndGallery();
        view("checklist", R.id.checkList_linearlayout_avatar).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser offers two entries, camera and gallery, with the camera first.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals("Camera", ((ResolveInfo) chooser.getListView().getAdapter().getItem(0)).loadLabel(activity.getPackageManager()));
        // an upload whose answer never comes: the error toast shows and the app lives on
        whileApiIsDown(() -> pickAndConfirm(picture, 1), () -> text(R.string.unexpected_error).equals(ShadowToast.getTextOfLatestToast()));
        view("checklist", R.id.checkList_linearlayout_avatar).performClick();
        // A second pick after the failed one must succeed, proving that the earlier failure left
        // the screen usable.
        pickAndConfirm(picture, 1);
        await(() -> text(R.string.toast_send_avatar).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(ann.avatar);
        assertTrue(activity.isAvatarAdded());
        // The saved small-avatar URL points at the local test server, so the drawer loads the
        // picture from it.
        assertTrue(preferences().getString("user_avatar_url_small", "").startsWith("http://127.0.0.1"));
        // The ImageView is captured once, so the wait below checks the same view that the drawer
        // shows.
        ImageView drawerAvatar = activity.userAvatar;
        await(() -> drawerAvatar.getDrawable() != null);
    }

    @Test
    public void avatarFromTheSettingsIsUploadedAndShownInTheDrawer() {
        Store.User ann = user("Ann");
        startAs(ann, false);
        activity.runFragmentByTag("setting", null);
        awaitScreen("setting");
        Uri picture = hostHasCameraAndGallery();
        view("setting", R.id.button_change_avatar_setting).performClick();
        pickAndConfirm(picture, 1);
        await(() -> text(R.string.toast_send_avatar).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(ann.avatar);
        // Whether the avatar is recorded is settled asynchronously after the upload, so this is
        // awaited rather than asserted.
        await(() -> activity.isAvatarAdded());
        // the uploaded picture (the host's MediaStore hands back a blank one), not the grey default
        await(() -> activity.userAvatar.getDrawable() != null && Color.green(middle(activity.userAvatar)) < 100);

        // an upload whose answer never comes: the error toast shows and the app lives on
        view("setting", R.id.button_change_avatar_setting).performClick();
        whileApiIsDown(() -> pickAndConfirm(picture, 1), () -> text(R.string.unexpected_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads the centre pixel, for example (32, 32) for a 64×64 bitmap; the drawable must be a
     * BitmapDrawable, or the cast throws.
     */
    private static int middle(ImageView image) {
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
