package belromex.android.webkit.wrappers;

import android.view.View;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

/**
 * Base of the library's views: a subclass sets its view with setObject, then calls _initialize.
 */
public abstract class MyViewWrapper<T extends View> extends AbsObjectWrapper<T> {

    // The subclass raises its own events, so the base needs nothing more from the BA.
    protected void _initialize(BA ba, String eventName) {
    }
}
