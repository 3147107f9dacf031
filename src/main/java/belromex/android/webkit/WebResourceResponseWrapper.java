/*
 * Exposes a WebResourceResponse to B4A as WebResourceResponse; the no-argument constructor sets no
 * object, the other stores the given response as it is.
 */
package belromex.android.webkit;

import android.webkit.WebResourceResponse;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

@BA.ShortName("WebResourceResponse")
public class WebResourceResponseWrapper extends AbsObjectWrapper<WebResourceResponse> {

    public WebResourceResponseWrapper() {
    }

    public WebResourceResponseWrapper(WebResourceResponse response) {
        setObject(response);
    }
}
