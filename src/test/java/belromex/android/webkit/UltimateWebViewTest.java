/*
 * Robolectric tests that drive UltimateWebView through its B4A-facing methods and check the effect
 * on the underlying WebView, mostly through ShadowWebView's records. The test instance is the
 * module handed to each BA, so its public _web_ subs receive the view's events and append them to
 * received. setUp builds an activity whose content is a FrameLayout holding the view's WebView,
 * which the child-window cases need as a parent. Where Robolectric never calls back, the tests
 * invoke the registered find listener or script callback themselves, and the print case brings its
 * own shadow and activity.
 */
package belromex.android.webkit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.WebViewWrapper;
import anywheresoftware.b4a.objects.collections.Map;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UltimateWebViewTest {

    // The app module's subs: what the view raises is recorded here.
    public final List<String> received = new ArrayList<>();

    /**
     * Records a find result as active/count/done, so a callback of (1, 3, true) is stored as
     * "1/3/true".
     */
    public void _web_findresultreceived(int active, int count, boolean done) {
        received.add(active + "/" + count + "/" + done);
    }

    /**
     * Records the script's result string unchanged.
     */
    public void _web_evaluatejavascriptresult(String result) {
        received.add(result);
    }

    private Activity activity;
    /**
     * Reassigned by every create call, so after a second create it is the newer view's BA, not
     * setUp's.
     */
    private BA ba;
    private FrameLayout parent;
    private UltimateWebView view;
    private WebView web;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // The event name is mixed case while the subs are lower case, so the find case also checks
        // that the view lower-cases it before a sub is looked up.
        view = create(activity, "Web");
        web = view.getObject();
        // Child windows end up in the WebView's parent, so the stacked-children case counts the
        // WebView plus its children there.
        parent.addView(web);
    }

    private UltimateWebView create(Activity activity, String eventName) {
        ba = new BA(activity, this);
        UltimateWebView created = new UltimateWebView();
        created.Initialize(ba, eventName);
        return created;
    }

    @Test
    public void createsAdoptsOrReplacesTheDesignerPanel() {
        assertSame(activity, web.getContext());

        WebViewWrapper original = new WebViewWrapper();
        original.setObject(new WebView(activity));
        UltimateWebView adopted = new UltimateWebView();
        // Initialize2 adopts the WebView held by an existing WebViewWrapper instead of creating
        // one, so both wrappers hold the same view.
        adopted.Initialize2(ba, "web", original);
        assertSame(original.getObject(), adopted.getObject());

        PanelWrapper panel = new PanelWrapper();
        panel.setObject(new FrameLayout(activity));
        // Own layout params, 120 by 80, let the case check that the replacement takes this exact
        // object from the panel.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 80);
        parent.addView(panel.getObject(), params);
        UltimateWebView designed = new UltimateWebView();
        // Called as the designer would, with no activity class, before DesignerCreateView.
        designed._initialize(ba, null, "web");
        // DesignerCreateView detaches the designer's panel and puts its own WebView into the
        // panel's former parent with the panel's layout params.
        designed.DesignerCreateView(panel, new LabelWrapper(), new Map());
        assertNull(panel.getObject().getParent());
        assertSame(parent, designed.getObject().getParent());
        assertSame(params, designed.getObject().getLayoutParams());
    }

    @Test
    public void loadsUrlsHeadersAndHtml() {
        view.LoadUrl("https://example.com/");
        assertEquals("https://example.com/", view.getUrl());

        Map headers = new Map();
        headers.Initialize();
        headers.Put("X-One", "1");
        headers.Put("X-Two", "2");
        // The B4A Map's entries reach loadUrl as a java.util.Map with the same keys and values.
        view.LoadUrl2("https://example.com/2", headers);
        assertEquals(java.util.Map.of("X-One", "1", "X-Two", "2"), shadowOf(web).getLastAdditionalHttpHeaders());
        // A null map and an uninitialized Map, whose object is null, both load with no extra
        // headers.
        view.LoadUrl2("https://example.com/3", null);
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        view.LoadUrl2("https://example.com/4", new Map());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals("https://example.com/4", view.getUrl());

        view.LoadHTMLString("<p>hi</p>");
        assertEquals("<p>hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("file:///", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        view.Reload();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void goesBackThroughHistory() {
        // Two pushed entries give a back-forward list of size 2; with no child windows open,
        // CanGoBack follows the WebView's own history.
        shadowOf(web).pushEntryToHistory("https://example.com/1");
        shadowOf(web).pushEntryToHistory("https://example.com/2");
        assertEquals(2, view.getBackForwardList().getObject().getSize());
        assertTrue(view.CanGoBack());
        view.GoBack();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        view.ClearHistory();
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void stackedChildrenCloseOnGoBackBeforeTheView() {
        WebView first = new WebView(activity);
        WebView second = new WebView(activity);
        view.AddChildWindow(first, false);
        view.AddChildWindow(second, false);
        // Adding first again does not duplicate it: the parent holds the WebView, second and
        // first, with first moved to the top at index 2.
        view.AddChildWindow(first, false);
        assertEquals(3, parent.getChildCount());
        assertSame(first, parent.getChildAt(2));
        // The view can go back because child windows are open, though its own history is empty.
        assertTrue(view.CanGoBack());

        // While the top child can go back, GoBack goes back inside that child and leaves it
        // attached.
        shadowOf(first).setCanGoBack(true);
        view.GoBack();
        assertEquals(1, shadowOf(first).getGoBackInvocations());
        assertSame(parent, first.getParent());

        // Once the top child cannot go back, GoBack closes it: it leaves the parent and is
        // destroyed.
        shadowOf(first).setCanGoBack(false);
        view.GoBack();
        assertNull(first.getParent());
        assertTrue(shadowOf(first).wasDestroyCalled());
        // The next GoBack closes second; with no children and no history left, CanGoBack is false,
        // and the view's own goBack was never called.
        view.GoBack();
        assertNull(second.getParent());
        assertFalse(view.CanGoBack());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void childInADialogIsNotStackedAndIsDestroyedOnCancel() {
        WebView child = new WebView(activity);
        // A child shown in a dialog is not pushed onto the stack, so CanGoBack stays false and the
        // WebView keeps its place.
        view.AddChildWindow(child, true);
        assertFalse(view.CanGoBack());
        assertSame(parent, web.getParent());

        // Idling the main looper lets the dialog's queued cancel handling run, after which the
        // child is detached and destroyed.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertNull(child.getParent());
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    @Test
    public void javascriptResultReachesItsSub() {
        // The script text reaches evaluateJavascript unchanged; answering through the registered
        // callback delivers "2" to _web_evaluatejavascriptresult.
        view.EvaluateJavascript("1 + 1");
        assertEquals("1 + 1", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(List.of("2"), received);

        Object bridge = new Object();
        // The bridge object is registered under the given name and removed again by that name.
        view.AddJavascriptInterface(bridge, "bridge");
        assertSame(bridge, shadowOf(web).getJavascriptInterface("bridge"));
        view.RemoveJavascriptInterface("bridge");
        assertNull(shadowOf(web).getJavascriptInterface("bridge"));
    }

    @Test
    public void findResultsReachTheLowerCasedSubOrAreDropped() {
        view.FindAllAsync("hi");
        // Calling the listener by hand plays the WebView's answer; (1, 3, true) reaches the sub as
        // "1/3/true" although the event name is "Web".
        platformFindListener(web).onFindResultReceived(1, 3, true);
        assertEquals(List.of("1/3/true"), received);

        // This view never calls FindAllAsync, so its listener is already registered at
        // initialization; with no _other_findresultreceived sub the result is dropped and received
        // keeps one entry.
        UltimateWebView unheard = create(activity, "other");
        platformFindListener(unheard.getObject()).onFindResultReceived(2, 3, true);
        assertEquals(1, received.size());
    }

    // The listener that the view gave the platform, which Robolectric never calls.
    private static WebView.FindListener platformFindListener(WebView webView) {
        // Reads WebView's private mFindListener field by reflection, since WebView has no getter
        // for it.
        return ReflectionHelpers.getField(webView, "mFindListener");
    }

    @Test
    @Config(shadows = PrintableWebView.class)
    public void printSendsTheJobToTheActivitysPrintManager() {
        PrintingActivity printing = Robolectric.setupActivity(PrintingActivity.class);
        UltimateWebView printed = create(printing, "web");
        // Under the PrintableWebView shadow, the adapter comes back from the WebView carrying the
        // name passed in.
        assertEquals("doc", ((NamedAdapter) printed.CreatePrintDocumentAdapter("doc")).name);
        // Print hands the job name to the activity's PrintManager, whose service records it.
        printed.Print("job");
        assertEquals(List.of("job"), printing.jobs);
    }

    // Plays the renderer's part: Robolectric's WebView makes no print adapter.
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        /**
         * Replaces WebView.createPrintDocumentAdapter(String) for this case only.
         */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new NamedAdapter(documentName);
        }
    }

    /**
     * Keeps the name so the case can check which name reached the WebView; layout and write do
     * nothing, since no job is laid out or written.
     */
    static class NamedAdapter extends PrintDocumentAdapter {
        final String name;

        NamedAdapter(String name) {
            this.name = name;
        }

        @Override
        public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                             LayoutResultCallback callback, android.os.Bundle extras) {
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                            WriteResultCallback callback) {
        }
    }

    // An activity whose PrintManager hands its jobs to a stand-in print service.
    public static class PrintingActivity extends Activity {
        /**
         * Job names in the order print reached the service.
         */
        final List<String> jobs = new ArrayList<>();

        @Override
        public Object getSystemService(String name) {
            if (!PRINT_SERVICE.equals(name)) {
                return super.getSystemService(name);
            }
            // The proxy implements IPrintManager: a print call adds its first argument, the job
            // name, and every call returns null.
            IPrintManager service = (IPrintManager) Proxy.newProxyInstance(getClassLoader(),
                    new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("print")) {
                            jobs.add((String) args[0]);
                        }
                        return null;
                    });
            // A new PrintManager is built around the proxy on each lookup.
            return new PrintManager(this, service, 0, 0);
        }
    }

    @Test
    public void clientsAreSetAndReadBack() {
        WebViewClient client = new WebViewClient();
        view.setWebViewClient(client);
        assertSame(client, view.getWebViewClient());
        // A null WebViewClient reads back as a fresh default client, not null, unlike the chrome
        // client below, which reads back as null.
        view.setWebViewClient(null);
        assertTrue(view.getWebViewClient() instanceof WebViewClient);
        assertNotSame(client, view.getWebViewClient());

        WebChromeClient chrome = new WebChromeClient();
        view.setWebChromeClient(chrome);
        assertSame(chrome, view.getWebChromeClient());
        view.setWebChromeClient(null);
        assertNull(view.getWebChromeClient());

        DownloadListener listener = (url, agent, disposition, mimeType, length) -> { };
        // The listener is both kept by the wrapper and set on the WebView.
        view.setDownloadListener(listener);
        assertSame(listener, view.getDownloadListener());
        assertSame(listener, shadowOf(web).getDownloadListener());
    }

    @Test
    public void displaySettingsReachTheView() {
        // The wrapper's constants reach the view as View's OVER_SCROLL_NEVER and
        // SCROLLBARS_OUTSIDE_INSET.
        view.setOverScrollMode(UltimateWebView.OVER_SCROLL_NEVER);
        assertEquals(View.OVER_SCROLL_NEVER, view.getOverScrollMode());
        view.setScrollBarStyle(UltimateWebView.SCROLLBARS_OUTSIDE_INSET);
        assertEquals(View.SCROLLBARS_OUTSIDE_INSET, view.getScrollBarStyle());
    }

    @Test
    public void lifecycleReachesTheView() {
        view.Pause();
        view.Resume();
        view.ClearCache(true);
        view.ClearFormData();
        view.Destroy();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertTrue(shadowOf(web).didClearCacheIncludeDiskFiles());
        assertTrue(shadowOf(web).wasClearFormDataCalled());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void helpersWrapTheRealObjects() {
        // Each helper wraps the very instance the platform returns.
        assertSame(web.getSettings(), view.getSettings().getObject());
        assertSame(WebViewDatabase.getInstance(activity), view.getWebViewDatabase().getObject());
        assertSame(CookieManager.getInstance(), view.getCookieManager().getObject());
        // CookieManager works without Initialize, since it wraps the process-wide CookieManager
        // instance.
        assertSame(CookieManager.getInstance(), new UltimateWebView().getCookieManager().getObject());
    }
}
