/*
 * Opens FriendsActivity with its resource ids registered by name in ZdkANEContext.resources, then
 * checks the page it loads, its tabs, its loading overlay, the no-connection dialog, back and
 * close. The loaded URL is built from the url, gid, trkid, uid and aToken extras, with pgview
 * choosing the page: 1 gives feeds, and an out-of-range 7 falls back to games. Clicking the third
 * tab switches to friends.
 */
package com.meldelix.sdk.msc.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {
    private static final String URL = "https://social.example/center";

    /**
     * Must run before the activity is built, since the activity finds its layout, views, strings
     * and drawables through these ids.
     */
    private FriendsActivity open(int pgview) {
        Application app = RuntimeEnvironment.getApplication();
        // As AppLaunchRequest does: each resource by name from the app's resources.
        for (String name : ("layout.friends_activity id.webview_loading_overlay id.tab_group id.title_text"
                + " id.friends_inner_layout id.btn_back id.close_btn string.games_title string.feeds_title"
                + " string.friends_title drawable.icn_games drawable.icn_feeds drawable.icn_friends"
                + " drawable.tab_bg_left drawable.tab_bg_mid drawable.tab_bg_right string.no_connection_title"
                + " string.no_connection_message string.close").split(" ")) {
            // "id.tab_group" is looked up as id/tab_group in the app package; a name missing from
            // the resources maps to 0.
            ZdkANEContext.resources.put(name, app.getResources().getIdentifier(name.replace('.', '/'), null, app.getPackageName()));
        }
        // The token holds a space so the test can see it encoded as %20 in the loaded URL.
        Intent intent = new Intent(app, FriendsActivity.class).putExtra("url", URL).putExtra("gid", "1001")
                .putExtra("trkid", "trk7").putExtra("uid", "fb1001").putExtra("aToken", "tok 1").putExtra("pgview", pgview);
        // setup() creates, starts and resumes the activity, so the first page is already requested
        // when this returns.
        return Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
    }

    private static View view(FriendsActivity activity, String name) {
        return activity.findViewById(ZdkANEContext.resources.get(name));
    }

    @Test
    public void showsThePagesOfItsTabsGoesBackAndReportsNoConnection() {
        FriendsActivity activity = open(1);
        WebView web = (WebView) ((ViewGroup) view(activity, "id.friends_inner_layout")).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        TextView title = (TextView) view(activity, "id.title_text");
        assertEquals(URL + "?page=feeds&gid=1001&trkid=trk7&uid=fb1001&token=tok%201", shadow.getLastLoadedUrl());
        assertEquals("Feeds", title.getText().toString());

        View overlay = view(activity, "id.webview_loading_overlay");
        // The overlay covers the WebView until the client reports the page finished.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, overlay.getVisibility());

        // The third tab is Friends; clicking it checks the tab, loads the friends page and
        // retitles the screen.
        RadioButton friendsTab = (RadioButton) ((ViewGroup) view(activity, "id.tab_group")).getChildAt(2);
        assertEquals("Friends", friendsTab.getText().toString());
        friendsTab.performClick();
        assertTrue(friendsTab.isChecked());
        assertTrue(shadow.getLastLoadedUrl().startsWith(URL + "?page=friends&gid=1001"));
        assertEquals("Friends", title.getText().toString());

        // A host lookup failure brings up the No connection dialog, and its Close button dismisses
        // it once the main looper runs.
        shadow.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", URL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Back first steps back inside the WebView and keeps the activity open; the activity
        // finishes once the WebView has no page to go back to.
        shadow.setCanGoBack(true);
        view(activity, "id.btn_back").performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        view(activity, "id.btn_back").performClick();
        assertTrue(activity.isFinishing());

        // A page number out of range opens the first page; close_btn closes.
        FriendsActivity other = open(7);
        assertTrue(shadowOf((WebView) ((ViewGroup) view(other, "id.friends_inner_layout")).getChildAt(0))
                .getLastLoadedUrl().startsWith(URL + "?page=games"));
        view(other, "id.close_btn").performClick();
        assertTrue(other.isFinishing());
    }
}
