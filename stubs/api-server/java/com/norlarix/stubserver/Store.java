// Stand-in for the app's API server: the in-memory data (users, products, sets, collections, groups, contests, relations) and the JSON views the app's models read.
package com.norlarix.stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Every table is an insertion-ordered map of id to record (a JSON-like map). Records keep the
 * field names of data.json; the views below turn them into the field names the app's models
 * read (model/User, Thing, SetModel, Collection2, Comment, Message, Group, Contest, PVActivity,
 * EventItem), tagged with the "object_class"/"class" values model/ModelFactory dispatches on.
 */
final class Store {
    static final List<String> TABLES = List.of("users", "things", "sets", "collections", "groups", "contests",
            "comments", "messages", "activity", "announcements", "likes", "follows", "drafts");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    final Map<String, Map<String, Map<String, Object>>> t = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> resets = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final List<Object> taxonomy;
    final Map<String, Object> experiments;
    final int minAppBuild;
    int beacons;
    private long seq = 10000;

    @SuppressWarnings("unchecked")
    Store(Map<String, Object> data) {
        for (String n : TABLES) t.put(n, new LinkedHashMap<>());
        long now = now();
        for (String n : TABLES) {
            for (Object o : list(data.get(n))) {
                Map<String, Object> rec = new LinkedHashMap<>((Map<String, Object>) o);
                // Seed times are relative ("days_ago", "ends_in_days") so the data never goes stale.
                rec.putIfAbsent("createdon_ts", now - (long) (dbl(rec, "days_ago") * 86400));
                if (rec.containsKey("ends_in_days")) rec.put("end_ts", now + (long) (dbl(rec, "ends_in_days") * 86400));
                if (n.equals("likes")) rec.put("id", s(rec, "kind") + ":" + s(rec, "object_id") + ":" + s(rec, "user_id"));
                if (n.equals("follows")) rec.put("id", s(rec, "from") + ">" + s(rec, "to"));
                add(n, rec);
            }
        }
        taxonomy = list(data.get("taxonomy"));
        indexTaxonomy(taxonomy, 0, null);
        experiments = map(data.get("experiments"));
        minAppBuild = (int) dbl(data, "min_app_build");
    }

    private static void indexTaxonomy(List<Object> nodes, int depth, Object parent) {
        for (Object o : nodes) {
            Map<String, Object> c = map(o);
            c.put("object_class", "category");
            c.put("depth", depth);
            c.putIfAbsent("visible", true);
            if (parent != null) c.put("parent_id", parent);
            c.putIfAbsent("url_slug", s(c, "title").toLowerCase().replaceAll("[^a-z0-9]+", "-"));
            indexTaxonomy(lst(c, "children"), depth + 1, c.get("id"));
        }
    }

    // ---- record helpers -------------------------------------------------------------------

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String s(Map<String, Object> r, String k) {
        Object v = r == null ? null : r.get(k);
        return v == null ? "" : v.toString();
    }

