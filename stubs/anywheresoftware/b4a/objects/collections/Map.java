// Stands in for the B4A runtime's Map: keys kept in the order they were put.
package anywheresoftware.b4a.objects.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import anywheresoftware.b4a.AbsObjectWrapper;

public class Map extends AbsObjectWrapper<LinkedHashMap<Object, Object>> {

    public void Initialize() {
        setObject(new LinkedHashMap<Object, Object>());
    }

    public void Put(Object key, Object value) {
        getObject().put(key, value);
    }

    public int getSize() {
        return getObject().size();
    }

    public Object GetKeyAt(int index) {
        return new ArrayList<Object>(getObject().keySet()).get(index);
    }

    public Object GetValueAt(int index) {
        return getObject().get(GetKeyAt(index));
    }
}
