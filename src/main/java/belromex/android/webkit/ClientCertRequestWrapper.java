package belromex.android.webkit;

import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.webkit.ClientCertRequest;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Wraps a ClientCertRequest for B4A. Only the two-argument constructor sets mBa, and Proceed needs
 * mBa to show the picker.
 */
@BA.ShortName("ClientCertRequest")
public class ClientCertRequestWrapper extends AbsObjectWrapper<ClientCertRequest> {

    private BA mBa;
    private int mTaskId;

    public ClientCertRequestWrapper() {
    }

    public ClientCertRequestWrapper(ClientCertRequest request, BA ba) {
        mBa = ba;
        mTaskId = 0;
        setObject(request);
    }


    /**
     * <p>Cancel this request.</p>
     * <p>Cancel this request and let the WebView invoke {@link WebViewClient#onReceivedError onReceivedError()}
     * with {@link WebViewClient#ERROR_FAILED_SSL_HANDSHAKE ERROR_FAILED_SSL_HANDSHAKE}. This request is cancelled only
     * if it is in a paused state, otherwise it is ignored.</p>
     */
    public void Cancel() {
        getObject().cancel();
    }

    /**
     * Returns the host the SSL client certificate request was sent to.
     */
    public String getHost() {
        return getObject().getHost();
    }

    /**
     * Returns the acceptable types of asymmetric keys as an array or {@code null} if it was not defined or an error occured.
    */
    public String[] getKeyTypes() {
        return getObject().getKeyTypes();
    }

    /**
     * Returns the port.
     */
    public int getPort() {
        return getObject().getPort();
    }

    /**
     * Returns the acceptable certificate issuers for the certificate matching the private key as an array of String or {@code null} if it was not defined or an error occured.
    */
    public String[] getPrincipalsNames() {
        // Converts each issuer Principal to its name in the same order. A null array stays null,
        // and an empty array gives an empty array.
        Principal[] principals = getObject().getPrincipals();
        if (principals!=null) {
            String[] result = new String[principals.length];
            for (int i = 0; i < principals.length; i++) {
                result[i] = principals[i].getName();
            }
            return result;
        }
        else {
            return null;
        }
    }

    /**
     * <p>Ignore this request.</p>
     * <p>Ignore (reject) the client certificate request. The underlying connection is cancelled after the
     * call from a WebViewClient's {@link WebViewClient#onReceivedClientCertRequest onReceivedClientCertRequest}
     * returns and the WebView invokes {@link WebViewClient#onReceivedError onReceivedError()}
     * with {@link WebViewClient#ERROR_FAILED_SSL_HANDSHAKE ERROR_FAILED_SSL_HANDSHAKE}.</p>
     * <p>This request must not be used during or after this method is called.</p>
     */
    public void Ignore() {
        getObject().ignore();
    }


    /**
     * <p>Lets the user choose a client certificate and proceeds with its private key and certificate chain.
     * The request is cancelled when no certificate is chosen.</p>
    */
    public void Proceed() {
        // Opens the system certificate picker from the current activity. It passes the request's
        // key types, issuers, host and port so the picker can narrow and preselect its choices.
        // The final null means no alias is preselected.
        KeyChain.choosePrivateKeyAlias(mBa.activity, new KeyChainAliasCallback() {
                    @Override
                    public void alias(final String alias) {
                        // A null alias means the picker closed without a choice, so the request is
                        // cancelled.
                        if (alias != null) {
                            mProceed(alias);
                        }
                        else {
                            getObject().cancel();
                        }
                    }
                },
                getObject().getKeyTypes(),
                getObject().getPrincipals(),
                getObject().getHost(),
                getObject().getPort(),
                null);

    }


    // KeyChain lookups must not run on the main thread.
    private void mProceed(String alias) {
        // mTaskId starts at 0 and is incremented after each submit, so every lookup gets its own
        // task id.
        BA.submitRunnable(new Runnable() {
                              @Override
                              public void run() {
                                  try {
                                      PrivateKey privateKey = KeyChain.getPrivateKey(BA.applicationContext, alias);
                                      X509Certificate[] certificates = KeyChain.getCertificateChain(BA.applicationContext, alias);
                                      getObject().proceed(privateKey, certificates);
                                  } catch (InterruptedException | KeyChainException e) {
                                      getObject().ignore();
                                  }
                              }
                          },
                null,
                mTaskId++);
    }
}
