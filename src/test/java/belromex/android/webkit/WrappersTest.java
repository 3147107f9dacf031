/*
 * Robolectric tests of the helper wrappers: cookies, client-certificate requests, the file
 * chooser's answer and the asset loader. The class-wide SystemKeyStore shadow replaces KeyChain,
 * so only the alias "mine" yields a key, the shared KEY. Request plays a ClientCertRequest,
 * recording which answer came and on which thread, then releasing a latch; choose runs Proceed,
 * answers the chooser's intent through its response binder and waits for that answer.
 */
package belromex.android.webkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChainException;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import anywheresoftware.b4a.BA;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WrappersTest.SystemKeyStore.class)
public class WrappersTest {

    private Activity activity;
    private BA ba;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // The BA holds the activity, from which Proceed starts the chooser that choose reads back.
        ba = new BA(activity, this);
    }

    @Test
    public void cookiesAreStoredReadAndRemoved() {
        CookieManagerWrapper cookies = new CookieManagerWrapper();
        cookies.Initialize(new WebView(activity));
        cookies.SetCookie("https://example.com/", "a=1");
        cookies.SetCookie("https://example.com/", "b=2");
        // Two cookies set for one URL come back together as "a=1; b=2".
        assertEquals("a=1; b=2", cookies.GetCookie("https://example.com/"));
        assertTrue(cookies.HasCookies());
        // The case expects GetCookieInfo to give a wrapper with no object for this URL.
        assertNull(cookies.GetCookieInfo("https://example.com/").getObjectOrNull());
        cookies.RemoveAllCookies();
        assertFalse(cookies.HasCookies());

        cookies.setAcceptCookies(false);
        assertFalse(cookies.getAcceptCookies());
    }

    // The request that the platform would hand to a WebViewClient.
    static class Request extends ClientCertRequest {
        /**
         * Released by the first answer, so choose can wait for an answer given on another thread.
         */
        final CountDownLatch answered = new CountDownLatch(1);
        /**
         * Null until a case sets it, which makes getPrincipalsNames return null.
         */
        Principal[] principals;
        String answer;
        Thread answeredOn;

        @Override public String[] getKeyTypes() { return new String[] {"RSA"}; }
        @Override public Principal[] getPrincipals() { return principals; }
        @Override public String getHost() { return "example.com"; }
        @Override public int getPort() { return 8443; }
        /**
         * Counts as "proceed" only when handed the very KEY object that SystemKeyStore returns;
         * any other key records "wrong key".
         */
        @Override public void proceed(PrivateKey key, X509Certificate[] chain) { answer(key == KEY ? "proceed" : "wrong key"); }
        @Override public void ignore() { answer("ignore"); }
        @Override public void cancel() { answer("cancel"); }

        /**
         * Records the answer and its thread before releasing the latch, so a waiter after await
         * sees both.
         */
        private void answer(String what) {
            answer = what;
            answeredOn = Thread.currentThread();
            answered.countDown();
        }
    }

    @Test
    public void certificateRequestIsReadCancelledOrIgnored() {
        Request request = new Request();
        ClientCertRequestWrapper wrapper = new ClientCertRequestWrapper(request, ba);
        assertEquals("example.com", wrapper.getHost());
        assertEquals(8443, wrapper.getPort());
        assertArrayEquals(new String[] {"RSA"}, wrapper.getKeyTypes());
        assertNull(wrapper.getPrincipalsNames());
        request.principals = new Principal[] {new X500Principal("CN=b"), new X500Principal("CN=a")};
        // Names follow the request's principal order, not sorted.
        assertArrayEquals(new String[] {"CN=b", "CN=a"}, wrapper.getPrincipalsNames());

        wrapper.Cancel();
        assertEquals("cancel", request.answer);
        wrapper.Ignore();
        assertEquals("ignore", request.answer);
    }

    @Test
    public void proceedAnswersWithTheChosenAlias() throws Exception {
        Request chosen = choose("mine");
        assertEquals("proceed", chosen.answer);
        // The answer arrives on a different thread from the case's own.
        assertNotSame(Thread.currentThread(), chosen.answeredOn);
        // Choosing no alias cancels the request; an alias the key store lacks makes getPrivateKey
        // throw, and the request is ignored.
        assertEquals("cancel", choose(null).answer);
        assertEquals("ignore", choose("unknown").answer);
    }

    // Proceeds, then plays the system picker: the user chooses the alias, or none when null.
    private Request choose(String alias) throws Exception {
        Request request = new Request();
        new ClientCertRequestWrapper(request, ba).Proceed();
        // Proceed must have started the KeyChain chooser activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        // Answers as the system picker would, through the IKeyChainAliasCallback binder in the
        // intent's "response" extra.
        IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias(alias);
        // Waits up to five seconds for the answer from the other thread; the case fails if none
        // comes.
        assertTrue(request.answered.await(5, TimeUnit.SECONDS));
        return request;
    }

    /**
     * One shared instance, compared by identity in Request.proceed.
     */
    static final PrivateKey KEY = new PrivateKey() {
        @Override public String getAlgorithm() { return "RSA"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    };

    // Plays the system key store, which holds only the alias "mine".
    @Implements(android.security.KeyChain.class)
    public static class SystemKeyStore {
        @Implementation
        protected static PrivateKey getPrivateKey(Context context, String alias) throws KeyChainException {
            // Any alias but "mine", null included, throws KeyChainException.
            if (!"mine".equals(alias)) {
                throw new KeyChainException("no key for " + alias);
            }
            return KEY;
        }

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) {
            // An empty chain is enough, since Request.proceed checks only the key.
            return new X509Certificate[0];
        }
    }

    @Test
    public void fileChooserAnswerTakesNullAUriOrUris() {
        List<Uri[]> received = new ArrayList<>();
        ValueCallbackUriWrapper answer = new ValueCallbackUriWrapper(received::add);
        Uri one = Uri.parse("content://files/1");
        Uri[] two = {one, Uri.parse("content://files/2")};
        // OnReceiveValue takes Object: null goes through as null, a single Uri as a one-element
        // array and a Uri[] as that same array.
        answer.OnReceiveValue(null);
        answer.OnReceiveValue(one);
        answer.OnReceiveValue(two);
        // A String is rejected with IllegalArgumentException and nothing is delivered, so received
        // ends with three entries.
        assertThrows(IllegalArgumentException.class, () -> answer.OnReceiveValue("content://files/1"));
        assertEquals(3, received.size());
        assertNull(received.get(0));
        assertArrayEquals(new Uri[] {one}, received.get(1));
        assertSame(two, received.get(2));
    }

    @Test
    public void assetLoaderServesFilesUnderItsDomain() throws Exception {
        WebViewAssetLoaderWrapper loader = new WebViewAssetLoaderWrapper();
        // null, the text "null" and an empty string all fall back to the default domain
        // appassets.androidplatform.net.
        for (String domain : new String[] {null, "null", ""}) {
            loader.Initialize(domain);
            assertEquals("https://appassets.androidplatform.net/asset/", loader.AssetPathUrl);
            assertEquals("https://appassets.androidplatform.net/res/", loader.ResourcesPathUrl);
            assertEquals("https://appassets.androidplatform.net/internal/", loader.InternalPathUrl);
        }
        // A given domain replaces the host in all three path URLs.
        loader.Initialize("app.example");
        assertEquals("https://app.example/asset/", loader.AssetPathUrl);
        assertEquals("https://app.example/res/", loader.ResourcesPathUrl);
        assertEquals("https://app.example/internal/", loader.InternalPathUrl);

        byte[] page = "<p>hi</p>".getBytes(StandardCharsets.UTF_8);
        // The file goes into the app's files directory, which the internal path serves.
        Files.write(new File(activity.getFilesDir(), "page.html").toPath(), page);
        String url = loader.InternalPathUrl + "page.html";
        // ShouldInterceptRequest returns a wrapper and ShouldInterceptRequest2 the bare response;
        // both give text/html for the .html name and the file's bytes.
        for (WebResourceResponse response : new WebResourceResponse[] {
                loader.ShouldInterceptRequest(url).getObject(), (WebResourceResponse) loader.ShouldInterceptRequest2(url)}) {
            assertEquals("text/html", response.getMimeType());
            assertArrayEquals(page, response.getData().readAllBytes());
        }
        // A URL on another host is not served: the wrapper holds no response.
        assertNull(loader.ShouldInterceptRequest("https://other.example/internal/page.html").getObject());
    }
}
