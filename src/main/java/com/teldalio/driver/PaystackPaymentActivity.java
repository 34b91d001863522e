package com.teldalio.driver;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppConstants;

/**
 * The payment gateway's hosted page: the "authorization_url" it opens (adding a card) or the
 * "payu_html" form it shows (a wallet top-up). When the page reaches the backend's success page the
 * screen closes with RESULT_OK; leaving it before that cancels.
 */
public class PaystackPaymentActivity extends AppCompatActivity {

    /** Where the backend sends the page once the payment went through. */
    public static final String SUCCESS_URL = AppConstants.BASE_URL + "pay/success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.startsWith(SUCCESS_URL)) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        String authorizationUrl = getIntent().getStringExtra("authorization_url");
        if (authorizationUrl != null) {
            webView.loadUrl(authorizationUrl);
        } else {
            webView.loadDataWithBaseURL(AppConstants.BASE_URL, getIntent().getStringExtra("payu_html"), "text/html", "utf-8", null);
        }
    }
}
