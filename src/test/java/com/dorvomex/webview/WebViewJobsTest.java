/*
 * Checks the WebView overlay that WebViewPlugin puts over the running activity, and
 * WebViewActivity on its own. The overlay is found by walking the activity's content view, so
 * overlay, body, topBarButton and webView encode the layout showWebView builds and break if it
 * changes. Tests cover the top bar buttons, the back key, downloads handed to another app, hide
 * versus destroy, and calls made from another thread that wait in the main looper. The plug-in's
 * static fields are cleared after each test because each test builds a new activity.
 */
package com.dorvomex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvomex.permission.FidoHomeUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    private static final String URL = "https://example.com/page";

    private Activity activity;
    private ViewGroup content;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(FidoHomeUnityPlayerActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    /** The plug-in keeps its overlay in static fields, which outlive each test's activity. */
    @After
    public void forgetOverlay() {
        // A second showWebView reuses an existing overlay, as showPutsOneOverlayOverTheActivity
        // shows, so a leftover one would carry into the next test.
        ReflectionHelpers.setStaticField(WebViewPlugin.class, "webView", null);
        ReflectionHelpers.setStaticField(WebViewPlugin.class, "webLayout", null);
    }

    /** The overlay's views: frame, body, top bar ("←", "✕") and WebView, as showWebView builds them. */
    private ViewGroup overlay() {
        // null once the overlay is detached, which the tests use to check that it was removed.
        return content.getChildCount() == 0 ? null : (ViewGroup) content.getChildAt(0);
    }

    private ViewGroup body() {
        // Index 0 of the body is the top bar and index 1 the WebView.
        return (ViewGroup) overlay().getChildAt(0);
    }

    private TextView topBarButton(int index) {
        return (TextView) ((ViewGroup) body().getChildAt(0)).getChildAt(index);
    }

    private WebView webView() {
        return (WebView) body().getChildAt(1);
    }

    /** Android hands the back key to the focused WebView's key listener. */
    private static boolean pressBack(View view) {
        // View offers no public getter for its OnKeyListener, so it is read from View's internal
        // listener holder by reflection.
        Object listenerInfo = ReflectionHelpers.getField(view, "mListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        // true means the listener handled the key, which the tests assert in both the history and
        // the close case.
        return listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void showPutsOneOverlayOverTheActivity() {
        WebViewPlugin.showWebView(URL);
        WebView webView = webView();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("←", topBarButton(0).getText().toString());
        assertEquals("✕", topBarButton(1).getText().toString());
        // Showing the overlay also sets FLAG_KEEP_SCREEN_ON on the activity's window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A second show adds no overlay and does not reload: the same WebView keeps the first URL.
        WebViewPlugin.showWebView("https://example.com/other");
        assertEquals(1, content.getChildCount());
        assertSame(webView, webView());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backButtonAndKeyWalkHistoryThenClose() {
        WebViewPlugin.showWebView(URL);
        WebView webView = webView();
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory(URL);
        shadow.pushEntryToHistory(URL + "/1");
        // Three history entries allow two steps back before the history runs out.
        shadow.pushEntryToHistory(URL + "/2");

        topBarButton(0).performClick();
        assertTrue(pressBack(webView));
        // The ← button and the back key each went back once, giving two goBack calls while the
        // overlay stayed.
        assertEquals(2, shadow.getGoBackInvocations());
        assertSame(webView, webView());

        // With no history left, back removes the overlay and destroys the WebView, still returning
        // true.
        assertTrue(pressBack(webView));
        assertNull(overlay());
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void closeButtonRemovesOverlayOnce() {
        WebViewPlugin.showWebView(URL);
        WebView webView = webView();
        View overlay = overlay();
        // The ✕ button detaches the overlay and destroys its WebView in one step.
        topBarButton(1).performClick();
        assertNull(overlay.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // Closing and destroying again after the overlay is gone must not throw or leave anything
        // attached.
        WebViewPlugin.closeWebView(activity);
        WebViewPlugin.destroyWebView();
        assertNull(overlay());
    }

    @Test
    public void downloadOpensAnotherApp() {
        WebViewPlugin.showWebView(URL);
        // onDownloadStart takes url, user agent, content disposition, MIME type and length; the
        // plug-in starts ACTION_VIEW on the URL.
        shadowOf(webView()).getDownloadListener().onDownloadStart(URL + "/file.pdf", "agent", "", "application/pdf", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(URL + "/file.pdf"), intent.getData());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no app
        // handles an intent; the test still passes, so no exception escapes the listener.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView()).getDownloadListener().onDownloadStart("unknown:file", "agent", "", "x/y", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Unity calls from its own thread, so each call's work waits in the UI thread's queue. */
    @Test
    public void callsQueuedBehindCloseDoNothing() throws InterruptedException {
        WebViewPlugin.showWebView(URL);
        // From a non-UI thread each call is posted to the main looper, so all four are queued in
        // order behind closeWebView.
        Thread unity = new Thread(() -> {
            WebViewPlugin.closeWebView(activity);
            WebViewPlugin.hideWebView();
            WebViewPlugin.destroyWebView();
            WebViewPlugin.destroyWebView();
        });
        unity.start();
        unity.join();
        // Runs the queued work: close removes the overlay, and the hide and two destroys that
        // follow find nothing and must not throw.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay());
    }

    @Test
    public void hideKeepsOverlayAndDestroyRemovesIt() {
        WebViewPlugin.showWebView(URL);
        WebView webView = webView();
        // Hiding keeps the overlay attached and only sets it GONE.
        WebViewPlugin.hideWebView();
        assertEquals(View.GONE, overlay().getVisibility());

        // Showing while hidden neither makes it visible nor loads the new URL.
        WebViewPlugin.showWebView("https://example.com/other");
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        WebViewPlugin.destroyWebView();
        assertNull(overlay());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Destroy and hide after destroy are no-ops, so repeated calls from the game are harmless.
        WebViewPlugin.destroyWebView();
        WebViewPlugin.hideWebView();
    }

    @Test
    public void activityLoadsUrlAndBackWalksHistoryThenFinishes() {
        // WebViewActivity takes its page from the url extra.
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("url", URL);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).pushEntryToHistory(URL);
        shadowOf(webView).pushEntryToHistory(URL + "/1");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries the first back goes back once and the activity stays open; the
        // second finds no history and finishes it.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(page.isFinishing());
    }

    @Test
    public void activityWithoutUrlStaysBlank() {
        // No url extra, so nothing is loaded.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
