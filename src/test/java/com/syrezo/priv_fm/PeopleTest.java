/*
 * Exercises the people screens: the user browser's pages, a user's panel and profile, the
 * suggested and online grids, favourite and friend lists, the search form and the screens shown
 * for empty lists. Each test seeds users and their relations in store and starts the app as one of
 * them. It then drives views directly and checks either what the screen shows or what store now
 * holds. Helpers support this: openPanel and awaitGrid wait until a panel or grid has loaded,
 * child finds a laid-out child fragment, and cell and names read what grid cells and browser pages
 * show.
 */
package com.syrezo.priv_fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** User browser, user panel and profile, grids, friends and favourites, search, empty lists. */
public class PeopleTest extends AppTest {

    private String text(int id) {
        return activity.getResources().getString(id);
    }

    /**
     * Returns the first child fragment of type that has a view, skipping children that have none,
     * or null if there is no match. fragment(tag) must not be null, or the loop throws.
     */
    private Fragment child(String tag, Class<?> type) {
        for (Fragment child : fragment(tag).getChildFragmentManager().getFragments()) {
            if (type.isInstance(child) && child.getView() != null) {
                return child;
            }
        }
        return null;
    }

    /** Opens the user panel of guest and waits for its profile. */
    private UserProfile openPanel(Store.User guest) {
        Bundle bundle = new Bundle();
        bundle.putInt("guest_id", guest.id);
        activity.runFragmentByTag("userPanel", bundle);
        awaitScreen("userPanel");
        // The panel counts as loaded only once its profile child has a view and the profile's chat
        // button is visible.
        await(() -> child("userPanel", UserProfile.class) != null
                && ((UserProfile) child("userPanel", UserProfile.class)).chatButton.getVisibility() == View.VISIBLE);
        return (UserProfile) child("userPanel", UserProfile.class);
    }

    private void awaitDone(Button button) {
        // A button counts as done once its left compound drawable is set; index 0 of
        // getCompoundDrawables is the left one.
        await(() -> button.getCompoundDrawables()[0] != null);
    }

    @Test
    public void userBrowserPagesThroughSuggestedUsers() {
        Store.User ann = user("Ann");
        user("Bob");
        user("Cid");
        user("Dan");
        startAs(ann, true);
        activity.runFragmentByTag("userBrowser", null);
        awaitScreen("userBrowser");
        UserBrowser browser = (UserBrowser) fragment("userBrowser");
        // Three users besides Ann give three pages.
        await(() -> browser.mViewPager.getAdapter() != null && browser.mViewPager.getAdapter().getCount() == 3);
        // Waits until some UserInfo in the activity's manager shows Bob, i.e. the first page has
        // loaded.
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof UserInfo && f.getView() != null
                        && "Bob".equals(((TextView) f.getView().findViewById(R.id.textview_user_info_name)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        // each page shows its own user, and a page that goes takes its fragments along
        await(() -> names(browser).equals(java.util.Set.of("Bob", "Cid")));
        // Taps the right arrow on the pager's last child view, which must move the pager to item
        // 1.
        View page = browser.mViewPager.getChildAt(browser.mViewPager.getChildCount() - 1);
        page.findViewById(R.id.imageview_user_browser_right).performClick();
        assertEquals(1, browser.mViewPager.getCurrentItem());
        // Jumping to item 2 without animation must leave only Cid's and Dan's pages laid out and
        // only two UserInfo fragments alive.
        browser.mViewPager.setCurrentItem(2, false);
        await(() -> names(browser).equals(java.util.Set.of("Cid", "Dan")));
        await(() -> activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UserInfo).count() == 2);
    }

    /** The names the pages of the browser show, one to a page. */
    private java.util.Set<String> names(UserBrowser browser) {
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < browser.mViewPager.getChildCount(); i++) {
            TextView name = browser.mViewPager.getChildAt(i).findViewById(R.id.textview_user_info_name);
            names.add(name == null ? null : name.getText().toString());
        }
        return names.size() == browser.mViewPager.getChildCount() ? names : java.util.Set.of();
    }

