// Stand-in for the app's API server: the endpoints of one area of the app (see Api.java for the conventions).
package com.norlarix.stubserver;

import com.norlarix.stubserver.ApiServer.Fail;

import java.nio.charset.StandardCharsets;
import java.util.*;

import static com.norlarix.stubserver.Store.*;

/**
 * Profile, account and connected services (RemoteFieldSet forms: GET answers {"result": {field: {value,
 * errors}}}, POST takes the field values and answers the same with the errors of refused fields), message
 * recipients, groups joined or applied to, and the onboarding topics.
 */
final class ApiProfile {
    private ApiProfile() { }

    /** AccountSettingsFragment's switches (the form reads them as integers), on by default. */
    private static final List<String> FLAGS = List.of("discoverable", "email_comments", "email_follows", "email_thing_likes",
            "email_messages", "email_sale_alerts", "email_likes", "email_tags", "email_newsletter",
            "activity_filter_achievements", "activity_filter_comments", "activity_filter_contest", "activity_filter_follows",
            "activity_filter_group_updates", "activity_filter_thing_likes", "activity_filter_item_usage",
            "activity_filter_messages", "activity_filter_recommended_contacts", "activity_filter_likes", "activity_filter_set_usage");

    static void register(ApiServer api) {
        Store st = api.store;

        // MessageRecipientsFragment (User.getUserTaggingSearch {sort: "-createdon"}): the people the user follows
        // and those following the user, newest relation first.
        api.action("autocomplete.user_tagging", r -> {
            String me = r.me();
            Set<Map<String, Object>> people = new LinkedHashSet<>(st.contacts(me, false));
            people.addAll(st.contacts(me, true));
            return Api.page(r, st.render("users", new ArrayList<>(people), r));
        });

        // ProfileSettingFragment / UserNamePickerFragment (RemoteFieldSet "profile.edit"): name, display_name,
        // occupation, blurb (the user's "about"). A new name must be free; the "l" cookie then carries it.
        api.action("profile.edit", r -> {
            Map<String, Object> u = st.need("users", r.me());
            Map<String, List<String>> errors = new HashMap<>();
            if (r.method.equals("POST")) {
                String name = r.str("name");
                if (name != null && !name.equalsIgnoreCase(s(u, "name")) && !Api.available(st, name)) {
                    errors.put("name", List.of("The user name " + name + " is not available."));
                }
                if (errors.isEmpty()) {
                    for (String[] k : new String[][] {{"name", "name"}, {"display_name", "display_name"},
                            {"occupation", "occupation"}, {"blurb", "about"}}) {
                        if (r.str(k[0]) != null) u.put(k[1], r.str(k[0]));
                    }
                    String token = r.cookies.getOrDefault("l", "").replaceAll(".*&t&", "");
                    r.cookie("l", "n&" + s(u, "name") + "&id&" + s(u, "id") + "&t&" + token);
                }
            }
            return form(o("name", s(u, "name"), "display_name", s(u, "display_name"), "occupation", s(u, "occupation"),
                    "blurb", s(u, "about")), errors);
        });

        // AccountSettingsFragment (RemoteFieldSet "account.edit"): email, password1/password2 (never sent back),
        // and the switches.
        api.action("account.edit", r -> {
            Map<String, Object> u = st.need("users", r.me()), flags = settings(u);
            Map<String, List<String>> errors = new HashMap<>();
            if (r.method.equals("POST")) {
                String email = r.str("email"), p1 = r.str("password1");
                if (email != null && !email.equalsIgnoreCase(s(u, "email"))) {
                    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", List.of("Please enter a valid email address."));
                    else if (st.userByName(email) != null) errors.put("email", List.of("An account already exists for " + email + "."));
                }
                if (p1 != null && !p1.equals(r.str("password2"))) errors.put("password1", List.of("The passwords do not match."));
                else if (p1 != null && p1.length() < 6) errors.put("password1", List.of("Your password must be at least 6 characters long."));
                if (errors.isEmpty()) {
                    if (email != null) u.put("email", email);
                    if (p1 != null) u.put("password", p1);
                    for (String f : FLAGS) if (r.str(f) != null) flags.put(f, r.num(f, 1) != 0 ? 1 : 0);
                }
            }
            Map<String, Object> values = o("email", s(u, "email"));
            values.put("password1", null);
            values.put("password2", null);
            for (String f : FLAGS) values.put(f, flags.getOrDefault(f, 1));
            return form(values, errors);
        });

        // AccountSession.loadSharingServices {filter: "share", user_id}: the services (those ShareTarget.isKnownPlatform
        // lets through) and whether each is linked and posts the user's activity; a POST {optin_posting |
        // disable_posting: service} turns posting on or off. The user's "services" record is ApiShare's.
        api.action("account.sharing", r -> {
            Map<String, Object> linked = services(st.need("users", r.me()));
            for (String k : List.of("optin_posting", "disable_posting")) {
                Map<String, Object> sv = map(linked.get(Objects.toString(r.str(k), "")));
                if (bool(sv, "authorized")) sv.put("post_activities", k.equals("optin_posting"));
            }
            List<Object> out = new ArrayList<>();
            for (String id : ApiShare.SERVICES.keySet()) out.add(ApiShare.view(id, map(linked.get(id))));
            return o("result", out);
        });
        // ShareSettingsFragment {service_name}.
        api.action("account.unlink_service", r -> {
            Map<String, Object> acct = map(services(st.need("users", r.me())).get(r.need("service_name")));
            if (!bool(acct, "authorized")) throw new Fail("That service is not connected.");
            for (String k : List.of("authorized", "access_token", "account_name", "post_activities")) acct.remove(k);
            return o("result", o("service_name", r.str("service_name"), "authorized", false));
        });
        // AccountSession.connectSocialAccount opens {service, done, .out: html_mobile} in its OAuthDialog: the
        // provider's consent is taken as given; the page then leads to the "done" address, which the dialog catches.
        api.action("oauth.flow", r -> {
            Map<String, Object> u = st.need("users", r.me());
            String service = r.need("service"), done = r.need("done");
            if (!ApiShare.SERVICES.containsKey(service)) throw new Fail("Unknown service: " + service);
            Map<String, Object> acct = map(services(u).computeIfAbsent(service, k -> new LinkedHashMap<String, Object>()));
            acct.putAll(o("authorized", true, "account_name", s(u, "name")));
            String html = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + done + "\"></head>"
                    + "<body><a href=\"" + done + "\">Continue</a></body></html>";
            return new ApiServer.Bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });

        // Group.join: an open group, or one the user is invited to, is joined at once {id, member: the user}; any
        // other group takes an application {id}, which leaves the membership pending until a moderator decides.
        api.rest("PUT", "1.0/group/%s/member/%s", r -> {
            String me = r.me();
            Map<String, Object> g = st.need("groups", r.arg(0));
            if (!r.arg(1).equals(me)) throw new Fail("You can only add yourself to a group.");
            if (!s(g, "type").equals("open") && !st.role(g, me).equals("invited")) throw new Fail("This group needs an application.");
            if (!st.member(g, me)) map(g.get("members")).put(me, "member");
            return o("content", st.group(g, r));
        });
        api.rest("POST", "1.0/group/%s/application", r -> {
            String me = r.me();
            Map<String, Object> g = st.need("groups", r.arg(0));
            if (!st.member(g, me)) map(g.get("members")).put(me, "pending");
            return o("content", st.group(g, r));
        });

        // OnboardingTopicsFragment: one "onboarding-topic" (PVOnboardingTopic) per top-level category that has products:
        // its newest product shown, the newest set of that category to start the editor with, and a product to suggest.
        api.rest("GET", "1.0/onboarding/topics", r -> {
            List<Object> topics = new ArrayList<>();
            for (Object node : st.taxonomy) {
                Set<String> ids = new HashSet<>();
                categories(map(node), ids);
                List<Map<String, Object>> things = st.find("things", x -> ids.contains(s(x, "category_id")));
                if (things.isEmpty()) continue;
                String title = s(map(node), "title");
                Map<String, Object> set = st.find("sets", x -> s(x, "category").equalsIgnoreCase(title)).stream().findFirst().orElse(null);
                topics.add(o("object_class", "onboarding-topic", "id", title.toLowerCase(), "title", title,
                        "display_thing", st.thing(things.get(0), r), "suggestion_thing", st.thing(things.get(things.size() - 1), r),
                        "initial_set", set == null ? null : st.set(set, r, true)));
            }
            return Api.page(r, topics);
        });
    }

    private static void categories(Map<String, Object> node, Set<String> out) {
        out.add(s(node, "id"));
        for (Object child : list(node.get("children"))) categories(map(child), out);
    }

    /** A RemoteFieldSet answer: each field's value and, for refused fields, its errors. */
    private static Map<String, Object> form(Map<String, Object> values, Map<String, List<String>> errors) {
        Map<String, Object> fields = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("value", v);
            if (errors.containsKey(k)) f.put("errors", errors.get(k));
            fields.put(k, f);
        });
        return o("result", fields);
    }

    private static Map<String, Object> settings(Map<String, Object> u) {
        if (!(u.get("settings") instanceof Map)) u.put("settings", new LinkedHashMap<>());
        return map(u.get("settings"));
    }

    private static Map<String, Object> services(Map<String, Object> u) {
        if (!(u.get("services") instanceof Map)) u.put("services", new LinkedHashMap<>());
        return map(u.get("services"));
    }
}
