/*
 * Full-screen activity showing one WebView with JavaScript enabled, which loads the URL passed in
 * the intent's "url" extra. The back key steps through the WebView's history before closing the
 * activity.
 */
package com.dorvomex.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("unity", "onCreate ");
        myWebView = new WebView(this);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        myWebView.setWebViewClient(new WebViewClient());

        // Intent에서 URL 가져오기
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // With no url extra, the WebView stays blank but is still shown.
        if (url != null) {
            myWebView.loadUrl(url);
        }
        setContentView(myWebView);
    }

    // 키 이벤트를 처리하는 메서드
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("unity", "onKeyDown: "+keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            } else {
                finish(); // 웹 액티비티 종료
            }
            // Back is consumed in both branches, so the default handling never also runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, together with the activity that owns
        // it.
        myWebView.destroy();
        super.onDestroy();
    }
}
