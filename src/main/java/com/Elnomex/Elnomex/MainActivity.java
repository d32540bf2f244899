package com.Elnomex.Elnomex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Cordova activity that starts the app on the internal https domain and answers requests for it
 * from bundled assets or the app's files directory.
 */
public class MainActivity extends CordovaActivity {
    private ViewerInterface viewerInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // init() builds appView, which the engine lookup below reads.
        super.init();

        // Get any extras
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Check to see if we have debug mode
        String addDebugScript = "false";
        // With no extras the debug flag stays "false".
        if (extras !=null) {
            Log.d("btdebug_extras", "found!");        
            if (extras.containsKey("addDebugScript")) {
                addDebugScript = extras.getString("addDebugScript"); 
            }

        } else {
            Log.d("btdebug_extras", "not found!");        
        }

        // Debugging
        Log.d("btdebug_addDebugScript", addDebugScript);        


        // Get interface data needed prior to create custom WebViewClient
        final Context context = getApplicationContext();
        // The first construction sets the shared static domain that getInternalDomain() returns
        // below.
        viewerInterface = new ViewerInterface(context);

        // Let the viewerInterface know if we are in debugger mode
        if (addDebugScript.equals("true")) {
            Log.d("btdebug_addDebugScript", "setting true");        
            viewerInterface.setAddDebugScript(true);
        }

        // Get the domain we are using
        final String domain = viewerInterface.getInternalDomain();

        // Get the webview and add our local storage interface
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        WebView webView = (WebView) engine.getView();
        // Exposes the @JavascriptInterface methods to page script as window.ViewerInterface; added
        // before loadUrl so the first page already sees it.
        webView.addJavascriptInterface(this.viewerInterface, "ViewerInterface");

        // Setup the cache
        webView.clearCache(true);

