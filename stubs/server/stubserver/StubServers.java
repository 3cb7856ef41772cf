/*
 * Starts the replacement REST API and chat server on this machine, once, and points the app's
 * settings (system properties priv_fm.api_url, priv_fm.chat_url, priv_fm.random_chat_url) at
 * them. The app reads them when its classes load, so this runs first.
 */
package stubserver;

public class StubServers {

    public static final Store store = new Store();
    private static ApiServer api;
    private static ChatServer chat;

    public static synchronized Store start() throws java.io.IOException {
        if (api == null) {
            api = new ApiServer(store);
            chat = new ChatServer(store);
        }
        System.setProperty("priv_fm.api_url", api.url());
        System.setProperty("priv_fm.chat_url", chat.url());
        System.setProperty("priv_fm.random_chat_url", chat.url());
        return store;
    }

    public static boolean randomChatWaiting() {
        return chat.randomWaiting();
    }
}
