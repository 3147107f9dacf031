// Stands in for the B4A runtime's WebViewWrapper: holds a WebView.
package anywheresoftware.b4a.objects;

import android.webkit.WebView;

import anywheresoftware.b4a.AbsObjectWrapper;

public class WebViewWrapper extends AbsObjectWrapper<WebView> {
}
