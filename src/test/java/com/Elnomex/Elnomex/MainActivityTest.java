package com.Elnomex.Elnomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String INDEX_URL = "https://html5viewer.androidplatform.net/index.html";

    // Launches MainActivity as Android does and gives its WebView
    static WebView launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ViewerInterface viewerInterface(WebView webView) {
        return (ViewerInterface) shadowOf(webView).getJavascriptInterface("ViewerInterface");
    }

    @Test
    public void launchLoadsTheBundledIndexAndTakesTheDebugSwitch() throws Exception {
        // addDebugScript lasts as long as the process: check it unset before a launch sets it
        assertFalse(viewerInterface(launch(new Intent())).getAddDebugScript());

        WebView webView = launch(new Intent().putExtra("addDebugScript", "true"));
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(viewerInterface(webView).getAddDebugScript());
        assertEquals(INDEX_URL, shadow.getLastLoadedUrl());

        WebResourceResponse response = shadow.getWebViewClient().shouldInterceptRequest(webView, INDEX_URL);
        assertEquals("text/html", response.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")),
                response.getData().readAllBytes());
    }
}
