// Stand-in for the app's API server: one handler per REST path template or dotted action the app calls.
package com.norlarix.stubserver;

import com.norlarix.stubserver.ApiServer.Fail;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static com.norlarix.stubserver.Store.bool;
import static com.norlarix.stubserver.Store.dbl;
import static com.norlarix.stubserver.Store.list;
import static com.norlarix.stubserver.Store.lst;
import static com.norlarix.stubserver.Store.map;
import static com.norlarix.stubserver.Store.o;
import static com.norlarix.stubserver.Store.s;
import static com.norlarix.stubserver.Store.strs;

/**
 * Parameter names are the ones the app sends (see the comment on each handler for the app class).
 * Lists page the way EntityDataSource asks: REST streams by "next_token" (an offset) and "limit",
 * dotted actions by "page" (from 1) and "length".
 */
final class Api {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Api() {
    }

    /** One page of already rendered items in the envelope of the request's kind. */
    static Map<String, Object> page(Req r, List<?> items) {
        if (r.rest) {
            int from = Math.min(items.size(), Math.max(0, r.num("next_token", 0)));
            int to = Math.min(items.size(), from + Math.max(1, r.num("limit", 20)));
            List<Object> out = new ArrayList<>();
            for (Object x : items.subList(from, to)) out.add(o("class", "list-item", "object", x));
            Map<String, Object> content = o("items", out);
            content.put("next_token", to < items.size() ? String.valueOf(to) : null);
            return o("content", content);
        }
        int len = Math.max(1, r.num("length", 30)), pg = Math.max(1, r.num("page", 1));
        int from = Math.min(items.size(), (pg - 1) * len), to = Math.min(items.size(), from + len);
        return o("result", o("items", new ArrayList<>(items.subList(from, to)), "more_pages", to < items.size(),
                "total", items.size()), "seed", Objects.toString(r.str("seed"), ""), "before_message_id", "");
    }