    static double dbl(Map<String, Object> r, String k) {
        try {
            return Double.parseDouble(s(r, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(Map<String, Object> r, String k) {
        return Boolean.parseBoolean(s(r, k)) || s(r, k).equals("1");
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** The record's list field, created on first use so it can be changed in place. */
    static List<Object> lst(Map<String, Object> r, String k) {
        if (!(r.get(k) instanceof List)) r.put(k, new ArrayList<>());
        return list(r.get(k));
    }

    /** The record's object field, created on first use so it can be changed in place. */
    static Map<String, Object> obj(Map<String, Object> r, String k) {
        if (!(r.get(k) instanceof Map)) r.put(k, new LinkedHashMap<>());
        return map(r.get(k));
    }

    static List<String> strs(Object o) {
        List<String> out = new ArrayList<>();
        for (Object x : list(o)) out.add(String.valueOf(x));
        return out;
    }

    /** Builds a JSON object from key/value pairs, leaving out null values. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    String nextId() {
        return Long.toString(++seq);
    }

    Map<String, Object> get(String table, String id) {
        return id == null ? null : t.get(table).get(id);
    }

    /** An existing record, or the error envelope naming the unknown id. */
    Map<String, Object> need(String table, String id) {
        Map<String, Object> r = get(table, id);
        if (r == null) throw new ApiServer.Fail("Unknown " + table.replaceAll("s$", "") + " id: " + id);
        return r;
    }

    Map<String, Object> add(String table, Map<String, Object> rec) {
        rec.putIfAbsent("id", nextId());
        rec.putIfAbsent("createdon_ts", now());
        if (table.equals("users")) rec.putIfAbsent("buddyicon", "u" + rec.get("id"));
        if (table.equals("sets")) rec.putIfAbsent("spec_uuid", "spec" + rec.get("id"));
        t.get(table).put(s(rec, "id"), rec);
        return rec;
    }

    /** Records of a table matching the filter, newest first. */
    List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : t.get(table).values()) if (filter.test(r)) out.add(r);
        out.sort(Comparator.comparingDouble((Map<String, Object> r) -> -dbl(r, "createdon_ts")));
        return out;
    }

    Map<String, Object> userByName(String nameOrEmail) {
        for (Map<String, Object> u : t.get("users").values()) {
            if (s(u, "name").equalsIgnoreCase(nameOrEmail) || s(u, "email").equalsIgnoreCase(nameOrEmail)) return u;
        }
        return null;
    }

    // ---- relations ------------------------------------------------------------------------

    boolean liked(String user, String kind, String id) {
        return user != null && t.get("likes").containsKey(kind + ":" + id + ":" + user);
    }

    /** Turns a like on or off; false when nothing changed. */
    boolean like(String user, String kind, String id, boolean on) {
        String key = kind + ":" + id + ":" + user;
        if (on == t.get("likes").containsKey(key)) return false;
        if (on) add("likes", o("id", key, "user_id", user, "kind", kind, "object_id", id));
        else t.get("likes").remove(key);
        return true;
    }

    List<Map<String, Object>> likes(String kind, String id, String user) {
        return find("likes", l -> s(l, "kind").equals(kind) && (id == null || s(l, "object_id").equals(id))
                && (user == null || s(l, "user_id").equals(user)));
    }

    boolean follows(String from, String to) {
        return from != null && t.get("follows").containsKey(from + ">" + to);
    }

    boolean follow(String from, String to, boolean on) {
        String key = from + ">" + to;
        if (on == t.get("follows").containsKey(key)) return false;
        if (on) add("follows", o("id", key, "from", from, "to", to));
        else t.get("follows").remove(key);
        return true;
    }

    /** Users on one side of the follow relation: who follows {@code user} (followers) or whom it follows. */
    List<Map<String, Object>> contacts(String user, boolean followers) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : find("follows", f -> s(f, followers ? "to" : "from").equals(user))) {
            Map<String, Object> u = get("users", s(f, followers ? "from" : "to"));
            if (u != null) out.add(u);
        }
        return out;
    }

    /** Records an event in {@code to}'s activity list (model/EventItem event ids). */
    void notify(String to, String actor, int event, Map<String, Object> extra) {
        if (to == null || to.isEmpty() || to.equals(actor)) return;
        Map<String, Object> a = o("user_id", to, "actor", actor, "event_id", event, "unread", true);
        a.putAll(extra);
        add("activity", a);
    }

    String role(Map<String, Object> group, String user) {
        return user == null ? "" : s(map(group.get("members")), user);
    }

    boolean member(Map<String, Object> group, String user) {
        String r = role(group, user);
        return r.equals("member") || r.equals("moderator");
    }

    Set<String> entrants(Map<String, Object> contest) {
        Set<String> users = new LinkedHashSet<>();
        for (String sid : strs(contest.get("entries"))) users.add(s(get("sets", sid), "user_id"));
        users.remove("");
        return users;
    }

    boolean open(Map<String, Object> contest) {
        return !contest.containsKey("end_ts") || dbl(contest, "end_ts") > now();
    }

    // ---- JSON views in the shapes the app parses ------------------------------------------

    static String img(Req r, String action, String key, String id, String size) {
        return r.base + "/" + action + "?" + key + "=" + id + "&size=" + size + "&.out=jpg";
    }

    private static String iso(double ts) {
        return ISO.format(Instant.ofEpochSecond((long) ts).atOffset(ZoneOffset.UTC));
    }

    private static String money(double amount, String currency) {
        String sym = switch (currency) {
            case "EUR" -> "€";
            case "GBP" -> "£";
            case "USD", "" -> "$";
            default -> currency + " ";
        };
        return sym + String.format(java.util.Locale.US, "%.2f", amount);
    }

    /** The user fields Comment, Message and EventItem copy into User.buildUserParams. */
    Map<String, Object> userBrief(Map<String, Object> u) {
        return o("object_class", "user", "user_id", s(u, "id"), "user_name", s(u, "name"),
                "display_name", s(u, "display_name"), "buddyicon", s(u, "buddyicon"));
    }

    Map<String, Object> user(Map<String, Object> u, Req r) {
        String id = s(u, "id");
        List<Map<String, Object>> sets = find("sets", x -> s(x, "user_id").equals(id));
        long views = 0;
        for (Map<String, Object> x : sets) views += (long) dbl(x, "pageview");
        Map<String, Object> v = userBrief(u);
        v.putAll(o("id", id, "name", s(u, "name"), "about", s(u, "about"), "occupation", s(u, "occupation"),
                "createdon_ts", u.get("createdon_ts"), "follower_count", contacts(id, true).size(),
                "following_count", contacts(id, false).size(), "like_count", find("likes", l -> s(l, "user_id").equals(id)).size(),
                "set_count", sets.size(), "total_view_count", views, "is_trusted_user", bool(u, "trusted"),
                "following_state", follows(r.uid(), id)));
        return v;
    }

    Map<String, Object> thing(Map<String, Object> th, Req r) {
        String id = s(th, "id"), cur = s(th, "currency");
        double price = dbl(th, "price"), orig = th.containsKey("orig_price") ? dbl(th, "orig_price") : price;
        String now = money(price, cur), was = money(orig, cur);
        Map<String, Object> original = o("prices", List.of(o("formatted", was, "amount", orig, "currency", cur)));
        if (orig > price) original.put("sale_prices", List.of(o("formatted", now, "amount", price, "currency", cur)));
        String image = img(r, "img-thing", "tid", id, "l");
        return o("object_class", "thing", "id", id, "thing_id", id, "title", s(th, "title"), "description", s(th, "brand"),
                "display_price", now, "orig_price", was, "lc_display_price", now, "lc_orig_price", was,
                "price", o("original", original), "on_sale", orig > price, "buyable", true, "instock", !bool(th, "sold_out"),
                "is_product", true, "category_id", s(th, "category_id"), "url", image, "imgurl", image,
                "displayurl", s(th, "displayurl"), "fav_count", likes("things", id, null).size(),
                "is_user_fav", liked(r.uid(), "things", id), "ow", th.getOrDefault("ow", 500), "oh", th.getOrDefault("oh", 500),
                "pageview", (long) dbl(th, "pageview"), "createdon_ts", th.get("createdon_ts"));
    }

    Map<String, Object> set(Map<String, Object> st, Req r, boolean detail) {
        String id = s(st, "id");
        double ts = dbl(st, "createdon_ts");
        boolean won = !find("contests", c -> strs(c.get("winners")).contains(id)).isEmpty();
        Map<String, Object> creator = get("users", s(st, "user_id"));
        Map<String, Object> v = o("object_class", "set", "id", id, "spec_uuid", s(st, "spec_uuid"), "title", s(st, "title"),
                "description", s(st, "description"), "category", s(st, "category"), "tags", strs(st.get("tags")),
                "createdon_ts", (long) ts, "age", now() - (long) ts, "fav_count", likes("sets", id, null).size(),
                "is_user_fav", liked(r.uid(), "sets", id), "comment_count", comments("sets", id).size(),
                "pageview", (long) dbl(st, "pageview"), "has_won_contest", won,
                "creator", creator == null ? null : userBrief(creator));
        if (detail) v.put("things", views("things", strs(st.get("things")), r));
        return v;
    }

    /** A Collection2 ("lookbook"): ModelFactory needs class "collection" for it. */
    Map<String, Object> lookbook(Map<String, Object> c, Req r) {
        String id = s(c, "id"), coverTid = null, coverSpec = null;
        int things = 0;
        for (Object o : list(c.get("items"))) {
            Map<String, Object> item = map(o);
            if (table(s(item, "class")).equals("things")) {
                things++;
                if (coverTid == null) coverTid = s(item, "id");
            } else if (coverSpec == null && get("sets", s(item, "id")) != null) {
                coverSpec = s(get("sets", s(item, "id")), "spec_uuid");
            }
        }
        double ts = dbl(c, "createdon_ts");
        Map<String, Object> creator = get("users", s(c, "user_id"));
        return o("class", "collection", "object_class", "lookbook", "id", id, "title", s(c, "title"),
                "description", s(c, "description"), "createdon_ts", (long) ts, "age", now() - (long) ts,
                "fav_count", likes("collections", id, null).size(), "is_user_fav", liked(r.uid(), "collections", id),
                "comment_count", comments("collections", id).size(), "thing_count", things,
                "collection_count", list(c.get("items")).size() - things, "cover_spec_tid", coverTid,
                "cover_spec_uuid", coverTid == null ? coverSpec : null, "creator", creator == null ? null : userBrief(creator));
    }

    List<Map<String, Object>> comments(String kind, String id) {
        List<Map<String, Object>> out = find("comments", c -> s(c, "kind").equals(kind) && s(c, "object_id").equals(id));
        java.util.Collections.reverse(out);
        return out;
    }

    Map<String, Object> comment(Map<String, Object> c) {
        double ts = dbl(c, "createdon_ts");
        return o("object_class", "comment", "id", s(c, "id"), "text", s(c, "text"), "comment", s(c, "text"),
                "createdon_ts", (long) ts, "age", now() - (long) ts, "user", userBrief(get("users", s(c, "user_id"))));
    }

    /** A message; {@code shownUser} is the conversation partner in mailbox threads, else the sender. */
    Map<String, Object> message(Map<String, Object> m, String shownUser, int unread) {
        double ts = dbl(m, "createdon_ts");
        return o("object_class", "message", "id", s(m, "id"), "message", s(m, "message"), "createdon_ts", (long) ts,
                "age", now() - (long) ts, "sender", s(m, "from"), "recipient", s(m, "to"),
                "user", userBrief(get("users", shownUser)), "new_message_count", unread);
    }

    Map<String, Object> group(Map<String, Object> g, Req r) {
        String id = s(g, "id"), role = role(g, r.uid());
        String state = switch (role) {
            case "member", "moderator" -> "active";
            case "pending", "invited" -> role;
            default -> "unassociated";
        };
        List<Map<String, Object>> contests = find("contests", c -> s(c, "group_id").equals(id));
        long members = map(g.get("members")).values().stream().filter(x -> x.equals("member") || x.equals("moderator")).count();
        return o("object_class", "group", "id", id, "title", s(g, "title"), "description", s(g, "description"),
                "category", s(g, "category"), "type", s(g, "type"), "createdon", iso(dbl(g, "createdon_ts")),
                "member_count", members, "set_count", list(g.get("sets")).size(), "recent_set_count", list(g.get("sets")).size(),
                "contest_count", contests.size(), "open_contest_count", contests.stream().filter(this::open).count(),
                "membership", o("state", state), "spec_uuid", "group" + id);
    }

    Map<String, Object> groupMember(Map<String, Object> g, String user, Req r) {
        return o("object_class", "group-member", "id", s(g, "id") + ":" + user, "user", user(need("users", user), r),
                "role", role(g, user));
    }

    Map<String, Object> contest(Map<String, Object> c, Req r) {
        List<String> entries = strs(c.get("entries"));
        List<Object> required = new ArrayList<>(), featured = new ArrayList<>();
        for (Object v : views("things", strs(c.get("required_items")), r)) required.add(contestItem(v));
        for (Object v : views("things", strs(c.get("featured_items")), r)) featured.add(contestItem(v));
        Map<String, Object> group = get("groups", s(c, "group_id")), creator = get("users", s(c, "user_id"));
        String example = entries.isEmpty() ? "contest" + s(c, "id") : s(get("sets", entries.get(0)), "spec_uuid");
        return o("object_class", "contest", "id", s(c, "id"), "title", s(c, "title"), "teaser", s(c, "teaser"),
                "guidelines", s(c, "guidelines"), "prize", s(c, "prize"), "rules_summary", s(c, "rules_summary"),
                "example_spec_uuid", example, "createdon", iso(dbl(c, "createdon_ts")),
                "end", c.containsKey("end_ts") ? iso(dbl(c, "end_ts")) : null, "participants", entrants(c).size(),
                "sets", entries.size(), "promoted", bool(c, "promoted") ? 1 : 0, "is_official", bool(c, "is_official") ? 1 : 0,
                "has_official_rules", 0, "category", s(c, "category"), "state", open(c) ? "open" : "closed",
                "winning_sets", views("sets", strs(c.get("winners")), r),
                "rules", o("required_items", required, "featured_items", featured, "required_count", required.size(),
                        "required_featured_count", 0, "new_sets_only", 0),
                "prefs", o("prefill_title", s(c, "prefill_title"), "prefill_notes", s(c, "prefill_notes")),
                "group", group == null ? null : group(group, r), "creator", creator == null ? null : userBrief(creator));
    }

    private static Object contestItem(Object thingView) {
        Map<String, Object> v = map(thingView);
        v.put("object_class", "contest_featured_item");
        return v;
    }

    /** One PVActivity holding one EventItem; the event carries the flat fields EventItem reads. */
    Map<String, Object> activity(Map<String, Object> a) {
        Map<String, Object> actor = get("users", s(a, "actor"));
        Map<String, Object> ev = o("event_id", a.get("event_id"), "object_id", s(a, "object_id"), "time_ts", a.get("createdon_ts"));
        ev.putAll(userBrief(actor));
        ev.remove("object_class");
        for (String k : new String[] {"cid", "cspec", "tid", "ttitle", "obj_id", "comment"}) {
            if (a.containsKey(k)) ev.put(k, a.get(k));
        }
        return o("object_class", "activity", "object_id", "activity" + s(a, "id"), "event_id", a.get("event_id"),
                "time_ts", a.get("createdon_ts"), "unread", bool(a, "unread"), "events", List.of(ev));
    }

    /** The app's word for an item kind (comment "cls", collection item "class", stream verbs) to a table. */
    static String table(String word) {
        return switch (word) {
            case "thing", "things", "editoritem" -> "things";
            case "set", "sets", "d", "c" -> "sets";
            case "collection", "lookbook", "collections", "collection_with_things" -> "collections";
            default -> "";
        };
    }

    Map<String, Object> view(String table, Map<String, Object> rec, Req r) {
        return switch (table) {
            case "things" -> thing(rec, r);
            case "sets" -> set(rec, r, false);
            case "collections" -> lookbook(rec, r);
            case "users" -> user(rec, r);
            case "groups" -> group(rec, r);
            case "contests" -> contest(rec, r);
            default -> rec;
        };
    }

    /** Views of the records with these ids; ids that no longer exist are skipped. */
    List<Object> views(String table, List<String> ids, Req r) {
        List<Object> out = new ArrayList<>();
        ids.stream().map(id -> get(table, id)).filter(Objects::nonNull).forEach(x -> out.add(view(table, x, r)));
        return out;
    }

    List<Object> render(String table, List<Map<String, Object>> recs, Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> x : recs) out.add(view(table, x, r));
        return out;
    }
}
