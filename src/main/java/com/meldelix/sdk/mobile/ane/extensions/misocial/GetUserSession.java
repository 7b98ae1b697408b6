/*
 * Returns the stored session for a social network to AS3 synchronously, unlike the callback-based
 * functions. It looks up the session through UserSessionManager, packs its zid, user id, token,
 * expiry and network id plus the ZLive app id into JSON, and returns it as an AS3 string. On any
 * of the caught exceptions it logs the error and returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserSession implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {

        try {

            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(args[0].getAsString());

            // The manager is obtained with the current activity, and the session is then selected
            // by network id, which is the sole argument.
            UserSession session = UserSessionManager.getInstance(freContext.getActivity()).getSession(snid);

            JSONObject json = new JSONObject();

            json.put("zid", session.mZid);
            json.put("userID", session.mUserId);
            json.put("authToken", session.mToken);
            json.put("authTokenExpiry", session.mExpires);

            json.put("zLiveAppID", MiSocial.getInstance().getZLiveAppid());
            json.put("snID", session.mSnId);

            // AS3 receives the JSON as a string and must parse it itself.
            return FREObject.newObject(json.toString());
        } catch (JSONException e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        } catch (FREWrongThreadException e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        } catch (IllegalStateException e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        } catch (FRETypeMismatchException e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        } catch (FREInvalidObjectException e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }
}
