package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest1;
import com.meldelix.core.dapi.DAPIResponse1;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an interface to Match service calls.
 */
public class Match {
	private static final String TAG = "Match";

	public static final String API_URL = "https://api.service.example/";

	// API actions
	public static final String MATCH_RECOMMEND_FRIENDS  = "Match.recommendFriends";
	public static final String MATCH_ISOPTEDIN  = "Match.isOptedIn";
	public static final String MATCH_SETOPTEDIN  = "Match.setOptedIn";

	// API parameters
	private static final String PARAM_SNID               = "snid";
	private static final String PARAM_ZID                = "zid";
	private static final String PARAM_APPID              = "appId";
	private static final String PARAM_USERATTR           = "userAttr";
	private static final String PARAM_NUMFRIENDS         = "numFriends";
	private static final String PARAM_LOWERLIMIT         = "lowerLimit";
	private static final String PARAM_UPPERLIMIT         = "upperLimit";
	private static final String PARAM_CUSTOMVALUES       = "customValues";
	private static final String PARAM_RELATIVE           = "Relative";
	private static final String PARAM_ADDLFILTERS        = "addlFilters";
	private static final String PARAM_BUCKETOUTPUT       = "bucketOutput";
	private static final String PARAM_FORCEREFRESH       = "forceRefresh";
	private static final String PARAM_INCREMENTFACTOR    = "incrementFactor";
	private static final String PARAM_MINVALUE           = "minValue";
	private static final String PARAM_MAXVALUE           = "maxValue";
	private static final String PARAM_OPTINCHECKON       = "optInCheckOn";
	private static final String PARAM_OPTEDIN            = "optedIn";

	// Response field names
	public static final String FIELD_APP_USER     = "appUser";
	public static final String FIELD_EMAIL        = "email";
	public static final String FIELD_SNUID        = "snUid";
	public static final String FIELD_ZID          = "zid";
	public static final String FIELD_NAME         = "name";
	public static final String FIELD_FIRST_NAME   = "firstName";
	public static final String FIELD_LAST_NAME    = "lastName";
	public static final String FIELD_DOB          = "dob";
	public static final String FIELD_LAST_LOGIN   = "lastLogin";
	public static final String FIELD_LOCALE       = "locale";

	// Singleton object
	private static Match mMatch = null;

	private final Context mContext;

	/**
	 * Private constructor to be called from factory method for singleton object.
	 */
	private Match(Context context) {
		// The application's context is held for the life of the singleton and is reused for
		// every session lookup and connection manager call.
		mContext = context.getApplicationContext();

		ConnectionManager.INSTANCE.init(mContext);
	}

	/**
	 * Factory method to get a reference to the Match object. A Match object
	 * is callable as a singleton object.
	 *
	 * @return Reference to a valid Match object to use the functions available.
	 */
	public static synchronized Match getSharedInstance(Context context) {
		// Only the first call's context is kept. Contexts passed on later calls are ignored. The
		// method is synchronized so two first calls cannot create two instances.
		if (mMatch == null) {
			mMatch = new Match(context);
		}
		return mMatch;
	}