    @Test
    public void profileInvitesTogglesStarAndBanAndOpensChatAndAvatar() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        startAs(ann, true);
        UserProfile profile = openPanel(bob);
        // Bob is a stranger, so the friend button offers an invite. After the click, store holds a
        // friendship from Ann to Bob.
        assertEquals(text(R.string.btn_friend_button_invite_friend), profile.friendButton.getText().toString());
        Button invite = profile.friendButton;
        invite.performClick();
        awaitDone(invite);
        assertTrue(store.isFriendship(ann.id, bob.id));

        // Reopening the panel reloads the profile, which now offers to cancel the invite.
        profile = openPanel(bob);
        assertEquals(text(R.string.btn_friend_button_cancel_invite), profile.friendButton.getText().toString());
        // Star and ban each toggle on the server. The test waits for each click's toast before
        // reading store, so the request has completed.
        profile.imgFavorite.performClick();
        await(() -> text(R.string.toast_user_like_yes).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.isFavorite(ann.id, bob.id));
        profile.imgFavorite.performClick();
        await(() -> text(R.string.toast_user_like_no).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(store.isFavorite(ann.id, bob.id));
        profile.imgBan.performClick();
        await(() -> text(R.string.toast_user_banned_yes).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.isBan(ann.id, bob.id));
        profile.imgBan.performClick();
        await(() -> text(R.string.toast_user_banned_no).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(store.isBan(ann.id, bob.id));

        profile.imgAvatar.performClick();
        // The big avatar is read as the application's latest popup window.
        PopupWindow big = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(big.isShowing());
        assertNotNull(big.getContentView().findViewById(R.id.imageview_big_image));
        big.dismiss();

        profile.chatButton.performClick();
        awaitScreen("chatConversation");
        assertEquals(bob.id, fragment("chatConversation").getArguments().getInt("guest_id"));
    }

    @Test
    public void profileAcceptsRejectsCancelsAndDeletesFriendships() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        Store.User cid = user("Cid");
        Store.User dan = user("Dan");
        Store.User eve = user("Eve");
        // Bob and Cid invited Ann, Ann invited Dan and Eve, and Eve accepted, giving one case for
        // each friend action below.
        store.invite(bob, ann);
        store.invite(cid, ann);
        store.invite(ann, dan);
        store.invite(ann, eve);
        store.accept(eve, ann);
        startAs(ann, true);

        UserProfile profile = openPanel(bob);
        // An invite to Ann offers accept, after which the friendship holds in both directions.
        assertEquals(text(R.string.btn_friend_button_accept), profile.friendButton.getText().toString());
        Button accept = profile.friendButton;
        accept.performClick();
        awaitDone(accept);
        assertTrue(store.isFriendship(ann.id, bob.id) && store.isFriendship(bob.id, ann.id));

        profile = openPanel(cid);
        // Reject sits on the second friend button; it removes Cid's invite to Ann.
        assertEquals(text(R.string.btn_friend_button_reject), profile.friendButton2.getText().toString());
        Button reject = profile.friendButton2;
        reject.performClick();
        awaitDone(reject);
        assertFalse(store.isFriendship(cid.id, ann.id));

        profile = openPanel(dan);
        // Ann's own pending invite to Dan is cancelled with the first button.
        Button cancel = profile.friendButton;
        cancel.performClick();
        awaitDone(cancel);
        assertFalse(store.isFriendship(ann.id, dan.id));

        profile = openPanel(eve);
        // Eve is already a friend, so the button deletes the friendship in both directions.
        assertEquals(text(R.string.btn_friend_button_delete), profile.friendButton.getText().toString());
        Button delete = profile.friendButton;
        delete.performClick();
        awaitDone(delete);
        assertFalse(store.isFriendship(ann.id, eve.id) || store.isFriendship(eve.id, ann.id));
    }

