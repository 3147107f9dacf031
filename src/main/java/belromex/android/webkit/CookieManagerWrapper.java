/*
 * Wraps the process-wide CookieManager singleton for B4A, together with a WebView reference that
 * the third-party cookie calls need. Either the constructor that takes a WebView or Initialize
 * must run first, because both set the singleton as the wrapped object and store the WebView. Most
 * members forward directly to CookieManager. The removal calls pick older or newer platform
 * methods by API level, and GetCookieInfo depends on androidx feature detection.
 */
package belromex.android.webkit;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.CookieManagerCompat;
import androidx.webkit.WebViewFeature;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

@BA.ShortName("CookieManager")
/**
 Many methods require API >= 21 and need an WebView instance to set cookie for current session.
 Be sure to set the instance of current WebView to the Initialize method if you need an API >= 21.
 */
public class CookieManagerWrapper extends AbsObjectWrapper<CookieManager> {
    /**
     * Read only by the third-party cookie setter and getter, because that setting is kept per
     * WebView rather than globally.
     */
    private WebView mWebView;

    public CookieManagerWrapper() {

    }

    public CookieManagerWrapper(WebView webView) {
        setObject(CookieManager.getInstance());
        mWebView = webView;
    }


    /**
     * The argument must be an android.webkit.WebView, or the cast throws ClassCastException.
     */
    public void Initialize(Object webView) {
        setObject(CookieManager.getInstance());
        mWebView = (WebView) webView;
    }


    public void setAcceptCookies(boolean value) {
        getObject().setAcceptCookie(value);
    }

    public boolean getAcceptCookies() {
        return getObject().acceptCookie();
    }

    /**
     * Static on CookieManager, so this setting applies to the whole process and not just to this
     * wrapper.
     */
    public void setAcceptFileSchemeCookies(boolean value) {
        CookieManager.setAcceptFileSchemeCookies(value);
    }

    public boolean getAcceptFileSchemeCookies() {
        return CookieManager.allowFileSchemeCookies();
    }

    public void setAcceptThirdPartyCookies(boolean value) {
        getObject().setAcceptThirdPartyCookies(mWebView, value);
    }

    public boolean getAcceptThirdPartyCookies() {
       return getObject().acceptThirdPartyCookies(mWebView);
    }


    public void Flush() {
        getObject().flush();
    }

    public String GetCookie(String url) {
        return getObject().getCookie(url);
    }

    public List GetCookieInfo(String url) {
        List result = new List();
        // The B4A list is initialized and filled only when GET_COOKIE_INFO is supported and the
        // call returns a non-null list. Otherwise the same unfilled wrapper is returned.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_COOKIE_INFO)) {
            java.util.List<String> cookies = CookieManagerCompat.getCookieInfo(getObject(), url);
            if (cookies!=null) {
                result.Initialize();
                for (String cookie : cookies) {
                    result.Add(cookie);
                }
                return result;
            }
            else {
                return result;
            }
        }
        else {
            return result;
        }
    }

    public boolean HasCookies() {
        return getObject().hasCookies();
    }

    public void RemoveAllCookies() {
        // Below API 21 the older removeAllCookie is called. From API 21 removeAllCookies runs with
        // a null callback, so no completion result is delivered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getObject().removeAllCookie();
        }
        else {
            getObject().removeAllCookies(null);
        }
    }

    public void RemoveExpiredCookie() {
        getObject().removeExpiredCookie();
    }

    public void RemoveSessionCookies() {
        // Uses the same API 21 split as RemoveAllCookies, with a null callback on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getObject().removeSessionCookie();
        }
        else {
            getObject().removeSessionCookies(null);
        }
    }

    public void SetCookie(String url, String value) {
        getObject().setCookie(url, value);
    }
}
