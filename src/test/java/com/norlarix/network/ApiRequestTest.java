/*
 * Each test builds a request through the app's own classes and checks two sides: what the request
 * would send, read straight from getUrl and getParams, and what reaches its listeners once
 * AppHost.settle has polled long enough. The StandIn rule supplies the server whose port appears
 * in the URLs. Login state changes mid-test through AppHost.logIn, and one test stops the server
 * so that only cached answers could arrive. The image test clears the custom-host preference
 * before building a URL.
 */
package com.norlarix.network;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.PVApplication;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.SetModel;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Requests as the app builds them (UrlBuilder, PVApiSigner, BaseApiRequest), checked on the URL and
 * parameters the request object sends and on the stand-in's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    /**
     * Built with no user name or password, unlike rules that take them; tests that need a user
     * call AppHost.logIn part-way through.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void dottedActionSendsItsParamsAsOneSignedJsonRequest() {
        AtomicReference<JsonObject> answer = new AtomicReference<>();
        JsonObjectRequest request = JsonObjectRequest.post("login.login",
                new JsonObject().putString("email", "ava").putString("password", "ava-pass"), answer::set, null);

        Uri url = Uri.parse(request.getUrl());
        // The port is read from the running server, so the expected authority is built from it
        // rather than written out.
        assertEquals("127.0.0.1:" + standIn.server().port() + "/login.login", url.getEncodedAuthority() + url.getPath());
        Map<String, String> sent = request.getParams();
        assertEquals("json", sent.get(".in"));
        assertEquals("mobile", sent.get(".out"));
        assertEquals(new JsonObject().putString("email", "ava").putString("password", "ava-pass"),
                new JsonObject(sent.get("request")));
        // The .sig value must equal ViewUtils2.hashMontageKey of the exact "request" string that
        // is sent, so the test computes it from the sent text, not from the JSON object.
        assertEquals(ViewUtils2.hashMontageKey(sent.get("request")), sent.get(".sig"));
        // settle polls for up to 10000 ms; the error listener was passed as null, so only a
        // success answer is expected here.
        assertTrue(AppHost.settle(() -> answer.get() != null, 10000));
        assertEquals("ava", answer.get().getJsonObject(".user").getString("name"));
    }

    @Test
    public void restPathsTakeTheIdAndWritesAreSigned() {
        AtomicReference<Entity> loaded = new AtomicReference<>();
        // getById returns the model for that class and id, and load calls back with the entity
        // once fetched, after which getLabel holds the server's name.
        SetModel set = ModelCache.getInstance().getById(SetModel.class, "201");
        set.load(loaded::set);
        assertTrue(AppHost.settle(() -> loaded.get() != null, 10000));
        assertEquals("Summer Linen", set.getLabel());

        AppHost.logIn("ben", "ben-pass");
        AtomicReference<JsonObject> answer = new AtomicReference<>();
        JsonArray groups = new JsonArray();
        groups.add("601");
        // The "%s" in the path is filled from the id param: "1.0/set/%s/group" with id 202 gives
        // /1.0/set/202/group.
        JsonObjectRequest request = JsonObjectRequest.post("1.0/set/%s/group",
                new JsonObject().putString("id", "202").putJson("group_ids", groups), answer::set, null);

        Uri url = Uri.parse(request.getUrl());
        assertEquals("/1.0/set/202/group", url.getPath());
        // Once logged in, a write carries a signature in its query: it must be "=108", then 64
        // lowercase hex digits, then a decimal number, each part after a colon that may be
        // percent-encoded as %3A; the query itself is the failure message.
        assertTrue(url.getEncodedQuery(), url.getEncodedQuery().matches("=108(:|%3A)[0-9a-f]{64}(:|%3A)[0-9]+"));
        // A JSON array param is sent as its JSON text, here ["601"], not as repeated values.
        assertEquals("[\"601\"]", request.getParams().get("group_ids"));
        assertTrue(AppHost.settle(() -> answer.get() != null, 10000));
        assertEquals("601", answer.get().getJsonArray("content").getJsonObject(0).getString("id"));
    }

    @Test
    public void errorEnvelopeReachesTheErrorListener() {
        AtomicReference<JsonObject> answer = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        JsonObjectRequest.post("login.login", new JsonObject().putString("email", "ava").putString("password", "wrong"),
                answer::set, error::set);

        // The wrong password brings back an error answer whose message becomes the VolleyError's
        // message, and the success listener is never called.
        assertTrue(AppHost.settle(() -> error.get() != null, 10000));
        assertEquals("The user name or password you entered is incorrect.", error.get().getMessage());
        assertNull(answer.get());
    }

    /** An answer cached while logged out is kept apart from the logged-in one: logged in, with the server gone, the load fails. */
    @Test
    public void cachedAnswersAreKeptApartByLoginState() {
        AtomicReference<JsonObject> loggedOut = new AtomicReference<>();
        // Both loads use the same path and the same params ("v" = "5"), so login state is the only
        // difference between them.
        new CachedRequest<>("1.0/taxonomy", Collections.<String, Object>singletonMap("v", "5"), CachedRequest.jsonParser)
                .load(loggedOut::set, null);
        assertTrue(AppHost.settle(() -> loggedOut.get() != null, 10000));

        AppHost.logIn("ava", "ava-pass");
        // With the server stopped, only a cached answer could reach loggedIn; settle therefore
        // waits for either listener, since the error is the expected outcome.
        standIn.server().stop();
        AtomicReference<JsonObject> loggedIn = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        new CachedRequest<>("1.0/taxonomy", Collections.<String, Object>singletonMap("v", "5"), CachedRequest.jsonParser)
                .load(loggedIn::set, error::set);
        assertTrue(AppHost.settle(() -> loggedIn.get() != null || error.get() != null, 10000));
        assertNull(loggedIn.get());
    }

    /** Without a custom host, image actions go to an image host, with every param in the path whatever its type. */
    @Test
    public void imageActionPathsTakeNonStringParams() {
        Context app = RuntimeEnvironment.getApplication();
        // commit, unlike apply, writes before it returns, so the session reset that follows sees
        // the custom host gone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(app.getString(R.string.custom_dev)).commit();
        PVApplication.getInstance().resetSession();
        Map<String, Object> params = new HashMap<>();
        params.put("tid", "101");
        params.put("size", 300);
        params.put(".out", "jpg");
        // Params become name/value path pairs whatever their type, e.g. the Integer 300 gives
        // /size/300 and tid 101 gives /tid/101, while .out turns into the .jpg extension instead
        // of a pair.
        assertEquals("/img-thing/size/300/tid/101.jpg", UrlBuilder.buildActionUrl("img-thing", params).getPath());
    }
}
