/*
 * Opens a web page passed in the intent inside a dialog-styled activity, and closes when its
 * button is tapped.
 */
package com.norvetec.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.norvetec.R;

/**
 * A dialog-themed screen showing the page of its "url" extra (the license links, the logo and
 * the product image of ProductPurchaseActivity) in a WebView, with a close button.
 */
public class BrowserPopupDialog extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_popup_dialog);
		
		WebView webView = (WebView)findViewById(R.id.browser_popup_web_view);
		// Links followed on the page stay inside the popup.
		webView.setWebViewClient(new WebViewClient());
		// The page comes from the "url" extra, and nothing here checks that it is set.
		webView.loadUrl(getIntent().getStringExtra("url"));
		
		((Button)findViewById(R.id.browser_popup_close_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish returns to whichever screen started the popup.
				finish();
			}
		});
	}
}
