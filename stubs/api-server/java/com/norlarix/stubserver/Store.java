// Stand-in for the app's API server: the in-memory data (users, products, sets, collections, groups, contests, relations) and the JSON views the app's models read.
package com.norlarix.stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

/**
 * Every table maps id to record (a JSON-like map with data.json's field names). The views turn records
 * into the fields the app's models read (model/User, Thing, SetModel, Collection2, Comment, Message,
 * Group, GroupMember, Contest, PVActivity/EventItem), tagged with the "object_class"/"class" values
 * model/ModelFactory.createModel dispatches on.
 */
final class Store {
    static final List<String> TABLES = List.of("users", "things", "sets", "collections", "groups", "contests",
            "comments", "messages", "activity", "announcements", "likes", "follows", "trends", "drafts", "reports", "domains");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx"); // "+0000": ViewUtils2.parseApiDate reads it on Android and the JVM alike

    final Map<String, Map<String, Map<String, Object>>> t = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>(), resets = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final List<Object> taxonomy;
    final Map<String, Object> experiments;
    final int minAppBuild;
    /** The beacons received ({type, parameters...}) and the push ids sent, by apid ({gcmid, user_id}). */
    final List<Map<String, Object>> beacons = new ArrayList<>();
    final Map<String, Map<String, Object>> pushIds = new HashMap<>();
    private long seq = 10000;

