/*
 * Starts a social-network connect flow from AS3 by launching a helper Activity that calls
 * MiSocial.connectToSN, then reports success or error back through the saved FREContext. call
 * stores the callback id, network id, app id and context in static fields, then starts
 * ConnectToSNActivity. The activity reads the network id from the static field and the other two
 * values from intent extras, so call must run before the activity is created. The activity
 * finishes itself after either outcome.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class ConnectToSN implements FREFunction {

    /**
     * These static fields hold one connect request at a time; a second call before the first
     * completes overwrites them, including the context the callback uses.
     */
    protected static String cbIdString;
    protected static MiSocial miSocial;
    protected static FREContext freContext;
    public static SocialUtil.SNID snid;
    protected static String appId;


    @Override
    public FREObject call(FREContext context, FREObject[] arguments) {

        ZdkANEContext zdkContext = (ZdkANEContext) context;

        try {

            Log.i(ZdkANEContext.TAG, "Calling into context");

            Log.i(ZdkANEContext.TAG, "Resource ID: " + zdkContext.getResourceId("drawable.close"));
            ZdkANEContext.resources.put("drawable.close", zdkContext.getResourceId("drawable.close"));

            cbIdString = arguments[0].getAsString();
            snid = SocialUtil.SNID.getSNID(arguments[1].getAsString());
            appId = arguments[2].getAsString();

            ConnectionManager.INSTANCE.init(context.getActivity());

            // Save the FREContext to callback upon completions of the connect process.
            freContext = context;

            Intent intent = new Intent(context.getActivity().getApplicationContext(), ConnectToSNActivity.class);

            // The activity is started from the application context rather than from an Activity,
            // which Android allows only with FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("cbId", cbIdString);
            intent.putExtra("appId", appId);

            context.getActivity().getApplicationContext().startActivity(intent);


        } catch (Exception ex) {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }

        return null;
    }

    public static class ConnectToSNActivity extends Activity {

        private SocialUtil.SNID snid;
        private String appId;
        String cbIdString;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle b = getIntent().getExtras();

            cbIdString = b.getString("cbId");
            appId = b.getString("appId");

            snid = ConnectToSN.snid;

            MiSocial.connectToSN(this, snid, appId, new SocialUtil.SocialResponseListener<String>() {
                @Override
                public void onRequestComplete(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject();

                        // connected is the string "true" when the response is non-null and
                        // non-empty, and "false" otherwise; for example, "" gives "false".
                        jsonObject.put("connected", String.valueOf(response != null && !response.isEmpty()));

                        Utilities.callCallback(freContext, cbIdString,  jsonObject, 0, "");
                    } catch (Exception ex) {
                       Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
                    }
                    finish();

                }

                @Override
                public void onError(int errorCode, String errorString) {
                    try {
                        // On error the callback carries no data, only the SDK's error code and
                        // message. finish runs whether or not the callback threw.
                        Utilities.callCallback(freContext, cbIdString, null, errorCode, errorString);
                    } catch (Exception ex) {
                        Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
                    }
                    finish();
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwards the results of activities launched during the connect flow to MiSocial, so
            // it can complete the authorization it started from this activity.
            MiSocial.authorizeCallback(requestCode, resultCode, data);
        }
    }
}
