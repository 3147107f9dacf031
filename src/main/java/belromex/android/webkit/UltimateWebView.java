/*
 * Wraps an Android WebView as a B4A view, forwarding most members straight to it while adding B4A
 * events, child-window handling and lazily built helper wrappers. Initialize, Initialize2 and the
 * designer's _initialize all run mInitialize, which stores the BA and event prefix, sets the
 * WebView and installs default clients and helpers. Every other member relies on that having
 * happened. Find results and JavaScript evaluation results come back as events named from the
 * event prefix. Overlay child windows are kept in a stack that CanGoBack and GoBack consult before
 * the main WebView's own history.
 */
package belromex.android.webkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.WebViewWrapper;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;

import belromex.android.webkit.wrappers.MyViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@BA.Author ("Jane Doe")
@BA.ShortName(value = "UltimateWebView")
@BA.Version(1.00f)
public class UltimateWebView extends MyViewWrapper<WebView> implements Common.DesignerCustomView {

    // Platform constants exposed as fields so B4A code can pass them to setOverScrollMode,
    // SetRendererPriorityPolicy and setScrollBarStyle.
    public static final int OVER_SCROLL_ALWAYS = View.OVER_SCROLL_ALWAYS;
    public static final int OVER_SCROLL_IF_CONTENT_SCROLLS = View.OVER_SCROLL_IF_CONTENT_SCROLLS;
    public static final int OVER_SCROLL_NEVER = View.OVER_SCROLL_NEVER;
    public static final int RENDERER_PRIORITY_BOUND = WebView.RENDERER_PRIORITY_BOUND;
    public static final int RENDERER_PRIORITY_IMPORTANT  = WebView.RENDERER_PRIORITY_IMPORTANT;
    public static final int RENDERER_PRIORITY_WAIVED = WebView.RENDERER_PRIORITY_WAIVED;

    public static final int SCROLLBARS_INSIDE_INSET = View.SCROLLBARS_INSIDE_INSET;
    public static final int SCROLLBARS_INSIDE_OVERLAY = View.SCROLLBARS_INSIDE_OVERLAY;
    public static final int SCROLLBARS_OUTSIDE_INSET = View.SCROLLBARS_OUTSIDE_INSET;
    public static final int SCROLLBARS_OUTSIDE_OVERLAY = View.SCROLLBARS_OUTSIDE_OVERLAY;

    // The clients last handed to the WebView. The getters return these when the WebViewCompat
    // lookups are unsupported.
    private WebViewClient mClient;
    private WebChromeClient mChrome;
    private DownloadListener mDownloadListener;
    private BA mBa;
    private String mEventName;
    // Used as the event sender in callbacks, because inside the anonymous listener classes this
    // refers to the listener rather than the wrapper.
    private UltimateWebView mMe = this;
    // Overlay child windows in the order they were added. The last entry is drawn on top and is
    // the first one GoBack acts on. Children shown in a dialog are never stored here.
    private List<WebView> childWebViews = new ArrayList<WebView>();
    // Built in setDefaultListeners, and rebuilt by their getters if still null.
    private WebSettingsWrapper mSettings = null;
    private CookieManagerWrapper mCookieManager = null;
    private WebViewDatabaseWrapper mDatabase;


    public UltimateWebView() {
        super();
    }

    // Builds the lowercase sub name that B4A looks up, using BA.cul. For example, prefix "Web" and
    // event "FindResultReceived" give "web_findresultreceived".
    private String getFullEventName(String event) {
        return (mEventName + "_" + event).toLowerCase(BA.cul);
    }

    @Override
    public void DesignerCreateView(PanelWrapper panel, LabelWrapper labelWrapper,
                                   Map props) {
        // Swaps the designer's placeholder panel for the WebView. The WebView takes the panel's
        // layout params and bounds, then replaces the panel in the same parent. getObject() must
        // already have been set by _initialize.
        getObject().setLayoutParams(panel.getObject().getLayoutParams());
        getObject().setLeftTopRightBottom(panel.getObject().getLeft(), panel.getObject().getTop(),
                panel.getObject().getRight(), panel.getObject().getBottom());
        ViewGroup vg = (ViewGroup)panel.getObject().getParent();
        vg.removeView(panel.getObject());
        vg.addView(getObject());

    }

    @Override
    public void _initialize(BA ba, Object obj, String eventName) {
        // Always creates a fresh WebView from ba.context; obj is not used.
        mInitialize(ba, eventName, new WebView(ba.context));
    }

    // All three initializers share this path. The WebView is set before setDefaultListeners runs,
    // because that method installs everything on getObject().
    private void mInitialize(BA ba, String eventName, WebView webView) {
        mBa = ba;
        mEventName = eventName;
        setObject(webView);
        super._initialize(ba, eventName);
        setDefaultListeners();
    }


