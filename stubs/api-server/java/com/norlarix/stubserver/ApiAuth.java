// Stand-in for the app's API server: the endpoints of one area of the app (see Api.java for the conventions).
package com.norlarix.stubserver;

import com.norlarix.stubserver.ApiServer.Fail;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import static com.norlarix.stubserver.Store.*;

/**
 * Sign-in with Facebook and Twitter, and the e-mail verification mail (login, register and forgot-password
 * are in Api.java). Facebook tokens can't be checked here, so fb-connect trusts the Facebook user id it is
 * given. Twitter is played by the server itself: oauth.request answers with its authorization page (a form
 * asking for the Twitter screen name), and the answered form ends, as Twitter's redirect would, on the "done"
 * URL the app watches for (OAuthDialog).
 */
final class ApiAuth {
    private ApiAuth() { }

    static void register(ApiServer api) {
        Store st = api.store;
        // The Twitter accounts the stand-in's Twitter knows: id (the twitter_id), screen_name, name, access_token.
        st.t.put("twitter_accounts", new LinkedHashMap<>());

        // AuthFragment.loginWithFacebook {fb_sig_session_key (token), fb_sig_user (Facebook user id)}: the user
        // connected to that Facebook account, else a new account for it; either way signed in.
        api.action("fb-connect.login", r -> {
            String token = r.need("fb_sig_session_key"), fbUser = r.need("fb_sig_user");
            Map<String, Object> u = st.find("users", x -> s(x, "facebook_id").equals(fbUser)).stream().findFirst()
                    .orElseGet(() -> {
                        String name = Api.freeName(st, "fb" + fbUser);
                        return st.add("users", o("name", name, "display_name", name, "facebook_id", fbUser));
                    });
            u.put("facebook_token", token);
            return Api.signIn(st, r, u);
        });
        // FacebookLoginHelper.linkAccount {fb_sig_session_key, fb_sig_user}: connects the Facebook account to
        // the signed-in user.
        api.action("fb-connect.link", r -> {
            Map<String, Object> u = st.get("users", r.me());
            String token = r.need("fb_sig_session_key"), fbUser = r.need("fb_sig_user");
            if (!st.find("users", x -> x != u && s(x, "facebook_id").equals(fbUser)).isEmpty()) {
                throw new Fail("This Facebook account is connected to another user.");
            }
            u.put("facebook_id", fbUser);
            u.put("facebook_token", token);
            return o("result", o("facebook_id", fbUser));
        });

        // TwitterAuthHelper.start {service: twitter, done, twitter_connect: 1, signin: 0, .out: html_mobile}: the
        // authorization page, then its answer (screen_name). (oauth.flow, for connecting a service to a signed-in
        // user, is in ApiProfile.)
        api.action("oauth.request", r -> {
            String screenName = r.str("screen_name"), done = r.need("done");
            if (screenName == null || screenName.isEmpty()) return authorizePage(r);
            Map<String, Object> account = st.find("twitter_accounts", x -> s(x, "screen_name").equalsIgnoreCase(screenName))
                    .stream().findFirst().orElseGet(() -> st.add("twitter_accounts", o("screen_name", screenName, "name", screenName)));
            account.put("access_token", Api.token());
            Map<String, Object> u = st.find("users", x -> s(x, "twitter_id").equals(s(account, "id"))).stream().findFirst().orElse(null);
            if (u != null) { // a connected account signs straight in
                Api.signIn(st, r, u);
                return redirect(done, o("login", 1));
            }
            return redirect(done, o("login", 0, "name", Api.freeName(st, screenName), "access_token", s(account, "access_token"),
                    "twitter_id", s(account, "id"), "twitter_name", s(account, "name"), "screen_name", s(account, "screen_name")));
        });
        // TwitterRegisterFragment {email, twitter_info: {name, access_token, twitter_id, twitter_name, screen_name},
        // follow_norlarix: "1" | "0"}: a new account connected to the authorized Twitter account, signed in.
        api.action("twitter-connect.create_norlarix_twitter_account", r -> {
            Map<String, Object> info = map(r.json("twitter_info"));
            String email = r.need("email");
            Map<String, Object> account = st.get("twitter_accounts", s(info, "twitter_id"));
            if (account == null || !s(account, "access_token").equals(s(info, "access_token"))) {
                throw new Fail("The Twitter authorization has expired. Please try again.");
            }
            if (!st.find("users", x -> s(x, "twitter_id").equals(s(account, "id"))).isEmpty()) {
                throw new Fail("This Twitter account is already connected to a Norlarix account.");
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address.");
            if (st.userByName(email) != null) throw new Fail("An account already exists for " + email + ".");
            String name = Api.available(st, s(info, "name")) ? s(info, "name") : Api.freeName(st, s(account, "screen_name"));
            account.put("follows_norlarix", "1".equals(r.str("follow_norlarix")));
            return Api.signIn(st, r, st.add("users", o("name", name, "display_name", s(account, "name"), "email", email,
                    "twitter_id", s(account, "id"))));
        });

        // AccountSession.ensureConfirmedEmail {}: a new verification mail for the signed-in user (kept; none is sent).
        api.action("register.resend_email_verification", r -> {
            Map<String, Object> u = st.get("users", r.me());
            if (s(u, "email").isEmpty()) throw new Fail("Your account has no email address.");
            u.put("email_verification", Api.token());
            return o("result", o("email", s(u, "email"), "sent", true));
        });
    }

    /** Twitter's authorization page: a form asking for the account's screen name, answered to oauth.request. */
    private static ApiServer.Bytes authorizePage(Req r) {
        StringBuilder hidden = new StringBuilder();
        for (String k : new String[] {"service", "done"}) {
            if (r.str(k) != null) hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(html(r.str(k))).append("\">");
        }
        String service = html(Objects.toString(r.str("service"), ""));
        return page("<h1>Authorize Norlarix to use your " + service + " account?</h1><form action=\"/oauth.request\" method=\"get\">"
                + hidden + "<label>" + service + " screen name <input type=\"text\" name=\"screen_name\"></label>"
                + "<input type=\"submit\" value=\"Authorize app\"></form>");
    }

    /** Sends the browser on to the URL with the parameters added, as the end of an OAuth flow does. */
    private static ApiServer.Bytes redirect(String url, Map<String, Object> params) {
        StringBuilder to = new StringBuilder(url);
        params.forEach((k, v) -> to.append(to.indexOf("?") < 0 ? '?' : '&').append(k).append('=')
                .append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)));
        String target = html(to.toString());
        return page("<meta http-equiv=\"refresh\" content=\"0;url=" + target + "\"><a href=\"" + target + "\">Continue</a>");
    }

    private static ApiServer.Bytes page(String body) {
        return new ApiServer.Bytes(("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
