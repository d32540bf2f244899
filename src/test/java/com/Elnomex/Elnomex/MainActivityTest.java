/*
 * Robolectric tests that launch MainActivity and check its WebView, the WebViewClient installed on
 * it and the object registered as "ViewerInterface" against each other. setUp gives every test a
 * fresh launch with no intent extras and keeps the client, the interface and the app files
 * directory in fields. Helpers write files under that directory and ask the client to intercept a
 * URL. The tests can then compare what is served from bundled assets and from the on-disk cache,
 * which paths are refused, how navigation is handled, and how the interface builds cache URLs,
 * file names, version info and cookies.
 */
package com.Elnomex.Elnomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The host the client treats as its own; cache URLs, file names and the loaded index are all
     * expected on it.
     */
    static final String DOMAIN = "html5viewer.androidplatform.net";
    static final String INDEX_URL = "https://" + DOMAIN + "/index.html";

    WebView webView;
    WebViewClient client;
    ViewerInterface viewer;
    File filesDir;

    // Launches MainActivity as Android does and gives its WebView
    static WebView launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the activity's content root, so the cast
        // fails if the layout ever puts another view first.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ViewerInterface viewerInterface(WebView webView) {
        // The shadow hands back the object the activity registered for JavaScript, so tests call
        // its methods directly without running any script.
        return (ViewerInterface) shadowOf(webView).getJavascriptInterface("ViewerInterface");
    }

    static byte[] index() throws Exception {
        // The path is relative to the working directory, so the expected bytes load only when
        // tests run from the module root.
        return Files.readAllBytes(Paths.get("src/main/assets/www/index.html"));
    }

    void write(String path, String text) throws Exception {
        File file = new File(filesDir, path);
        // Creates nested cache folders such as files/cache/general/<host> so the write does not
        // fail.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    byte[] served(String url) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(webView, url);
        // Null stands for "not served": the client either returned no response or gave one without
        // a body.
        return response == null || response.getData() == null ? null : response.getData().readAllBytes();
    }

    @Before
    public void setUp() {
        webView = launch(new Intent());
        client = shadowOf(webView).getWebViewClient();
        viewer = viewerInterface(webView);
        filesDir = webView.getContext().getApplicationContext().getFilesDir();
    }

    @Test
    public void launchLoadsTheBundledIndexAndTakesTheDebugSwitch() throws Exception {
        // addDebugScript lasts as long as the process: check it unset before a launch sets it
        assertFalse(viewer.getAddDebugScript());

        WebView webView = launch(new Intent().putExtra("addDebugScript", "true"));
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(viewerInterface(webView).getAddDebugScript());
        assertEquals(INDEX_URL, shadow.getLastLoadedUrl());

        WebResourceResponse response = shadow.getWebViewClient().shouldInterceptRequest(webView, INDEX_URL);
        assertEquals("text/html", response.getMimeType());
        assertArrayEquals(index(), response.getData().readAllBytes());
    }

    @Test
    public void bundledFilesAreServedInBothForms() throws Exception {
        String url = INDEX_URL + "?v=1#top";
        // The proxy returns the parsed Uri for every method call, so getUrl() yields the URL with
        // its query and fragment, which must not stop index.html from matching.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        WebResourceResponse response = client.shouldInterceptRequest(webView, request);
        assertEquals("text/html", response.getMimeType());
        // A wildcard CORS header lets pages on any origin read the served asset.
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertArrayEquals(index(), response.getData().readAllBytes());

        assertArrayEquals(index(), served(url));
        assertNull(served("https://" + DOMAIN + "/missing.js"));
    }

    @Test
    public void mimeTypes() {
        assertEquals("text/javascript", MainActivity.getMimeType("https://cdn.example.com/lib.js"));
        // An unknown extension falls back to a generic binary type.
        assertEquals("application/octet-stream", MainActivity.getMimeType("https://cdn.example.com/data.zzz"));
    }

    @Test
    public void cachedFilesAreFoundAndServedOnlyFromInsideTheCache() throws Exception {
        // Cache names are host plus path with "?" turned into "__", for example lib.js?v=2 becomes
        // lib.js__v=2 under cache/general.
        write("files/cache/general/cdn.example.com/lib.js__v=2", "lib");
        String cacheUrl = viewer.getCacheUrl("https://cdn.example.com/lib.js?v=2");
        assertEquals("https://" + DOMAIN + "/files/cache/general/cdn.example.com/lib.js__v=2", cacheUrl);
        assertArrayEquals("lib".getBytes(), served(cacheUrl));

        write("files/cdn.example.com/app.css", "css");
        assertArrayEquals("css".getBytes(), served("https://cdn.example.com/app.css"));

        write("files/cache/fonts/cdn.example.com/a.woff", "font");
        assertEquals("https://" + DOMAIN + "/files/cache/fonts/cdn.example.com/a.woff",
                viewer.getCacheUrl("https://cdn.example.com/a.woff", "fonts"));
        assertNull(viewer.getCacheUrl("https://cdn.example.com/none.js"));

        write("secret.txt", "secret");
        // secret.txt sits above the cache, so ".." segments must give null both from the lookup
        // and from the client.
        assertNull(viewer.getCacheUrl("https://cdn.example.com/../../../../secret.txt"));
        assertNull(served("https://cdn.example.com/../../secret.txt"));
    }

    @Test
    public void navigationLoadsBundledOrCachedPagesOnly() {
        // True means the client loaded the page itself; its base URL drops the "#top" fragment so
        // relative links resolve on the internal domain.
        assertTrue(client.shouldOverrideUrlLoading(webView, INDEX_URL + "#top"));
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals(INDEX_URL, loaded.baseUrl);
        assertEquals("text/html", loaded.mimeType);

        // False for other hosts leaves the WebView to load them normally.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example.com/page.html"));
    }

    @Test
    public void viewerVersionInfo() throws Exception {
        // Empty string while bundle.version.json is absent; otherwise the file's text comes back
        // unchanged.
        assertEquals("", viewer.getViewerVersionInfo());
        write("files/cache/bundle.version.json", "{\"version\":\"1.2\"}");
        assertEquals("{\"version\":\"1.2\"}", viewer.getViewerVersionInfo());
    }

    @Test
    public void urlFilenames() {
        // External URLs keep their query as "__x=1" and lose the fragment; internal ones lose
        // both; under /files/ the host and "files/" prefix are removed.
        assertEquals("cdn.example.com/a/b.js__x=1", viewer.getUrlFilename("https://cdn.example.com/a/b.js?x=1#f"));
        assertEquals(DOMAIN + "/page.html", viewer.getUrlFilename("https://" + DOMAIN + "/page.html?x=1#f"));
        assertEquals("cache/general/a.js", viewer.getUrlFilename("https://" + DOMAIN + "/files/cache/general/a.js"));
    }

    @Test
    public void debugFlagAndDomain() {
        assertFalse(viewer.isDebug());
        assertEquals(DOMAIN, viewer.getInternalDomain());
    }

    @Test
    public void cookies() {
        String site = "https://" + DOMAIN;
        viewer.setCookie(site, "first", "1");
        viewer.setCookie(site, "second", "2");
        assertEquals("1", viewer.getCookie(site, "first"));
        assertEquals("2", viewer.getCookie(site, "second"));
        assertNull(viewer.getCookie(site, "third"));
        CookieManager.getInstance().setCookie(site, "empty=");
        CookieManager.getInstance().setCookie(site, "padded=YWI=");
        // Each value is taken after the first "=", so "padded=YWI=" gives "YWI=" and "empty="
        // gives an empty string rather than null.
        assertEquals("", viewer.getCookie(site, "empty"));
        assertEquals("YWI=", viewer.getCookie(site, "padded"));
    }
}