    @Test
    public void panelOfWhoBannedMeShowsTheBannedImageAndOwnPanelLeadsToSettings() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        // Bob has banned Ann, so his panel shows only the banned image, with no profile child and
        // the progress bar hidden.
        store.ban(bob, ann, true);
        startAs(ann, true);
        Bundle bundle = new Bundle();
        bundle.putInt("guest_id", bob.id);
        activity.runFragmentByTag("userPanel", bundle);
        awaitScreen("userPanel");
        await(() -> view("userPanel", R.id.imageViewBanned).getVisibility() == View.VISIBLE);
        assertEquals(null, child("userPanel", UserProfile.class));
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());

        // the drawer's header: one's own panel
        activity.drawerList.performItemClick(null, 0, 0);
        await(() -> fragment("userPanel") != null && fragment("userPanel").getArguments().getInt("guest_id") == ann.id
                && child("userPanel", UserProfile.class) != null
                && ((UserProfile) child("userPanel", UserProfile.class)).chatButton.getVisibility() == View.VISIBLE);
        UserProfile own = (UserProfile) child("userPanel", UserProfile.class);
        // On one's own panel the chat button carries the settings text, and the friend button
        // leads to the setting screen.
        assertEquals(text(R.string.btn_setting), own.chatButton.getText().toString());
        own.friendButton.performClick();
        awaitScreen("setting");

        // a panel whose profile never comes: the request gives up after its retries, and the app lives on
        whileApiIsDown(() -> activity.runFragmentByTag("userPanel", bundle),
                () -> !ShadowLog.getLogsForTag("xxx UserPanel JSONException").isEmpty());
    }

    /**
     * Opens the grid screen and waits until the adapter holds cells items and the grid has laid
     * out as many child views, so cell can find every cell among the children.
     */
    private GridView awaitGrid(String tag, int cells) {
        awaitScreen(tag);
        await(() -> ((PanelGridView) fragment(tag)).gridView.getAdapter() != null
                && ((PanelGridView) fragment(tag)).gridView.getAdapter().getCount() == cells
                && ((PanelGridView) fragment(tag)).gridView.getChildCount() == cells);
        return ((PanelGridView) fragment(tag)).gridView;
    }

    /** The cell of name in grid. */
    private View cell(GridView grid, String name) {
        // Scans laid-out children only and matches the name exactly. A missing name fails the test
        // with the name as its message.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.textview_panel_gridview)).getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void suggestedGridInvitesAcceptsStarsChatsAndOpensPanels() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        Store.User cid = user("Cid");
        Store.User dan = user("Dan");
        // Cid invited Ann and Ann has starred Dan; all three other users are suggested at first.
        store.invite(cid, ann);
        store.favorite(ann, dan, true);
        startAs(ann, true);
        activity.runFragment(new SuggestedFriend(), "suggestedFriend", null);
        GridView grid = awaitGrid("suggestedFriend", 3);
        // On Bob's cell the friend button invites him; on Cid's it accepts his invite. Both end up
        // as a friendship from Ann.
        cell(grid, "Bob").findViewById(R.id.button_panel_friend).performClick();
        await(() -> store.isFriendship(ann.id, bob.id));
        cell(grid, "Cid").findViewById(R.id.button_panel_friend).performClick();
        await(() -> store.isFriendship(ann.id, cid.id));
        cell(grid, "Bob").findViewById(R.id.button_panel_favorite).performClick();
        await(() -> store.isFavorite(ann.id, bob.id));

        // The chat button opens Bob's chat with his id, first name and an avatar key in the
        // arguments.
        cell(grid, "Bob").findViewById(R.id.button_panel_chat).performClick();
        awaitScreen("chatConversation");
        Bundle chat = fragment("chatConversation").getArguments();
        assertEquals(bob.id, chat.getInt("guest_id"));
        assertEquals("Bob", chat.getString("guest_first_name"));
        assertTrue(chat.containsKey("guest_avatar"));

        // back on the grid, the star of Dan, a favourite, opens his chat
        back();
        // After back, the grid is awaited again with its three cells before a cell is touched.
        grid = awaitGrid("suggestedFriend", 3);
        cell(grid, "Dan").findViewById(R.id.button_panel_favorite).performClick();
        awaitScreen("chatConversation");
        assertEquals(dan.id, fragment("chatConversation").getArguments().getInt("guest_id"));
        // each chat opened stands in the drawer and leads to its own user
        assertEquals("Dan", activity.drawerListMap.get(2).getTitle());
        assertEquals(dan.id, activity.drawerListMap.get(2).getBundle().getInt("guest_id"));
        // Dan's chat, opened last, stands at index 2, with Bob's below it at 3.
        assertEquals("Bob", activity.drawerListMap.get(3).getTitle());
        assertEquals(bob.id, activity.drawerListMap.get(3).getBundle().getInt("guest_id"));

        // Cid, a friend now, is no longer suggested
        activity.runFragment(new SuggestedFriend(), "suggestedFriend", null);
        grid = awaitGrid("suggestedFriend", 2);
        // A tap on the cell itself, not one of its buttons, opens the user's panel.
        cell(grid, "Bob").performClick();
        awaitScreen("userPanel");
        assertEquals(bob.id, fragment("userPanel").getArguments().getInt("guest_id"));
    }

    @Test
    public void onlineScreenOpensByTagAndListsWhoIsOnline() {
        Store.User ann = user("Ann");
        // Bob visited just now and Cid at time 0, so the online grid holds one cell, Bob's.
        user("Bob").lastVisit = System.currentTimeMillis();
        user("Cid").lastVisit = 0;
        startAs(ann, true);
        activity.runFragmentByTag("online", null);
        GridView grid = awaitGrid("online", 1);
        assertNotNull(cell(grid, "Bob"));

        // a grid that the server refuses stops the progress bar
        ann.password = "changed";
        // With Ann's password changed in store, the load fails. The test waits for the
        // PanelGridView log tag and a hidden progress bar.
        activity.runFragmentByTag("online", null);
        await(() -> !ShadowLog.getLogsForTag("xxx PanelGridView LoadData").isEmpty()
                && activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
    }

    @Test
    public void friendsAndFavouritesListPageByPageAndOpenPanels() {
        Store.User ann = user("Ann");
        Store.User first = null;
        // 45 favourites make more than two pages of 20. first keeps the earliest created, the one
        // the list must show first.
        for (int i = 0; i < 45; i++) {
            Store.User other = user("User" + i);
            store.favorite(ann, other, true);
            if (first == null) {
                first = other;
            }
        }
        Store.User bob = user("Bob");
        // Bob is the only friend: Ann invited him and he accepted.
        store.invite(ann, bob);
        store.accept(bob, ann);
        startAs(ann, true);

        activity.runFragmentByTag("listViewTabFavorite", null);
        awaitScreen("listViewTabFavorite");
        await(() -> child("listViewTabFavorite", Favorite.class) != null
                && ((Favorite) child("listViewTabFavorite", Favorite.class)).list.size() == 20);
        Favorite favorites = (Favorite) child("listViewTabFavorite", Favorite.class);
        pagesToTheEndAndIsRefusedTheNext(favorites, ann, "xxx UserList loadData", () -> favorites.page);
        favorites.list.get(0).getOnClickListener().onClick(null);
        awaitScreen("userPanel");
        assertEquals(first.id, fragment("userPanel").getArguments().getInt("guest_id"));

        activity.runFragmentByTag("listViewTabFriend", null);
        awaitScreen("listViewTabFriend");
        await(() -> child("listViewTabFriend", Friend.class) != null
                && ((Friend) child("listViewTabFriend", Friend.class)).list.size() == 1);
        // Only the start of the title is checked, since the title may hold more than the first
        // name.
        assertTrue(((Friend) child("listViewTabFriend", Friend.class)).list.get(0).getTitle().startsWith("Bob"));
    }

    @Test
    public void searchSendsTheFormAndListsOrToastsNone() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        Store.User bea = user("Bea");
        // Bea, with gender 2, and Bert, born in 1950, are set up so that the gender and age
        // filters leave Bob as the one result among the names holding a b.
        bea.gender = 2;
        Store.User old = user("Bert");
        old.birthdate = "1950-1-1";
        startAs(ann, true);
        activity.runFragmentByTag("search", null);
        awaitScreen("search");
        ((EditText) view("search", R.id.edit_text_search)).setText("b");
        ((Spinner) view("search", R.id.spinner_gender_search)).setSelection(1);
        ((Spinner) view("search", R.id.spinner_sort_search)).setSelection(1);
        // The range bar is the first child of the seek_bar container. It is touched only once it
        // has a width, since touch positions are computed from that width.
        View range = ((android.view.ViewGroup) view("search", R.id.seek_bar)).getChildAt(0);
        await(() -> range.getWidth() > 0);
        long now = android.os.SystemClock.uptimeMillis();
        // thumb is 12 dp in pixels, taken as the inset at each end of the track.
        float thumb = 12 * activity.getResources().getDisplayMetrics().density;
        // A press at the right edge picks up the right thumb.
        range.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, range.getWidth() - 1, 10, 0));
        // The release lands 20/26 of the way along the track between the insets, i.e. 20 of 26
        // steps above 13, which is position 33. For a width of 1000 px at density 1 that is 12 +
        // 20/26 × 976 ≈ 762.8.
        range.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, thumb + 20f / 26 * (range.getWidth() - 2 * thumb), 10, 0));
        // the right thumb dragged to position 33 of 13..39, which stands for 45 years
        assertEquals("13", ((Search) fragment("search")).minValueAge);
        assertEquals("45", ((Search) fragment("search")).maxValueAge);
        view("search", R.id.button_search).performClick();
        awaitScreen("searchResult");
        SearchResult result = (SearchResult) fragment("searchResult");
        await(() -> result.list.size() == 1);
        assertTrue(result.list.get(0).getTitle().startsWith("Bob"));

        activity.runFragmentByTag("search", null);
        awaitScreen("search");
        ((EditText) view("search", R.id.edit_text_search)).setText("nobody");
        view("search", R.id.button_search).performClick();

        await(() -> text(R.string.toast_search_zero_result).equals(ShadowToast.getTextOfLatestToast()));
        awaitScreen("search");
    }

    @Test
    public void emptyListsShowTheirTextAndLeadOn() {
        startAs(user("Ann"), true);
        // With no favourites, the favorite tag shows the empty screen, whose first button leads to
        // search.
        activity.runFragmentByTag("favorite", null);
        awaitScreen("userListEmpty");
        assertEquals(text(R.string.textview_user_list_empty_favorite),
                ((TextView) view("userListEmpty", R.id.textview_user_list_empty)).getText().toString());
        view("userListEmpty", R.id.button_user_list_empty_first).performClick();
        awaitScreen("search");

        // the screen's text, its buttons' texts and where the first leads
        String[][] kinds = {{"friend", "textview_user_list_empty_friend", "btn_go_to_search", "btn_go_to_suggested", "search"},
                {"notification", "textview_user_list_empty_notification", "btn_go_to_suggested", "btn_go_to_search", "suggestedFriend"},
                {"conversation", "textview_user_list_empty_conversation", "btn_go_to_suggested", "btn_go_to_search", "suggestedFriend"}};
        // Each kind row gives the tag, then the string names for the three views in texts, then
        // the tag the first button leads to; kind[i + 1] pairs with texts[i].
        int[] texts = {R.id.textview_user_list_empty, R.id.button_user_list_empty_first, R.id.button_user_list_empty_second};
        for (String[] kind : kinds) {
            activity.runFragmentByTag(kind[0], null);
            awaitScreen("userListEmpty");
            for (int i = 0; i < texts.length; i++) {
                // Turns the string name into its id with Helper.getResourceIdByString over
                // R.string before reading the text.
                assertEquals(text(Helper.getResourceIdByString(kind[i + 1], R.string.class)),
                        ((TextView) view("userListEmpty", texts[i])).getText().toString());
            }
            view("userListEmpty", R.id.button_user_list_empty_first).performClick();
            awaitScreen(kind[4]);
        }

        // Back on an empty list leaves the app
        activity.runFragmentByTag("favorite", null);
        awaitScreen("userListEmpty");
        back();
        // Back from an empty list must finish the activity rather than return to an earlier
        // screen.
        assertTrue(activity.isFinishing());
    }
}
