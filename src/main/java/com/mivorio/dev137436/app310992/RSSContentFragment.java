/*
 * Shows one RSS item from the arguments that newInstance packs into a Bundle: the title and age go
 * in TextViews and the description HTML goes in a WebView. The open-link control either loads the
 * item's link in that WebView or hands it to BrowserUtils. The options-menu refresh reloads the
 * WebView. The fragment asks for menu callbacks in onCreate so that onOptionsItemSelected is
 * reached.
 */
package com.mivorio.dev137436.app310992;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One RSS item: its title, its age and its text. The link opens in this page's WebView or in the
 * browser, as the openLinkInApp flag says; refresh reloads the page.
 */
public class RSSContentFragment extends Fragment implements View.OnClickListener {
	private WebView webView;

	public static RSSContentFragment newInstance(String title, String link, String desc, String timeAgo, boolean openLinkInApp) {
		// Fragment arguments survive re-creation, so every value travels in the Bundle rather than
		// in fields.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("desc", desc);
		args.putString("timeAgo", timeAgo);
		args.putBoolean("openLinkInApp", openLinkInApp);
		RSSContentFragment fragment = new RSSContentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
		((TextView) view.findViewById(R.id.rss_title)).setText(args.getString("title"));
		((TextView) view.findViewById(R.id.rss_time)).setText(args.getString("timeAgo"));
		View openLink = view.findViewById(R.id.rss_open_link);
		// getString with a default also returns "" when the link is stored as null, so a missing
		// or empty link hides the control.
		openLink.setVisibility(args.getString("link", "").equals("") ? View.GONE : View.VISIBLE);
		openLink.setOnClickListener(this);
		webView = view.findViewById(R.id.rss_content);
		// A plain WebViewClient keeps link taps inside this WebView instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		// The item's link is the base URL, so relative image and anchor paths in the description
		// resolve against it.
		webView.loadDataWithBaseURL(args.getString("link"), args.getString("desc"), "text/html", "utf-8", null);
		return view;
	}

	@Override
	public void onClick(View v) {
		String link = getArguments().getString("link");
		if (getArguments().getBoolean("openLinkInApp")) {
			// loadUrl replaces the description in the same WebView; a later refresh then reloads
			// the linked page.
			webView.loadUrl(link);
		} else {
			BrowserUtils.openUrl(getActivity(), link);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every page hears the menu; only the one on screen reloads.
		if (item.getItemId() == R.id.refresh && getUserVisibleHint() && webView != null) {
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