        // Override the WebViewClient
        webView.setWebViewClient(new SystemWebViewClient(engine) {

            // Load cached html pages directly into the view
            public boolean shouldOverrideUrlLoading (WebView view, String sUrl) {

                // Get the internal domain
                viewerInterface.getInternalDomain();

                // If matching the file cache pattern
                try {
                    // Get contents from the URL
                    URL url = new URL(sUrl);
                    String contents = getCachedContents(sUrl);
                    String baseUrl = url.getProtocol() + "://" + url.getHost() + url.getPath(); 

                    if (contents != null) {
                        // Load the data with the base URL
                        view.loadDataWithBaseURL(baseUrl, contents, "text/html", "utf-8", sUrl);
                        // true stops the WebView from navigating itself; the page has already been
                        // loaded from the local copy.
                        return true;
                    }
                }
                catch (Exception e) { }

                // No local copy, or an unparsable URL, leaves the navigation to the WebView.
                return false;
            }        
       

        // Serve cached content when available, all else will use super
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            // Get the url from the input object
            String sUrl = request.getUrl().toString();

            try {
                // Get the URL and the contents
                URL url = new URL(sUrl);
                // null when neither an asset nor a stored file matches; the request then goes to
                // the network.
                byte[] contents = getCachedContentsBytes(sUrl);
                String baseUrl = url.getProtocol() + "://" + url.getHost() + url.getPath(); 
                
                // If we have content
                if (contents != null) {

                    // Create a response from the contents
                    WebResourceResponse response = new WebResourceResponse(
                        getMimeType(sUrl),
                        "UTF-8",
                        new ByteArrayInputStream(contents)
                    );

                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Lets script from any origin read the locally served response.
                    headers.put("Access-Control-Allow-Origin", "*");
                    response.setResponseHeaders(headers);

                    // Return the response stream
                    return response;
                }
            } catch (Exception e) { }

            // Fall back to the default handling
            return super.shouldInterceptRequest(view,  request); 
        }


        // String-based variant of the request interception
        public WebResourceResponse shouldInterceptRequest(WebView view, String sUrl) {

            // Unlike the WebResourceRequest variant, this one sets no response headers.
            try {
                // Get the URL and the contents
                URL url = new URL(sUrl);
                byte[] contents = getCachedContentsBytes(sUrl);
                String baseUrl = url.getProtocol() + "://" + url.getHost() + url.getPath(); 
                
                // If we have content
                if (contents != null) {

                    // Create a response from the contents
                    WebResourceResponse response = new WebResourceResponse(
                        getMimeType(sUrl),
                        "UTF-8",
                        new ByteArrayInputStream(contents)
                    );

                    // Return the response stream
                    return response;
                }
            } catch (Exception e) { }

            // Fall back to the default handling
            return super.shouldInterceptRequest(view,  sUrl); 
        }

        });

        // Load the index as HTTPS
        launchUrl = "https://" + domain + "/index.html";
        // Assigning launchUrl keeps Cordova's own field in line with the internal domain URL.
        webView.loadUrl(launchUrl);

    }


    // Helper method to get the mime type
    public static String getMimeType(String url) {

        // Local declarations 
        String type = null;

        // Get the file extension
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        // If we got one, check for the mime type
        if (extension != null) { 
            // getFileExtensionFromUrl gives "" rather than null when there is no extension, which
            // maps to no type here.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // If it's null, try some hardcoded values
            if (type == null) {                
                // Used only when the platform map has no entry for these extensions.
                if (extension.equals("js")) type = "application/javascript";
                if (extension.equals("woff")) type = "application/x-font-woff";
                if (extension.equals("ttf")) type = "application/x-font-ttf";
            }

        }
        // Unknown or missing extensions are served as binary.
        if (type == null) type = "application/octet-stream";

        // And return
        return type;
    }

    // Helper method to get cached content from the file system
    public String getCachedContents(String sUrl) {
        byte[] bytes = getCachedContentsBytes (sUrl);
        // Decoded with the platform default charset, which is UTF-8 on Android.
        return bytes == null ? null : new String(bytes);
    }

    // Helper method to get cached content from the file system
    public byte[] getCachedContentsBytes(String sUrl) {

        // Get the application context
        Context context = getApplicationContext();

        // Get the filename
        String filename = viewerInterface.getUrlFilename(sUrl);
        String domain = viewerInterface.getInternalDomain();   

        // Debugging
        Log.d("btdebug_getCachedContentsBytes_filename", filename);        
        // Internal names map to bundled assets, e.g. "<domain>/js/app.js" becomes "www/js/app.js".
        if (filename.length() >= domain.length() && filename.substring(0,domain.length()).equals(domain)) {

            // Strip off the domain and the following /
            filename = filename.substring(viewerInterface.getInternalDomain().length() + 1);
            String strAssetPath = "www/" + filename;

            try {
                // Get an input stream for the asset path
                InputStream inStream = context.getAssets().open(strAssetPath);

                // Get the total available size
                int size = inStream.available();

                // Create a byte array and read the bytes
                byte[] bytes = new byte[size];
                // readFully either fills the array or throws, and the throw is logged and yields
                // null.
                new DataInputStream(inStream).readFully(bytes);

                // Close and return
                inStream.close();

                return bytes;
            } catch (Exception e) {
                Log.d("btdebug_getCachedContentsBytes_internal_missing", e.toString() );  
                Log.d("btdebug_getCachedContentsBytes_internal_missing", strAssetPath);  
            }
        }
        else {

            // Get the file path
            String path = context.getFilesDir().toString() + "/files/";

            // If the attachment contains the cache data in the beginning, just strip it
            if (filename.length() >= domain.length() + 11 && filename.substring(0, domain.length() + 11).equals(domain + "files/cache")) {
                filename = filename.substring(domain.length() + 12);
            } 

            // Debugging
            Log.d("btdebug_getCachedContentsBytes_path", path);

            // Get the file and check for existance
            File file = new File(path, filename);
            Log.d("btdebug_getCachedContentsBytes", file.getAbsolutePath());
            // Canonical paths reject names whose ".." or symlinks resolve outside filesDir/files;
            // only regular files are read.
            if (isInsideFolder(new File(path), file) && file.isFile()) {
                Log.d("btdebug_getCachedContentsBytes", "file exists");

                // Get the bytes for the file
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                try {

                    // Read the file into the byte array
                    FileInputStream in = new FileInputStream(file);
                    try {
                        in.read(bytes);
                    } finally {
                        in.close();
                    }
                    // A failed read is swallowed and yields null.
                    return bytes;
                } catch (Exception e) { }
            }
        }

        // Drop through, we didn't find it
        return null;
    }

    // Helper method to check that a file lies within a folder
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator keeps ".../files2/x" from counting as inside ".../files". The
            // folder itself is not inside itself.
            return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }
}
