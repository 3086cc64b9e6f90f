// Stand-in for the sign-in service behind Android's CredentialManager, empty under Robolectric: it
// signs in the device's Google account (AccountManager, type com.google) with a Google ID token
// credential, or answers TYPE_NO_CREDENTIAL when there is none.
package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowCredentialManager {

  /** The next answer instead of the account's: a Credential or a GetCredentialException (the user's cancel). */
  public static Object next;

  @Implementation
  protected void getCredential(Context ctx, GetCredentialRequest request, CancellationSignal cancel,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
    // The cancellation signal is ignored and no account picker is shown: the first com.google
    // account signs in at once, where the real service lets the user choose.
    Object answer = next != null ? next : signIn(ctx, request);
    next = null;
    executor.execute(() -> {
      if (answer instanceof GetCredentialException) receiver.onError((GetCredentialException) answer);
      else receiver.onResult(new GetCredentialResponse((Credential) answer));
    });
  }

  private static Object signIn(Context ctx, GetCredentialRequest request) {
    Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
    if (accounts.length == 0) {
      return new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
          "No hay una cuenta de Google en el teléfono");
    }
    String clientId = request.getCredentialOptions().get(0).getCredentialRetrievalData()
        .getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID");
    String claims = new JSONObject(java.util.Map.of("aud", clientId, "email", accounts[0].name)).toString();
    // An unsigned token in the JWT form: header.claims.
    String token = b64("{\"alg\":\"none\"}") + "." + b64(claims) + ".";
    GoogleIdTokenCredential tok = new GoogleIdTokenCredential.Builder()
        .setId(accounts[0].name).setIdToken(token).build();
    return new Credential(tok.getType(), tok.getData());
  }

  private static String b64(String s) {
    return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
