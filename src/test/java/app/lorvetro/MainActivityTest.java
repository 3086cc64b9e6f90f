/*
 * Starts the app through Phone and sends one call to each plugin, to show that all four are
 * registered and answer over the bridge.
 */
package app.lorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsFromLauncherAndEachPluginAnswersThroughTheBridge() throws Exception {
    Phone phone = new Phone();
    assertEquals("app.lorvetro", phone.activity().getPackageName());
    JSONObject r = phone.call("Nfc", "status", "{}");
    assertTrue(r.getBoolean("success"));
    // Under Robolectric the device reports NFC hardware, so supported is true.
    assertTrue(r.getJSONObject("data").getBoolean("supported"));
    assertTrue(phone.call("Tracker", "status", "{}").getBoolean("success"));
    assertTrue(phone.call("Reminders", "pending", "{}").getBoolean("success"));
    // A validation error from GoogleAuth itself shows the call reached that plugin.
    assertEquals("clientId requerido", phone.call("GoogleAuth", "signIn", "{}")
        .getJSONObject("error").getString("message"));
  }
}
