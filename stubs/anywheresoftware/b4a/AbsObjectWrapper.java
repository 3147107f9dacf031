// Stands in for the B4A runtime's AbsObjectWrapper: holds the wrapped object.
package anywheresoftware.b4a;

public abstract class AbsObjectWrapper<T> {
    private T object;

    public void setObject(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public T getObjectOrNull() {
        return object;
    }
}
