package com.mimefen.GO2Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerActivityTest {
    private TaskManagerActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
    }

    @Test
    public void opensPortalWithBridgeProgressAndConsole() {
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(TaskManagerActivity.CONST_GO_BASEURI, web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertSame(activity.jsi, web.getJavascriptInterface("GO2Android"));

        WebChromeClient chrome = web.getWebChromeClient();
        String appName = activity.getString(R.string.app_name);
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(appName + " - " + activity.getString(R.string.feedbackBrowserLoading) + "...", activity.getTitle());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(appName, activity.getTitle());
        chrome.onConsoleMessage("hello", 7, "page.js");
        assertEquals("page.js {7} hello\n", activity.tvConsole.getText().toString());
    }
}
