/*
 * Exposes a WebBackForwardList to B4A as WebBackForwardList; the no-argument constructor sets no
 * object, the other stores the given list.
 */
package belromex.android.webkit;

import android.webkit.WebBackForwardList;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

@BA.ShortName("WebBackForwardList")
public class WebBackForwardListWrapper extends AbsObjectWrapper<WebBackForwardList> {

    public WebBackForwardListWrapper() {
    }

    public WebBackForwardListWrapper(WebBackForwardList list) {
        setObject(list);
    }
}
