/*
 * Exposes a WebView's WebSettings to B4A; the second constructor needs a non-null view and wraps
 * what its getSettings returns.
 */
package belromex.android.webkit;

import android.webkit.WebSettings;
import android.webkit.WebView;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

@BA.ShortName("WebSettings")
public class WebSettingsWrapper extends AbsObjectWrapper<WebSettings> {

    public WebSettingsWrapper() {
    }

    public WebSettingsWrapper(WebView webView) {
        setObject(webView.getSettings());
    }
}
