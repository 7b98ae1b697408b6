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

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the game's tracking events to the server, each as one dAPI call "Track.&lt;event&gt;" whose
 * arguments are the user's zid, the event's values and, under "optionalArgs", the optional
 * arguments (left out when null). With a session for the network in UserSessionManager the call
 * carries its token and user; without one it is an app-level call. Before setup nothing is sent.
 * <p>
 * Each method's javadoc gives the track_* function's AS3 arguments in order. A JSON argument arrives
 * from AS3 as JSON text, which the function parses, as Visit does.
 */
public class Track {
	private static final String TAG = "Track";

	private static Track sTrack = null;

	private Context mContext;
	private String mAppId;
	private String mZid;
	private SocialUtil.SNID mSnid;

	private Track() {
	}

	public static synchronized Track getSharedInstance() {
		if (sTrack == null) {
			sTrack = new Track();
		}
		return sTrack;
	}

	/**
	 * AS3 track_setup: appId:String, zid:String, network:String (SNID.getSNID of it); the
	 * function passes its activity as context. A later call replaces the values.
	 */
	public synchronized void setup(Context context, String appId, String zid, SocialUtil.SNID snid) {
		mContext = context;
		mAppId = appId;
		mZid = zid;
		mSnid = snid;
		ConnectionManager.INSTANCE.init(context);
	}

	/** AS3 track_visit: optionalArgs:JSON. */
	public void logVisit(JSONObject optionalArgs) {
		send("visit", optionalArgs);
	}

	/** AS3 track_count: counter:String, value:int, optionalArgs:JSON. */
	public void logCount(String counter, int value, JSONObject optionalArgs) {
		send("count", optionalArgs, "counter", counter, "value", value);
	}

	/** AS3 track_install: optionalArgs:JSON. */
	public void logInstall(JSONObject optionalArgs) {
		send("install", optionalArgs);
	}

	/** AS3 track_perf: metric:String, millis:int, optionalArgs:JSON. */
	public void logPerf(String metric, int millis, JSONObject optionalArgs) {
		send("perf", optionalArgs, "metric", metric, "millis", millis);
	}

	/** AS3 track_milestoneWithOptionalArgs: milestone:String, optionalArgs:JSON. */
	public void logMilestoneWithOptionalArgs(String milestone, JSONObject optionalArgs) {
		send("milestone", optionalArgs, "milestone", milestone);
	}

	/** AS3 track_messageWithSendKey: sendKey:String, optionalArgs:JSON. */
	public void logMessageWithSendKey(String sendKey, JSONObject optionalArgs) {
		send("message", optionalArgs, "sendKey", sendKey);
	}

	/** AS3 track_messageToZIDList: sendKey:String, zids:JSON array of zid strings, optionalArgs:JSON. */
	public void logMessageToZIDList(String sendKey, JSONArray zids, JSONObject optionalArgs) {
		send("messageToZIDList", optionalArgs, "sendKey", sendKey, "zids", zids);
	}

	/** AS3 track_messageClickWithOptionalArgs: sendKey:String (the sender's), optionalArgs:JSON. */
	public void logMessageClickWithOptionalArgs(String sendKey, JSONObject optionalArgs) {
		send("messageClick", optionalArgs, "sendKey", sendKey);
	}

	/** AS3 track_paymentWithAmount: amount:Number (money), optionalArgs:JSON. */
	public void logPaymentWithAmount(double amount, JSONObject optionalArgs) {
		send("payment", optionalArgs, "amount", amount);
	}

	/** AS3 track_economyWithAmount: amount:int (game currency, negative when spent), optionalArgs:JSON. */
	public void logEconomyWithAmount(int amount, JSONObject optionalArgs) {
		send("economy", optionalArgs, "amount", amount);
	}

	/** AS3 track_numFriends: numFriends:int, optionalArgs:JSON. */
	public void logNumFriends(int numFriends, JSONObject optionalArgs) {
		send("numFriends", optionalArgs, "numFriends", numFriends);
	}

	/** AS3 track_demographicAge: age:int, optionalArgs:JSON. */
	public void logDemographicAge(int age, JSONObject optionalArgs) {
		send("demographicAge", optionalArgs, "age", age);
	}

	/** AS3 track_goodsPurchaseWithName: name:String, optionalArgs:JSON. */
	public void logGoodsPurchaseWithName(String name, JSONObject optionalArgs) {
		send("goodsPurchase", optionalArgs, "name", name);
	}

	/** AS3 track_goodsUseWithName: name:String, optionalArgs:JSON. */
	public void logGoodsUseWithName(String name, JSONObject optionalArgs) {
		send("goodsUse", optionalArgs, "name", name);
	}

	/** AS3 track_associateKey: key:String (another id of this user), optionalArgs:JSON. */
	public void associateKey(String key, JSONObject optionalArgs) {
		send("associateKey", optionalArgs, "key", key);
	}

	/**
	 * AS3 track_languageForLocaleIdentifier: localeId:String. The language's English name,
	 * "fr_CA" gives "French"; an unknown language gives its code, an empty id "".
	 */
	public String languageForLocaleIdentifier(String localeId) {
		return Locale.forLanguageTag(localeId.replace('_', '-')).getDisplayLanguage(Locale.ENGLISH);
	}

	/** AS3 track_buildSendKeyForChannel: channel:String. This user's send key; null before setup. */
	public String buildSendKeyForChannel(String channel) {
		if (mZid == null) {
			Log.w(TAG, "buildSendKeyForChannel: setup was not called");
			return null;
		}
		return rebuildSendKey(channel, mZid);
	}

	/** AS3 track_rebuildSendKey: channel:String, zid:String (the sender's). */
	public String rebuildSendKey(String channel, String zid) {
		return channel + ":" + zid;
	}

	private void send(final String event, JSONObject optionalArgs, Object... keysAndValues) {
		if (mZid == null) {
			Log.w(TAG, "Track." + event + " not sent: setup was not called");
			return;
		}
		try {
			JSONObject args = new JSONObject();
			args.put("zid", mZid);
			for (int i = 0; i < keysAndValues.length; i += 2) {
				args.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			args.put("optionalArgs", optionalArgs);
			UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnid);
			DAPIRequest1 request = new DAPIRequest1(Match.API_URL, "Track." + event, args.toString(),
					mAppId, mSnid, session == null ? null : session.getDapiToken(),
					session == null ? null : session.getDapiUser(), new ResponseListener<DAPIResponse1>() {
						@Override
						public void onSuccess(int responseCode, Header[] headers, DAPIResponse1 content) {
							if (!content.isSuccess()) {
								Log.e(TAG, "Track." + event + " failed: " + content.getMsg());
							}
						}

						@Override
						public void onError(int errorCode, String errorMessage, DAPIResponse1 content) {
							Log.e(TAG, "Track." + event + " failed: " + errorMessage);
						}
					});
			ConnectionManager.INSTANCE.executeRequest(request, null);
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create Track." + event + " request", e);
		}
	}
}
