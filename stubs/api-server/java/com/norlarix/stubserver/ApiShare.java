// Stand-in for the app's API server: the endpoints of one area of the app (see Api.java for the conventions).
package com.norlarix.stubserver;

import com.norlarix.stubserver.ApiServer.Fail;

import java.util.*;

import static com.norlarix.stubserver.Store.*;

/**
 * Sharing (model/share, utils/sharing): the user's linked services, kept on the user record under
 * "services" ({name: {authorized, account_name, access_token, boards, board_name, post_activities, shares}};
 * account.sharing in ApiProfile lists them; data.json seeds some), the posts the server makes to them, and
 * the links, embed code and tags the share targets put in what they hand on.
 */
final class ApiShare {
    /** The services ShareTarget.isKnownPlatform lets through, with their names. */
    static final Map<String, String> SERVICES = new LinkedHashMap<>();
    static {
        SERVICES.put("facebook", "Facebook");
        SERVICES.put("twitter", "Twitter");
        SERVICES.put("tumblr", "Tumblr");
        SERVICES.put("pinterest", "Pinterest");
        SERVICES.put("blogger", "Blogger");
        SERVICES.put("wordpress", "WordPress");
    }

    private ApiShare() { }

    static void register(ApiServer api) {
        Store st = api.store;

        // PinterestBoardSettingsFragment {detail_level: "full"}: the linked account's boards, default board and posts.
        api.rest("GET", "1.0/user/%s/external_service/%s", r -> {
            Map<String, Object> acct = own(st, r), v = view(r.arg(1), acct);
            if ("full".equals(r.str("detail_level"))) {
                if (!bool(acct, "authorized")) throw new Fail(SERVICES.get(r.arg(1)) + " is not connected.");
                v.put("boards", strs(acct.get("boards")).stream().map(b -> (Object) o("board_name", b)).toList());
                v.put("board_name", acct.get("board_name"));
                v.put("shares", lst(acct, "shares"));
            }
            return o("content", v);
        });
        // PinterestShareManager.updateAccessToken {access_token} links the account; resetLikeToShare {post_activities};
        // PinterestBoardSettingsFragment {board_name}: one of the account's boards becomes the default.
        api.rest("POST", "1.0/user/%s/external_service/%s", r -> {
            Map<String, Object> acct = own(st, r);
            // Any non-empty access_token links the account in this stub, with no check against the
            // service, and account_name is never set here, so the view shows only what the seed
            // data gave it.
            if (r.str("access_token") != null) {
                acct.put("access_token", r.need("access_token"));
                acct.put("authorized", true);
            }
            if (!bool(acct, "authorized")) throw new Fail("Connect your " + SERVICES.get(r.arg(1)) + " account first.");
            if (r.str("board_name") != null) {
                if (!strs(acct.get("boards")).contains(r.str("board_name"))) throw new Fail("No such board: " + r.str("board_name"));
                acct.put("board_name", r.str("board_name"));
            }
            if (r.str("post_activities") != null) acct.put("post_activities", bool(r.p, "post_activities"));
            return o("content", view(r.arg(1), acct));
        });
        // PinterestShareManager.logoutPinterest: unlinks the account.
        api.rest("DELETE", "1.0/user/%s/external_service/%s", r -> {
            Map<String, Object> acct = own(st, r);
            for (String k : List.of("authorized", "access_token", "board_name", "post_activities")) acct.remove(k);
            return o("content", view(r.arg(1), acct));
        });

        for (String kind : List.of("set", "thing", "collection")) {
            String table = Store.table(kind);
            // ServiceShareAction.shareEntity, PinterestBoardSettingsFragment {share: service, id}: the server posts the
            // item to the linked service (Pinterest: to the default board) and keeps the post.
            api.action(kind + ".share", r -> {
                String me = r.me(), name = r.need("share");
                Map<String, Object> x = st.need(table, r.need("id")), acct = account(st.need("users", me), name);
                if (!bool(acct, "authorized")) throw new Fail("Connect your " + SERVICES.get(name) + " account first.");
                if (name.equals("pinterest") && s(acct, "board_name").isEmpty()) throw new Fail("Pick a Pinterest board first.");
                // Nothing is sent to the service here. The stub only builds this post record with
                // the item's web link and appends it to the account's shares, which the GET with
                // detail_level full lists.
                Map<String, Object> post = o("class", kind, "id", s(x, "id"), "url", link(r, kind, x, name),
                        "board_name", acct.get("board_name"), "createdon_ts", now());
                lst(acct, "shares").add(post);
                return o("result", post);
            });
            // Entity.requestServiceUrl (EmailShareTarget) {id, service}: the link to put in the message.
            api.action(kind + ".embed_url", r -> o("url", link(r, kind, st.need(table, r.need("id")), Objects.toString(r.str("service"), ""))));
        }
        // InstagramShareTarget {id}: embed code and the tags the caption is made of.
        for (String kind : List.of("set", "thing")) {
            api.action(kind + ".embed_html", r -> {
                Map<String, Object> x = st.need(Store.table(kind), r.need("id"));
                String image = r.base + (kind.equals("set") ? "/img-set?spec_uuid=" + s(x, "spec_uuid") : "/img-thing?tid=" + s(x, "id")) + "&size=l";
                String title = s(x, "title").replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
                return o("html", "<a href=\"" + link(r, kind, x, "embed") + "\"><img src=\"" + image + "\" alt=\"" + title + "\"></a>",
                        "tags", strs(x.get("tags")));
            });
        }
    }

    /** The user's record for a service, created on first use. */
    private static Map<String, Object> account(Map<String, Object> u, String service) {
        if (!SERVICES.containsKey(service)) throw new Fail("Unknown service: " + service);
        if (!(u.get("services") instanceof Map)) u.put("services", new LinkedHashMap<String, Object>());
        return map(map(u.get("services")).computeIfAbsent(service, k -> new LinkedHashMap<String, Object>()));
    }

    /** The signed-in user's own service named in the path (1.0/user/{id}/external_service/{service}). */
    private static Map<String, Object> own(Store st, Req r) {
        String me = r.me();
        if (!s(st.need("users", r.arg(0)), "id").equals(me)) throw new Fail("You can only see and change your own services.");
        return account(st.need("users", me), r.arg(1));
    }

    /** ExtServiceItem's fields. */
    static Map<String, Object> view(String name, Map<String, Object> acct) {
        boolean on = bool(acct, "authorized");
        return o("service", name, "display_name", SERVICES.get(name), "authorized", on, "post_activities", on && bool(acct, "post_activities"),
                "blog", List.of("tumblr", "blogger", "wordpress").contains(name),
                "account_info", on ? o("account_name", s(acct, "account_name")) : null);
    }

    /** The item's page on the web host, marked with the service it was shared through and the sharer. */
    static String link(Req r, String kind, Map<String, Object> x, String service) {
        return r.base + "/" + kind + "?id=" + s(x, "id") + "&.svc=" + service + (r.uid() != null ? "&.embedder=" + r.uid() : "");
    }
}
