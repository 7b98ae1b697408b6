/*
 * Shows a native Android alert with a title, a message and OK and CANCEL buttons for AS3, and
 * reports which button was pressed through an asynchronous callback keyed by the caller's id. call
 * returns null at once, and the answer reaches AS3 later through Utilities.callCallback.
 */
package com.meldelix.sdk.mobile.ane.extensions.misc;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class ShowDialog implements FREFunction {
    @Override
    public FREObject call(final FREContext context, FREObject[] passedArgs) {
        try {
            final AlertDialog alertDialog = new AlertDialog.Builder(context.getActivity()).create();

            // Arguments are read in a fixed order: callback id, title, message. A missing or
            // non-string entry throws here and is logged by the outer catch, so no dialog appears.
            final String cbId = passedArgs[0].getAsString();
            final String title = passedArgs[1].getAsString();
            final String message = passedArgs[2].getAsString();

            alertDialog.setTitle(title);
            alertDialog.setMessage(message);


            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each button sends a JSON object whose "key" field is the button label, with
                    // error code 0 and an empty message. dismiss runs only after the callback
                    // returns without throwing.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("key", "OK");
                        Utilities.callCallback(context, cbId, jsonObject, 0, "");
                        alertDialog.dismiss();
                    } catch (Exception ex) {
                        Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
                    }
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("key", "CANCEL");
                        Utilities.callCallback(context, cbId, jsonObject, 0, "");
                        alertDialog.dismiss();
                    } catch (Exception ex) {
                        Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
                    }

                }
            });


            // Cancelling the dialog without pressing a button, for example with the back button,
            // fires neither listener, so AS3 gets no callback in that case.
            alertDialog.show();
        } catch (Exception ex) {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        return null;
    }
}
