package com.Elnomex.Elnomex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ViewerInterface {

    private static final String TAG = "ViewerInterface";

    // Member variables
    private Context appContext;    
    /**
     * Static, so these values are shared by every instance for the whole process.
     */
    private static boolean addDebugScript = false;  
    private static String domain = null;
    
    // Getter - Setters
    // --------------------------------------------------
    @JavascriptInterface
    public String getInternalDomain() {
        // null until a ViewerInterface has been constructed.
        return domain;
    }
    @JavascriptInterface
    public boolean getAddDebugScript() {
        return addDebugScript;
    }
    @JavascriptInterface
    public void setAddDebugScript(boolean value) {
        addDebugScript = value;
    }

    // Constructor
    // --------------------------------------------------
    public ViewerInterface(Context context) {

        // Store the context
        this.appContext = context;

        // Create the internal domain if needed
        if (domain == null) { 
           // Set once per process; later instances reuse it.
           domain = "html5viewer.androidplatform.net";
        }
    }

    // Gets the cache url from a url
    // --------------------------------------------------
    @JavascriptInterface
    public String getCacheUrl(String sUrl) {

        // Return by calling with the default sub path
        return getCacheUrl(sUrl, "general");
    }

    // Gets the cache url from a url
    // --------------------------------------------------
    @JavascriptInterface
    public String getCacheUrl(String sUrl, String subPath) {

        // Try to get the URL response
        try {

            // Debugging
            Log.d("btdebug_getCacheUrl", sUrl);        
 
            // Get the filename
            String sFilename = getUrlFilename(sUrl);
            // e.g. filesDir/files/cache/general/ for the default sub path.
            String path = this.appContext.getFilesDir().toString() + "/files/cache/" + subPath + "/";   

            // Get the file and check for existance
            File file = new File(path, sFilename);
            File cacheRoot = new File(this.appContext.getFilesDir(), "files/cache");
            // Checked against the cache root, not the sub path folder, so a sub path such as
            // "a/../b" still passes.
            if (isInsideFolder(cacheRoot, file) && file.isFile()) {
                Log.d("btdebug_getCacheUrl", "Is File");      
                // getUrlFilename turns this URL back into "cache/<subPath>/<name>", which
                // getCachedContentsBytes resolves under filesDir/files.
                return "https://" + domain + "/files/cache/" + subPath + "/" + sFilename;
            }               
        }
        catch(Exception e) { 
            Log.d("btdebug_getCacheUrl_exception", e.toString());        
        }

        // Default return NULL
        return null;
    }

    // Checks that a file lies within a folder
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Gets viewer version information
    // --------------------------------------------------
    @JavascriptInterface
    public String getViewerVersionInfo() {

        // Get the file path
        File path = this.appContext.getFilesDir();

        // Get the file
        String filename = "files/cache/bundle.version.json";
        File file = new File(path, filename);

        // Local declarations
        String s = "";

        // The result is "" when the file is missing or unreadable.
        try 
        {
            // Check if the file exists
            if (file.isFile()) {

                // Get the bytes for the file
                int size = (int) file.length();
                byte[] bytes = new byte[size];

                // Read the file into the byte array
                FileInputStream in = new FileInputStream(file);
                try {
                    in.read(bytes);
                } finally {
                    in.close();
                }

                // Get the string value
                s = new String(bytes);

            }
        } catch (Exception e) { }

        // And return the string value
        return s;
    }

    // Parses the URL to get a filename
    // --------------------------------------------------
    @JavascriptInterface
    public String getUrlFilename(String sUrl) {

        // Local declarations
        String sFilename = sUrl;
        
        try {

            // Get the internal domain
            String domain = getInternalDomain();       
            boolean checkDomain = false;

            // Strip off any protocols
            int nIndex = sFilename.indexOf("/");
            if (nIndex != -1) 
                sFilename = sFilename.substring(nIndex);

            // Strip off any leading slashes
            while (sFilename.indexOf("/") == 0)
                sFilename = sFilename.substring(1);    

            // If the file name contains "/files/" right after the domain, strip that off too
            if (sFilename.indexOf(domain + "/files/cache/") == 0) {

                // Need to strip off the entire thing
                sFilename = sFilename.substring(domain.length() + 7);            
            }
            else {

                // Check if the filename contains the domain
                if (sFilename.length() >= domain.length() && sFilename.substring(0, domain.length()).equals(domain)) {                

                    // Internal file, so URL parameters get stripped below
                    checkDomain = true;            
                }
            }

            // Strip off any # bookmarks
            nIndex = sFilename.indexOf("#");
            // The fragment is always dropped.
            if (nIndex != -1) 
                sFilename = sFilename.substring(0, nIndex);   

            // Strip off any URL parameters of internal files
            if (checkDomain == true) {            
                // Only internal names lose their query. Others keep it, and the replaceAll below
                // turns "x.com/a.js?v=2" into "x.com/a.js__v=2".
                nIndex = sFilename.indexOf("?");
                if (nIndex != -1) 
                    sFilename = sFilename.substring(0, nIndex);  
            }

            // Replace all question marks with double underscores
            sFilename = sFilename.replaceAll("\\?", "__");
        }
        catch (Exception e) {
            // On failure the filename is returned as far as it had been transformed.
            Log.d("btdebug_getUrlFilename_exception", e.toString());
        }

        // And return the proper filename
        return sFilename;
    }    

    // Gets the debugging status
    // --------------------------------------------------
    @JavascriptInterface
    public boolean isDebug() {
        // See if we are in debug mode
        boolean isDebug = false;
        try { 
            // FLAG_DEBUGGABLE is set for debuggable builds; if the package lookup fails the result
            // stays false.
            isDebug = (0 != (appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) { }
        return isDebug;
    }

    // Gets a cookie w/ the provided name from the cookie manager
    // --------------------------------------------------
    @JavascriptInterface
    public String getCookie(String siteName, String cookieName){
        
        // Local declarations
        String cookieValue = null;
        CookieManager cookieManager = CookieManager.getInstance();
        // null when the site has no cookies.
        String cookies = cookieManager.getCookie(siteName);
        String[] cookiePairs=null;
        String[] nameValue = null;
        int i;

        // Check for cookies
        if (cookies != null) {

            // Get an array of all the cookies
            cookiePairs=cookies.split(";");

            // Now get the cookie we want
            for (i=0; i<cookiePairs.length; i++ ){

                // Drop the space that follows each separator
                cookiePairs[i] = cookiePairs[i].trim();

                // Get the individual name value pairs for this cookie
                nameValue=cookiePairs[i].split("=", 2);

                // Now check each name, return if we found it.  
                // Look for name + "="" to avoid cases where a cookie contained the one we want as a sting in the value
                if (cookiePairs[i].indexOf(cookieName + "=") == 0)
                {
                    // First match wins. The value is returned as stored and not URL-decoded, so a
                    // value saved by setCookie as "a b" reads back as "a+b".
                    cookieValue=nameValue[1];
                    break;
                }
            }
        }

        // Return any value we found
        return cookieValue;
    }

    
    // Sets a cookie in the cookie manager
    // --------------------------------------------------
    @JavascriptInterface
    public void setCookie(String siteName, String cookieName, String cookieValue){

    
        // Local declarations
        CookieManager cookieManager = CookieManager.getInstance();
        // Enables cookie acceptance for the whole app before writing.
        cookieManager.setAcceptCookie(true);

        // Get the existing cookies
        cookieManager.getCookie(siteName);
        String newCookies = "";

        // Add the new cookie
        try {
            // URLEncoder writes spaces as "+". A null name or value throws NullPointerException,
            // which is not caught here.
            newCookies += URLEncoder.encode(cookieName, "UTF-8") + "=" + URLEncoder.encode(cookieValue, "UTF-8");
            Log.i(TAG, URLEncoder.encode(cookieName, "UTF-8"));

            // No attributes are sent, so this is a session cookie for siteName.
            cookieManager.setCookie(siteName, newCookies);
            Log.i(TAG, "cookie set");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this branch is not expected to run.
            Log.e(TAG, e.getMessage());
        }
    }
}
