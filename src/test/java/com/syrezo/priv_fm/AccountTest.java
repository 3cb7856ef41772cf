/*
 * Drives the account screens through MainActivity against the stub store, checking screens,
 * toasts, preferences and the store's records. The tests cover the walkthrough, joining and
 * logging in with their refusals, the rating prompt, the checklist, settings, deleting the account
 * and logging out. Each test starts fresh or through startAs, moves on by clicks or runFragment,
 * and waits with awaitScreen or await because server replies arrive on other threads.
 */
package com.syrezo.priv_fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class AccountTest extends AppTest {

    private String text(int id) {
        return activity.getResources().getString(id);
    }

    @Test
    public void freshInstallStartsOnTheWalkthroughThatMovesOnToJoin() {
        start();
        assertEquals("instruction", activity.lastFragmentTag);
        ProgressBar progress = view("instruction", R.id.progressbar_instruction);
        View swipe = view("instruction", R.id.imageview_swipe);
        // page 1 shows one step of five
        assertEquals(500, progress.getMax());
        assertEquals(100, progress.getProgress());
        // Four clicks move from the first page to the fifth, index 4; the one-second idle lets the
        // paging finish before the checks.
        for (int page = 1; page < 5; page++) {
            swipe.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, ((Instruction) fragment("instruction")).mViewPager.getCurrentItem());
        assertEquals(500, progress.getProgress());
        assertEquals(View.GONE, swipe.getVisibility());
        // Reaching the last page records the walkthrough as done, the flag the login tests set so
        // that their start opens on the login screen.
        assertTrue(preferences().getBoolean("instruction_completed", false));

        view("instruction", R.id.button_instruction_join).performClick();
        awaitScreen("join");
    }

    @Test
    public void walkthroughCancelAndLastPageLoginLeadToLogin() {
        start();
        view("instruction", R.id.imageview_instruction_cancel).performClick();
        awaitScreen("login");
        // The walkthrough is reopened directly after the cancel, then put on its fifth and last
        // page before its login button is pressed.
        activity.runFragment(new Instruction(), "instruction", null);
        awaitScreen("instruction");
        ((Instruction) fragment("instruction")).mViewPager.setCurrentItem(4);
        idle();
        view("instruction", R.id.button_instruction_login).performClick();
        awaitScreen("login");
    }

    /**
     * Fills the join form and presses join; policy is the state of the policy checkbox.
     */
    private void fillJoin(String email, String name, String password, boolean policy) {
        ((EditText) view("join", R.id.join_email)).setText(email);
        ((EditText) view("join", R.id.join_name)).setText(name);
        ((EditText) view("join", R.id.join_password)).setText(password);
        ((CheckBox) view("join", R.id.checkbox_join_policy)).setChecked(policy);
        view("join", R.id.button_join).performClick();
    }

    @Test
    public void joinCreatesTheAccountAndLeadsToTheChecklist() {
        start();
        activity.runFragment(new Join(), "join", null);
        awaitScreen("join");
        fillJoin("bob@example.com", "Bob", "secret", true);
        awaitScreen("checklist");
        // Logging in against the store with the same email and password proves that the account
        // was stored as typed.
        Store.User bob = store.login("bob@example.com", "secret");
        assertEquals("Bob", bob.firstName);
        assertEquals(bob.id, preferences().getInt("user_id", 0));
        // Push registration finishes after the screen change, so the test waits for the store to
        // hold a GCM id.
        await(() -> bob.gcmId != null);
    }

    @Test
    public void joinRefusesBadInputAndATakenEmail() {
        store.join("bob@example.com", "secret", "Bob", "en");
        start();
        activity.runFragment(new Join(), "join", null);
        awaitScreen("join");
        // Each refusal here is checked without waiting. The unchecked policy counts as an empty
        // field, a four-letter password is too short, and five letters pass the length check so
        // the email check answers next; the store still holds only Bob.
        fillJoin("ann@example.com", "Ann", "secret", false);
        assertEquals(text(R.string.toast_join_empty_field), ShadowToast.getTextOfLatestToast());
        fillJoin("ann@example.com", "Ann", "abcd", true);
        assertEquals(text(R.string.toast_join_short_password), ShadowToast.getTextOfLatestToast());
        fillJoin("ann.example.com", "Ann", "abcde", true);
        assertEquals(text(R.string.toast_join_not_matches_email), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.users().size());

        // A valid form with a taken email does reach the server, which refuses it; the app shows
        // the request toast and stays on join.
        fillJoin("bob@example.com", "Bobby", "abcde", true);
        await(() -> text(R.string.toast_join_request).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, store.users().size());
        assertEquals("join", activity.lastFragmentTag);

        // The policy link opens an https page in a browser rather than a screen of the app.
        view("join", R.id.policy).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
    }

    @Test
    public void loginStoresTheUserRegistersPushAndLeadsToTheChecklist() {
        Store.User ann = store.join("ann@example.com", "secret", "Ann", "en");
        // Marks the walkthrough done so that the start opens the login screen.
        preferences().edit().putBoolean("instruction_completed", true).commit();
        start();
        awaitScreen("login");
        ((EditText) view("login", R.id.login)).setText("ann@example.com");
        ((EditText) view("login", R.id.password)).setText("secret");
        view("login", R.id.button_login).performClick();
        awaitScreen("checklist");
        assertEquals(ann.id, preferences().getInt("user_id", 0));
        assertEquals("Ann", preferences().getString("user_first_name", null));
        await(() -> ann.gcmId != null);
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongCredentials() {
        store.join("ann@example.com", "secret", "Ann", "en");
        preferences().edit().putBoolean("instruction_completed", true).commit();
        start();
        awaitScreen("login");
        // Pressed with both fields empty: the toast is there at once, with no waiting.
        view("login", R.id.button_login).performClick();
        assertEquals(text(R.string.toast_login_complete_editboxs), ShadowToast.getTextOfLatestToast());
        ((EditText) view("login", R.id.login)).setText("ann@example.com");
        ((EditText) view("login", R.id.password)).setText("wrong");
        view("login", R.id.button_login).performClick();
        await(() -> text(R.string.toast_login_incorrect_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("login", activity.lastFragmentTag);
        assertEquals(0, preferences().getInt("user_id", 0));
    }

    @Test
    public void everyTwentiethStartOffersTheRating() {
        Store.User ann = user("Ann");
        // Starting from a count of 19, the first start shows no dialog; after the second start the
        // count stands one past a multiple of twenty, and that start offers the rating.
        preferences().edit().putInt("open_app", 19).commit();
        startAs(ann, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.finish();
        startAs(ann, true);
        assertEquals(0, preferences().getInt("open_app", -1) % 20 - 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Rate tries the store app first, so the started intent uses the market scheme and names
        // this package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market", store.getData().getScheme());
        assertTrue(store.getData().toString().endsWith("id=com.syrezo.priv_fm"));
    }

    /**
     * The fill colour of the solid circle layer in a checklist step's background, which marks that
     * step's state.
     */
    private int color(View step) {
        android.graphics.drawable.LayerDrawable layers = (android.graphics.drawable.LayerDrawable) step.getBackground();
        return ((android.graphics.drawable.GradientDrawable) layers.findDrawableByLayerId(R.id.circle_shape_solid)).getColor().getDefaultColor();
    }

    /**
     * A colour resource looked up by name and parsed from its string, so steps compare against
     * red, orange or green.
     */
    private int color(String name) {
        return android.graphics.Color.parseColor(text(Helper.getResourceIdByString(name, R.color.class)));
    }

    @Test
    public void checklistCountsTheStepsDoneAndLeadsOnWhenAllAre() {
        Store.User ann = user("Ann");
        preferences().edit().putInt("user_country_iso_numeric", 0).commit();
        startAs(ann, false);
        // Removing age and country after startAs leaves the data step undone; startAs was also
        // told to give no avatar.
        preferences().edit().remove("user_age").remove("user_country_iso_numeric").commit();
        activity.runFragmentByTag("checklist", null);
        awaitScreen("checklist");
        Button finish = view("checklist", R.id.checklist_button_finish);
        // One of three steps done: finish stays disabled, data shows red and avatar orange.
        assertTrue(finish.getText().toString().endsWith("(1/3)"));
        assertFalse(finish.isEnabled());
        assertEquals(color("red"), color(view("checklist", R.id.checkList_imageview_data)));
        assertEquals(color("orange"), color(view("checklist", R.id.checkList_imageview_avatar)));

        preferences().edit().putInt("user_age", 30).putInt("user_country_iso_numeric", 203).commit();
        activity.runFragmentByTag("checklist", null);
        awaitScreen("checklist");
        finish = view("checklist", R.id.checklist_button_finish);
        // With age and country back, two of three count and finish is enabled, so two steps are
        // enough to go on.
        assertTrue(finish.getText().toString().endsWith("(2/3)"));
        assertTrue(finish.isEnabled());
        assertEquals(color("green"), color(view("checklist", R.id.checkList_imageview_data)));
        assertEquals(color("orange"), color(view("checklist", R.id.checkList_imageview_avatar)));

        // A message from Bob and an avatar URL complete the rest, and reopening the checklist then
        // leaves it by itself for the conversation holding that message.
        say(user("Bob"), ann, "hi");
        preferences().edit().putString("user_avatar_url_small", "http://127.0.0.1:9/a.jpg").commit();
        activity.runFragmentByTag("checklist", null);
        // on to Conversation, the only screen left
        awaitScreen("conversation");
        await(() -> ((Conversation) fragment("conversation")).list.size() == 1);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void settingsLeadToProfileContactStoreAndPolicy() {
        startAs(user("Ann"), true);
        activity.runFragmentByTag("setting", null);
        awaitScreen("setting");
        view("setting", R.id.button_change_description_setting).performClick();
        awaitScreen("userSetting");
        activity.closeFragment();
        awaitScreen("setting");

        view("setting", R.id.textview_setting_policy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        view("setting", R.id.button_rate_setting).performClick();
        // The rate button shows the same rating dialog as the start prompt, and its positive
        // button opens the store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        view("setting", R.id.button_contact_setting).performClick();
        awaitScreen("contact");
        // The first press has no text; the store's message list afterwards shows that only the
        // second press sent anything.
        view("contact", R.id.button_contact).performClick();
        ((EditText) view("contact", R.id.edit_text_contact)).setText("Nice app");
        view("contact", R.id.button_contact).performClick();
        await(() -> text(R.string.toast_rating_send).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.List.of("Nice app"), store.contactMessages);
        // After sending, the contact screen gives way to settings by itself.
        await(() -> "setting".equals(activity.lastFragmentTag));
    }

    @Test
    public void backAfterReopeningTheShownScreenLeavesThePreviousOneAlone() {
        startAs(user("Ann"), true);
        activity.runFragmentByTag("setting", null);
        awaitScreen("setting");
        // A PopupMenu only serves to build a MenuItem with the search id for
        // onOptionsItemSelected.
        android.view.MenuItem search = new android.widget.PopupMenu(activity, activity.drawerList).getMenu()
                .add(0, R.id.action_search, 0, "search");
        activity.onOptionsItemSelected(search);
        awaitScreen("search");
        // Choosing search again while it shows must not push settings out of the way, so one Back
        // still returns to settings.
        activity.onOptionsItemSelected(search);
        awaitScreen("search");
        back();
        awaitScreen("setting");
    }

    @Test
    public void deleteAccountAsksForTheRightPassword() {
        Store.User ann = user("Ann");
        startAs(ann, true);
        activity.runFragmentByTag("setting", null);
        awaitScreen("setting");
        view("setting", R.id.textview_delete_account_setting).performClick();
        // The delete dialog is a PopupWindow, found through the application shadow rather than
        // among the fragment's views.
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        content.findViewById(R.id.button_popup_delete).performClick();
        // An empty password is refused at once, with the same toast as the login form.
        assertEquals(text(R.string.toast_login_complete_editboxs), ShadowToast.getTextOfLatestToast());
        ((EditText) content.findViewById(R.id.edittext_delete_account_password)).setText("wrong");
        content.findViewById(R.id.button_popup_delete).performClick();
        await(() -> text(R.string.toast_login_incorrect_data).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password is refused by the server and the account stays in the store.
        assertNotNull(store.user(ann.id));

        view("setting", R.id.textview_delete_account_setting).performClick();
        // The popup is opened anew and its content is fetched again from the latest window.
        content = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) content.findViewById(R.id.edittext_delete_account_password)).setText("secret");
        content.findViewById(R.id.button_popup_delete).performClick();
        awaitScreen("login");
        assertNull(store.user(ann.id));
        assertEquals(0, preferences().getInt("user_id", 0));
    }

    @Test
    public void logoutUnregistersPushAndLeavesTheEmailOnTheLogin() {
        Store.User ann = user("Ann");
        // A set GCM id lets the test see logout clear it in the store.
        ann.gcmId = "id";
        startAs(ann, true);
        activity.runFragmentByTag("setting", null);
        awaitScreen("setting");
        view("setting", R.id.button_logout_setting).performClick();
        awaitScreen("login");
        assertNull(ann.gcmId);
        assertFalse(activity.checkLoggedIn());
        assertEquals("ann@example.com", ((EditText) view("login", R.id.login)).getText().toString());
    }
}
