/*
 * Replacement of the app's servers (which can't be had here): the in-memory store that the REST
 * API and the chat server share. Users, friendships, favourites, bans, messages, notifications,
 * avatars and a small geo list.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

    /** The notification types of the app's integer resources. */
    static final int NOTIFICATION_FRIEND = 2, NOTIFICATION_FRIEND_ACCEPT = 3, NOTIFICATION_FAVORITE = 4;
    static final int PAGE_SIZE = 20;
    static final long ONLINE_MILLIS = 10 * 60 * 1000;

    /** Countries [code, name], counties [country, code, name], cities [county, geonameid, name, lat, lon]. */
    static final String[][] COUNTRIES = {{"203", "Czechia"}, {"276", "Germany"}};
    static final String[][] COUNTIES = {{"203", "CZ10", "Prague"}, {"203", "CZ64", "South Moravia"},
            {"276", "DE-BE", "Berlin"}, {"276", "DE-BY", "Bavaria"}};
    static final String[][] CITIES = {{"CZ10", "3067696", "Prague", "50.088", "14.421"},
            {"CZ64", "3078610", "Brno", "49.195", "16.608"}, {"CZ64", "3061695", "Znojmo", "48.855", "16.049"},
            {"DE-BE", "2950159", "Berlin", "52.524", "13.411"},
            {"DE-BY", "2867714", "Munich", "48.137", "11.575"}, {"DE-BY", "2861650", "Nuremberg", "49.454", "11.077"}};

    public static class User {
        public int id;
        public String email, password, firstName, lang, description, birthdate, country, county, gcmId;
        public int gender, geonameid, avatarVersion;
        public byte[] avatar;
        public long lastVisit;
    }

    static class Notification {
        int to, from, type;
        long date;
        boolean seen;
    }

    public static class Message {
        public int from;
        public Map<String, Object> user;
        public String content;
        public long date;
        public boolean seen;
        /** The order messages came in, newest highest. */
        long number;
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    /** "from>to": a friendship request from one user to the other; both directions: friends. */
    private final Set<String> friendships = new HashSet<>();
    private final Set<String> favorites = new HashSet<>();
    private final Set<String> bans = new HashSet<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final Map<String, List<Message>> conversations = new LinkedHashMap<>();
    public final List<String> contactMessages = new ArrayList<>();
    private int nextId = 1;
    private long messageCount;
    /** How the API serves avatars: its own address, set by ApiServer. */
    String avatarBaseUrl = "";

    public synchronized void reset() {
        users.clear();
        friendships.clear();
        favorites.clear();
        bans.clear();
        notifications.clear();
        conversations.clear();
        contactMessages.clear();
        nextId = 1;
    }

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String key(int a, int b) {
        return a + ">" + b;
    }

    // ---- users

    public synchronized User join(String email, String password, String name, String lang) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return null;
            }
        }
        User user = new User();
        user.id = nextId++;
        user.email = email;
        user.password = password;
        user.firstName = name;
        user.lang = lang;
        user.lastVisit = System.currentTimeMillis();
        users.put(user.id, user);
        return user;
    }

    /** The user with these credentials, now seen online; null when there is none. */
    public synchronized User login(String email, String password) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(String.valueOf(email)) && user.password.equals(password)) {
                user.lastVisit = System.currentTimeMillis();
                return user;
            }
        }
        return null;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    synchronized void delete(User user) {
        users.remove(user.id);
        String me = user.id + ">", toMe = ">" + user.id;
        friendships.removeIf(k -> k.startsWith(me) || k.endsWith(toMe));
        favorites.removeIf(k -> k.startsWith(me) || k.endsWith(toMe));
        bans.removeIf(k -> k.startsWith(me) || k.endsWith(toMe));
        notifications.removeIf(n -> n.to == user.id || n.from == user.id);
    }

    synchronized void settings(User user, Map<String, String> form) {
        user.description = form.get("user_description");
        user.gender = parse(form.get("user_gender"));
        user.birthdate = form.get("user_birthdate");
        user.geonameid = parse(form.get("user_geonameid"));
        user.county = form.get("user_county");
        user.country = form.get("user_country");
    }

    synchronized void setAvatar(User user, byte[] image) {
        user.avatar = image;
        user.avatarVersion++;
    }

    static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static int age(String birthdate) {
        if (birthdate == null) {
            return 0;
        }
        String[] parts = birthdate.split("-");
        if (parts.length != 3) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - parse(parts[0]);
        int month = now.get(Calendar.MONTH) + 1;
        if (month < parse(parts[1]) || (month == parse(parts[1]) && now.get(Calendar.DAY_OF_MONTH) < parse(parts[2]))) {
            age--;
        }
        return Math.max(age, 0);
    }

    private static String[] row(String[][] table, int column, String value) {
        for (String[] row : table) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    private String avatarUrl(User user, String size) {
        return user.avatar == null ? null : avatarBaseUrl + "avatar/" + user.id + "/" + size + ".jpg?v=" + user.avatarVersion;
    }

    /** The user's own record, the one MainActivity.setUser stores. */
    synchronized JSONObject self(User user) throws JSONException {
        JSONObject json = new JSONObject();
        String[] country = row(COUNTRIES, 0, String.valueOf(user.country));
        String[] city = row(CITIES, 1, String.valueOf(user.geonameid));
        json.put("user_id", user.id);
        json.put("user_email", user.email);
        json.put("user_password", user.password);
        json.put("user_first_name", user.firstName);
        json.put("user_last_name", "");
        json.put("user_avatar_url_small", value(avatarUrl(user, "small")));
        json.put("user_avatar_url_medium", value(avatarUrl(user, "medium")));
        json.put("user_avatar_url_large", value(avatarUrl(user, "large")));
        json.put("user_gender", user.gender);
        json.put("user_country", value(country == null ? null : country[1]));
        json.put("user_city", value(city == null ? null : city[2]));
        json.put("user_country_iso_numeric", country == null ? 0 : parse(country[0]));
        json.put("user_age", age(user.birthdate));
        json.put("user_last_visit", date(user.lastVisit));
        return json;
    }

    private static Object value(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /** Whole kilometres between the two users' cities, 0 when either has none. */
    private static int distance(User a, User b) {
        String[] from = row(CITIES, 1, String.valueOf(a.geonameid));
        String[] to = row(CITIES, 1, String.valueOf(b.geonameid));
        if (from == null || to == null) {
            return 0;
        }
        double lat1 = Math.toRadians(Double.parseDouble(from[3])), lat2 = Math.toRadians(Double.parseDouble(to[3]));
        double dLat = lat2 - lat1, dLon = Math.toRadians(Double.parseDouble(to[4]) - Double.parseDouble(from[4]));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(6371 * 2 * Math.asin(Math.sqrt(h)));
    }

    /** friend state of guest for viewer: -1 none, 0 asked (by either), 1 friends. */
    private int friendState(User viewer, User guest) {
        boolean asked = friendships.contains(key(viewer.id, guest.id));
        boolean askedMe = friendships.contains(key(guest.id, viewer.id));
        return asked && askedMe ? 1 : asked || askedMe ? 0 : -1;
    }

    /** guest as viewer sees it: the fields of the user panel, the grids and the browser. */
    synchronized JSONObject seenBy(User viewer, User guest) throws JSONException {
        JSONObject json = self(guest);
        json.remove("user_email");
        json.remove("user_password");
        json.put("user_gender", guest.gender == 0 ? JSONObject.NULL : guest.gender);
        json.put("user_description", value(guest.description));
        json.put("user_birthdate", value(guest.birthdate));
        json.put("user_distance", distance(viewer, guest));
        int state = friendState(viewer, guest);
        json.put("user_is_friend", state);
        json.put("user_friend_request", state != 0 ? 0 : friendships.contains(key(guest.id, viewer.id)) ? guest.id : viewer.id);
        json.put("user_is_favorite", favorites.contains(key(viewer.id, guest.id)) ? 1 : 0);
        json.put("user_is_banned", bans.contains(key(viewer.id, guest.id)) ? 1 : 0);
        json.put("user_banned_me", bans.contains(key(guest.id, viewer.id)) ? 1 : 0);
        return json;
    }

    /** A row of a user list. */
    private JSONObject listRow(User user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", user.id);
        json.put("user_first_name", user.firstName);
        json.put("user_age", age(user.birthdate));
        json.put("user_last_visit", date(user.lastVisit));
        json.put("user_avatar_url_small", value(avatarUrl(user, "small")));
        return json;
    }

    private static <T> List<T> page(List<T> list, int page) {
        int from = Math.min(list.size(), Math.max(page, 0) * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    private JSONArray rows(List<User> list, int page) throws JSONException {
        JSONArray array = new JSONArray();
        for (User user : page(list, page)) {
            array.put(listRow(user));
        }
        return array;
    }

    /** Marks the notifications from guest to viewer as seen: viewer has looked at guest. */
    synchronized void viewed(User viewer, User guest) {
        for (Notification n : notifications) {
            if (n.to == viewer.id && n.from == guest.id) {
                n.seen = true;
            }
        }
    }

    // ---- geo

    synchronized JSONArray countries(User user) {
        JSONArray array = new JSONArray();
        for (String[] country : COUNTRIES) {
            array.put(new JSONArray().put(country[0]).put(country[1]).put(country[0].equals(user.country) ? 1 : 0));
        }
        return array;
    }

    synchronized JSONArray counties(User user, String country) {
        if (country == null) {
            country = user.country != null ? user.country : COUNTRIES[0][0];
        }
        JSONArray array = new JSONArray();
        for (String[] county : COUNTIES) {
            if (county[0].equals(country)) {
                array.put(new JSONArray().put(county[1]).put(county[2]).put(county[1].equals(user.county) ? 1 : 0));
            }
        }
        return array;
    }

    synchronized JSONArray cities(User user, String county) {
        if (county == null) {
            county = user.county != null ? user.county : COUNTIES[0][1];
        }
        JSONArray array = new JSONArray();
        for (String[] city : CITIES) {
            if (city[0].equals(county)) {
                array.put(new JSONArray().put(parse(city[1])).put(city[2]).put(parse(city[1]) == user.geonameid ? 1 : 0));
            }
        }
        return array;
    }

    // ---- relations

    private void notify(int to, int from, int type) {
        Notification n = new Notification();
        n.to = to;
        n.from = from;
        n.type = type;
        n.date = System.currentTimeMillis();
        notifications.add(n);
    }

    public synchronized boolean invite(User user, User guest) {
        friendships.add(key(user.id, guest.id));
        notify(guest.id, user.id, NOTIFICATION_FRIEND);
        return true;
    }

    public synchronized boolean accept(User user, User guest) {
        if (!friendships.contains(key(guest.id, user.id))) {
            return false;
        }
        friendships.add(key(user.id, guest.id));
        notify(guest.id, user.id, NOTIFICATION_FRIEND_ACCEPT);
        return true;
    }

    synchronized boolean removeFriendship(User user, User guest) {
        friendships.remove(key(user.id, guest.id));
        friendships.remove(key(guest.id, user.id));
        return true;
    }

    public synchronized boolean favorite(User user, User guest, boolean add) {
        if (add && favorites.add(key(user.id, guest.id))) {
            notify(guest.id, user.id, NOTIFICATION_FAVORITE);
        } else if (!add) {
            favorites.remove(key(user.id, guest.id));
        }
        return true;
    }

    public synchronized boolean ban(User user, User guest, boolean add) {
        if (add) {
            bans.add(key(user.id, guest.id));
        } else {
            bans.remove(key(user.id, guest.id));
        }
        return true;
    }

    public synchronized boolean isFriendship(int from, int to) {
        return friendships.contains(key(from, to));
    }

    public synchronized boolean isFavorite(int from, int to) {
        return favorites.contains(key(from, to));
    }

    public synchronized boolean isBan(int from, int to) {
        return bans.contains(key(from, to));
    }

    // ---- lists

    synchronized JSONArray friends(User user, int page) throws JSONException {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (friendState(user, other) == 1) {
                list.add(other);
            }
        }
        return rows(list, page);
    }

    synchronized JSONArray favorites(User user, int page) throws JSONException {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (favorites.contains(key(user.id, other.id))) {
                list.add(other);
            }
        }
        return rows(list, page);
    }

    /** Users other than user who have not banned each other with it. */
    private List<User> others(User user) {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (other.id != user.id && !bans.contains(key(other.id, user.id)) && !bans.contains(key(user.id, other.id))) {
                list.add(other);
            }
        }
        return list;
    }

    /** By first name (a part of it), gender (0 any), age range and order 0 last visit, 1 name, 2 age. */
    synchronized JSONArray search(User user, Map<String, String> form, int page) throws JSONException {
        String name = String.valueOf(form.getOrDefault("search_first_name", "")).toLowerCase(Locale.ROOT);
        int gender = parse(form.get("search_gender"));
        int min = parse(form.get("search_age_min")), max = parse(form.get("search_age_max"));
        List<User> list = new ArrayList<>();
        for (User other : others(user)) {
            int age = age(other.birthdate);
            if (other.firstName.toLowerCase(Locale.ROOT).contains(name) && (gender == 0 || gender == other.gender)
                    && age >= min && age <= max) {
                list.add(other);
            }
        }
        int order = parse(form.get("search_order"));
        if (order == 1) {
            list.sort((a, b) -> a.firstName.compareToIgnoreCase(b.firstName));
        } else if (order == 2) {
            list.sort((a, b) -> age(a.birthdate) - age(b.birthdate));
        } else {
            list.sort((a, b) -> Long.compare(b.lastVisit, a.lastVisit));
        }
        return rows(list, page);
    }

    /** Users who are not yet friends of user, as user sees them. */
    synchronized JSONArray suggested(User user) throws JSONException {
        JSONArray array = new JSONArray();
        for (User other : others(user)) {
            if (friendState(user, other) != 1 && array.length() < PAGE_SIZE) {
                array.put(seenBy(user, other));
            }
        }
        return array;
    }

    /** Users seen in the last minutes, as user sees them. */
    synchronized JSONArray online(User user) throws JSONException {
        JSONArray array = new JSONArray();
        for (User other : others(user)) {
            if (other.lastVisit > System.currentTimeMillis() - ONLINE_MILLIS && array.length() < PAGE_SIZE) {
                array.put(seenBy(user, other));
            }
        }
        return array;
    }

    public synchronized JSONObject notifications(User user, int page) throws JSONException {
        List<Notification> list = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.to == user.id && users.containsKey(n.from)) {
                list.add(0, n);
            }
        }
        JSONArray array = new JSONArray();
        for (Notification n : page(list, page)) {
            User from = users.get(n.from);
            JSONObject json = new JSONObject();
            json.put("notification_type", n.type);
            json.put("notification_from", new JSONObject().put("user_id", from.id).put("user_first_name", from.firstName)
                    .put("user_avatar_url_small", value(avatarUrl(from, "small"))));
            json.put("notification_date", date(n.date));
            json.put("notification_seen", n.seen ? 1 : 0);
            array.put(json);
        }
        return new JSONObject().put("notifications", array);
    }

    // ---- chat

    /** The socket of a conversation: the smaller id, "-", the larger. */
    public static String socket(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    public synchronized List<Message> messages(String socket) {
        return new ArrayList<>(conversations.getOrDefault(socket, new ArrayList<>()));
    }

    public synchronized Message addMessage(String socket, Map<String, Object> user, String content) {
        Message message = new Message();
        message.from = parse(String.valueOf(user.get("id")));
        message.user = user;
        message.content = content;
        message.date = System.currentTimeMillis();
        message.number = ++messageCount;
        conversations.computeIfAbsent(socket, s -> new ArrayList<>()).add(message);
        return message;
    }

    /** userId has read what the other side of socket wrote. */
    synchronized void read(String socket, int userId) {
        for (Message message : conversations.getOrDefault(socket, new ArrayList<>())) {
            if (message.from != userId) {
                message.seen = true;
            }
        }
    }

    /** The other side of a conversation socket of user's, or 0. */
    private static int guestOf(String socket, int userId) {
        String[] ids = socket.split("-");
        if (ids.length != 2) {
            return 0;
        }
        return parse(ids[0]) == userId ? parse(ids[1]) : parse(ids[1]) == userId ? parse(ids[0]) : 0;
    }

    /** Conversations of user, newest first: the last message, whether user has seen it, the guest. */
    private List<JSONObject> conversationRows(User user) throws JSONException {
        List<Map.Entry<String, List<Message>>> mine = new ArrayList<>();
        for (Map.Entry<String, List<Message>> entry : conversations.entrySet()) {
            if (users.containsKey(guestOf(entry.getKey(), user.id)) && !entry.getValue().isEmpty()) {
                mine.add(entry);
            }
        }
        mine.sort((a, b) -> Long.compare(last(b.getValue()).number, last(a.getValue()).number));
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<Message>> entry : mine) {
            Message last = last(entry.getValue());
            User guest = users.get(guestOf(entry.getKey(), user.id));
            JSONObject json = new JSONObject();
            json.put("message_content", last.content);
            json.put("message_date", date(last.date));
            json.put("message_seen", last.from == user.id || last.seen ? 1 : 0);
            json.put("guest", new JSONObject().put("user_id", guest.id).put("user_first_name", guest.firstName)
                    .put("user_avatar_url_small", value(avatarUrl(guest, "small"))));
            rows.add(json);
        }
        return rows;
    }

    private static Message last(List<Message> messages) {
        return messages.get(messages.size() - 1);
    }

    synchronized JSONArray conversations(User user, int page) throws JSONException {
        return new JSONArray(page(conversationRows(user), page));
    }

    /** Unseen notifications, and conversations whose last message user has not seen. */
    synchronized JSONObject counts(User user) throws JSONException {
        int unseen = 0;
        for (Notification n : notifications) {
            if (n.to == user.id && !n.seen && users.containsKey(n.from)) {
                unseen++;
            }
        }
        int chats = 0;
        for (JSONObject row : conversationRows(user)) {
            if (row.getInt("message_seen") == 0) {
                chats++;
            }
        }
        return new JSONObject().put("notification_count", unseen).put("conversation_count", chats);
    }
}
