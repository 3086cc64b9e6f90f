// The app's start under Robolectric, as Android starts it from its launcher: the real MainActivity,
// Bridge and plugins. Then each line of the file -Dinput names is played (see README.md) and every
// reply and event that reaches the web layer is printed.
package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    Phone phone = new Phone();
    int shown = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
      String[] w = line.trim().split("\\s+");
      if (w[0].isEmpty() || w[0].startsWith("#")) continue;
      System.out.println("> " + line.trim());
      switch (w[0]) {
        case "wait":
          phone.advance(Duration.parse("PT" + w[1].toUpperCase()));
          break;
        case "boot": phone.boot(); break;
        case "allow-location": phone.allowLocation(); break;
        case "fix": phone.fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Float.parseFloat(w[3])); break;
        case "account": phone.addGoogleAccount(w[1]); break;
        case "tag": phone.touch(phone.tag(w[1], w.length > 2 ? w[2] : null)); break;
        case "launch-tag": phone.ndefDiscovered(phone.tag(w[1], w[2])); break;
        case "tap": phone.tapNotification(); break;
        default:
          JSONObject call = new JSONObject(line);
          String id = phone.post(call.getString("pluginId"), call.getString("methodName"),
              call.optJSONObject("options") == null ? "{}" : call.getJSONObject("options").toString());
          phone.until(() -> phone.out.stream().anyMatch(o -> id.equals(o.optString("callbackId"))), 2000);
      }
      phone.until(() -> false, 300); // what other threads do in the meantime
      for (; shown < phone.out.size(); shown++) System.out.println("< " + phone.out.get(shown));
    }
  }
}