    // Resets the view to a known state: a plain WebViewClient, no chrome client, no download
    // listener, and new settings, cookie and database wrappers bound to this WebView. When
    // Initialize2 wraps an existing WebView, any clients it already had are replaced here.
    private void setDefaultListeners() {
        mClient = new WebViewClient();
        getObject().setWebViewClient(mClient);
        mChrome = null;
        getObject().setWebChromeClient(mChrome);
        mDownloadListener = null;
        getObject().setDownloadListener(mDownloadListener);
        mSettings = new WebSettingsWrapper(getObject());
        mCookieManager = new CookieManagerWrapper(getObject());
        mDatabase = new WebViewDatabaseWrapper(getObject());
        getObject().setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // Each find update is raised as FindResultReceived with the active match ordinal,
                // the match count and the done flag, but only if that sub exists.
                if (mBa.subExists(getFullEventName("FindResultReceived"))) {
                    mBa.raiseEvent(mMe, getFullEventName("FindResultReceived"), activeMatchOrdinal, numberOfMatches, isDoneCounting);
                }
            }
        });
    }



    public void Initialize(final BA ba, final String eventName){
        mInitialize(ba, eventName, new WebView(ba.context));
    }

    public void Initialize2(BA ba, String eventName, WebViewWrapper original){
        // Wraps the WebView held by a standard WebViewWrapper instead of creating a new one.
        mInitialize(ba, eventName, original.getObjectOrNull());
    }

    public CookieManagerWrapper getCookieManager() {
        if (mCookieManager ==null) {
            mCookieManager = new CookieManagerWrapper(getObject());
        }
        return mCookieManager;
    }

    public WebSettingsWrapper getSettings() {
        if (mSettings == null) {
            mSettings = new WebSettingsWrapper(getObject());
        }
        return mSettings;
    }

    public WebViewDatabaseWrapper getWebViewDatabase() {
        if (mDatabase==null) {
            mDatabase = new WebViewDatabaseWrapper(getObject());
        }
        return mDatabase;
    }

    /**
     * Shows a child WebView over this WebView, or in a dialog when addToDialog is true.
     */
    public void AddChildWindow(Object webView, boolean addToDialog) {
        final WebView child = (WebView) webView;
        // Overlay path: the child copies this WebView's layout params and bounds and is added to
        // the same parent, so it is drawn on top.
        if (!addToDialog) {
            child.setLayoutParams(getObject().getLayoutParams());
            child.setLeftTopRightBottom(getObject().getLeft(), getObject().getTop(), getObject().getRight(), getObject().getBottom());
            ViewGroup vg = (ViewGroup)getObject().getParent();
            // A child already in the parent is first removed from both the view group and the
            // stack. Re-adding it then moves it to the top and never leaves a duplicate in
            // childWebViews.
            int i = vg.indexOfChild(child);
            if (i >= 0) {
                vg.removeView(child);
                childWebViews.remove(child);
            }
            vg.addView(child);
            childWebViews.add(child);
            child.invalidate();
        }
        else {
            // Dialog path: the child is shown in a cancelable dialog titled with its original URL
            // and is not tracked in childWebViews. Cancelling the dialog detaches the child and
            // destroys it.
            AlertDialog.Builder builder = new AlertDialog.Builder(mBa.context);
            builder.setTitle(child.getOriginalUrl());
            builder.setCancelable(true);
            builder.setView(child);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    ViewGroup vg = (ViewGroup)child.getParent();
                    vg.removeView(child);
                    child.destroy();
                }
            });
            builder.show();
        }
    }

    public void AddJavascriptInterface(Object object, String name) {
        getObject().addJavascriptInterface(object, name);
    }

    public boolean CanGoBack() {
        int children = childWebViews.size();
        // Returns true whenever an overlay child exists, even if that child has no history,
        // because GoBack then closes the child instead.
        if (children>0) {
            return true;
        }
        else {
            return getObject().canGoBack();
        }
    }

    public boolean CanGoBackOrForward(int steps) {
        return  getObject().canGoBackOrForward(steps);
    }

    public boolean CanGoForward() {
        return getObject().canGoForward();
    }

    public void ClearCache(boolean includeDiskFiles) {
        getObject().clearCache(includeDiskFiles);
    }

    public void ClearFormData() {
        getObject().clearFormData();
    }

    public void ClearHistory() {
        getObject().clearHistory();
    }

    public void ClearMatches() {
        getObject().clearMatches();
    }

    public void ClearSslPreferences() {
        getObject().clearSslPreferences();
    }

    public WebBackForwardListWrapper getBackForwardList() {
        // Copies the history at call time, so the wrapper does not follow later navigation.
        return new WebBackForwardListWrapper(getObject().copyBackForwardList());
    }

    /**
     * Creates a PrintDocumentAdapter to provide the content of this WebView for printing.
     * @return PrintDocumentAdapter object or null if not running at least API 19
     */
    public Object CreatePrintDocumentAdapter(String documentName) {
        // API 19 and 20 only have the no-argument createPrintDocumentAdapter. From API 21 the
        // document name is passed, and below API 19 null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return getObject().createPrintDocumentAdapter();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getObject().createPrintDocumentAdapter(documentName);
        }
        else {
            return null;
        }
    }

    public void Destroy() {
        getObject().destroy();
    }

    public void EnableSlowWholeDocumentDraw() {
        WebView.enableSlowWholeDocumentDraw();
    }

    /**
     * Asynchronously evaluates JavaScript in the context of the currently displayed page. If non-null, |result| is the JSON-string representation returned by the JavaScript expression.
     * @param jsCode call JS function (return value is callback to EventName_EvaluateJavaScriptResult event)
     */
    public void EvaluateJavascript(String jsCode) {
        getObject().evaluateJavascript(jsCode, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String result) {
                // The callback's JSON string is raised as EvaluateJavaScriptResult, but only if
                // that sub exists.
                if (mBa.subExists(getFullEventName("EvaluateJavaScriptResult"))) {
                    mBa.raiseEvent(mMe, getFullEventName("EvaluateJavaScriptResult"), result);
                }
            }
        });
    }

    /**
     * Searches a page for the given text and highlight matches.
     */
    public void FindAllAsync(String text) {
        getObject().findAllAsync(text);
    }

    public void FindNext(boolean forward) {
        getObject().findNext(forward);
    }

    public void FlingScroll(int vx, int vy) {
        getObject().flingScroll(vx, vy);
    }

    /**
     * @return SslCertificate object (x509 certificate for secured web pages, null for unsecured page)
     */
    public Object getCertificate() {
        return getObject().getCertificate();
    }

    public int getContentHeight() {
        return getObject().getContentHeight();
    }

    /**
     * @return The favicon for the current page or A resolution-appropriate default favicon if the page does not have a favicon or has not finished loading.
     */
    public CanvasWrapper.BitmapWrapper getFavicon() {
        CanvasWrapper.BitmapWrapper bw = new CanvasWrapper.BitmapWrapper();
        bw.setObject(getObject().getFavicon());
        return bw;
    }

    public HitTestResultWrapper getHitTestResult() {
        return new HitTestResultWrapper(getObject().getHitTestResult());
    }

    public boolean getIsPrivateBrowsingEnabled() {
        return getObject().isPrivateBrowsingEnabled();
    }

    public String getOriginalUrl() {
        return getObject().getOriginalUrl();
    }

    public int getProgress() {
        return getObject().getProgress();
    }

    public boolean getRendererPriorityWaivedWhenNotVisible() {
        return getObject().getRendererPriorityWaivedWhenNotVisible();
    }

    public int getRendererRequestedPriority() {
        return getObject().getRendererRequestedPriority();
    }

    public Object getSafeBrowsingPrivacyPolicyUrl() {
        return WebView.getSafeBrowsingPrivacyPolicyUrl();
    }

    public String getTitle() {
        return getObject().getTitle();
    }

    public String getUrl() {
        return getObject().getUrl();
    }

    public Object getWebChromeClient() {
        // When the feature is supported, WebViewCompat reads the client actually installed.
        // Otherwise the cached field is returned, which only knows about clients set through this
        // class.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT)) {
           return WebViewCompat.getWebChromeClient(getObject());
        }
        else {
            return mChrome;
        }
    }

    public void setWebChromeClient(Object webChromeClient) {
        // Both branches store and install the argument, so null clears the chrome client.
        if (webChromeClient!=null) {
            mChrome = (WebChromeClient)webChromeClient;
            getObject().setWebChromeClient(mChrome);
        }
        else {
            mChrome = null;
            getObject().setWebChromeClient(mChrome);
        }
    }

    public Object getWebViewClient() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
            return WebViewCompat.getWebViewClient(getObject());
        }
        else {
            return mClient;
        }
    }

    public void setWebViewClient(Object webViewClient) {
        if (webViewClient!=null) {
            mClient = (WebViewClient) webViewClient;
            getObject().setWebViewClient(mClient);
        }
        else {
            // Unlike the chrome client, a null argument installs a new default WebViewClient
            // rather than clearing the client.
            mClient = new WebViewClient();
            getObject().setWebViewClient(mClient);
        }
    }

    public Object getDownloadListener() {
        return mDownloadListener;
    }

    public void setDownloadListener(Object listener) {
        // Null removes the listener. Any other object must be a DownloadListener, or the cast
        // throws.
        mDownloadListener = (DownloadListener)listener;
        getObject().setDownloadListener(mDownloadListener);
    }

    public void GoBack() {
        // Back navigation works on the overlay stack first. The top child goes back in its own
        // history if it can; otherwise it is taken off the stack, removed from its parent and
        // destroyed. Only when no overlays remain does the main WebView go back. Example: with one
        // child that has no history, the first GoBack closes the child and the second goes back in
        // the main view.
        if (childWebViews.size()>0) {
            WebView last = childWebViews.get(childWebViews.size() - 1);
            if (last.canGoBack()) {
                last.goBack();
            }
            else {
                childWebViews.remove(last);
                ViewGroup vg = (ViewGroup)last.getParent();
                vg.removeView(last);
                last.destroy();
            }
        }
        else {
            getObject().goBack();
        }
    }

    public void GoBackOrForward(int steps) {
        getObject().goBackOrForward(steps);
    }

    public void GoForward() {
        getObject().goForward();
    }

    public void InvokeZoomPicker() {
        getObject().invokeZoomPicker();
    }

    public void LoadData(String data, String mimeType, String encoding) {
        getObject().loadData(data, mimeType, encoding);

    }

    public void LoadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        getObject().loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void LoadHTMLString(String html) {
        getObject().loadDataWithBaseURL("file:///", html, "text/html", "UTF8", null);
    }

    public void LoadUrl(String url) {
        getObject().loadUrl(url);
    }

    public void LoadUrl2(String url, Map additionalHttpHeaders) {
        // Copies the B4A Map into a HashMap, key by key. A null or uninitialized Map sends no
        // extra headers. Keys or values that are not Strings make the casts throw.
        java.util.Map<String, String> headers = null;
        if (additionalHttpHeaders!=null && additionalHttpHeaders.getObjectOrNull()!=null) {
            headers = new HashMap<String, String>(additionalHttpHeaders.getSize());
            for(int i = 0; i < additionalHttpHeaders.getSize(); i++) {
                headers.put((String) additionalHttpHeaders.GetKeyAt(i), (String) additionalHttpHeaders.GetValueAt(i));
            }
        }
        getObject().loadUrl(url, headers);
    }

    public void Pause() {
        getObject().onPause();
    }

    public void Resume() {
        getObject().onResume();
    }

    public boolean PageDown(boolean bottom) {
        return getObject().pageDown(bottom);
    }

    public boolean PageUp(boolean top) {
        return getObject().pageUp(top);
    }

    public void PauseTimers() {
        getObject().pauseTimers();
    }

    public void PostUrl(String url, byte[] post) {
        getObject().postUrl(url, post);
    }

    public void Print(String jobName) {
        PrintManager printManager =  (PrintManager)mBa.context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = null;
        // Uses the named adapter on API 21 and later and the no-argument one otherwise, then
        // prints under the job name with default PrintAttributes.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = getObject().createPrintDocumentAdapter(jobName);
        }
        else {
            printAdapter = getObject().createPrintDocumentAdapter();
        }
        PrintAttributes attributes = new PrintAttributes.Builder().build();
        printManager.print(jobName, printAdapter, attributes);
    }

    public void Reload() {
        getObject().reload();
    }

    public void RemoveJavascriptInterface(String name) {
        getObject().removeJavascriptInterface(name);
    }

    public void ResumeTimers() {
        getObject().resumeTimers();
    }

    public void SaveWebArchive(String filename) {
        getObject().saveWebArchive(filename);
    }

    public void setInitialScale(int initialScale) {
        getObject().setInitialScale(initialScale);
    }

    public void setNetworkAvailable(boolean networkUp) {
        getObject().setNetworkAvailable(networkUp);
    }

    /**
     * @param overScrollMode one of the OVER_SCROLL_ constants
     */
    public void setOverScrollMode(int overScrollMode) {
        getObject().setOverScrollMode(overScrollMode);
    }

    public int getOverScrollMode() {
        return getObject().getOverScrollMode();
    }

    public void SetRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {
        getObject().setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible);
    }

    /**
     * @param scrollBarStyle must be SCROLLBARS_INSIDE_INSET or SCROLLBARS_INSIDE_OVERLAY or SCROLLBARS_OUTSIDE_INSET or SCROLLBARS_OUTSIDE_OVERLAY
     */
    public void setScrollBarStyle(int scrollBarStyle) {
        getObject().setScrollBarStyle(scrollBarStyle);
    }

    public int getScrollBarStyle() {
        return getObject().getScrollBarStyle();
    }

    public void StopLoading() {
        getObject().stopLoading();
    }

    public void ZoomBy(float factor) {
        getObject().zoomBy(factor);
    }

    public boolean ZoomIn() {
        return getObject().zoomIn();
    }

    public boolean ZoomOut() {
        return getObject().zoomOut();
    }

}
