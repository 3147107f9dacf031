// Stands in for the B4A runtime's LabelWrapper: the designer's label.
package anywheresoftware.b4a.objects;

import android.widget.TextView;

import anywheresoftware.b4a.AbsObjectWrapper;

public class LabelWrapper extends AbsObjectWrapper<TextView> {
}
