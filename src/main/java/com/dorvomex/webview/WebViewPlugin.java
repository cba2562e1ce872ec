package com.dorvomex.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

/**
 * Keeps at most one overlay WebView over the Unity activity in static fields; all view work is
 * posted to the UI thread.
 */
public class WebViewPlugin {
    private static WebView webView;
    private static FrameLayout webLayout;

    public static void showWebView(String url) {
        final Activity activity = UnityPlayer.currentActivity;
        // UI 쓰레드에서 실행
        activity.runOnUiThread(() -> {
            // A call while an overlay exists is ignored, its URL included; close or destroy first
            // to load another page.
            if (webView != null) {
                // 이미 WebView가 초기화된 경우 다시 초기화하지 않음
                return;
            }

            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            // Downloads are handed to an external app through ACTION_VIEW instead of being saved
            // by the WebView; when no app can view them, nothing happens.
            webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> { //컨텐츠
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadUrl));
                try {
                    UnityPlayer.currentActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            });
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl(url);

            // 커스텀 타이틀 바 생성
            LinearLayout topBar = new LinearLayout(activity);
            topBar.setOrientation(LinearLayout.HORIZONTAL);
            topBar.setBackgroundColor(Color.parseColor("#EEEEEE")); // 배경색 설정
            topBar.setPadding(30, 30, 30, 30); // 여백 설정 (왼쪽, 위쪽, 오른쪽, 아래쪽)
            topBar.setGravity(Gravity.CENTER_VERTICAL); // 수직 중앙 정렬

            TextView backButton = new TextView(activity);
            backButton.setText("←");
            backButton.setTextSize(22);
            backButton.setPadding(20, 10, 20, 10); // 여백 설정
            backButton.setOnClickListener(v -> {
                // 브라우저에서 뒤로가기 기능 처리
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closeWebView(activity);
                }
            });

            TextView closeButton = new TextView(activity);
            closeButton.setText("✕");
            closeButton.setTextSize(22);
            closeButton.setPadding(20, 10, 20, 10); // 여백 설정
            closeButton.setGravity(Gravity.END); // 오른쪽 정렬 설정
            closeButton.setOnClickListener(v -> {
                closeWebView(activity);
            });

            // 버튼의 LayoutParams 설정
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            topBar.addView(backButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            topBar.addView(closeButton, params); // 버튼을 오른쪽 정렬을 위해 가중치를 설정
            closeButton.setGravity(Gravity.END); // 오른쪽 정렬 설정

            webLayout = new FrameLayout(activity);

            LinearLayout bodyLayout = new LinearLayout(activity);
            bodyLayout.setOrientation(LinearLayout.VERTICAL);

            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.WHITE);
            shape.setStroke(3, Color.GRAY);
            bodyLayout.setBackground(shape);

            bodyLayout.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1 lets the WebView fill whatever the top bar leaves.
            bodyLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );

            webLayout.addView(bodyLayout, bodyParams);

            // The overlay sits on top of Unity's content view; closing removes it from this parent
            // again.
            activity.addContentView(webLayout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // 화면 켜짐 유지
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The back key reaches this listener only while the WebView has focus, hence
            // requestFocus below.
            webView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // 브라우저에서 뒤로가기 기능 처리
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        closeWebView(activity);
                    }
                    return true;
                }
                return false;
            });
            webView.setFocusableInTouchMode(true);
            webView.requestFocus();
        });
    }

    /**
     * A second call does nothing, since each field is checked and cleared separately.
     */
    public static void closeWebView(Activity activity) {
        activity.runOnUiThread(() -> {
            // 레이아웃 제거 및 WebView 해제
            if (webLayout != null) {
                ((ViewGroup)webLayout.getParent()).removeView(webLayout);
                webLayout = null;
            }
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
        });
    }

    /**
     * Hiding keeps the WebView and its page; webView stays non-null, so showWebView creates
     * nothing new until close or destroy.
     */
    public static void hideWebView() {
        // The check runs on the UI thread, after any close or destroy posted before it.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (webLayout == null) return;
            webLayout.setVisibility(View.GONE);
        });
    }

    public static void destroyWebView() {
        // Does nothing unless both fields are set when the work runs on the UI thread, unlike
        // closeWebView, which clears each one independently.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (webLayout == null || webView == null) return;
            ((ViewGroup)webLayout.getParent()).removeView(webLayout);
            webView.destroy();
            webView = null;
            webLayout = null;
        });
    }

}
