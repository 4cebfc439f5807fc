/*
 * Opens a screen showing a title and a web page: start packs both into the Intent as extras, and
 * onCreate reads them back to fill the title view and load the page.
 */
package com.brinovio.epdriver.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.BasicActivity;

/**
 * Shows the user agreement or the privacy policy: a title and a WebView loading the given url.
 */
public class UserAgreementActivity extends BasicActivity {

    /**
     * Works from any Context; the extra keys "title" and "url" must match the ones read in
     * onCreate.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, UserAgreementActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain tv_title and webview, which are looked up right after it is set.
        setContentView(R.layout.activity_user_agreement);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        ((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra("url"));
    }
}
