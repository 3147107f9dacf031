// Stands in for the B4A runtime's PanelWrapper: the designer's panel.
package anywheresoftware.b4a.objects;

import android.view.ViewGroup;

import anywheresoftware.b4a.AbsObjectWrapper;

public class PanelWrapper extends AbsObjectWrapper<ViewGroup> {
}
