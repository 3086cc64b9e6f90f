/*
 * Runs GoogleAuth.signIn through the Phone bridge under Robolectric. One test checks a successful
 * reply; the other checks the error message and code returned for each kind of refusal.
 * ShadowCredentialManager.next sets the credential or exception that the next sign-in will get.
 */
package app.lorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.ShadowCredentialManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthPluginTest {

  /**
   * JUnit makes a new instance for each test, so every test gets a fresh Phone with no accounts.
   */
  private final Phone phone = new Phone();

  private JSONObject signIn(String options) throws Exception {
    return phone.call("GoogleAuth", "signIn", options);
  }

  private void assertError(String message, String code, JSONObject r) throws Exception {
    assertEquals(message, r.getJSONObject("error").getString("message"));
    // optString with a null default lets a reply that has no code be compared with an expected
    // null.
    assertEquals(code, r.getJSONObject("error").optString("code", null));
  }

  @Test
  public void signInGivesTheTokenAndEmailOfThePhonesAccount() throws Exception {
    phone.addGoogleAccount("ana@example.com");
    JSONObject data = signIn("{\"clientId\":\"cid-1\"}").getJSONObject("data");
    assertEquals("ana@example.com", data.getString("email"));
    // The idToken has three parts separated by dots. The middle part is base64url-encoded JSON
    // claims, and the test checks that its aud is the clientId that was passed in.
    String claims = new String(Base64.getUrlDecoder().decode(data.getString("idToken").split("\\.")[1]),
        StandardCharsets.UTF_8);
    assertTrue(claims, claims.contains("\"aud\":\"cid-1\""));
  }

  @Test
  public void refusalsAreRejected() throws Exception {
    assertError("clientId requerido", null, signIn("{}"));
    // An empty clientId is refused just like a missing one.
    assertError("clientId requerido", null, signIn("{\"clientId\":\"\"}"));
    // No Google account has been added in this test, so the request finds no credential.
    assertError("No hay una cuenta de Google en el teléfono", "NoCredentialException",
        signIn("{\"clientId\":\"cid\"}"));
    // A user cancel is reported with the message "cancelled" and the code
    // GetCredentialCancellationException.
    ShadowCredentialManager.next = new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "x");
    assertError("cancelled", "GetCredentialCancellationException", signIn("{\"clientId\":\"cid\"}"));
    // A credential of a type the plugin does not recognise gives its own message and no code.
    ShadowCredentialManager.next = new Credential("com.example.OTHER", new Bundle());
    assertError("Respuesta de Google no reconocida", null, signIn("{\"clientId\":\"cid\"}"));
  }
}
