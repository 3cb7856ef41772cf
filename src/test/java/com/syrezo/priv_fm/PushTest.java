/*
 * Robolectric tests for the notifications list, the unseen counts shown in the drawer and on the
 * action-bar badge, push registration kept per app version, and incoming push turned into system
 * notifications. The store is filled with invitations, favourites and messages before the app
 * starts, and the tests then read the Notification fragment's list, the drawer entries and the
 * NotificationManager shadow. push replays a GCM intent through the broadcast receiver, checks
 * that it started GCMIntentService and runs that service's handler on its own thread. tap rebuilds
 * MainActivity from the notification's saved intent, so each tap replaces controller and activity.
 */
package com.syrezo.priv_fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;

/** The notifications list, the counts, push registration and incoming push. */
public class PushTest extends AppTest {

    /**
     * Finds a drawer entry by its tag through a linear scan of the map's values; it gives null
     * when no entry has that tag.
     */
    private DrawerListItem entry(String tag) {
        for (DrawerListItem item : activity.drawerListMap.values()) {
            if (tag.equals(item.getTag())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void notificationsListRequestsAcceptsAndFavouritesPageByPage() {
        Store.User ann = user("Ann");
        // Ann receives 22 invitations here, plus Cid's acceptance, Dan's favourite and Bob's
        // invitation below, for 25 notifications in all.
        for (int i = 0; i < 22; i++) {
            store.invite(user("Guest" + i), ann);
        }
        Store.User bob = user("Bob");
        Store.User cid = user("Cid");
        Store.User dan = user("Dan");
        store.invite(ann, cid);
        store.accept(cid, ann);
        store.favorite(dan, ann, true);
        // Bob's invitation is made last and is expected at index 0, so the list shows the newest
        // notification first.
        store.invite(bob, ann);
        startAs(ann, true);
        activity.runFragmentByTag("notification", null);
        awaitScreen("notification");
        Notification notifications = (Notification) fragment("notification");
        // The first page holds 20 of the 25 notifications.
        await(() -> notifications.list.size() == 20);
        ListViewObject request = notifications.list.get(0);
        assertEquals("Bob " + activity.getString(R.string.notification_type_2), request.getTitle());
        // Status 1 marks an unseen entry; clicking it sets the status to 0.
        assertEquals(1, request.getStatus());
        // A favourite notification's title has no name before it, unlike invitations and
        // acceptances.
        assertEquals(activity.getString(R.string.notification_type_4), notifications.list.get(1).getTitle());
        assertEquals("Cid " + activity.getString(R.string.notification_type_3), notifications.list.get(2).getTitle());
        ListView list = notifications.getListView();
        await(() -> list.getChildCount() > 0);
        // Selecting item 19, the last one on the first page, makes the list fetch the next page,
        // which adds the remaining 25 - 20 = 5.
        list.setSelection(19);
        await(() -> notifications.list.size() == 25);

        notifications.list.get(1).getOnClickListener().onClick(null);
        assertEquals(0, notifications.list.get(1).getStatus());
        // Clicking the friend request both marks it seen and opens Bob's user panel.
        request.getOnClickListener().onClick(null);
        assertEquals(0, request.getStatus());
        awaitScreen("userPanel");
        assertEquals(bob.id, fragment("userPanel").getArguments().getInt("guest_id"));
        // The store's first two notifications are expected to be the two clicked ones, and their
        // seen flags are set only once the requests complete, so this is awaited.
        await(() -> {
            try {
                JSONObject first = store.notifications(ann, 0).getJSONArray("notifications").getJSONObject(0);
                JSONObject second = store.notifications(ann, 0).getJSONArray("notifications").getJSONObject(1);
                return first.getInt("notification_seen") == 1 && second.getInt("notification_seen") == 1;
            } catch (Exception e) {
                // The lambda cannot throw checked JSON exceptions, so they become assertion
                // failures.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void countsStandOnTheDrawerAndTheBadgeOpensIt() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        // One invitation and one favourite give 2 on the notifications entry, one message gives 1
        // on conversations, and the total is 3.
        store.invite(bob, ann);
        store.favorite(bob, ann, true);
        say(bob, ann, "hi");
        startAs(ann, true);
        activity.runFragmentByTag("search", null);
        await(() -> entry("notification").getNotificationNum() == 2 && entry("conversation").getNotificationNum() == 1);
        assertEquals(3, activity.notificationNotSeen);

        // the action bar's menu, as the window builds it
        Menu menu = new android.widget.PopupMenu(activity, activity.drawerList).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem badge = menu.findItem(R.id.action_notification);
        assertTrue(badge.isVisible());
        Button count = badge.getActionView().findViewById(R.id.notification_count);
        assertEquals("3", count.getText().toString());
        // Tapping the badge count is expected to open the drawer.
        count.performClick();
        // the host draws no frames: the drawer's slide moves on as each frame's drawing would move it
        await(() -> {
            activity.drawerLayout.computeScroll();
            return activity.drawerLayout.isDrawerOpen(activity.drawerList);
        });
    }

    @Test
    public void pushRegistrationIsKeptPerAppVersion() {
        Store.User ann = user("Ann");
        startAs(ann, true);
        // The app registers after startup, so the store's id appears asynchronously.
        await(() -> ann.gcmId != null);
        String first = ann.gcmId;
        assertEquals(first, preferences().getString(GCM.PROPERTY_REG_ID, null));
        // The version stored with the registration is 1, the app version the test expects.
        assertEquals(1, preferences().getInt("appVersion", 0));

        // Clearing the store's id makes it visible whether the app sends an id again after the
        // restart.
        ann.gcmId = null;
        closeApp();
        startAs(ann, true);
        await(() -> ann.gcmId != null);
        // The GCM stub returns a new random id on every register call, so an equal id shows that
        // the app re-sent the saved id and did not register again.
        assertEquals(first, ann.gcmId);

        // A stored version of 0 no longer matches the app's, which makes the app register anew and
        // save the fresh id.
        preferences().edit().putInt("appVersion", 0).commit();
        ann.gcmId = null;
        closeApp();
        startAs(ann, true);
        await(() -> ann.gcmId != null);
        assertNotEquals(first, ann.gcmId);
        assertEquals(ann.gcmId, preferences().getString(GCM.PROPERTY_REG_ID, null));
    }

    /** A GCM message as the device hands it to the app: receiver, then service. */
    private android.app.Notification push(String messageType, String type, Store.User from, String... extras) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the notification returned at the end can only be one raised by this
        // push.
        manager.cancelAll();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Without this extra, the GCM stub reports an ordinary message.
        if (messageType != null) {
            intent.putExtra("message_type", messageType);
        }
        intent.putExtra("notification_type", type);
        // The sender is passed as a JSON string holding the user id as text, and the avatar URL or
        // the literal "null" when the user has no avatar.
        intent.putExtra("notification_from", new JSONObject().put("user_id", String.valueOf(from.id))
                .put("user_first_name", from.firstName).put("user_avatar_url_small", from.avatar == null ? "null"
                        : System.getProperty("priv_fm.api_url") + "avatar/" + from.id + "/small.jpg").toString());
        // Extras come as key and value pairs: ("notification_fragment", "online",
        // "notification_message", "Who is online") adds two of them; an odd count would index past
        // the end.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The receiver is expected to start exactly GCMIntentService with the intent; anything
        // else fails here.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // the service's own worker thread, where IntentService hands it the intent
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
        // onHandleIntent is not public, so it is reached through reflection.
        java.lang.reflect.Method handle = GCMIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, started);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Joining makes sure the handler has posted its notification before the manager is read.
        worker.join();
        // Gives null when the push raised no notification.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    /** Taps the notification: MainActivity starts with its intent. */
    private void tap(android.app.Notification notification) {
        // The saved intent is the one the notification would launch; closing the app first makes
        // the new activity start from that intent alone.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        closeApp();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    @Test
    public void incomingPushRaisesANotificationThatOpensItsScreen() throws Exception {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 64×64 PNG is given to Bob as his avatar, so the server can serve it and the
        // notification can carry a large icon.
        android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        bob.avatar = png.toByteArray();
        startAs(ann, true);

        // Type "2" is a friend request: its text is "Bob" plus the type-2 string, and tapping it
        // opens Bob's user panel.
        android.app.Notification friend = push(null, "2", bob);
        assertEquals("Bob " + activity.getString(R.string.notification_type_2), shadowOf(friend).getContentText());
        assertNotNull(friend.getLargeIcon());
        tap(friend);
        awaitScreen("userPanel");
        assertEquals(bob.id, fragment("userPanel").getArguments().getInt("guest_id"));

        // Type "1" opens the conversation with the sender, passing his first name.
        android.app.Notification chat = push(null, "1", user("Cid"));
        tap(chat);
        awaitScreen("chatConversation");
        assertEquals("Cid", fragment("chatConversation").getArguments().getString("guest_first_name"));

        // Type "4" opens the notifications list.
        tap(push(null, "4", bob));
        awaitScreen("notification");

        // Type "99" takes its text and its target screen from the two extras: "Who is online" and
        // "online".
        android.app.Notification custom = push(null, "99", bob, "notification_fragment", "online", "notification_message", "Who is online");
        assertEquals("Who is online", shadowOf(custom).getContentText());
        tap(custom);
        awaitScreen("online");
    }

    @Test
    public void sendErrorsDeletedMessagesAndNullTypesRaiseNone() throws Exception {
        Store.User bob = user("Bob");
        startAs(user("Ann"), true);
        // Send errors and deleted messages raise no notification, and neither does the type string
        // "null", while type "5" does raise one.
        assertEquals(null, push("send_error", "2", bob));
        assertEquals(null, push("deleted_messages", "2", bob));
        assertEquals(null, push(null, "null", bob));
        assertFalse(push(null, "5", bob) == null);
    }
}
