/*
 * Exposes a Capacitor method, signIn, that asks the Android Credential Manager for a Sign in with
 * Google credential for the caller's clientId and returns its ID token and account email to
 * JavaScript. The request is built from the clientId and sent asynchronously, and the callback
 * resolves the call on success or rejects it on an unrecognized credential or any error.
 */
package app.lorvetro;

import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "GoogleAuth")
public class GoogleAuthPlugin extends Plugin {

  /**
   * Because the thread is single, callbacks from overlapping sign-ins run one after another, never
   * concurrently.
   */
  private final Executor callbacks = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void signIn(PluginCall call) {
    String clientId = call.getString("clientId");
    // A missing or empty clientId is rejected before any request is built.
    if (clientId == null || clientId.isEmpty()) { call.reject("clientId requerido"); return; }

    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).build();
    GetCredentialRequest request = new GetCredentialRequest.Builder()
        .addCredentialOption(option)
        .build();

    // The callback runs on the plugin's single-thread executor, not the UI thread; all signIn calls
    // share it.
    CredentialManager.create(getContext()).getCredentialAsync(
        getActivity(),
        request,
        new CancellationSignal(),
        callbacks,
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse result) {
            Credential cred = result.getCredential();
            // Only a custom credential of the Google ID token type is accepted; any other
            // credential type rejects the call.
            if (cred instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(cred.getType())) {
              GoogleIdTokenCredential tok = GoogleIdTokenCredential.createFrom(cred.getData());
              JSObject ret = new JSObject();
              ret.put("idToken", tok.getIdToken());
              ret.put("email", tok.getId());
              call.resolve(ret);
            } else {
              call.reject("Respuesta de Google no reconocida");
            }
          }

          @Override
          public void onError(GetCredentialException e) {
            // User dismissal becomes the message "cancelled" so JavaScript can tell it apart from
            // failures; String.valueOf turns a null exception message into the text "null", and
            // the exception's class name is passed as the error code.
            String code = e instanceof GetCredentialCancellationException ? "cancelled" : e.getMessage();
            call.reject(String.valueOf(code), e.getClass().getSimpleName());
          }
        }
    );
  }
}