    /** True when every word of the query occurs in one of the record's fields (an empty query matches all). */
    static boolean matches(String query, Map<String, Object> rec, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String k : keys) text.append(' ').append(rec.get(k) instanceof List<?> l ? l.toString() : s(rec, k));
        String hay = text.toString().toLowerCase();
        for (String w : Objects.toString(query, "").toLowerCase().split("\\s+")) {
            if (!w.isEmpty() && !hay.contains(w)) return false;
        }
        return true;
    }

    /** Items newest first by the time in slot 0 of each pair; slot 1 is the rendered item. */
    private static List<Object> byTime(List<Object[]> pairs) {
        pairs.sort(Comparator.comparingDouble((Object[] p) -> -((Number) p[0]).doubleValue()));
        List<Object> out = new ArrayList<>();
        for (Object[] p : pairs) out.add(p[1]);
        return out;
    }

    private static String token() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static int[] imageSize(byte[] data) throws IOException {
        BufferedImage img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) throw new Fail("The upload is missing or is not an image.");
        return new int[] {img.getWidth(), img.getHeight()};
    }

    static void register(ApiServer api) {
        Store st = api.store;

        // ---- start / home feed -------------------------------------------------------------
        // Top picks: TopPicksFragment "mobile.topic" {topic: "Everything"}; newest sets first.
        api.action("mobile.topic", r -> {
            String topic = Objects.toString(r.str("topic"), "Everything");
            boolean all = topic.isEmpty() || topic.equalsIgnoreCase("everything");
            return page(r, st.render("sets", st.find("sets", x -> all || matches(topic, x, "category", "title", "tags")), r));
        });
        // PVOnboardingTopic / PVInspiration.getSuggestions {id, object_class}: products like the given one.
        api.action("mobile.suggestions", r -> {
            String id = r.str("id"), cls = Objects.toString(r.str("object_class"), "");
            Map<String, Object> contest = cls.contains("contest") ? st.get("contests", id) : null;
            if (contest != null) {
                List<String> ids = strs(contest.get("required_items"));
                ids.addAll(strs(contest.get("featured_items")));
                return page(r, st.views("things", ids, r));
            }
            Map<String, Object> like = st.get("things", id);
            List<Map<String, Object>> things = st.find("things", x -> x != like);
            things.sort(Comparator.comparing((Map<String, Object> x) -> !s(x, "category_id").equals(s(like, "category_id"))));
            return page(r, st.render("things", things, r));
        });
        // Experiment.requestExperiments: {exp_cookie_name, <name>: {experiment: {value, desc, uses_selector, buckets}}};
        // the bucket comes from the "exps" cookie (Experiment.encodeCookie: key&value&...) or the visitor id.
        api.action("experiment.select", r -> {
            String[] forced = URLDecoder.decode(r.cookies.getOrDefault("exps", ""), StandardCharsets.UTF_8).split("&");
            Map<String, String> chosen = new HashMap<>();
            for (int j = 0; j + 1 < forced.length; j += 2) chosen.put(forced[j], forced[j + 1]);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : st.experiments.entrySet()) {
                Map<String, Object> def = map(e.getValue());
                String value = chosen.get(e.getKey());
                double roll = ((r.visitor() + e.getKey()).hashCode() & 0x7fffffff) % 10000 / 10000.0, sum = 0;
                for (Object b : list(def.get("buckets"))) {
                    sum += dbl(map(b), "probability");
                    if (value == null && roll < sum) value = s(map(b), "name");
                }
                out.put(e.getKey(), o("value", value, "desc", s(def, "desc"), "uses_selector", bool(def, "uses_selector"),
                        "buckets", def.get("buckets")));
            }
            return o("exp_cookie_name", "exps", "exps", out);
        });
        // AnnouncementHelper.checkForUpdate {app_version, app_build, device_name, device_version, apid, gcmid}.
        api.action("mobile.should_update", r -> o("should_update", r.num("app_build", 0) < st.minAppBuild,
                "min_app_build", st.minAppBuild));
        api.action("beacon.gif", r -> {
            st.beacons++;
            return new ApiServer.Bytes(ApiServer.encode(1, 1, 0xffffff, "gif"), "image/gif");
        });

        // ---- auth (AuthFragment, ForgotPasswordFragment, UserNamePickerFragment) ------------
        api.action("login.login", r -> {
            String who = r.need("email"), password = r.need("password");
            Map<String, Object> u = st.userByName(who);
            if (u == null || !s(u, "password").equals(password)) throw new Fail("The user name or password you entered is incorrect.");
            return signIn(st, r, u);
        });
        api.action("register.register", r -> {
            String email = r.need("email"), password = r.need("password"), name = r.str("name");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address.");
            if (password.length() < 6) throw new Fail("Your password must be at least 6 characters long.");
            if (st.userByName(email) != null) throw new Fail("An account already exists for " + email + ".");
            if (name != null && !name.isEmpty()) {
                if (!available(st, name)) throw new Fail("The user name " + name + " is not available.");
            } else {
                String stem = email.substring(0, email.indexOf('@')).toLowerCase().replaceAll("[^a-z0-9_]", "");
                stem = (stem + "user").substring(0, Math.max(3, Math.min(stem.length(), 20)));
                name = stem;
                for (int n = 2; !available(st, name); n++) name = stem + n;
            }
            Map<String, Object> u = st.add("users", o("name", name, "display_name", name, "email", email,
                    "password", password, "discoverable", "1".equals(r.str("discoverable"))));
            return signIn(st, r, u);
        });
        api.action("register.check_availability", r -> o("available", available(st, r.need("name")), "name", r.str("name")));
        api.action("forgot-password", r -> {
            Map<String, Object> u = st.userByName(r.need("email"));
            if (u == null || s(u, "email").isEmpty()) throw new Fail("There is no account for " + r.str("email") + ".");
            st.resets.put(token(), s(u, "id"));
            return o("result", o("email", s(u, "email"), "sent", true));
        });
        // AccountSession.logout only clears cookies; this also ends the session on the server.
        api.action("login.logout", r -> {
            String[] f = r.cookies.getOrDefault("l", "").split("&");
            for (int j = 0; j + 1 < f.length; j += 2) if (f[j].equals("t")) st.sessions.remove(f[j + 1]);
            r.cookie("l", "", true);
            return o("result", o("logged_out", true));
        });

        // ---- users (User.java) -------------------------------------------------------------
        api.rest("GET", "1.0/user/name/%s", r -> {
            Map<String, Object> u = st.userByName(r.arg(0));
            if (u == null) throw new Fail("Unknown user name: " + r.arg(0));
            return o("content", st.user(u, r));
        });
        api.rest("GET", "1.0/user/%s", r -> o("content", st.user(st.need("users", r.arg(0)), r)));
        // getSetsStream/getPublishStream/getLikedThings/...: filters {"create": ["set"|"collection"|
        // "collection_with_things"]} or {"like": ["thing", "set", "collection"]}, limit.
        api.rest("GET", "1.0/user/%s/stream", r -> {
            String uid = s(st.need("users", r.arg(0)), "id");
            Map<String, Object> filters = map(r.json("filters"));
            if (filters.isEmpty()) filters = o("create", List.of("set", "collection"));
            List<Object[]> pairs = new ArrayList<>();
            for (String verb : strs(filters.get("create"))) {
                String table = Store.table(verb);
                if (table.isEmpty()) continue;
                for (Map<String, Object> x : st.find(table, x -> s(x, "user_id").equals(uid)
                        && (!verb.equals("collection_with_things") || list(x.get("items")).stream().anyMatch(i -> s(map(i), "class").equals("thing"))))) {
                    pairs.add(new Object[] {dbl(x, "createdon_ts"), st.view(table, x, r)});
                }
            }
            for (String verb : strs(filters.get("like"))) {
                String table = Store.table(verb);
                for (Map<String, Object> l : st.likes(table, null, uid)) {
                    Map<String, Object> x = st.get(table, s(l, "object_id"));
                    if (x != null) pairs.add(new Object[] {dbl(l, "createdon_ts"), st.view(table, x, r)});
                }
            }
            return page(r, byTime(pairs));
        });
        // Following feed (FollowingFeedFragment): sets and collections by the user and those they follow.
        api.rest("GET", "1.0/user/%s/feed", r -> {
            String uid = s(st.need("users", r.arg(0)), "id");
            Set<String> who = new HashSet<>(List.of(uid));
            for (Map<String, Object> u : st.contacts(uid, false)) who.add(s(u, "id"));
            List<Object[]> pairs = new ArrayList<>();
            for (String table : List.of("sets", "collections")) {
                for (Map<String, Object> x : st.find(table, x -> who.contains(s(x, "user_id")))) {
                    pairs.add(new Object[] {dbl(x, "createdon_ts"), st.view(table, x, r)});
                }
            }
            return page(r, byTime(pairs));
        });
        // User.getGroupStream(set_id): with set_id, "set-membership" items (GroupModel) for AddToGroupDialog.
        api.rest("GET", "1.0/user/%s/group/stream", r -> {
            String uid = s(st.need("users", r.arg(0)), "id"), setId = r.str("set_id");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : st.find("groups", g -> st.member(g, uid))) {
                out.add(setId == null || setId.isEmpty() ? st.group(g, r) : o("object_class", "set-membership",
                        "group", st.group(g, r), "in_group", strs(g.get("sets")).contains(setId)));
            }
            return page(r, out);
        });
        api.rest("GET", "1.0/user/%s/group/set/stream", r -> {
            String uid = s(st.need("users", r.arg(0)), "id");
            Set<String> ids = new HashSet<>();
            for (Map<String, Object> g : st.find("groups", g -> st.member(g, uid))) ids.addAll(strs(g.get("sets")));
            return page(r, st.render("sets", st.find("sets", x -> ids.contains(s(x, "id"))), r));
        });
        // Contests of the user's groups and contests the user has entered.
        api.rest("GET", "1.0/user/%s/contest/stream", r -> {
            String uid = s(st.need("users", r.arg(0)), "id");
            return page(r, st.render("contests", st.find("contests", c -> st.entrants(c).contains(uid)
                    || st.member(Objects.requireNonNullElse(st.get("groups", s(c, "group_id")), Map.of()), uid)), r));
        });
        // PVUserFragment wins: "contest-entry" items (ContestRanking: id, rank, set, contest).
        api.rest("GET", "1.0/user/%s/contest_win", r -> {
            String uid = s(st.need("users", r.arg(0)), "id");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : st.find("contests", c -> true)) {
                List<String> winners = strs(c.get("winners"));
                for (int i = 0; i < winners.size(); i++) {
                    Map<String, Object> set = st.get("sets", winners.get(i));
                    if (set != null && s(set, "user_id").equals(uid)) {
                        out.add(o("object_class", "contest-entry", "id", s(c, "id") + ":" + winners.get(i), "rank", i + 1,
                                "set", st.set(set, r, false), "contest", st.contest(c, r)));
                    }
                }
            }
            return page(r, out);
        });
        // ContactsFragment / User.getFollowersStream {uid}, getFollowingStream {uid, filter, sort}.
        api.action("browse.followers", r -> page(r, st.render("users", st.contacts(s(st.need("users", r.need("uid")), "id"), true), r)));
        api.action("browse.following", r -> page(r, st.render("users", st.contacts(s(st.need("users", r.need("uid")), "id"), false), r)));
        api.action("search.users", r -> page(r, st.render("users", st.find("users", u -> matches(r.str("query"), u, "name", "display_name")), r)));

        // ---- sets (SetModel, PVCreateActivity.publishSet) --------------------------------------
        api.rest("GET", "1.1/set/%s", r -> {
            Map<String, Object> set = st.need("sets", r.arg(0));
            set.put("pageview", (long) dbl(set, "pageview") + 1);
            return o("content", st.set(set, r, true));
        });
        // The set's products, then more sets by its creator.
        api.rest("GET", "1.0/set/%s/stream", r -> {
            Map<String, Object> set = st.need("sets", r.arg(0));
            List<Object> out = st.views("things", strs(set.get("things")), r);
            out.addAll(st.render("sets", st.find("sets", x -> x != set && s(x, "user_id").equals(s(set, "user_id"))), r));
            return page(r, out);
        });
        api.rest("GET", "1.0/set/%s/group/stream", r -> {
            String id = s(st.need("sets", r.arg(0)), "id");
            return page(r, st.render("groups", st.find("groups", g -> strs(g.get("sets")).contains(id)), r));
        });
        // PVCreateActivity.submitToGroups {group_ids: [...]}: only the creator, only into groups they belong to.
        api.rest("POST", "1.0/set/%s/group", r -> {
            String me = r.me();
            Map<String, Object> set = st.need("sets", r.arg(0));
            if (!s(set, "user_id").equals(me)) throw new Fail("Only the set's creator can add it to groups.");
            List<Object> out = new ArrayList<>();
            for (String gid : strs(r.json("group_ids"))) {
                Map<String, Object> g = st.need("groups", gid);
                if (!st.member(g, me)) throw new Fail("You are not a member of " + s(g, "title") + ".");
                if (!strs(g.get("sets")).contains(s(set, "id"))) lst(g, "sets").add(s(set, "id"));
                out.add(st.group(g, r));
            }
            return o("content", out);
        });
        // {title, description, category, tags, items: canvas items (product items carry thing_id), did, basedon_tid}
        api.action("set.publish", r -> {
            String me = r.me(), title = r.need("title");
            List<String> things = new ArrayList<>();
            for (Object item : list(r.json("items"))) {
                String tid = s(map(item), "thing_id");
                if (st.get("things", tid) != null && !things.contains(tid)) things.add(tid);
            }
            Object tagValue = r.json("tags");
            List<String> tags = new ArrayList<>();
            for (String tag : tagValue instanceof List ? strs(tagValue) : List.of(Objects.toString(tagValue, "").split(","))) {
                if (!tag.isBlank()) tags.add(tag.trim());
            }
            Map<String, Object> set = st.add("sets", o("title", title, "description", Objects.toString(r.str("description"), ""),
                    "category", Objects.toString(r.str("category"), ""), "user_id", me, "things", things, "tags", tags,
                    "layout", r.json("items")));
            return o("result", st.set(set, r, true));
        });
        api.action("set.fans", r -> page(r, fans(st, r, "sets")));
        api.action("mystuff.sets", r -> {
            String me = r.me();
            return page(r, st.render("sets", st.find("sets", x -> s(x, "user_id").equals(me)), r));
        });
        api.action("mystuff.drafts", r -> {
            String me = r.me();
            return page(r, st.find("drafts", x -> s(x, "user_id").equals(me)));
        });

        // ---- things (Thing, ViewUtils2 uploads, shop) -----------------------------------------
        api.rest("GET", "1.0/thing/%s", r -> o("content", st.thing(st.need("things", r.arg(0)), r)));
        // Thing.getThingStream {filter: "things", limit: 100} / getSetStream {filter: "sets"}.
        api.rest("GET", "1.0/thing/%s/stream", r -> {
            Map<String, Object> th = st.need("things", r.arg(0));
            String filter = Objects.toString(r.str("filter"), "");
            List<Object> out = new ArrayList<>();
            if (!filter.equals("sets")) {
                out.addAll(st.render("things", st.find("things", x -> x != th && s(x, "category_id").equals(s(th, "category_id"))), r));
            }
            if (!filter.equals("things")) {
                out.addAll(st.render("sets", st.find("sets", x -> strs(x.get("things")).contains(s(th, "id"))), r));
            }
            return page(r, out);
        });
        // ViewUtils2 upload: multipart "file" + {title, source, url}; answers {"content": thing}.
        api.rest("POST", "1.0/thing", r -> {
            String me = r.me();
            byte[] data = r.files.get("file");
            int[] size = imageSize(data);
            Map<String, Object> th = st.add("things", o("title", Objects.toString(r.str("title"), "Upload"),
                    "displayurl", r.str("url"), "source", r.str("source"), "user_id", me, "ow", size[0], "oh", size[1]));
            st.images.put("thing:" + s(th, "id"), data);
            return o("content", st.thing(th, r));
        });
        api.action("mystuff.things", r -> {
            String me = r.me();
            Set<String> liked = new HashSet<>();
            for (Map<String, Object> l : st.likes("things", null, me)) liked.add(s(l, "object_id"));
            return page(r, st.render("things", st.find("things", x -> s(x, "user_id").equals(me) || liked.contains(s(x, "id"))), r));
        });
        // Shop search {query, category_id, filter: {"on_sale": ...}} (SearchFilterSet.toRequestParams).
        api.rest("GET", "1.0/shop/search", r -> {
            Set<String> cats = new HashSet<>();
            String cat = r.str("category_id");
            if (cat != null && !cat.isEmpty()) collectCategories(st.taxonomy, cat, false, cats);
            boolean sale = bool(map(r.json("filter")), "on_sale");
            return page(r, st.render("things", st.find("things", x -> matches(r.str("query"), x, "title", "brand")
                    && (cats.isEmpty() || cats.contains(s(x, "category_id")))
                    && (!sale || dbl(x, "orig_price") > dbl(x, "price"))), r));
        });
        // TaxonomyManager.parseTaxonomy reads "items" at the top level of the answer.
        api.rest("GET", "1.0/taxonomy", r -> o("content", st.taxonomy, "items", st.taxonomy));

        // ---- collections ("lookbooks": Collection2, NewCollectionFragment) ---------------------
        // {title, description, items: [{id, class}]}
        api.rest("POST", "1.0/collection", r -> {
            String me = r.me(), title = r.need("title");
            List<Object> items = new ArrayList<>();
            for (Object i : list(r.json("items"))) items.add(item(st, map(i)));
            Map<String, Object> c = st.add("collections", o("title", title,
                    "description", Objects.toString(r.str("description"), ""), "user_id", me, "items", items));
            return o("content", st.lookbook(c, r));
        });
        // Collection2.fetch (ModelRequest) and getCollectionItems (paged): one answer serves both.
        api.rest("GET", "1.0/collection/%s", r -> {
            Map<String, Object> c = st.need("collections", r.arg(0));
            Map<String, Object> v = st.lookbook(c, r);
            v.putAll(map(page(r, items(st, c, r, null)).get("content")));
            return o("content", v);
        });
        // Collection2.getThingItems {filter: {"object_class": "thing"}}
        api.rest("GET", "1.0/collection/%s/items", r -> page(r, items(st, st.need("collections", r.arg(0)), r,
                Store.table(s(map(r.json("filter")), "object_class")))));
        // Collection2.addToCollection {item: {class, id}}; an item already there answers 409 "NOT_ADDED".
        api.rest("POST", "1.0/collection/%s/items", r -> {
            Map<String, Object> c = ownCollection(st, r, r.arg(0));
            Map<String, Object> item = item(st, map(r.json("item")));
            if (lst(c, "items").contains(item)) throw new Fail("NOT_ADDED", 409, false);
            lst(c, "items").add(item);
            return o("content", st.lookbook(c, r));
        });
        // Collection2.removeFromCollection: 1.0/collection/{collectionId}/{itemClass}/{itemId}
        api.rest("DELETE", "1.0/collection/%s/%s/%s", r -> {
            Map<String, Object> c = ownCollection(st, r, r.arg(0));
            if (!lst(c, "items").remove(item(st, o("class", r.arg(1), "id", r.arg(2))))) {
                throw new Fail("NOT_REMOVED: that item is not in this collection.");
            }
            return o("content", st.lookbook(c, r));
        });
        api.action("collection.fans", r -> page(r, fans(st, r, "collections")));
        api.action("search.collections", r -> page(r, st.render("collections",
                st.find("collections", c -> matches(r.str("query"), c, "title", "description")), r)));
        api.rest("GET", "1.0/search/set", r -> page(r, st.render("sets",
                st.find("sets", x -> matches(r.str("query"), x, "title", "description", "category", "tags")), r)));

        // ---- comments (CommentsFragment): cls "collection" = a set, "lookbook" = a Collection2 ----
        api.action("comment.list", r -> {
            String table = commentTable(r.need("cls")), id = r.need("object_id");
            st.need(table, id);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : st.comments(table, id)) out.add(st.comment(c));
            return page(r, out);
        });
        // {object_id, cls, comment, comment_ks}; CommentsFragment reads the new id from the top-level "id".
        api.action("comment.add", r -> {
            String me = r.me(), table = commentTable(r.need("cls")), id = r.need("object_id"), text = r.need("comment");
            Map<String, Object> target = st.need(table, id);
            Map<String, Object> c = st.add("comments", o("kind", table, "object_id", id, "user_id", me, "text", text));
            st.notify(s(target, "user_id"), me, table.equals("sets") ? 1 : 42, eventFields(st, table, target, text));
            return o("id", s(c, "id"), "result", st.comment(c));
        });

        // ---- likes and follows (SetModel/Thing/Collection2 likes, User.updateFollowState) -------
        String[][] kinds = {{"set", "sets", "4"}, {"thing", "things", "38"}, {"collection", "collections", "13"}};
        for (String[] k : kinds) {
            for (boolean on : new boolean[] {true, false}) {
                api.action("favorite." + (on ? "add_" : "delete_") + k[0], r -> {
                    String me = r.me();
                    Map<String, Object> x = st.need(k[1], r.need("id"));
                    if (st.like(me, k[1], s(x, "id"), on) && on) {
                        st.notify(s(x, "user_id"), me, Integer.parseInt(k[2]), eventFields(st, k[1], x, null));
                    }
                    return o("result", o("id", s(x, "id"), "fav_count", st.likes(k[1], s(x, "id"), null).size(), "is_user_fav", on));
                });
            }
        }
        for (boolean on : new boolean[] {true, false}) {
            api.action(on ? "favorite.add_contact" : "favorite.reject_contact", r -> {
                String me = r.me(), id = s(st.need("users", r.need("contact_id")), "id");
                if (id.equals(me)) throw new Fail("You cannot follow yourself.");
                if (st.follow(me, id, on) && on) st.notify(id, me, 5, Map.of());
                return o("result", o("contact_id", id, "following_state", on, "follower_count", st.contacts(id, true).size()));
            });
        }

        // ---- messages and activity (User.getMailbox/getMailboxView, ConversationFragment) -------
        // Threads: the latest message with each partner, "user" = the partner.
        api.action("mailbox", r -> {
            String me = r.me();
            Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
            for (Map<String, Object> m : st.find("messages", m -> s(m, "from").equals(me) || s(m, "to").equals(me))) {
                latest.putIfAbsent(s(m, "from").equals(me) ? s(m, "to") : s(m, "from"), m);
            }
            List<Object> out = new ArrayList<>();
            latest.forEach((partner, m) -> out.add(st.message(m, partner, st.find("messages", x -> s(x, "from").equals(partner)
                    && s(x, "to").equals(me) && !bool(x, "read")).size())));
            return page(r, out);
        });
        // {contact_id}: the conversation oldest first; reading it marks it read.
        api.action("mailbox.view", r -> {
            String me = r.me(), other = s(st.need("users", r.need("contact_id")), "id");
            List<Map<String, Object>> msgs = st.find("messages", m -> (s(m, "from").equals(me) && s(m, "to").equals(other))
                    || (s(m, "from").equals(other) && s(m, "to").equals(me)));
            java.util.Collections.reverse(msgs);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : msgs) out.add(st.message(m, s(m, "from"), 0));
            Map<String, Object> answer = page(r, out);
            msgs.stream().filter(m -> s(m, "to").equals(me)).forEach(m -> m.put("read", true));
            return answer;
        });
        // {message, recipient_name, reply, message_ks}; ConversationFragment reads the top-level "id".
        api.action("mailbox.send", r -> {
            String me = r.me(), text = r.need("message");
            Map<String, Object> to = r.str("recipient_id") != null ? st.get("users", r.str("recipient_id")) : st.userByName(r.need("recipient_name"));
            if (to == null) throw new Fail("Unknown recipient.");
            Map<String, Object> m = st.add("messages", o("from", me, "to", s(to, "id"), "message", text, "read", false));
            st.notify(s(to, "id"), me, 8, Map.of());
            return o("id", s(m, "id"), "result", st.message(m, me, 0));
        });
        api.action("activity.list", r -> {
            String me = r.me();
            List<Map<String, Object>> acts = st.find("activity", a -> s(a, "user_id").equals(me));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : acts) out.add(st.activity(a));
            acts.forEach(a -> a.put("unread", false));
            return page(r, out);
        });
        // User.refreshUnreadCounts {num, target}: top-level num, num_messages, verified.
        api.action("activity.recent", r -> {
            String me = r.me();
            return o("num", st.find("activity", a -> s(a, "user_id").equals(me) && bool(a, "unread")).size(),
                    "num_messages", st.find("messages", m -> s(m, "to").equals(me) && !bool(m, "read")).size(), "verified", true);
        });

        // ---- groups (Group.java, GroupSearchFragment, UserGroupsVerticalStreamFragment) ---------
        api.rest("GET", "1.0/group/%s", r -> o("content", st.group(st.need("groups", r.arg(0)), r)));
        api.rest("GET", "1.0/group/%s/set/stream", r -> {
            List<String> ids = strs(st.need("groups", r.arg(0)).get("sets"));
            java.util.Collections.reverse(ids);
            return page(r, st.views("sets", ids, r));
        });
        api.rest("GET", "1.0/group/%s/contest/stream", r -> {
            String id = s(st.need("groups", r.arg(0)), "id");
            return page(r, st.render("contests", st.find("contests", c -> s(c, "group_id").equals(id)), r));
        });
        // {sort_by: "mods_first"}
        api.rest("GET", "1.0/group/%s/member/stream", r -> {
            Map<String, Object> g = st.need("groups", r.arg(0));
            List<String> ids = new ArrayList<>();
            map(g.get("members")).forEach((u, role) -> {
                if (st.member(g, u)) ids.add(u);
            });
            ids.sort(Comparator.comparing((String u) -> !st.role(g, u).equals("moderator")));
            List<Object> out = new ArrayList<>();
            for (String u : ids) if (st.get("users", u) != null) out.add(st.groupMember(g, u, r));
            return page(r, out);
        });
        api.rest("GET", "1.0/group/%s/announcement/stream", r -> {
            Map<String, Object> g = st.need("groups", r.arg(0));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : st.find("announcements", a -> s(a, "group_id").equals(s(g, "id")))) {
                out.add(o("object_class", "group-announcement", "id", s(a, "id"), "title", s(a, "title"), "text", s(a, "text"),
                        "createdon_ts", a.get("createdon_ts"), "group", st.group(g, r)));
            }
            return page(r, out);
        });
        // Group.join: PUT for open groups or invitations, else POST .../application (pending).
        api.rest("PUT", "1.0/group/%s/member/%s", r -> {
            String me = r.me();
            Map<String, Object> g = st.need("groups", r.arg(0));
            if (!r.arg(1).equals(me)) throw new Fail("You can only add yourself to a group.");
            if (!st.member(g, me)) {
                if (!s(g, "type").equals("open") && !st.role(g, me).equals("invited")) throw new Fail("This group needs an application to join.");
                Store.obj(g, "members").put(me, "member");
            }
            return o("content", st.groupMember(g, me, r));
        });
        api.rest("POST", "1.0/group/%s/application", r -> {
            String me = r.me();
            Map<String, Object> g = st.need("groups", r.arg(0));
            if (!st.member(g, me)) Store.obj(g, "members").put(me, s(g, "type").equals("open") ? "member" : "pending");
            return o("content", st.group(g, r));
        });
        api.rest("GET", "1.0/group/recommended/stream", r -> {
            String me = r.uid();
            return page(r, st.render("groups", st.find("groups", g -> !st.member(g, me)), r));
        });
        api.rest("GET", "1.0/search/group", r -> page(r, st.render("groups",
                st.find("groups", g -> matches(r.str("query"), g, "title", "description", "category")), r)));

        // ---- contests (Contest.java, PVContestDetailStreamActivity, ContestStreamAdapter) -------
        api.rest("GET", "1.0/contest/%s", r -> o("content", st.contest(st.need("contests", r.arg(0)), r)));
        api.rest("GET", "1.0/contest/promoted", r -> page(r, st.render("contests",
                st.find("contests", c -> bool(c, "promoted") && st.open(c)), r)));
        api.rest("GET", "1.0/contest/%s/entry/stream", r -> {
            List<String> ids = strs(st.need("contests", r.arg(0)).get("entries"));
            java.util.Collections.reverse(ids);
            return page(r, st.views("sets", ids, r));
        });
        api.rest("GET", "1.0/contest/%s/user/%s/set", r -> {
            List<String> ids = strs(st.need("contests", r.arg(0)).get("entries"));
            return page(r, st.render("sets", st.find("sets", x -> ids.contains(s(x, "id")) && s(x, "user_id").equals(r.arg(1))), r));
        });
        // PVCreateActivity.submitContest {id: contest id, spec_uuid: the published set's spec, age}
        api.action("contest.submit", r -> {
            String me = r.me(), spec = r.need("spec_uuid");
            Map<String, Object> c = st.need("contests", r.need("id"));
            if (!st.open(c)) throw new Fail("This contest is closed.");
            List<Map<String, Object>> sets = st.find("sets", x -> s(x, "spec_uuid").equals(spec) && s(x, "user_id").equals(me));
            if (sets.isEmpty()) throw new Fail("Unknown set: " + spec);
            String sid = s(sets.get(0), "id");
            if (strs(c.get("entries")).contains(sid)) throw new Fail("This set has already been entered.");
            lst(c, "entries").add(sid);
            return o("result", o("contest_id", s(c, "id"), "set", st.set(sets.get(0), r, false)));
        });

        // ---- images ---------------------------------------------------------------------------
        // Thing.buildImageUrl {tid, size, .out}; User.buildImageUrl {id: buddyicon, size};
        // SetModel/Group/Contest {spec_uuid (also as the nameless parameter), cid, size}.
        api.action("img-thing", r -> api.image("thing:" + r.str("tid"), r.str("size"), s(st.get("things", r.str("tid")), "color")));
        api.action("img-buddy", r -> api.image("buddy:" + r.str("id"), r.str("size"), null));
        api.action("img-set", r -> api.image("set:" + (r.str("spec_uuid") != null ? r.str("spec_uuid")
                : r.str("") != null ? r.str("") : r.str("cid")), r.str("size"), null));
        // ViewUtils2.uploadBuddyIcon: multipart "buddyicon"; PVUserFragment reads result.buddyicon.
        api.action("profile.upload_buddyicon", r -> {
            Map<String, Object> u = st.need("users", r.me());
            imageSize(r.files.get("buddyicon"));
            String icon = "b" + st.nextId();
            st.images.put("buddy:" + icon, r.files.get("buddyicon"));
            u.put("buddyicon", icon);
            return o("result", o("buddyicon", icon));
        });
    }

    // ---- helpers shared by several handlers ---------------------------------------------------

    /** Sets the "l" cookie AccountSession.parseSessionCookie reads (n&NAME&id&ID) plus a session token. */
    private static Map<String, Object> signIn(Store st, Req r, Map<String, Object> u) {
        String token = token();
        st.sessions.put(token, s(u, "id"));
        r.cookie("l", "n&" + s(u, "name") + "&id&" + s(u, "id") + "&t&" + token, false);
        return o(".user", st.user(u, r));
    }

    private static boolean available(Store st, String name) {
        return name.matches("[A-Za-z0-9_]{3,30}") && st.userByName(name) == null;
    }

    private static String commentTable(String cls) {
        return switch (cls) {
            case "collection", "set" -> "sets";
            case "lookbook" -> "collections";
            default -> throw new Fail("Unknown comment class: " + cls);
        };
    }

    /** The flat fields EventItem reads for the object of an event. */
    private static Map<String, Object> eventFields(Store st, String table, Map<String, Object> x, String comment) {
        Map<String, Object> f = o("object_id", s(x, "id"), "comment", comment);
        switch (table) {
            case "sets" -> f.putAll(o("cid", s(x, "id"), "cspec", s(x, "spec_uuid")));
            case "things" -> f.putAll(o("tid", s(x, "id"), "ttitle", s(x, "title")));
            default -> f.put("lookbook", o("class", "collection", "object_class", "lookbook", "id", s(x, "id"), "title", s(x, "title")));
        }
        return f;
    }

    private static List<Object> fans(Store st, Req r, String table) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Map<String, Object> l : st.likes(table, s(st.need(table, r.need("id")), "id"), null)) {
            Map<String, Object> u = st.get("users", s(l, "user_id"));
            if (u != null) users.add(u);
        }
        return st.render("users", users, r);
    }

    /** A checked collection item reference, normalised to {class: thing|set|collection, id}. */
    private static Map<String, Object> item(Store st, Map<String, Object> ref) {
        String table = Store.table(s(ref, "class"));
        if (table.isEmpty()) throw new Fail("Unknown item class: " + s(ref, "class"));
        st.need(table, s(ref, "id"));
        return o("class", table.equals("things") ? "thing" : table.equals("sets") ? "set" : "collection", "id", s(ref, "id"));
    }

    private static List<Object> items(Store st, Map<String, Object> c, Req r, String onlyTable) {
        List<Object> out = new ArrayList<>();
        for (Object i : list(c.get("items"))) {
            String table = Store.table(s(map(i), "class"));
            Map<String, Object> x = st.get(table, s(map(i), "id"));
            if (x != null && (onlyTable == null || onlyTable.isEmpty() || onlyTable.equals(table))) out.add(st.view(table, x, r));
        }
        return out;
    }

    private static Map<String, Object> ownCollection(Store st, Req r, String id) {
        String me = r.me();
        Map<String, Object> c = st.need("collections", id);
        if (!s(c, "user_id").equals(me)) throw new Fail("Only the collection's creator can change it.");
        return c;
    }

    /** Adds the category's id and, below the match, all descendants' ids. */
    private static void collectCategories(List<Object> nodes, String id, boolean inside, Set<String> out) {
        for (Object n : nodes) {
            Map<String, Object> c = map(n);
            boolean hit = inside || s(c, "id").equals(id);
            if (hit) out.add(s(c, "id"));
            collectCategories(list(c.get("children")), id, hit, out);
        }
    }
}
