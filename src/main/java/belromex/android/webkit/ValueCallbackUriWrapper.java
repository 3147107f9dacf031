/*
 * Adapts a ValueCallback of Uri arrays for B4A, so a caller can answer it with null, a single Uri
 * or a Uri array.
 */
package belromex.android.webkit;

import android.net.Uri;
import android.webkit.ValueCallback;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

@BA.ShortName("ValueCallbackUri")
public class ValueCallbackUriWrapper extends AbsObjectWrapper<ValueCallback<Uri[]>> {

    public ValueCallbackUriWrapper() {
    }

    public ValueCallbackUriWrapper(ValueCallback<Uri[]> callback) {
        setObject(callback);
    }


    /**
     * Invoked when the value is available.
     *
     * @param value param must be object of an single android.net.Uri, android.net.Uri array, or null
     */
    public void OnReceiveValue(Object value) {
        // Null is passed through unchanged, and a single Uri is wrapped in a one-element array.
        // Any other type throws IllegalArgumentException without invoking the callback.
        if (value==null) {
            getObject().onReceiveValue(null);
        }
        else if (value instanceof Uri) {
            getObject().onReceiveValue(new Uri[] {(Uri) value});
        }
        else if (value instanceof Uri[]) {
            getObject().onReceiveValue((Uri[]) value);
        }
        else {
            throw new IllegalArgumentException("Value must be an object of single android.net.Uri or android.net.Uri array");
        }
    }

}
