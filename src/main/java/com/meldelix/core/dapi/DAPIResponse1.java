/*
 * Parses a dAPI answer body once, in the constructor. Text that is not a JSON object throws
 * JSONException, which DAPIRequest1.deliver reports as an error, and a missing "success" counts as
 * false.
 */
package com.meldelix.core.dapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dAPI answer: {"success": true|false, "msg": "...", "data": any JSON}.
 */
public class DAPIResponse1 {
    private final boolean mSuccess;
    private final String mMsg;
    private final String mDataString;

    public DAPIResponse1(String body) throws JSONException {
        JSONObject envelope = new JSONObject(body);
        mSuccess = envelope.optBoolean("success", false);
        mMsg = envelope.optString("msg", null);
        Object data = envelope.opt("data");
        // Data is kept as JSON text so callers can read it as an array, an object or, wrapped in
        // brackets, a boolean. A string is re-quoted, so data ok is kept as the text "ok" with its
        // quotes, and missing or JSON null data becomes "null".
        mDataString = data == null || data == JSONObject.NULL ? "null"
                : data instanceof String ? JSONObject.quote((String) data) : data.toString();
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getMsg() {
        return mMsg;
    }

    /** The data's JSON text; "null" when the answer holds none. */
    public String getDataString() {
        return mDataString;
    }

    public JSONArray getDataJSONArray() throws JSONException {
        return new JSONArray(mDataString);
    }

    public JSONObject getDataJSONObject() throws JSONException {
        return new JSONObject(mDataString);
    }

    @Override
    public String toString() {
        return "DAPIResponse1{success=" + mSuccess + ", msg=" + mMsg + ", data=" + mDataString + "}";
    }
}
