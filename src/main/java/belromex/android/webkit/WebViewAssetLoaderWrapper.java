/*
 * Builds an androidx WebViewAssetLoader that serves app assets, resources and files-directory
 * content under one https domain, and exposes the matching URL prefixes. Initialize chooses the
 * domain, and mInitialize builds the loader and fills the three prefix fields. The two
 * ShouldInterceptRequest methods then run a URL through that loader, for use from a
 * WebViewClient's interception callback.
 */
package belromex.android.webkit;

import android.net.Uri;

import androidx.webkit.WebViewAssetLoader;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

@BA.ShortName("WebViewAssetLoader")
public class WebViewAssetLoaderWrapper extends AbsObjectWrapper<WebViewAssetLoader> {

    public String AssetPathUrl;
    public String ResourcesPathUrl;
    public String InternalPathUrl;

    public WebViewAssetLoaderWrapper() {

    }

    public WebViewAssetLoaderWrapper(String domain) {
        Initialize(domain);
    }

    /**
     * @param domain host of the asset URLs; the default domain is used when it is null, "null" or empty
     */
    public void Initialize(final String domain) {
        // The literal string "null" is treated like a missing domain, so it also falls back to
        // WebViewAssetLoader.DEFAULT_DOMAIN.
        if (domain!=null && !"null".equals(domain) && domain.length()>0) {
            mInitialize(domain);
        }
        else {
            mInitialize(WebViewAssetLoader.DEFAULT_DOMAIN);
        }
    }

    private void mInitialize(final String domain) {
        // Registers one handler per path prefix. The /internal/ handler serves files from the
        // app's getFilesDir() directory.
        setObject(new WebViewAssetLoader.Builder()
                .setDomain(domain)
                .addPathHandler("/asset/", new WebViewAssetLoader.AssetsPathHandler(BA.applicationContext))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(BA.applicationContext))
               .addPathHandler("/internal/", new WebViewAssetLoader.InternalStoragePathHandler(BA.applicationContext, BA.applicationContext.getFilesDir()))
                .build());
        // Each prefix matches a registered path, so AssetPathUrl plus "index.html" resolves to
        // index.html in the app's assets.
        AssetPathUrl = "https://" + domain + "/asset/";
        ResourcesPathUrl = "https://" + domain + "/res/";
        InternalPathUrl = "https://" + domain + "/internal/";
    }

    public WebResourceResponseWrapper ShouldInterceptRequest(String url) {
        // When no handler matches the URL, the loader returns null and the wrapper holds null.
        return new WebResourceResponseWrapper(getObject().shouldInterceptRequest(Uri.parse(url)));
    }

    /**
     * Returns the object of WebView android.webkit.WebResourceResponse.
     *
     * @return WebResourceResponse object
     */
    public Object ShouldInterceptRequest2(String url) {
        return getObject().shouldInterceptRequest(Uri.parse(url));
    }

}