    Store(Map<String, Object> data) {
        long now = now();
        for (String n : TABLES) {
            t.put(n, new LinkedHashMap<>());
            for (Object o : list(data.get(n))) {
                Map<String, Object> rec = new LinkedHashMap<>(map(o));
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

    /** Category (model/Category) fields: depth, parent_id, visible, url_slug, label (its name in labels and pickers), children. */
    private static void indexTaxonomy(List<Object> nodes, int depth, Object parent) {
        for (Object n : nodes) {
            Map<String, Object> c = map(n);
            c.putAll(o("object_class", "category", "depth", depth, "parent_id", parent));
            c.putIfAbsent("visible", true);
            c.putIfAbsent("label", s(c, "title"));
            c.putIfAbsent("url_slug", s(c, "title").toLowerCase().replaceAll("[^a-z0-9]+", "-"));
            indexTaxonomy(lst(c, "children"), depth + 1, c.get("id"));
        }
    }

    // ---- record helpers -------------------------------------------------------------------

    static long now() { return System.currentTimeMillis() / 1000; }
    static String s(Map<String, Object> r, String k) { return r == null || r.get(k) == null ? "" : r.get(k).toString(); }

    static double dbl(Map<String, Object> r, String k) {
        try {
            return Double.parseDouble(s(r, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(Map<String, Object> r, String k) { return Boolean.parseBoolean(s(r, k)) || s(r, k).equals("1"); }
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    /** The record's list field, created on first use so it can be changed in place. */
    static List<Object> lst(Map<String, Object> r, String k) {
        if (!(r.get(k) instanceof List)) r.put(k, new ArrayList<>());
        return list(r.get(k));
    }

    static List<String> strs(Object o) { return new ArrayList<>(list(o).stream().map(String::valueOf).toList()); }

    /** A JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    String nextId() { return Long.toString(++seq); }
    Map<String, Object> get(String table, String id) { return id == null ? null : t.getOrDefault(table, Map.of()).get(id); }

    /** An existing record, or the error envelope naming the unknown id. */
    Map<String, Object> need(String table, String id) {
        Map<String, Object> r = get(table, id);
        if (r == null) throw new ApiServer.Fail("Unknown " + table.replaceAll("s$", "") + " id: " + id);
        return r;
    }

    Map<String, Object> add(String table, Map<String, Object> rec) {
        rec.computeIfAbsent("id", k -> nextId());
        rec.putIfAbsent("createdon_ts", now());
        if (table.equals("users")) rec.putIfAbsent("buddyicon", "u" + rec.get("id"));
        if (table.equals("sets")) rec.putIfAbsent("spec_uuid", "spec" + rec.get("id"));
        t.get(table).put(s(rec, "id"), rec);
        return rec;
    }

    /** Records of a table matching the filter, newest first. */
    List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> out = new ArrayList<>(t.getOrDefault(table, Map.of()).values());
        out.removeIf(filter.negate());
        Collections.reverse(out); // same-second ties: the later insertion first
        out.sort(Comparator.comparingDouble(r -> -dbl(r, "createdon_ts")));
        return out;
    }

    Map<String, Object> userByName(String nameOrEmail) {
        return find("users", u -> s(u, "name").equalsIgnoreCase(nameOrEmail) || s(u, "email").equalsIgnoreCase(nameOrEmail))
                .stream().findFirst().orElse(null);
    }

    // ---- relations ------------------------------------------------------------------------

    boolean liked(String user, String kind, String id) { return t.get("likes").containsKey(kind + ":" + id + ":" + user); }

    /** Turns a like on or off; false when nothing changed. */
    boolean like(String user, String kind, String id, boolean on) {
        return toggle("likes", o("id", kind + ":" + id + ":" + user, "user_id", user, "kind", kind, "object_id", id), on);
    }

    boolean follow(String from, String to, boolean on) { return toggle("follows", o("id", from + ">" + to, "from", from, "to", to), on); }

    /** Adds or removes a relation record; false when nothing changed. */
    private boolean toggle(String table, Map<String, Object> rec, boolean on) {
        if (on == t.get(table).containsKey(s(rec, "id"))) return false;
        if (on) add(table, rec);
        else t.get(table).remove(s(rec, "id"));
        return true;
    }

    /** Like records of one kind, optionally for one object and/or one user, newest first. */
    List<Map<String, Object>> likes(String kind, String id, String user) {
        return find("likes", l -> s(l, "kind").equals(kind) && (id == null || s(l, "object_id").equals(id))
                && (user == null || s(l, "user_id").equals(user)));
    }

    /** The users following {@code user} (followers) or followed by it. */
    List<Map<String, Object>> contacts(String user, boolean followers) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : find("follows", f -> s(f, followers ? "to" : "from").equals(user))) {
            if (get("users", s(f, followers ? "from" : "to")) != null) out.add(get("users", s(f, followers ? "from" : "to")));
        }
        return out;
    }

    /** Records an event (model/EventItem event ids) in {@code to}'s activity list. */
    void notify(String to, String actor, int event, Map<String, Object> extra) {
        if (to.isEmpty() || to.equals(actor)) return;
        Map<String, Object> a = o("user_id", to, "actor", actor, "event_id", event, "unread", true);
        a.putAll(extra);
        add("activity", a);
    }

    String role(Map<String, Object> group, String user) { return user == null ? "" : s(map(group.get("members")), user); }
    boolean member(Map<String, Object> group, String user) { return List.of("member", "moderator").contains(role(group, user)); }

    Set<String> entrants(Map<String, Object> contest) {
        Set<String> users = new LinkedHashSet<>();
        for (String sid : strs(contest.get("entries"))) users.add(s(get("sets", sid), "user_id"));
        users.remove("");
        return users;
    }

    boolean open(Map<String, Object> contest) { return !contest.containsKey("end_ts") || dbl(contest, "end_ts") > now(); }

    // ---- JSON views -----------------------------------------------------------------------

    static String iso(double ts) { return ISO.format(Instant.ofEpochSecond((long) ts).atOffset(ZoneOffset.UTC)); }

    private static String money(double amount, String currency) {
        String sym = switch (currency) {
            case "EUR" -> "€";
            case "GBP" -> "£";
            case "USD", "" -> "$";
            default -> currency + " ";
        };
        return sym + String.format(Locale.US, "%.2f", amount);
    }

    /** The user fields Comment, Message and EventItem pass to User.buildUserParams. */
    Map<String, Object> userBrief(Map<String, Object> u) {
        return o("object_class", "user", "user_id", s(u, "id"), "user_name", s(u, "name"),
                "display_name", s(u, "display_name"), "buddyicon", s(u, "buddyicon"));
    }

    /** The embedded "creator" object of a set, collection or contest (SetModel/Collection2 read it through ModelCache). */
    Map<String, Object> creator(Map<String, Object> rec) {
        Map<String, Object> u = get("users", s(rec, "user_id"));
        return u == null ? null : userBrief(u);
    }

    Map<String, Object> user(Map<String, Object> u, Req r) {
        String id = s(u, "id");
        List<Map<String, Object>> sets = find("sets", x -> s(x, "user_id").equals(id));
        Map<String, Object> v = userBrief(u);
        v.putAll(o("id", id, "name", s(u, "name"), "about", s(u, "about"), "occupation", s(u, "occupation"),
                "createdon_ts", u.get("createdon_ts"), "follower_count", contacts(id, true).size(),
                "following_count", contacts(id, false).size(), "like_count", find("likes", l -> s(l, "user_id").equals(id)).size(),
                "set_count", sets.size(), "total_view_count", sets.stream().mapToLong(x -> (long) dbl(x, "pageview")).sum(),
                "is_trusted_user", bool(u, "trusted"), "following_state", t.get("follows").containsKey(r.uid() + ">" + id)));
        return v;
    }

    /** Thing.readFields: "description" is the brand, "url" the image, "displayurl" the shop link. */
    Map<String, Object> thing(Map<String, Object> th, Req r) {
        String id = s(th, "id"), cur = s(th, "currency"), image = r.base + "/img-thing?tid=" + id + "&size=l&.out=jpg";
        double price = dbl(th, "price"), orig = th.containsKey("orig_price") ? dbl(th, "orig_price") : price;
        boolean priced = th.containsKey("price");
        String now = priced ? money(price, cur) : null, was = priced ? money(orig, cur) : null;
        Map<String, Object> original = o("prices", List.of(o("formatted", was, "amount", orig, "currency", cur)));
        if (orig > price) original.put("sale_prices", List.of(o("formatted", now, "amount", price, "currency", cur)));
        // Products without ow or oh report 500 for each, whatever their image is.
        return o("object_class", "thing", "id", id, "thing_id", id, "title", s(th, "title"), "description", s(th, "brand"),
                "display_price", now, "orig_price", was, "lc_display_price", now, "lc_orig_price", was,
                "price", priced ? o("original", original) : null, "on_sale", orig > price, "buyable", priced,
                "instock", !bool(th, "sold_out"), "is_product", priced, "category_id", s(th, "category_id"), "url", "http://" + s(th, "displayurl"),
                "imgurl", image, "displayurl", s(th, "displayurl"), "fav_count", likes("things", id, null).size(),
                "is_user_fav", liked(r.uid(), "things", id), "ow", th.getOrDefault("ow", 500), "oh", th.getOrDefault("oh", 500),
                "pageview", (long) dbl(th, "pageview"), "createdon_ts", th.get("createdon_ts"));
    }

    Map<String, Object> set(Map<String, Object> st, Req r, boolean withThings) {
        String id = s(st, "id");
        double ts = dbl(st, "createdon_ts");
        return o("object_class", "set", "id", id, "spec_uuid", s(st, "spec_uuid"), "title", s(st, "title"),
                "description", s(st, "description"), "category", s(st, "category"), "tags", strs(st.get("tags")),
                "createdon_ts", (long) ts, "age", now() - (long) ts, "fav_count", likes("sets", id, null).size(),
                "is_user_fav", liked(r.uid(), "sets", id), "comment_count", comments("sets", id).size(),
                "pageview", (long) dbl(st, "pageview"), "creator", creator(st),
                "schedule_id", Long.parseLong(id), // ScheduleEntry (a set in any list) requires it
                "has_won_contest", !find("contests", c -> strs(c.get("winners")).contains(id)).isEmpty(),
                "things", withThings ? views("things", strs(st.get("things")), r) : null);
    }

    /** A Collection2 ("lookbook"); ModelFactory needs class "collection" for it. Cover: first product, else first set. */
    Map<String, Object> lookbook(Map<String, Object> c, Req r) {
        String id = s(c, "id"), coverTid = null, coverSpec = null;
        int things = 0;
        for (Object o : list(c.get("items"))) {
            String itemId = s(map(o), "id");
            boolean thing = table(s(map(o), "class")).equals("things");
            if (thing && things++ == 0) coverTid = itemId;
            if (!thing && coverSpec == null && get("sets", itemId) != null) coverSpec = s(get("sets", itemId), "spec_uuid");
        }
        double ts = dbl(c, "createdon_ts");
        return o("class", "collection", "object_class", "lookbook", "id", id, "title", s(c, "title"),
                "description", s(c, "description"), "createdon_ts", (long) ts, "age", now() - (long) ts,
                "fav_count", likes("collections", id, null).size(), "is_user_fav", liked(r.uid(), "collections", id),
                "comment_count", comments("collections", id).size(), "thing_count", things,
                "collection_count", list(c.get("items")).size() - things, "cover_spec_tid", coverTid,
                "cover_spec_uuid", coverTid == null ? coverSpec : null, "creator", creator(c));
    }

    /** Comments on one object, newest first (CommentListAdapter shows them reversed, the newest at the bottom). */
    List<Map<String, Object>> comments(String kind, String id) {
        return find("comments", c -> s(c, "kind").equals(kind) && s(c, "object_id").equals(id));
    }

    Map<String, Object> comment(Map<String, Object> c) {
        double ts = dbl(c, "createdon_ts");
        return o("object_class", "comment", "id", s(c, "id"), "text", s(c, "text"), "comment", s(c, "text"),
                "createdon_ts", (long) ts, "age", now() - (long) ts, "user", userBrief(get("users", s(c, "user_id"))));
    }

    /** A message; {@code shownUser} is the partner in mailbox threads, else the sender. */
    Map<String, Object> message(Map<String, Object> m, String shownUser, int unread) {
        double ts = dbl(m, "createdon_ts");
        return o("object_class", "message", "id", s(m, "id"), "message", s(m, "message"), "createdon_ts", (long) ts,
                "age", now() - (long) ts, "sender", s(m, "from"), "recipient", s(m, "to"),
                "user", userBrief(get("users", shownUser)), "new_message_count", unread);
    }

    Map<String, Object> group(Map<String, Object> g, Req r) {
        String id = s(g, "id"), role = role(g, r.uid());
        List<Map<String, Object>> contests = find("contests", c -> s(c, "group_id").equals(id));
        int sets = list(g.get("sets")).size();
        // recent_set_count here repeats the full count of the group's sets given as set_count.
        return o("object_class", "group", "id", id, "title", s(g, "title"), "description", s(g, "description"),
                "category", s(g, "category"), "type", s(g, "type"), "createdon", iso(dbl(g, "createdon_ts")),
                "member_count", map(g.get("members")).keySet().stream().filter(u -> member(g, u)).count(),
                "set_count", sets, "recent_set_count", sets, "contest_count", contests.size(),
                "open_contest_count", contests.stream().filter(this::open).count(), "spec_uuid", "group" + id,
                "membership", o("state", member(g, r.uid()) ? "active" : List.of("pending", "invited").contains(role) ? role : "unassociated"));
    }

    Map<String, Object> groupMember(Map<String, Object> g, String user, Req r) {
        return o("object_class", "group-member", "id", s(g, "id") + ":" + user, "user", user(need("users", user), r),
                "role", role(g, user));
    }

    Map<String, Object> contest(Map<String, Object> c, Req r) {
        List<String> entries = strs(c.get("entries"));
        List<Object> required = views("things", strs(c.get("required_items")), r), featured = views("things", strs(c.get("featured_items")), r);
        for (Object v : required) map(v).put("object_class", "contest_featured_item");
        for (Object v : featured) map(v).put("object_class", "contest_featured_item");
        Map<String, Object> group = get("groups", s(c, "group_id"));
        // has_official_rules, required_featured_count and new_sets_only are always 0 in this stub,
        // whatever the contest record holds.
        return o("object_class", "contest", "id", s(c, "id"), "title", s(c, "title"), "teaser", s(c, "teaser"),
                "guidelines", s(c, "guidelines"), "prize", s(c, "prize"), "rules_summary", s(c, "rules_summary"),
                "example_spec_uuid", entries.isEmpty() ? "contest" + s(c, "id") : s(get("sets", entries.get(0)), "spec_uuid"),
                "createdon", iso(dbl(c, "createdon_ts")), "end", c.containsKey("end_ts") ? iso(dbl(c, "end_ts")) : null,
                "participants", entrants(c).size(), "sets", entries.size(), "promoted", bool(c, "promoted") ? 1 : 0,
                "is_official", bool(c, "is_official") ? 1 : 0, "has_official_rules", 0, "category", s(c, "category"),
                "state", open(c) ? "open" : "closed", "winning_sets", views("sets", strs(c.get("winners")), r),
                "rules", o("required_items", required, "featured_items", featured, "required_count", required.size(),
                        "required_featured_count", 0, "new_sets_only", 0),
                "prefs", o("prefill_title", s(c, "prefill_title"), "prefill_notes", s(c, "prefill_notes")),
                "group", group == null ? null : group(group, r), "creator", creator(c));
    }

    /** One PVActivity holding one EventItem with the flat fields EventItem reads (cid/cspec, tid/ttitle, lookbook; a group announcement's id/title/cspec/text). */
    Map<String, Object> activity(Map<String, Object> a) {
        Map<String, Object> ev = o("event_id", a.get("event_id"), "object_id", s(a, "object_id"), "time_ts", a.get("createdon_ts"));
        ev.putAll(userBrief(get("users", s(a, "actor"))));
        ev.remove("object_class");
        for (String k : List.of("cid", "cspec", "tid", "ttitle", "lookbook", "comment")) if (a.containsKey(k)) ev.put(k, a.get(k));
        Map<String, Object> g = get("groups", s(a, "group_id"));
        if (g != null) ev.putAll(o("id", s(g, "id"), "title", s(g, "title"), "cspec", "group" + s(g, "id"), "text", List.of(s(a, "text"))));
        return o("object_class", "activity", "object_id", "activity" + s(a, "id"), "event_id", a.get("event_id"),
                "time_ts", a.get("createdon_ts"), "unread", bool(a, "unread"), "events", List.of(ev));
    }

    /** The app's word for an item kind (collection item "class", stream filter verbs) to a table. */
    static String table(String word) {
        return switch (word) {
            case "thing", "things", "editoritem" -> "things";
            case "set", "sets" -> "sets";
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
        return render(table, ids.stream().map(id -> get(table, id)).filter(Objects::nonNull).toList(), r);
    }

    List<Object> render(String table, List<Map<String, Object>> recs, Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> x : recs) out.add(view(table, x, r));
        return out;
    }
}
