/*
 * Fills the screen with a WebView and loads the address from the starting intent's "url" extra, as
 * the privacy dialog's link passes it.
 */
package com.jaltalor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page of the intent's "url" extra. */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
