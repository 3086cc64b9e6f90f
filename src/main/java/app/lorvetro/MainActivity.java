/*
 * Hosts the Capacitor web app, registers its four native plugins before the bridge starts, and
 * hands both the launch intent and any later intent to Reminders.setPending.
 */
package app.lorvetro;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registrar los plugins ANTES de onCreate para que el bridge los vea.
    registerPlugin(TrackerPlugin.class);
    registerPlugin(NfcPlugin.class);
    registerPlugin(GoogleAuthPlugin.class);
    registerPlugin(RemindersPlugin.class);
    super.onCreate(savedInstanceState);
    Reminders.setPending(this, getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Covers intents delivered to the activity while it is already running.
    Reminders.setPending(this, intent);
  }
}
