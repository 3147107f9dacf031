/*
 * Exposes the WebViewDatabase to B4A; the second constructor needs a non-null WebView and wraps
 * the database instance for that view's context.
 */
package belromex.android.webkit;

import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

@BA.ShortName("WebViewDatabase")
public class WebViewDatabaseWrapper extends AbsObjectWrapper<WebViewDatabase> {

    public WebViewDatabaseWrapper() {
    }

    public WebViewDatabaseWrapper(WebView webView) {
        setObject(WebViewDatabase.getInstance(webView.getContext()));
    }
}
