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
import java.util.*;
import java.util.function.Predicate;

import static com.norlarix.stubserver.Store.*;

/**
 * The handlers, each with the app code that calls it and the parameters it sends. Lists page the way
 * EntityDataSource asks: REST streams by "next_token" (an offset) and "limit", dotted actions by
 * "page" (from 1) and "length".
 */
final class Api {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Api() { }

    /** {"content": {"items": [list-item wrappers], "next_token"}} (ObjectRequest) or {"result": {"items", "more_pages"}} (ItemsRequest). */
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
        int len = Math.max(1, r.num("length", 30)), from = Math.min(items.size(), (Math.max(1, r.num("page", 1)) - 1) * len);
        int to = Math.min(items.size(), from + len);
        return o("result", o("items", new ArrayList<>(items.subList(from, to)), "more_pages", to < items.size(),
                "total", items.size()), "seed", Objects.toString(r.str("seed"), ""), "before_message_id", "");
    }

    /** A page of a table's records that pass the filter, newest first. */
    private static Map<String, Object> pageOf(Store st, Req r, String table, Predicate<Map<String, Object>> filter) {
        return page(r, st.render(table, st.find(table, filter), r));
    }

    /** True when every word of the query occurs in one of the fields (an empty query matches all). */
    static boolean matches(String query, Map<String, Object> rec, String... keys) {
        StringBuilder hay = new StringBuilder();
        for (String k : keys) hay.append(' ').append(s(rec, k).toLowerCase());
        for (String w : Objects.toString(query, "").toLowerCase().split("\\s+")) if (!hay.toString().contains(w)) return false;
        return true;
    }

    /** Rendered items newest first: each pair is {time, item}. */
    private static List<Object> byTime(List<Object[]> pairs) {
        pairs.sort(Comparator.comparingDouble(p -> -((Number) p[0]).doubleValue()));
        return new ArrayList<>(pairs.stream().map(p -> p[1]).toList());
    }

    private static Map<String, Object> content(Object x) { return o("content", x); }

    private static BufferedImage image(byte[] data) throws IOException {
        BufferedImage img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) throw new Fail("The upload is missing or is not an image.");
        return img;
    }

    static void register(ApiServer api) {
        Store st = api.store;

        // ---- start / home feed ---------------------------------------------------------------
        // Top picks (TopPicksFragment) {topic: "Everything"}: newest sets; other topics match category, title, tags.
        api.action("mobile.topic", r -> {
            String topic = Objects.toString(r.str("topic"), "");
            boolean all = topic.isEmpty() || topic.equalsIgnoreCase("everything");
            return pageOf(st, r, "sets", x -> all || matches(topic, x, "category", "title", "tags"));
        });
        // PVOnboardingTopic / PVInspiration.getSuggestions {id, object_class}: products, those in the given
        // product's category first.
        api.action("mobile.suggestions", r -> {
            Map<String, Object> like = st.get("things", r.str("id"));
            List<Map<String, Object>> things = st.find("things", x -> x != like);
            things.sort(Comparator.comparing(x -> !s(x, "category_id").equals(s(like, "category_id"))));
            return page(r, st.render("things", things, r));
        });
        // Experiment.requestExperiments: {exp_cookie_name, <that name>: {experiment: {value, desc, uses_selector, buckets}}};
        // the value is the one in the "exps" cookie (Experiment.encodeCookie: key&value&...), else drawn by visitor id.
        api.action("experiment.select", r -> {
            String[] forced = URLDecoder.decode(r.cookies.getOrDefault("exps", ""), StandardCharsets.UTF_8).split("&");
            Map<String, String> chosen = new HashMap<>();
            for (int j = 0; j + 1 < forced.length; j += 2) chosen.put(forced[j], forced[j + 1]);
            Map<String, Object> out = new LinkedHashMap<>();
            st.experiments.forEach((name, def) -> {
                String value = chosen.get(name);
                double roll = ((r.visitor() + name).hashCode() & 0x7fffffff) % 10000 / 10000.0, sum = 0;
                for (Object b : list(map(def).get("buckets"))) {
                    sum += dbl(map(b), "probability");
                    if (value == null && roll < sum) value = s(map(b), "name");
                }
                out.put(name, o("value", value, "desc", s(map(def), "desc"), "uses_selector", bool(map(def), "uses_selector"),
                        "buckets", map(def).get("buckets")));
            });
            return o("exp_cookie_name", "exps", "exps", out);
        });
        // AnnouncementHelper.checkForUpdate {app_version, app_build, device_name, device_version, apid, gcmid} and
        // PVAPIDUpdateService {apid, gcmid}: a non-empty apid (the push channel) is kept with its gcmid and user.
        api.action("mobile.should_update", r -> {
            if (r.str("apid") != null && !r.str("apid").isEmpty()) st.pushIds.put(r.str("apid"), o("gcmid", r.str("gcmid"), "user_id", r.uid()));
            return o("should_update", r.num("app_build", 0) < st.minAppBuild, "min_app_build", st.minAppBuild);
        });
        // BeaconSender: GET /rsrc/beacon.gif?t=SECONDS&type=A&k=v&type=B&...; each "type" starts one beacon of the
        // batch. Kept, answered with a 1x1 GIF.
        api.action("rsrc", r -> {
            Map<String, Object> beacon = null;
            for (String pair : Objects.toString(r.query, "").split("&")) {
                String[] kv = pair.split("=", 2);
                String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                if (k.equals("type")) st.beacons.add(beacon = new LinkedHashMap<>());
                if (beacon != null) beacon.put(k, kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return new ApiServer.Bytes(ApiServer.encode(1, 1, 0xffffff, "gif"), "image/gif");
        });

        // ---- auth: AuthFragment {email (user name or email), password[, discoverable]}, ForgotPasswordFragment {email},
        // UserNamePickerFragment {name} ----
        api.action("login.login", r -> {
            String password = r.need("password");
            Map<String, Object> u = st.userByName(r.need("email"));
            if (u == null || !s(u, "password").equals(password)) throw new Fail("The user name or password you entered is incorrect.");
            return signIn(st, r, u);
        });
        // AccountSession.switchToUser {id} (the experiments screen's "become"): the signed-in user continues as another.
        api.action("become", r -> {
            r.me();
            return signIn(st, r, st.need("users", r.need("id")));
        });
        api.action("register.register", r -> {
            String email = r.need("email"), password = r.need("password"), name = Objects.toString(r.str("name"), "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address.");
            if (password.length() < 6) throw new Fail("Your password must be at least 6 characters long.");
            if (st.userByName(email) != null) throw new Fail("An account already exists for " + email + ".");
            if (!name.isEmpty() && !available(st, name)) throw new Fail("The user name " + name + " is not available.");
            if (name.isEmpty()) name = freeName(st, email.substring(0, email.indexOf('@')));
            return signIn(st, r, st.add("users", o("name", name, "display_name", name, "email", email, "password", password,
                    "discoverable", "1".equals(r.str("discoverable")))));
        });
        api.action("register.check_availability", r -> o("available", available(st, r.need("name")), "name", r.str("name")));
        api.action("forgot-password", r -> {
            Map<String, Object> u = st.userByName(r.need("email"));
            if (u == null || s(u, "email").isEmpty()) throw new Fail("There is no account for " + r.str("email") + ".");
            st.resets.put(token(), s(u, "id")); // the reset request is kept; no mail is sent
            return o("result", o("email", s(u, "email"), "sent", true));
        });

        // ---- users (User.java) -----------------------------------------------------------------
        api.rest("GET", "1.0/user/name/%s", r -> {
            Map<String, Object> u = st.userByName(r.arg(0));
            if (u == null) throw new Fail("Unknown user name: " + r.arg(0));
            return content(st.user(u, r));
        });
        // User.loadUser {id, name}: a profile link naming only the user (UrlRouter.resolveEntity) sends id 0 and the name.
        api.rest("GET", "1.0/user/%s", r -> {
            Map<String, Object> named = r.arg(0).equals("0") ? st.userByName(Objects.toString(r.str("name"), "")) : null;
            return content(st.user(named != null ? named : st.need("users", r.arg(0)), r));
        });
        // getSetsStream etc. {filters: {"create": ["set" | "collection" | "collection_with_things"]} or
        // {"like": ["thing", "set", "collection"]}, limit}; liked items come newest-liked first.
        api.rest("GET", "1.0/user/%s/stream", r -> {
            String uid = userArg(st, r);
            Map<String, Object> filters = map(r.json("filters"));
            if (filters.isEmpty()) filters = o("create", List.of("set", "collection"));
            List<Object[]> pairs = new ArrayList<>();
            for (String verb : strs(filters.get("create"))) {
                for (Map<String, Object> x : st.find(Store.table(verb), x -> s(x, "user_id").equals(uid))) {
                    Map<String, Object> v = st.view(Store.table(verb), x, r);
                    if (!verb.equals("collection_with_things") || !v.get("thing_count").equals(0)) pairs.add(new Object[] {x.get("createdon_ts"), v});
                }
            }
            for (String verb : strs(filters.get("like"))) {
                for (Map<String, Object> l : st.likes(Store.table(verb), null, uid)) {
                    Map<String, Object> x = st.get(Store.table(verb), s(l, "object_id"));
                    if (x != null) pairs.add(new Object[] {l.get("createdon_ts"), st.view(Store.table(verb), x, r)});
                }
            }
            return page(r, byTime(pairs));
        });
        // Following feed (FollowingFeedFragment {id}): sets and collections by the user and by those they follow.
        api.rest("GET", "1.0/user/%s/feed", r -> {
            Set<String> who = new HashSet<>(List.of(userArg(st, r)));
            st.contacts(userArg(st, r), false).forEach(u -> who.add(s(u, "id")));
            List<Object[]> pairs = new ArrayList<>();
            for (String table : List.of("sets", "collections")) {
                for (Map<String, Object> x : st.find(table, x -> who.contains(s(x, "user_id")))) {
                    pairs.add(new Object[] {x.get("createdon_ts"), st.view(table, x, r)});
                }
            }
            return page(r, byTime(pairs));
        });
        // User.getGroupStream {detail_level, sort[, set_id]}; with set_id: "set-membership" items (GroupModel) for AddToGroupDialog.
        api.rest("GET", "1.0/user/%s/group/stream", r -> {
            String uid = userArg(st, r), setId = Objects.toString(r.str("set_id"), "");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : st.find("groups", g -> st.member(g, uid))) {
                out.add(setId.isEmpty() ? st.group(g, r)
                        : o("object_class", "set-membership", "group", st.group(g, r), "in_group", strs(g.get("sets")).contains(setId)));
            }
            return page(r, out);
        });
        api.rest("GET", "1.0/user/%s/group/set/stream", r -> {
            String uid = userArg(st, r);
            Set<String> ids = new HashSet<>();
            st.find("groups", g -> st.member(g, uid)).forEach(g -> ids.addAll(strs(g.get("sets"))));
            return pageOf(st, r, "sets", x -> ids.contains(s(x, "id")));
        });
        // Contests of the user's groups and contests the user has entered.
        api.rest("GET", "1.0/user/%s/contest/stream", r -> {
            String uid = userArg(st, r);
            return pageOf(st, r, "contests", c -> st.entrants(c).contains(uid) || st.member(map(st.get("groups", s(c, "group_id"))), uid));
        });
        // PVUserFragment contest wins: "contest-entry" items (ContestRanking: id, rank, set, contest).
        api.rest("GET", "1.0/user/%s/contest_win", r -> {
            String uid = userArg(st, r);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : st.find("contests", c -> true)) {
                List<String> winners = strs(c.get("winners"));
                for (int i = 0; i < winners.size(); i++) {
                    Map<String, Object> set = st.get("sets", winners.get(i));
                    if (set == null || !s(set, "user_id").equals(uid)) continue;
                    out.add(o("object_class", "contest-entry", "id", s(c, "id") + ":" + winners.get(i), "rank", i + 1,
                            "set", st.set(set, r, false), "contest", st.contest(c, r)));
                }
            }
            return page(r, out);
        });
        // ContactsFragment: User.getFollowersStream {uid}, getFollowingStream {uid, filter, sort}.
        api.action("browse.followers", r -> page(r, st.render("users", st.contacts(s(st.need("users", r.need("uid")), "id"), true), r)));
        api.action("browse.following", r -> page(r, st.render("users", st.contacts(s(st.need("users", r.need("uid")), "id"), false), r)));

        // ---- sets (SetModel, PVCreateActivity) --------------------------------------------------
        api.rest("GET", "1.1/set/%s", r -> {
            Map<String, Object> set = st.need("sets", r.arg(0));
            set.put("pageview", (long) dbl(set, "pageview") + 1);
            return content(st.set(set, r, true));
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
            return pageOf(st, r, "groups", g -> strs(g.get("sets")).contains(id));
        });
        // PVCreateActivity.submitToGroups {group_ids: [...]}: by the creator, into groups they belong to.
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
            return content(out);
        });
        // PVCreateActivity.publishSet {title, description, category, tags, items: the canvas items (products carry
        // thing_id), id, did, basedon_tid, dirty}; answers {"result": set}.
        api.action("set.publish", r -> {
            String me = r.me(), title = r.need("title");
            List<String> things = new ArrayList<>(), tags = new ArrayList<>();
            for (Object item : list(r.json("items"))) {
                String tid = s(map(item), "thing_id");
                if (st.get("things", tid) != null && !things.contains(tid)) things.add(tid);
            }
            Object tagValue = r.json("tags");
            for (String tag : tagValue instanceof List ? strs(tagValue) : List.of(Objects.toString(tagValue, "").split(","))) {
                if (!tag.isBlank()) tags.add(tag.trim());
            }
            Map<String, Object> fields = o("title", title, "description", Objects.toString(r.str("description"), ""),
                    "category", Objects.toString(r.str("category"), ""), "user_id", me, "things", things, "tags", tags,
                    "layout", r.json("items"));
            // The user's own set reopened in the editor (id) is updated; a published draft (did) is the set now; the
            // linked services picked on the publish screen (quickshare_list) get a post of it.
            Map<String, Object> set = st.get("sets", r.str("id")), draft = st.get("drafts", r.str("did"));
            if (set != null && s(set, "user_id").equals(me)) set.putAll(fields);
            else set = st.add("sets", fields);
            if (draft != null && s(draft, "user_id").equals(me)) st.t.get("drafts").remove(s(draft, "id"));
            for (String name : Objects.toString(r.str("quickshare_list"), "").split(",")) {
                Map<String, Object> acct = map(map(st.need("users", me).get("services")).get(name));
                if (bool(acct, "authorized")) lst(acct, "shares").add(o("class", "set", "id", s(set, "id"),
                        "url", ApiShare.link(r, "set", set, name), "createdon_ts", now()));
            }
            return o("result", st.set(set, r, true));
        });
        // PVCreateActivity.submitContest {id: the contest, spec_uuid: the published set's, age: a birthday}.
        api.action("contest.submit", r -> {
            String me = r.me(), spec = r.need("spec_uuid");
            Map<String, Object> c = st.need("contests", r.need("id"));
            if (!st.open(c)) throw new Fail("This contest is closed.");
            // A contest with a minimum age asks for the entrant's birthday (yyyy-MM-dd), which the app then sends as age.
            if (c.containsKey("min_age")) {
                if (r.str("age") == null) throw new Fail("This contest requires us to verify your age.");
                if (java.time.LocalDate.parse(r.str("age")).plusYears((long) dbl(c, "min_age")).isAfter(java.time.LocalDate.now())) {
                    throw new Fail("You must be at least " + (long) dbl(c, "min_age") + " to enter this contest.");
                }
            }
            Map<String, Object> set = st.find("sets", x -> s(x, "spec_uuid").equals(spec) && s(x, "user_id").equals(me))
                    .stream().findFirst().orElseThrow(() -> new Fail("Unknown set: " + spec));
            if (strs(c.get("entries")).contains(s(set, "id"))) throw new Fail("This set has already been entered.");
            lst(c, "entries").add(s(set, "id"));
            return o("result", o("contest_id", s(c, "id"), "set", st.set(set, r, false)));
        });
        api.action("set.fans", r -> page(r, fans(st, r, "sets")));
        api.action("mystuff.sets", r -> {
            String me = r.me();
            return pageOf(st, r, "sets", x -> s(x, "user_id").equals(me));
        });

        // ---- things (Thing, ViewUtils2 uploads, shop) -------------------------------------------
        api.rest("GET", "1.0/thing/%s", r -> content(st.thing(st.need("things", r.arg(0)), r)));
        // Thing.getThingStream {filter: "things", limit: 100}: same category; getSetStream {filter: "sets"}: sets using it.
        api.rest("GET", "1.0/thing/%s/stream", r -> {
            Map<String, Object> th = st.need("things", r.arg(0));
            String filter = Objects.toString(r.str("filter"), "");
            List<Object> out = new ArrayList<>();
            if (!filter.equals("sets")) {
                out.addAll(st.render("things", st.find("things", x -> x != th && s(x, "category_id").equals(s(th, "category_id"))), r));
            }
            if (!filter.equals("things")) out.addAll(st.render("sets", st.find("sets", x -> strs(x.get("things")).contains(s(th, "id"))), r));
            return page(r, out);
        });
        // ViewUtils2 photo upload: multipart "file" + {title, source, url}; answers {"content": thing}.
        api.rest("POST", "1.0/thing", r -> {
            String me = r.me();
            BufferedImage img = image(r.files.get("file"));
            Map<String, Object> th = st.add("things", o("title", Objects.toString(r.str("title"), "Upload"), "displayurl", r.str("url"),
                    "source", r.str("source"), "user_id", me, "ow", img.getWidth(), "oh", img.getHeight()));
            st.images.put("thing:" + s(th, "id"), r.files.get("file"));
            return content(st.thing(th, r));
        });
        // User.getMyThingsStream {editorflags}: the user's uploads and liked products.
        api.action("mystuff.things", r -> {
            String me = r.me();
            Set<String> liked = new HashSet<>();
            st.likes("things", null, me).forEach(l -> liked.add(s(l, "object_id")));
            return pageOf(st, r, "things", x -> s(x, "user_id").equals(me) || liked.contains(s(x, "id")));
        });
        // TaxonomyManager (CachedRequest {v}) reads content.items.
        api.rest("GET", "1.0/taxonomy", r -> content(o("items", st.taxonomy)));

        // ---- collections ("lookbooks": Collection2, NewCollectionFragment) ---------------------
        // NewCollectionFragment {title, description, items: [{id, class}]}; answers {"content": collection}.
        api.rest("POST", "1.0/collection", r -> {
            String me = r.me(), title = r.need("title");
            List<Object> items = new ArrayList<>();
            for (Object i : list(r.json("items"))) items.add(item(st, map(i)));
            return content(st.lookbook(st.add("collections", o("title", title, "description", Objects.toString(r.str("description"), ""),
                    "user_id", me, "items", items)), r));
        });
        // Collection2.fetch (ModelRequest) and getCollectionItems (paged {id, next_token}): one answer serves both.
        api.rest("GET", "1.0/collection/%s", r -> {
            Map<String, Object> c = st.need("collections", r.arg(0)), v = st.lookbook(c, r);
            v.putAll(map(page(r, items(st, c, r, "")).get("content")));
            return content(v);
        });
        // Collection2.getThingItems {filter: {"object_class": "thing"}}.
        api.rest("GET", "1.0/collection/%s/items", r -> page(r, items(st, st.need("collections", r.arg(0)), r,
                Store.table(s(map(r.json("filter")), "object_class")))));
        // Collection2.addToCollection {id, item: {class, id}}; an item already there answers HTTP 409 "NOT_ADDED".
        api.rest("POST", "1.0/collection/%s/items", r -> {
            Map<String, Object> c = ownCollection(st, r), item = item(st, map(r.json("item")));
            if (lst(c, "items").contains(item)) throw new Fail("NOT_ADDED", 409, false);
            lst(c, "items").add(item);
            return content(st.lookbook(c, r));
        });
        // Collection2.removeFromCollection: 1.0/collection/{collectionId}/{itemClass}/{itemId}.
        api.rest("DELETE", "1.0/collection/%s/%s/%s", r -> {
            Map<String, Object> c = ownCollection(st, r);
            if (!lst(c, "items").remove(item(st, o("class", r.arg(1), "id", r.arg(2))))) throw new Fail("That item is not in this collection.");
            return content(st.lookbook(c, r));
        });
        api.action("collection.fans", r -> page(r, fans(st, r, "collections")));

        // ---- search {query}: SetCollectionSearchFragment, UserSearchFragment, GroupSearchFragment ----
        api.rest("GET", "1.0/search/set", r -> pageOf(st, r, "sets", x -> matches(r.str("query"), x, "title", "description", "tags")));
        api.action("search.collections", r -> pageOf(st, r, "collections", c -> matches(r.str("query"), c, "title", "description")));
        api.action("search.users", r -> pageOf(st, r, "users", u -> matches(r.str("query"), u, "name", "display_name")));
        api.rest("GET", "1.0/search/group", r -> pageOf(st, r, "groups", g -> matches(r.str("query"), g, "title", "description")));

        // ---- comments (CommentsFragment; cls "collection" = a set, "lookbook" = a Collection2) ----
        api.action("comment.list", r -> {
            String table = commentTable(r.need("cls")), id = s(st.need(table, r.need("object_id")), "id");
            return page(r, st.comments(table, id).stream().map(c -> (Object) st.comment(c)).toList());
        });
        // {object_id, cls, comment, comment_ks}; CommentsFragment reads the new id from the top-level "id".
        api.action("comment.add", r -> {
            String me = r.me(), table = commentTable(r.need("cls")), text = r.need("comment");
            Map<String, Object> target = st.need(table, r.need("object_id"));
            Map<String, Object> c = st.add("comments", o("kind", table, "object_id", s(target, "id"), "user_id", me, "text", text));
            st.notify(s(target, "user_id"), me, table.equals("sets") ? 1 : 42, eventFields(table, target, text));
            return o("id", s(c, "id"), "result", st.comment(c));
        });

        // ---- likes and follows: SetModel / Thing / Collection2 {id}; User.updateFollowState {contact_id} ----
        for (String[] k : new String[][] {{"set", "sets", "4"}, {"thing", "things", "38"}, {"collection", "collections", "13"}}) {
            for (boolean on : new boolean[] {true, false}) {
                api.action("favorite." + (on ? "add_" : "delete_") + k[0], r -> {
                    String me = r.me();
                    Map<String, Object> x = st.need(k[1], r.need("id"));
                    if (st.like(me, k[1], s(x, "id"), on) && on) st.notify(s(x, "user_id"), me, Integer.parseInt(k[2]), eventFields(k[1], x, null));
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

        // ---- messages and activity: User.getMailbox {state}, getMailboxView {contact_id}, ConversationFragment ----
        // Threads: the latest message with each partner, "user" being the partner.
        api.action("mailbox", r -> {
            String me = r.me();
            Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
            for (Map<String, Object> m : st.find("messages", m -> s(m, "from").equals(me) || s(m, "to").equals(me))) {
                latest.putIfAbsent(s(m, "from").equals(me) ? s(m, "to") : s(m, "from"), m);
            }
            List<Object> out = new ArrayList<>();
            latest.forEach((partner, m) -> out.add(st.message(m, partner,
                    st.find("messages", x -> s(x, "from").equals(partner) && s(x, "to").equals(me) && !bool(x, "read")).size())));
            return page(r, out);
        });
        // The conversation, newest first (ProfileItemAdapter shows it reversed); reading it marks it read.
        api.action("mailbox.view", r -> {
            String me = r.me(), other = s(st.need("users", r.need("contact_id")), "id");
            List<Map<String, Object>> msgs = st.find("messages", m -> s(m, "from").equals(me) && s(m, "to").equals(other)
                    || s(m, "from").equals(other) && s(m, "to").equals(me));
            Map<String, Object> answer = page(r, msgs.stream().map(m -> (Object) st.message(m, s(m, "from"), 0)).toList());
            msgs.stream().filter(m -> s(m, "to").equals(me)).forEach(m -> m.put("read", true));
            return answer;
        });
        // {message, recipient_name, reply, message_ks}; ConversationFragment reads the new id from the top-level "id".
        api.action("mailbox.send", r -> {
            String me = r.me(), text = r.need("message");
            Map<String, Object> to = st.userByName(r.need("recipient_name"));
            if (to == null) throw new Fail("Unknown recipient.");
            Map<String, Object> m = st.add("messages", o("from", me, "to", s(to, "id"), "message", text, "read", false));
            st.notify(s(to, "id"), me, 8, Map.of());
            return o("id", s(m, "id"), "result", st.message(m, me, 0));
        });
        // User.getActivityFeed (pages of 50); listing marks the entries read. Likes (events 4, 13, 38) one user gave
        // one after another come as one activity holding each event, the latest last ("ben liked 2 sets").
        api.action("activity.list", r -> {
            String me = r.me();
            List<Map<String, Object>> acts = st.find("activity", a -> s(a, "user_id").equals(me));
            List<Object> out = new ArrayList<>();
            Map<String, Object> prev = null;
            for (Map<String, Object> a : acts) {
                Map<String, Object> v = st.activity(a);
                if (prev != null && List.of("4", "13", "38").contains(s(a, "event_id")) && s(a, "event_id").equals(s(prev, "event_id"))
                        && s(a, "actor").equals(s(prev, "actor"))) {
                    List<Object> events = new ArrayList<>(list(v.get("events")));
                    events.addAll(list(map(out.get(out.size() - 1)).get("events")));
                    map(out.get(out.size() - 1)).put("events", events);
                } else {
                    out.add(v);
                }
                prev = a;
            }
            Map<String, Object> answer = page(r, out);
            acts.forEach(a -> a.put("unread", false));
            return answer;
        });
        // User.refreshUnreadCounts {num, target}: top-level num, num_messages, verified.
        api.action("activity.recent", r -> {
            String me = r.me();
            return o("num", st.find("activity", a -> s(a, "user_id").equals(me) && bool(a, "unread")).size(),
                    "num_messages", st.find("messages", m -> s(m, "to").equals(me) && !bool(m, "read")).size(), "verified", true);
        });

        // ---- groups (Group.java, UserGroupsVerticalStreamFragment) ------------------------------
        api.rest("GET", "1.0/group/%s", r -> content(st.group(st.need("groups", r.arg(0)), r)));
        api.rest("GET", "1.0/group/%s/set/stream", r -> page(r, st.views("sets", newest(st.need("groups", r.arg(0)), "sets"), r)));
        api.rest("GET", "1.0/group/%s/contest/stream", r -> {
            String id = s(st.need("groups", r.arg(0)), "id");
            return pageOf(st, r, "contests", c -> s(c, "group_id").equals(id));
        });
        // Group.getMemberStream {sort_by: "mods_first"}: "group-member" items {user, role}.
        api.rest("GET", "1.0/group/%s/member/stream", r -> {
            Map<String, Object> g = st.need("groups", r.arg(0));
            List<String> ids = new ArrayList<>(map(g.get("members")).keySet());
            ids.removeIf(u -> !st.member(g, u) || st.get("users", u) == null);
            ids.sort(Comparator.comparing(u -> !st.role(g, u).equals("moderator")));
            return page(r, ids.stream().map(u -> (Object) st.groupMember(g, u, r)).toList());
        });
        api.rest("GET", "1.0/group/%s/announcement/stream", r -> {
            Map<String, Object> g = st.need("groups", r.arg(0));
            return page(r, st.find("announcements", a -> s(a, "group_id").equals(s(g, "id"))).stream().map(a -> (Object) o(
                    "object_class", "group-announcement", "id", s(a, "id"), "text", s(a, "text"), // no "title": GroupAnnouncement shows its text as its label only without one
                    "createdon", Store.iso(dbl(a, "createdon_ts")), "createdby", st.creator(a), "group", st.group(g, r))).toList());
        });
        api.rest("GET", "1.0/group/recommended/stream", r -> pageOf(st, r, "groups", g -> !st.member(g, r.uid())));

        // ---- contests (Contest.java, PVContestDetailStreamActivity, ContestStreamAdapter) --------
        api.rest("GET", "1.0/contest/%s", r -> content(st.contest(st.need("contests", r.arg(0)), r)));
        api.rest("GET", "1.0/contest/promoted", r -> pageOf(st, r, "contests", c -> bool(c, "promoted") && st.open(c)));
        api.rest("GET", "1.0/contest/%s/entry/stream", r -> page(r, st.views("sets", newest(st.need("contests", r.arg(0)), "entries"), r)));
        // {id, userId}: that user's entries.
        api.rest("GET", "1.0/contest/%s/user/%s/set", r -> {
            List<String> ids = strs(st.need("contests", r.arg(0)).get("entries"));
            return pageOf(st, r, "sets", x -> ids.contains(s(x, "id")) && s(x, "user_id").equals(r.arg(1)));
        });

        // ---- images: Thing.buildImageUrl {tid, size, .out}; User {id: buddyicon, size}; SetModel, Group, Contest
        // {spec_uuid (also as the nameless parameter), cid, size} ----
        // ImageElement names the product by the nameless parameter instead of tid.
        api.action("img-thing", r -> {
            String tid = Objects.toString(r.str("tid"), r.str(""));
            return api.image("thing:" + tid, r.str("size"), s(st.get("things", tid), "color"));
        });
        api.action("img-buddy", r -> api.image("buddy:" + r.str("id"), r.str("size"), null));
        api.action("img-set", r -> api.image("set:" + Objects.toString(r.str("spec_uuid"), Objects.toString(r.str(""), "")), r.str("size"), null));
        // ViewUtils2.uploadBuddyIcon: multipart "buddyicon"; PVUserFragment reads result.buddyicon.
        api.action("profile.upload_buddyicon", r -> {
            Map<String, Object> u = st.need("users", r.me());
            image(r.files.get("buddyicon"));
            u.put("buddyicon", "b" + st.nextId());
            st.images.put("buddy:" + s(u, "buddyicon"), r.files.get("buddyicon"));
            return o("result", o("buddyicon", s(u, "buddyicon")));
        });
    }

    // ---- helpers shared by handlers -------------------------------------------------------------

    static String token() { return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()); }

    /** Sets the "l" cookie AccountSession.parseSessionCookie reads ("n&NAME&id&ID"), plus the session token. */
    static Map<String, Object> signIn(Store st, Req r, Map<String, Object> u) {
        String token = token();
        st.sessions.put(token, s(u, "id"));
        r.cookie("l", "n&" + s(u, "name") + "&id&" + s(u, "id") + "&t&" + token);
        return o(".user", st.user(u, r));
    }

    /** A free user name made from the text (an email's local part, a Twitter screen name). */
    static String freeName(Store st, String base) {
        String stem = base.toLowerCase().replaceAll("[^a-z0-9_]", "");
        stem = stem.length() < 3 ? stem + "user" : stem.substring(0, Math.min(20, stem.length()));
        String name = stem;
        for (int n = 2; !available(st, name); n++) name = stem + n;
        return name;
    }

    /** UserNamePickerFragment allows lowercase letters, digits and dashes (ViewUtils2.validateSlug); generated names use "_". */
    static boolean available(Store st, String name) { return name.matches("[A-Za-z0-9_-]{3,32}") && st.userByName(name) == null; }
    private static String userArg(Store st, Req r) { return s(st.need("users", r.arg(0)), "id"); }
    /** A record's id list, last added first. */
    private static List<String> newest(Map<String, Object> rec, String key) {
        List<String> ids = strs(rec.get(key));
        Collections.reverse(ids);
        return ids;
    }

    private static String commentTable(String cls) {
        return switch (cls) {
            case "collection", "set" -> "sets";
            case "lookbook" -> "collections";
            default -> throw new Fail("Unknown comment class: " + cls);
        };
    }

    /** The flat fields EventItem reads for an event's object. */
    private static Map<String, Object> eventFields(String table, Map<String, Object> x, String comment) {
        return switch (table) {
            case "sets" -> o("object_id", s(x, "id"), "comment", comment, "cid", s(x, "id"), "cspec", s(x, "spec_uuid"));
            case "things" -> o("object_id", s(x, "id"), "tid", s(x, "id"), "ttitle", s(x, "title"));
            default -> o("object_id", s(x, "id"), "comment", comment,
                    "lookbook", o("class", "collection", "object_class", "lookbook", "id", s(x, "id"), "title", s(x, "title")));
        };
    }

    private static List<Object> fans(Store st, Req r, String table) {
        return st.render("users", st.likes(table, s(st.need(table, r.need("id")), "id"), null).stream()
                .map(l -> st.get("users", s(l, "user_id"))).filter(Objects::nonNull).toList(), r);
    }

    /** A checked collection item reference, normalised to {class: thing | set | collection, id}. */
    private static Map<String, Object> item(Store st, Map<String, Object> ref) {
        String table = Store.table(s(ref, "class"));
        if (table.isEmpty()) throw new Fail("Unknown item class: " + s(ref, "class"));
        return o("class", table.replaceAll("s$", ""), "id", s(st.need(table, s(ref, "id")), "id"));
    }

    private static List<Object> items(Store st, Map<String, Object> c, Req r, String onlyTable) {
        List<Object> out = new ArrayList<>();
        for (Object i : list(c.get("items"))) {
            String table = Store.table(s(map(i), "class"));
            Map<String, Object> x = st.get(table, s(map(i), "id"));
            if (x != null && (onlyTable.isEmpty() || onlyTable.equals(table))) out.add(st.view(table, x, r));
        }
        return out;
    }

    private static Map<String, Object> ownCollection(Store st, Req r) {
        String me = r.me();
        Map<String, Object> c = st.need("collections", r.arg(0));
        if (!s(c, "user_id").equals(me)) throw new Fail("Only the collection's creator can change it.");
        return c;
    }
}
