/*
 * Checks GetFeedRequest from both sides: the JSON body toJsonString builds and the response
 * parseResponse reads. A bare request body holds only m, sn and su, and each option set adds its
 * own key. A limit of 0 and empty id arrays are skipped, a null for either constructor id throws,
 * and parsing turns res.pfs into profiles and res.fs into feeds.
 */
package com.meldelix.sdk.msc.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.requests.GetFeedRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetFeedRequestTest {

    /**
     * Key sets let the body be compared without regard to key order.
     */
    private static Set<String> keys(JSONObject json) {
        Set<String> keys = new HashSet<String>();
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        return keys;
    }

    @Test
    public void bodyHoldsEveryOptionSet() throws Exception {
        // The second id is the one written under su, while feed.get under m comes from the request
        // itself.
        GetFeedRequest request = new GetFeedRequest("1", "fb1001");
        request.setGameId("77");
        request.setAttachmentPending(true);
        request.setMergeProfiles(true);
        request.setSecretSauce(true);
        request.setStartFeedId("f9");
        request.setStartTime(100);
        request.setEndTime(200);
        request.setLimit(20);
        request.setPrefetchCount(5);
        request.setFeedIds(new String[] {"f1", "f2"});
        request.setGameIds(new String[] {"77", "78"});
        JSONObject body = new JSONObject(request.toJsonString());
        // Eleven setters add eleven keys to the three present in a bare request.
        assertEquals(new HashSet<String>(Arrays.asList("m", "sn", "su", "g", "ap", "mp", "ss", "sfi",
                "s", "e", "l", "pf", "fi", "gids")), keys(body));
        assertEquals("feed.get", body.getString("m"));
        assertEquals("fb1001", body.getString("su"));
        assertEquals("77", body.getString("g"));
        assertTrue(body.getBoolean("ss"));
        assertEquals(200, body.getInt("e"));
        // Arrays are written as JSON arrays in the order given.
        assertEquals("[\"f1\",\"f2\"]", body.getJSONArray("fi").toString());
        assertEquals("78", body.getJSONArray("gids").getString(1));
    }

    @Test
    public void bodyLeavesOutWhatIsUnsetZeroOrEmpty() throws Exception {
        GetFeedRequest request = new GetFeedRequest("1", "fb1001");
        assertEquals(new HashSet<String>(Arrays.asList("m", "sn", "su")), keys(new JSONObject(request.toJsonString())));

        // A limit of 0 and empty arrays are left out, yet a false mergeProfiles is still written,
        // as mp false.
        request.setLimit(0);
        request.setFeedIds(new String[0]);
        request.setGameIds(new String[0]);
        request.setMergeProfiles(false);
        JSONObject body = new JSONObject(request.toJsonString());
        assertEquals(new HashSet<String>(Arrays.asList("m", "sn", "su", "mp")), keys(body));
        assertEquals(false, body.getBoolean("mp"));
    }

    @Test
    public void nullIdsThrow() {
        for (String[] ids : new String[][] {{null, "fb1001"}, {"1", null}}) {
            try {
                new GetFeedRequest(ids[0], ids[1]);
                // AssertionError is not an IllegalArgumentException, so it escapes the catch and
                // fails the test when construction succeeds.
                throw new AssertionError("no exception for " + Arrays.toString(ids));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Two profiles keyed a and b; the parse test expects them back as Ann then Bob.
     */
    private static final String PROFILES = "\"pfs\":{\"a\":{\"n\":\"Ann\"},\"b\":{\"n\":\"Bob\"}}";

    @Test
    public void parseGivesProfilesAndFeeds() {
        GetFeedResponse response = new GetFeedRequest("1", "fb1001").parseResponse(
                "{\"res\":{" + PROFILES + ",\"fs\":[{\"id\":\"f1\"},{\"id\":\"f2\"},{\"id\":\"f3\"}]}}");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < response.getProfiles().size(); i++) {
            names.add(response.getProfiles().get(i).getData().optString("n"));
        }
        assertEquals(Arrays.asList("Ann", "Bob"), names);
        assertEquals(3, response.getFeeds().size());
        assertEquals("f3", response.getFeeds().get(2).getData().optString("id"));
    }

    @Test
    public void parseWithoutFeedsKeepsProfiles() {
        // A response without fs yields an empty feed list, not null, and the profiles are still
        // read.
        GetFeedResponse response = new GetFeedRequest("1", "fb1001").parseResponse("{\"res\":{" + PROFILES + "}}");
        assertEquals(2, response.getProfiles().size());
        assertEquals(0, response.getFeeds().size());
    }
}
