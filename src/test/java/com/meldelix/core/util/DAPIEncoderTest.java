/*
 * Pins the wire formats of DAPIEncoder and DAPIEncoder1: JSON payloads with a call list "c" and
 * token "t", signed and unsigned request URLs, session strings and multi-call bodies. Expected
 * signatures are fixed strings, so any change to what goes into the signed text fails these tests.
 */
package com.meldelix.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.core.dapi.DAPIRequest1;

import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DAPIEncoderTest {

    @Test
    public void encoderBuildsPayloadsAndTokens() throws Exception {
        // With null arguments and no session, the payload holds only the call with its method
        // under m; null fields are left out rather than written as null.
        assertEquals("{\"c\":[{\"m\":\"x.y\"}]}", DAPIEncoder.encodePayload("x.y", null, null));

        // Arguments passed as a JSON string are embedded as an object under al, so k reads back as
        // the number 1.
        JSONObject withSession = new JSONObject(DAPIEncoder.encodePayload("x.y", "{\"k\":1}", "n1",
                "app", "1", "u1", DAPIEncoder.encodeFacebookSession("fb1", "tok")));
        JSONObject call = withSession.getJSONArray("c").getJSONObject(0);
        assertEquals(1, call.getJSONObject("al").getInt("k"));
        assertEquals("n1", call.getString("n"));
        JSONObject token = withSession.getJSONObject("t");
        assertEquals("tok", token.getJSONObject("s").getString("access_token"));
        // A plain string token is stored unchanged under s. A session from encodeFacebookSession
        // becomes an object holding access_token.
        assertEquals("plain", DAPIEncoder.encodeToken("app", "1", "u1", "plain").getString("s"));

        // Null and empty arguments both still give a call entry, and the multi-call token carries
        // the secret under as.
        JSONArray calls = new JSONArray().put(DAPIEncoder.encodeCall("a.b", null, null)).put(DAPIEncoder.encodeCall("c.d", "", ""));
        JSONObject multi = new JSONObject(DAPIEncoder.encodePayload("app", "1", "secret", calls));
        assertEquals(2, multi.getJSONArray("c").length());
        assertEquals("secret", multi.getJSONObject("t").getString("as"));
    }

    @Test
    public void encoder1BuildsUrlsAndSignatures() throws Exception {
        // The same inputs with and without the final key argument must give these two different
        // signatures.
        assertEquals("9ba84793bac307215cc12e793d8869d8c2df052c", DAPIEncoder1.encodeSignature("x", "al", "1", "app", "sn", "key"));
        assertEquals("0516b2be86fc4d3c99fac14883179ed220b32a19", DAPIEncoder1.encodeSignature("x", "al", "1", "app", "sn"));

        String signed = DAPIEncoder1.encode("http://h/", "Match.isOptedIn", "{}", "7", "app1", "Facebook", "{\"user_id\":\"fb1\"}", "1001", null);
        assertTrue(signed.endsWith("&s=ae3f8d962f6d29646cea9edb3192c8c6fd6c3af0&v=1.1"));
        // The p value is URL-encoded JSON; it is cut out between "?p=" and "&s=", then decoded to
        // check that us holds the session and u the user.
        String payload = URLDecoder.decode(signed.substring("http://h/?p=".length(), signed.indexOf("&s=")), "UTF-8");
        JSONObject p = new JSONObject(payload);
        assertEquals("{\"user_id\":\"fb1\"}", p.getString("us"));
        assertEquals("1001", p.getString("u"));

        // With no base URL the default SSL URL is used, and with no session there is no s. The
        // nine-argument form at the end adds s even with an empty last argument.
        String unsigned = DAPIEncoder1.encode("Match.isOptedIn", "{}", "7", "app1", "Facebook", null, null, null);
        assertTrue(unsigned.startsWith(DAPIEncoder1.DAPI_BASE_SSL_URL + "?p="));
        assertFalse(unsigned.contains("&s="));
        assertTrue(DAPIEncoder1.encode("http://h/", "a", "{}", "7", "b", "c", null, null, "").contains("&s="));

        // An anonymous session encodes as a quoted JSON string of the token.
        assertEquals("\"abc\"", DAPIEncoder1.encodeAnonymousSession("1", "abc"));
        assertTrue(new JSONObject(DAPIEncoder1.encodeFacebookSession("fb1", "t")).getBoolean("oauth"));
    }

    @Test
    public void multiCallJoinsRequests() throws Exception {
        // An empty request list still gives an object with an empty calls array.
        assertEquals("{\"calls\":[]}", DAPIEncoder1.encodeMultiCall(Arrays.asList()));
        DAPIRequest1 app = new DAPIRequest1("http://h/", "Zids.map", "{\"ids\":[1]}", "app1", SocialUtil.SNID.Facebook, null, null, null);
        DAPIRequest1 user = new DAPIRequest1("http://h/", "Match.isOptedIn", "{}", "app1", SocialUtil.SNID.Facebook, "tok", "1001", null);
        // Each request becomes one entry in list order, with method a and arguments al. us appears
        // only for the request made with a token, and the second id must be numerically larger
        // than the first.
        JSONArray calls = new JSONObject(DAPIEncoder1.encodeMultiCall(Arrays.asList(app, user))).getJSONArray("calls");
        assertEquals("Zids.map", calls.getJSONObject(0).getString("a"));
        assertEquals("{\"ids\":[1]}", calls.getJSONObject(0).getString("al"));
        assertFalse(calls.getJSONObject(0).has("us"));
        assertEquals("tok", calls.getJSONObject(1).getString("us"));
        assertEquals("Facebook", calls.getJSONObject(1).getString("sn"));
        assertTrue(Integer.parseInt(calls.getJSONObject(1).getString("id")) > Integer.parseInt(calls.getJSONObject(0).getString("id")));
    }
}
