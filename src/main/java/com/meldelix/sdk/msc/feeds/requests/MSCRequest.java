package com.meldelix.sdk.msc.feeds.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the social center's SGS service, for one social network user; T is its parsed reply.
 */
public abstract class MSCRequest<T> {

    private static final String KEY_METHOD = "m";
    private static final String KEY_SNID = "sn";
    private static final String KEY_SNUID = "su";
    private static final String KEY_GAME_ID = "g";

    protected String mSnid;
    protected String mSnuid;
    protected String mGameId;

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    public abstract String getSgsMethod();

    public abstract T parseResponse(String data);

    public abstract String toJsonString() throws JSONException;

    /**
     * The fields every request carries: its method, network and user, and the game id when set.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_METHOD, getSgsMethod());
        json.put(KEY_SNID, mSnid);
        json.put(KEY_SNUID, mSnuid);
        json.putOpt(KEY_GAME_ID, mGameId);
        return json;
    }
}
