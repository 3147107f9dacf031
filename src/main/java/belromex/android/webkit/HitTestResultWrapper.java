/*
 * Exposes a WebView.HitTestResult to B4A as HitTestResult; the no-argument constructor sets no
 * object, the other stores the given result.
 */
package belromex.android.webkit;

import android.webkit.WebView;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

@BA.ShortName("HitTestResult")
public class HitTestResultWrapper extends AbsObjectWrapper<WebView.HitTestResult> {

    public HitTestResultWrapper() {
    }

    public HitTestResultWrapper(WebView.HitTestResult result) {
        setObject(result);
    }
}
