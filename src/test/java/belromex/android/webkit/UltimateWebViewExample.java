package belromex.android.webkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import anywheresoftware.b4a.BA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does a B4A app's part under Robolectric. This class is the app's module, so its subs
 * receive the view's events. Run it with: mvn -q test -Dtest=UltimateWebViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class UltimateWebViewExample {

    public void _web_findresultreceived(int active, int count, boolean done) {
        System.out.println("find result: match " + (active + 1) + " of " + count + ", done: " + done);
    }

    public void _web_evaluatejavascriptresult(String result) {
        System.out.println("script result: " + result);
    }

    @Test
    public void run() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UltimateWebView web = new UltimateWebView();
        web.Initialize(new BA(activity, this), "web");
        activity.setContentView(web.getObject());

        web.LoadHTMLString("<p>hello, hello</p>");
        web.LoadUrl("https://example.com/");
        System.out.println("loaded: " + web.getUrl());
        web.FindAllAsync("hello");
        web.EvaluateJavascript("6 * 7");

        // Robolectric's WebView renders no page and runs no script, so here the example plays the
        // platform's part: it answers through the find listener and the script callback that the
        // view registered.
        WebView view = web.getObject();
        ((WebView.FindListener) ReflectionHelpers.getField(view, "mFindListener")).onFindResultReceived(0, 2, true);
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
    }
}
