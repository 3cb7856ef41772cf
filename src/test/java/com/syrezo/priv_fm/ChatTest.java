/*
 * Drives the app's chat screens under Robolectric against a chat server whose address comes from
 * the priv_fm.chat_url system property, with a second socket.io client acting as the other user.
 * connectOther logs that client in to a given chat socket and records the events it receives in
 * heard as plain strings. awaitHeard drains heard until a wanted string turns up, calling idle
 * between polls so both sides make progress. openChat opens a conversation fragment for a guest
 * and waits until it is ready to send, and shown renders one row through the adapter to read its
 * message text. The other client is disconnected after each test.
 */
package com.syrezo.priv_fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Conversations, a conversation's chat, the random chat and the drawer's chat entries. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTest {

    /** Another user's client of the chat server: the events it heard, by name. */
    private Socket other;
    /**
     * Strings recorded by the other client's listeners, in arrival order: a bare event name for
     * enable, disable and renew, or "updatechat " followed by the message text. The queue is
     * unbounded, so no listener blocks on add.
     */
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();

    /**
     * Runs after every test, including tests that never called connectOther, which is why other is
     * checked for null.
     */
    @After
    public void closeOther() {
        if (other != null) {
            other.disconnect();
        }
    }

    /**
     * Connects a second client as user to the chat named by socket: either a pair's socket from
     * Store.socket or "random". The login payload goes out on connect, and the client answers each
     * join with a join of its own. All listeners are registered before connect, so no early event
     * is missed.
     */
    private void connectOther(Store.User user, String socket) throws Exception {
        // a connection of its own: IO.socket shares one per address unless told not to
        IO.Options options = new IO.Options();
        options.forceNew = true;
        other = IO.socket(System.getProperty("priv_fm.chat_url"), options);
        JSONObject settings = new JSONObject().put("socket", socket)
                .put("user", new JSONObject().put("id", user.id).put("first_name", user.firstName).put("avatar", "null"));
        other.on("join", args -> other.emit("join"));
        // Each lambda captures its own loop variable, so the string it records is the name of the
        // event it was registered for.
        for (String event : new String[] {"enable", "disable", "renew"}) {
            other.on(event, args -> heard.add(event));
        }
        // The second argument of updatechat is a JSON object, and optString gives "" when
        // message_content is absent. Such a message is recorded as "updatechat " with nothing
        // after it.
        other.on("updatechat", args -> heard.add("updatechat " + ((JSONObject) args[1]).optString("message_content")));
        other.on(Socket.EVENT_CONNECT, args -> other.emit("login", settings));
        other.connect();
    }

    /**
     * Polls heard in 20 ms slices for up to 15 seconds of wall clock, idling the app before each
     * poll. Strings that don't match are consumed and dropped. An awaited string must therefore
     * arrive after the one awaited before it: a second awaitHeard("enable") needs a new enable.
     */
    private void awaitHeard(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            String next = heard.poll(20, TimeUnit.MILLISECONDS);
            if (event.equals(next)) {
                return;
            }
        }
        throw new AssertionError("not heard: " + event);
    }

    /**
     * Opens the conversation with guest by passing the guest_id, guest_first_name and guest_avatar
     * arguments. It then waits until the chat's socket client exists and is not blocked, and its
     * list is visible.
     */
    private Chat openChat(Store.User guest) {
        Bundle bundle = new Bundle();
        bundle.putInt("guest_id", guest.id);
        bundle.putString("guest_first_name", guest.firstName);
        bundle.putString("guest_avatar", "null");
        activity.runFragment(new ChatConversation(), "chatConversation", bundle);
        awaitScreen("chatConversation");
        Chat chat = (Chat) fragment("chatConversation");
        await(() -> chat.socketIOClient != null && !chat.socketIOClient.isBlocked && chat.listView.getVisibility() == View.VISIBLE);
        return chat;
    }

    /** The text a row of the chat shows as its message. */
    private CharSequence shown(Chat chat, int row) {
        // Builds a fresh row view from the adapter instead of reading the list view's children, so
        // the row need not be laid out.
        View view = chat.adapter.getView(row, null, chat.listView);
        return ((TextView) view.findViewById(R.id.description)).getText();
    }

    @Test
    public void conversationsListTheLastMessagesPageByPageAndOpenTheChat() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        // With Bob there are 45 conversations, more than two pages of 20.
        for (int i = 0; i < 44; i++) {
            say(ann, user("Guest" + i), "hello " + i);
        }
        say(ann, bob, "hi Bob");
        say(bob, ann, "hi Ann");
        startAs(ann, true);
        awaitScreen("conversation");
        Conversation conversations = (Conversation) fragment("conversation");
        await(() -> conversations.list.size() == 20);
        ListViewObject first = conversations.list.get(0);
        // Bob's conversation, created after the guests', is listed first and carries his reply as
        // its text. Of the first two entries, it alone has status 1.
        assertEquals("Bob", first.getTitle());
        assertEquals("hi Ann", first.getDescription());
        assertEquals(1, first.getStatus());
        assertEquals(0, conversations.list.get(1).getStatus());
        pagesToTheEndAndIsRefusedTheNext(conversations, ann, "xxx Conversation loadData", () -> conversations.page);

        // The entry's listener is called directly with a null view. The opened chat is then
        // identified by the guest_id in its arguments.
        first.getOnClickListener().onClick(null);
        awaitScreen("chatConversation");
        assertEquals(bob.id, fragment("chatConversation").getArguments().getInt("guest_id"));
    }

    @Test
    public void chatShowsStoredAndNewMessagesAndSendsToTheOtherSide() throws Exception {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        // The stored message holds a link and the :) code. Its row must render the code as U+263A
        // and the link as a URLSpan.
        say(bob, ann, "see https://example.com :)");
        startAs(ann, true);
        Chat chat = openChat(bob);
        await(() -> chat.list.size() == 1);
        assertEquals("Bob", chat.list.get(0).getTitle());
        CharSequence stored = shown(chat, 0);
        assertTrue(stored.toString().contains("\u263A"));
        assertTrue(((Spanned) stored).getSpans(0, stored.length(), URLSpan.class).length > 0);

        // Bob joins the pair's own socket. The test waits until his client hears enable before Ann
        // sends anything.
        connectOther(bob, Store.socket(ann.id, bob.id));
        awaitHeard("enable");
        chat.chatInputEditText.setText("hello Bob");
        chat.imageViewSend.performClick();
        awaitHeard("updatechat hello Bob");
        chat.chatInputEditText.setText("with Enter");
        // A key-down of Enter in the input sends the text just like the send button.
        chat.chatInputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitHeard("updatechat with Enter");
        // One stored message plus two sent by Ann make three rows, and the server's store holds
        // three messages for the pair.
        await(() -> chat.list.size() == 3);
        assertEquals(3, store.messages(Store.socket(ann.id, bob.id)).size());
        // a dialog over the app pauses it without stopping it: the chat stays connected
        controller.pause().resume();
        // A send made after pause and resume still reaches Bob's client.
        chat.chatInputEditText.setText("after a pause");
        chat.imageViewSend.performClick();
        awaitHeard("updatechat after a pause");

        // the sound plays at most once in two seconds of the wall clock, and Bob's stored message played it
        Thread.sleep(3000);
        other.emit("send", "from Bob");
        // Count of rows: 1 stored, 3 sent by Ann and Bob's new one make five, so his is at index
        // 4.
        await(() -> chat.list.size() == 5);
        assertEquals("from Bob", chat.list.get(4).getDescription());
        assertTrue(activity.sound.message.isPlaying());
        // a photo that comes back to a chat re-created while the camera was open
        chat.onActivityResult(1, android.app.Activity.RESULT_OK, new android.content.Intent());
        assertEquals(5, chat.list.size());
    }

    @Test
    public void emoticonPopupInsertsCodesAndPhotosAreSentAsImages() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        startAs(ann, true);
        Chat chat = openChat(bob);
        // The emoticon button opens a popup whose grid shows U+263A in its first cell. Tapping
        // that cell puts the code ":) ", with a trailing space, into the input.
        chat.imageViewEmoticon.performClick();
        GridView grid = chat.popupWindow.getContentView().findViewById(R.id.popup_gridview);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertTrue(((TextView) cell.findViewById(R.id.grid_item_text)).getText().toString().contains("\u263A"));
        cell.performClick();
        assertEquals(":) ", chat.chatInputEditText.getText().toString());
        chat.imageViewSend.performClick();
        await(() -> chat.list.size() == 1);
        // The sent code comes back in its row as the character, not as ":)".
        assertTrue(shown(chat, 0).toString().contains("\u263A"));

        // After the camera button, pickAndConfirm supplies the picture Uri that
        // hostHasCameraAndGallery returned.
        Uri picture = hostHasCameraAndGallery();
        chat.imageViewCamera.performClick();
        pickAndConfirm(picture, 1);
        await(() -> chat.list.size() == 2);
        // A photo message becomes a row with an image and an empty description.
        assertTrue(chat.list.get(1).hasDescriptionImage());
        assertEquals("", chat.list.get(1).getDescription());
    }

    @Test
    public void randomChatWaitsPairsPassesMessagesAndRenews() throws Exception {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        startAs(ann, true);
        activity.runFragmentByTag("chatRandom", null);
        awaitScreen("chatRandom");
        Chat chat = (Chat) fragment("chatRandom");
        // the server told the app that it waits for a partner
        await(() -> chat.socketIOClient != null && stubserver.StubServers.randomChatWaiting() && chat.socketIOClient.isBlocked);
        chat.chatInputEditText.setText("anyone?");
        chat.imageViewSend.performClick();
        // While the chat waits for a partner, a send is answered with the wait toast.
        assertEquals(activity.getResources().getString(R.string.toast_chat_wait_strange), ShadowToast.getTextOfLatestToast());

        // Bob joins the random socket; Ann's chat must then unblock and show its list.
        connectOther(bob, "random");
        awaitHeard("enable");
        await(() -> !chat.socketIOClient.isBlocked && chat.listView.getVisibility() == View.VISIBLE);
        chat.chatInputEditText.setText("hi stranger");
        chat.imageViewSend.performClick();
        awaitHeard("updatechat hi stranger");
        other.emit("send", "hi Ann");
        // Ann's own message is row 0, so Bob's reply is row 1.
        await(() -> chat.list.size() == 2 && "hi Ann".equals(chat.list.get(1).getDescription()));

        other.disconnect();
        // Once the partner leaves, the chat must be cleared, blocked again and its list hidden.
        await(() -> chat.list.isEmpty() && chat.socketIOClient.isBlocked && chat.listView.getVisibility() == View.GONE);
    }

    @Test
    public void openedChatsStandInTheDrawerUnderConversations() {
        Store.User ann = user("Ann");
        Store.User bob = user("Bob");
        startAs(ann, true);
        openChat(bob);
        // the same chat again: no second entry
        activity.runFragment(new ChatConversation(), "chatConversation", fragment("chatConversation").getArguments());
        awaitScreen("chatConversation");
        // With one chat open there are nine entries: conversations at index 1, Bob's chat right
        // under it at 2, and the random chat after it at 3.
        assertEquals(9, activity.drawerListMap.size());
        DrawerListItem entry = activity.drawerListMap.get(2);
        assertEquals("Bob", entry.getTitle());
        assertEquals("conversation", activity.drawerListMap.get(1).getTag());
        assertEquals("chatRandom", activity.drawerListMap.get(3).getTag());

        activity.runFragmentByTag("search", null);
        awaitScreen("search");
        // List position 3 is map index 2, Bob's chat, because position 0 of the drawer list is the
        // header.
        activity.drawerList.performItemClick(null, 3, 3);
        awaitScreen("chatConversation");
        assertEquals(bob.id, fragment("chatConversation").getArguments().getInt("guest_id"));

        View row = activity.drawerList.getAdapter().getView(3, null, activity.drawerList);
        // Closing the chat from its row removes its entry, and the random chat moves up to index
        // 2.
        row.findViewById(R.id.imageview_drawer_close_conversation).performClick();
        assertEquals(8, activity.drawerListMap.size());
        assertEquals("chatRandom", activity.drawerListMap.get(2).getTag());
    }
}