	/**
	 * Requests friend recommendations for a user.
	 *
	 * @param zid: The zid of the user.
	 * @param snid: SNID of the user.
	 * @param customValues: The custom value field.
	 * @param numFriend: No. of friend suggestions request.
	 * @param addlFilters: additional filter(s) to be applied.
	 * @param listener: Class to perform the call back on.
	 * @throws InvalidParameterException: If the listener or a required parameter is null.
	 */
	public void recommendFriends(final String zid, SocialUtil.SNID snid, String appId, String userAttr,
			int numFriend, int lowerLimit, int upperLimit, String customValues, boolean relative,
			JSONArray addlFilters, boolean bucketOutput, boolean forceRefresh,
			boolean incrementFactor, int inputMinValue, int inputMaxValue,
			boolean optInCheckOn, SocialUtil.SocialResponseListener<JSONArray> listener)
					throws IllegalArgumentException, InvalidParameterException {

		// These checks run before any request is built, so a bad argument throws to the caller and
		// the listener is never called. A null snid is not rejected here; org.json's put with a
		// null value leaves the snid key out of the request.
		if (listener == null)
			throw new InvalidParameterException("recommendFriends - Need a listener to callback");
		if (zid == null)
			throw new InvalidParameterException("recommendFriends - Need valid zid");
		if (appId == null)
			throw new InvalidParameterException("recommendFriends - Need the appId");
		if (userAttr == null)
			throw new InvalidParameterException("recommendFriends - Need the userAttr parameter");
		if (customValues == null)
			throw new InvalidParameterException("recommendFriends - Need the customValues parameter");
		try {
			JSONObject argList = new JSONObject();
			argList.put(PARAM_SNID,            snid);
			argList.put(PARAM_ZID,             zid);
			argList.put(PARAM_APPID,           appId);
			argList.put(PARAM_USERATTR,          userAttr);
			argList.put(PARAM_NUMFRIENDS,        numFriend);
			argList.put(PARAM_LOWERLIMIT,        lowerLimit);
			argList.put(PARAM_UPPERLIMIT,        upperLimit);
			argList.put(PARAM_CUSTOMVALUES,      customValues);

			// Optional arguments are sent only when set: false flags, zero values and null or
			// empty filter arrays are left out of the request entirely. So a value of 0 cannot be
			// sent. For example, inputMinValue 0 with inputMaxValue 50 sends only maxValue 50.
			if (relative) {
				argList.put(PARAM_RELATIVE,      relative);
			}

			if (addlFilters != null && addlFilters.length() > 0) {
				argList.put(PARAM_ADDLFILTERS,   addlFilters);
			}

			if (bucketOutput) {
				argList.put(PARAM_BUCKETOUTPUT,  bucketOutput);
			}

			if (forceRefresh) {
				argList.put(PARAM_FORCEREFRESH,  forceRefresh);
			}

			if (incrementFactor) {
				argList.put(PARAM_INCREMENTFACTOR, incrementFactor);
			}

			if (inputMinValue != 0) {
				argList.put(PARAM_MINVALUE,      inputMinValue);
			}

			if (inputMaxValue != 0) {
				argList.put(PARAM_MAXVALUE,      inputMaxValue);
			}

			if (optInCheckOn) {
				argList.put(PARAM_OPTINCHECKON,  optInCheckOn);
			}

			// The handler passes 421 to the listener for any failure of the call itself; 429 below
			// is used only when building the arguments fails. Exceptions from executeDapiCall,
			// such as a missing session, are not caught here and reach the caller.
			executeDapiCall(snid, MATCH_RECOMMEND_FRIENDS, argList, new MatchJSONArrayResponseHandler(listener, 421));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create recommendFriends request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Checks whether a user is opted in.
	 *
	 * @param zid: The zid of the user.
	 * @param snid: SNID of the user.
	 * @param appId: The app id.
	 * @param listener: Class to perform the call back on.
	 * @throws InvalidParameterException: If the listener or a required parameter is null.
	 */
	public void isOptedIn(final String zid, SocialUtil.SNID snid, String appId,
			SocialUtil.SocialResponseListener<JSONArray> listener)
					throws IllegalArgumentException, InvalidParameterException {

		if (listener == null)
			throw new InvalidParameterException("isOptedIn - Need a listener to callback");
		if (zid == null)
			throw new InvalidParameterException("isOptedIn - Need valid zid");
		if (appId == null)
			throw new InvalidParameterException("isOptedIn - Need the appId");
		try {
			JSONObject argList = new JSONObject();
			// A null snid is not rejected by the checks above; snid.toString() throws
			// NullPointerException to the caller before anything is sent.
			argList.put(PARAM_SNID,            snid.toString());
			argList.put(PARAM_ZID,             zid);
			argList.put(PARAM_APPID,           appId);

			executeDapiCall(snid, MATCH_ISOPTEDIN, argList, new MatchJSONArrayResponseHandler(listener, 421));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create isOptedIn request", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Sets the opt-in state of a user.
	 *
	 * @param zid: The zid of the user.
	 * @param snid: SNID of the user.
	 * @param appId: The app id.
	 * @param optedIn: The opt-in state to set.
	 * @param listener: Class to perform the call back on.
	 * @throws InvalidParameterException: If the listener or a required parameter is null.
	 */
	public void setOptedIn(final String zid, SocialUtil.SNID snid, String appId, boolean optedIn,
			SocialUtil.SocialResponseListener<JSONObject> listener)
					throws IllegalArgumentException, InvalidParameterException {

		if (listener == null)
			throw new InvalidParameterException("setOptedIn - Need a listener to callback");
		if (zid == null)
			throw new InvalidParameterException("setOptedIn - Need valid zid");
		if (appId == null)
			throw new InvalidParameterException("setOptedIn - Need the appId");
		try {
			JSONObject argList = new JSONObject();
			// As in isOptedIn, a null snid throws NullPointerException here rather than
			// InvalidParameterException.
			argList.put(PARAM_SNID,            snid.toString());
			argList.put(PARAM_ZID,             zid);
			argList.put(PARAM_APPID,           appId);
			argList.put(PARAM_OPTEDIN,         optedIn);

			executeDapiCall(snid, MATCH_SETOPTEDIN, argList, new MatchResponseHandler(listener, 421));
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create setOptedIn request", e);
			listener.onError(429, e.getMessage());
		}
	}

	// Response handlers

	private class MatchJSONArrayResponseHandler implements ResponseListener<DAPIResponse1> {
		/**
		 * Passes a DAPI response on as a JSONArray. The connection layer's own error code is
		 * dropped, so every failure reaches the listener as mErrorCode.
		 */
		private final SocialUtil.SocialResponseListener<JSONArray> mListener;
		private final int mErrorCode;

		public MatchJSONArrayResponseHandler(SocialUtil.SocialResponseListener<JSONArray> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse1 content) {
			// A reply with no body or a failure result is reported as an error even though the
			// transport succeeded. The listener's onError is not wrapped here, so an exception
			// thrown from it escapes.
			if (content == null || !content.isSuccess()) {
				Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
			} else {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);
				JSONArray data = null;
				try{
				String dataString = content.getDataString();
				Log.d(TAG, "onsucess, getDataString: " + dataString);
				// A literal "null" data string, in any case, means no data. The listener then gets
				// onRequestComplete(null) rather than an error, so callers must handle a null
				// array.
				if (dataString != null && !dataString.equalsIgnoreCase("null"))
					data = content.getDataJSONArray();
				} catch (JSONException e) {
					Log.e(TAG, "Missing data response Array from DAPI response");
					mListener.onError(mErrorCode, "Match request failed");
					return;
				}

			Log.d(TAG, "onsuccess, array data: " + data);

				// Exceptions thrown by the listener are logged and swallowed so they do not reach
				// the connection layer.
				try {
					mListener.onRequestComplete(data);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response", e);
				}
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage, DAPIResponse1 content) {
			Log.e(TAG, "Error Connecting to DAPI in Match");
			try {
				// The errorCode from the connection is replaced by mErrorCode; only the message is
				// passed on.
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of Match response", e);
			}
		}
	}

	/**
	 * This handler follows the same flow as MatchJSONArrayResponseHandler, but it reads the data
	 * as a JSONObject.
	 */
	private class MatchResponseHandler implements ResponseListener<DAPIResponse1> {
		private final SocialUtil.SocialResponseListener<JSONObject> mListener;
		private final int mErrorCode;

		public MatchResponseHandler(SocialUtil.SocialResponseListener<JSONObject> listener, int errorCode) {
			mErrorCode = errorCode;
			mListener = listener;
		}

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse1 content) {
			if (content == null || !content.isSuccess()) {
				Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
			} else {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);
				JSONObject data = null;
				try {
					String dataString = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + dataString);
					// Besides "null", the forms "[null]" and "[false]" also mean no data. In those
					// cases the listener gets null rather than a parse error.
					if (dataString != null && !dataString.equalsIgnoreCase("null") &&
							!dataString.equalsIgnoreCase("[null]") && !dataString.equalsIgnoreCase("[false]"))
						data = content.getDataJSONObject();
				} catch (JSONException e) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(mErrorCode, "Match request failed");
					return;
				}

				Log.d(TAG, "onsuccess, data: " + data);

				try {
					mListener.onRequestComplete(data);
				} catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response", e);
				}
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage, DAPIResponse1 content) {
			Log.e(TAG, "Error Connecting to DAPI in Match");
			try {
				mListener.onError(mErrorCode, errorMessage);
			} catch (Exception e) {
				Log.e(TAG, "Error notifying listener of Match response", e);
			}
		}
	}

