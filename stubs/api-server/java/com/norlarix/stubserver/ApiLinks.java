// Stand-in for the app's API server: the endpoints of one area of the app (see Api.java for the conventions).
package com.norlarix.stubserver;

import com.norlarix.stubserver.ApiServer.Fail;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import static com.norlarix.stubserver.Store.*;

/**
 * Sharing pages into the app (the clipper: domain policies and clipped products), links that force an
 * experiment bucket, and (in Api.java) the push ids of mobile.should_update and the beacons.
 */
final class ApiLinks {
    private ApiLinks() { }

    static void register(ApiServer api) {
        Store st = api.store;

        // PVExternalShareActivity: "1.0/domain/name:HOST". The policy (model/Policy {name, policy}) of the host or of
        // the nearest domain above it in the "domains" table; none for a host no policy names.
        api.rest("GET", "1.0/domain/%s", r -> {
            String host = r.arg(0).replaceFirst("^name:", "").toLowerCase();
            for (String d = host; d.contains("."); d = d.substring(d.indexOf('.') + 1)) {
                Map<String, Object> policy = st.get("domains", d);
                if (policy != null) return o("content", List.of(o("object_class", "domain", "name", d, "policy", s(policy, "policy"))));
            }
            return o("content", List.of());
        });
        // AnnouncementHelper.fetchAnnouncement (the clipper dialog): the newest announcement to everybody (one of no
        // group) {id, message, link}; none is an empty content.
        api.rest("GET", "1.0/announcement/latest", r -> o("content", st.find("announcements", a -> s(a, "group_id").isEmpty())
                .stream().findFirst().map(a -> o("id", Long.parseLong(s(a, "id")), "message", s(a, "text"), "link", s(a, "link")))
                .orElse(o())));
        // ClipperDialogFragment's save, one request per picked image {page_title, images (the image URL), page_url}:
        // the product becomes the user's (mystuff.things lists it); answers [thing].
        api.rest("POST", "1.0/clipper/clip", r -> {
            String me = r.me(), page = r.need("page_url");
            Map<String, Object> th = st.add("things", o("title", Objects.toString(r.str("page_title"), page),
                    "displayurl", page.replaceFirst("^https?://", ""), "source_image", r.need("images"), "user_id", me));
            return o("content", List.of(st.thing(th, r)));
        });
        // UrlRouter's experiment.set link {name, value}: forces the bucket for this browser through the "exps"
        // cookie that experiment.select reads (Experiment.encodeCookie's key&value&... pairs, URL-encoded).
        api.action("experiment.set", r -> {
            String name = r.need("name"), value = r.need("value");
            if (!st.experiments.containsKey(name)) throw new Fail("No such experiment: " + name);
            Map<String, String> forced = new LinkedHashMap<>();
            String[] f = URLDecoder.decode(r.cookies.getOrDefault("exps", ""), StandardCharsets.UTF_8).split("&");
            for (int j = 0; j + 1 < f.length; j += 2) forced.put(f[j], f[j + 1]);
            forced.put(name, value);
            StringJoiner cookie = new StringJoiner("&");
            forced.forEach((k, v) -> cookie.add(k + "&" + v));
            r.cookie("exps", URLEncoder.encode(cookie.toString(), StandardCharsets.UTF_8));
            return o("result", o("name", name, "value", value));
        });
    }
}
