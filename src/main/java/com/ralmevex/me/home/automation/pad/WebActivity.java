package com.ralmevex.me.home.automation.pad;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page, the gateway's own settings pages, over the activity. Pages it links to open
 * in the same view, and a user:password part of the address answers the page's login request.
 */
public class WebActivity extends Fragment {
	private static final String KEY_URL = "url";

	public static WebActivity newInstance(String url) {
		WebActivity fragment = new WebActivity();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String url = getArguments().getString(KEY_URL);
		WebView webView = new WebView(getActivity());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				String userInfo = Uri.parse(url).getUserInfo();
				if (userInfo != null && userInfo.contains(":")) {
					int i = userInfo.indexOf(':');
					handler.proceed(userInfo.substring(0, i), userInfo.substring(i + 1));
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}
		});
		webView.loadUrl(url);
		return webView;
	}
}
