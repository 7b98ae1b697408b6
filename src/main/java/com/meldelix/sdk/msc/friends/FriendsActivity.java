/*
 * Builds the social center screen in onCreate: a JavaScript-enabled WebView placed in the inner
 * container, and one radio-button tab per page whose click calls show. show is the only path that
 * loads a page, and it rebuilds the full url from the launching intent each time. A loading
 * overlay follows the WebView's page start and finish callbacks. The back handling walks the
 * WebView's history before leaving the screen.
 */
package com.meldelix.sdk.msc.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * The social center: one web page per tab (games, feeds, friends), loaded from the intent's url
 * with the user's ids and token as query parameters; "pgview" picks the first page. Its layout,
 * views, strings and drawables come through ZdkANEContext.resources, which AppLaunchRequest fills.
 */
public class FriendsActivity extends Activity {

	/**
	 * PAGES and TAB_BGS are read by the same index, so both keep three entries in matching order.
	 * That index is also the tab's position in mTabs.
	 */
	private static final String[] PAGES = {"games", "feeds", "friends"};
	private static final String[] TAB_BGS = {"left", "mid", "right"};

	private WebView mWebView;
	private View mOverlay;
	private TextView mTitle;
	private RadioGroup mTabs;

	private static int res(String name) {
		return ZdkANEContext.resources.get(name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(res("layout.friends_activity"));
		mOverlay = findViewById(res("id.webview_loading_overlay"));
		mTitle = (TextView) findViewById(res("id.title_text"));
		mTabs = (RadioGroup) findViewById(res("id.tab_group"));

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mOverlay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mOverlay.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Each failed load opens a new dialog. The close button has no listener, so it
				// only dismisses the dialog.
				new AlertDialog.Builder(FriendsActivity.this)
						.setTitle(res("string.no_connection_title"))
						.setMessage(res("string.no_connection_message"))
						.setPositiveButton(res("string.close"), null)
						.show();
			}
		});
		((ViewGroup) findViewById(res("id.friends_inner_layout"))).addView(mWebView);

		for (int i = 0; i < PAGES.length; i++) {
			final int page = i;
			RadioButton tab = new RadioButton(this);
			tab.setButtonDrawable(null);
			// For i = 1 this resolves drawable.tab_bg_mid, drawable.icn_feeds and
			// string.feeds_title.
			tab.setBackgroundResource(res("drawable.tab_bg_" + TAB_BGS[i]));
			tab.setCompoundDrawablesWithIntrinsicBounds(res("drawable.icn_" + PAGES[i]), 0, 0, 0);
			tab.setText(res("string." + PAGES[i] + "_title"));
			tab.setTextColor(Color.WHITE);
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(v -> show(page));
			// A width of 0 with weight 1 gives each tab an equal share of the group's width.
			mTabs.addView(tab, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		findViewById(res("id.btn_back")).setOnClickListener(v -> onBackPressed());
		findViewById(res("id.close_btn")).setOnClickListener(v -> finish());

		// An out-of-range pgview, such as 3 or -1, falls back to the games page, because show
		// indexes PAGES and the tab group without checks.
		int page = getIntent().getIntExtra("pgview", 0);
		show(page >= 0 && page < PAGES.length ? page : 0);
	}

	private void show(int page) {
		((RadioButton) mTabs.getChildAt(page)).setChecked(true);
		mTitle.setText(res("string." + PAGES[page] + "_title"));
		Intent in = getIntent();
		// Example: page 1 appends page=feeds followed by gid, trkid, uid and token. The token
		// value comes from the intent's aToken extra.
		mWebView.loadUrl(Uri.parse(in.getStringExtra("url")).buildUpon()
				.appendQueryParameter("page", PAGES[page])
				.appendQueryParameter("gid", in.getStringExtra("gid"))
				.appendQueryParameter("trkid", in.getStringExtra("trkid"))
				.appendQueryParameter("uid", in.getStringExtra("uid"))
				.appendQueryParameter("token", in.getStringExtra("aToken"))
				.build().toString());
	}

	/** The back key and btn_back go back in the page's history, or close the screen. */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
