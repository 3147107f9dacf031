// Stands in for the B4A runtime's BA (not served by any registry): only the members that the
// library and its example call.
package anywheresoftware.b4a;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class BA {

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    public @interface Author { String value(); }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    public @interface ShortName { String value(); }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    public @interface Version { float value(); }

    public static Context applicationContext;
    public static final Locale cul = Locale.US;

    public final Context context;
    public final Activity activity;
    // The app module whose subs receive the events.
    private final Object module;

    public BA(Context context, Object module) {
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.module = module;
        applicationContext = context.getApplicationContext();
    }

    // A sub is the module's public method named "_" + the lower-cased event name.
    private Method findSub(String event) {
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals("_" + event)) {
                return m;
            }
        }
        return null;
    }

    public boolean subExists(String event) {
        return findSub(event) != null;
    }

    // Calls the event's sub with the parameters and returns its result; null when there is no sub.
    public Object raiseEvent(Object sender, String event, Object... params) {
        Method sub = findSub(event);
        if (sub == null) {
            return null;
        }
        try {
            return sub.invoke(module, params);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    // Runs the task off the main thread.
    public static void submitRunnable(Runnable runnable, Object container, int taskId) {
        new Thread(runnable, "b4a-task-" + taskId).start();
    }
}