	/**
	 * Send a single DAPI call with a list of arguments.
	 *
	 * @param networkId: The SNID of the request.
	 * @param action: The DAPI action for the request.
	 * @param argumentList: The list of named arguments in the request.
	 * @param listener: The listener object to call back with the response.
	 * @throws InvalidParameterException if user session could not be obtained
	 * @throws IllegalStateException
	 */
	private void executeDapiCall(SocialUtil.SNID networkId, String action, JSONObject argumentList,
			final ResponseListener<DAPIResponse1> listener)
					throws InvalidParameterException, IllegalStateException {
		// Send the DAPI request.
		final UserSession userSession = UserSessionManager.getInstance(mContext).getSession(networkId);
		// The session is looked up per network. Without one, the request is never sent and
		// InvalidParameterException reaches the public method's caller.
		if (userSession != null) {
			Log.d(TAG, argumentList.toString());
			Log.d(TAG, action);

			// The arguments are serialised to a string here, so later changes to argumentList do
			// not affect the request. The app id sent comes from the session, not from the appId
			// argument, which only travels inside the arguments.
			final DAPIRequest1 request = new DAPIRequest1(Match.API_URL, action, argumentList.toString(),
					userSession.mAppId, networkId, userSession.getDapiToken(),
					userSession.getDapiUser(), listener);

			ConnectionManager.INSTANCE.init(mContext);
			ConnectionManager.INSTANCE.executeRequest(request, null);
		} else {
			throw new InvalidParameterException("User session is null. No valid session found for snid: " + networkId);
		}
	}

}
