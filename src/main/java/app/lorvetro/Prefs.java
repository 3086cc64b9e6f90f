/*
 * Wraps one private SharedPreferences file and names its keys. shouldRun allows tracking only with
 * a saved token and API URL and no user pause, while msUntilWindow and intervalMs turn the stored
 * schedule into delays in milliseconds.
 */
package app.lorvetro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

// Estado persistente compartido entre UI y servicio.
final class Prefs {

  static final String TOKEN = "token";
  static final String TOKEN_AT = "tokenAt";
  static final String API = "apiUrl";
  static final String PAUSED = "paused"; // el usuario detuvo el rastreo
  static final String LIVE = "live";
  static final String WIN_DAYS = "winDays"; // ej. "1234567"
  static final String WIN_START = "winStart"; // minutos desde 00:00 (hora local)
  static final String WIN_END = "winEnd";
  static final String GEO_R = "geoR"; // cerco geográfico
  static final String GEO_NAME = "geoName";
  static final String LAST_INSIDE = "lastInside";
  static final String GEO_SINCE = "geoSince";
  static final String LAST_SENT = "lastSentAt";
  static final String LAST_FLUSH = "lastFlushAt";
  static final String LAST_ERROR = "lastError";
  static final String INTERVAL = "intervalMin";
  static final String LAST_CAPTURE = "lastCaptureAt";
  static final String GEO_LAT = "geoLat";
  static final String GEO_LNG = "geoLng";
  static final String NEEDS_LOGIN = "needsLogin";

  static SharedPreferences of(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences("lorvetro", Context.MODE_PRIVATE);
  }

  static boolean hasSession(Context ctx) {
    SharedPreferences p = of(ctx);
    // A session needs both the token and the API URL saved; if either is missing, there is no
    // session.
    return p.getString(TOKEN, null) != null && p.getString(API, null) != null;
  }

  static boolean shouldRun(Context ctx) {
    return hasSession(ctx) && !of(ctx).getBoolean(PAUSED, false);
  }

  // Milisegundos hasta la próxima apertura de la ventana horaria (0 = rastrear ya).
  static long msUntilWindow(Context ctx) {
    SharedPreferences p = of(ctx);
    String days = p.getString(WIN_DAYS, null);
    if (days == null || days.isEmpty()) return 0;
    // Without stored bounds the window spans the whole day, from minute 0 to minute 1440.
    int start = p.getInt(WIN_START, 0), end = p.getInt(WIN_END, 24 * 60);
    Calendar now = Calendar.getInstance();
    for (int i = 0; i < 8; i++) { // hoy + 1 semana como cota
      Calendar d = (Calendar) now.clone();
      d.add(Calendar.DAY_OF_MONTH, i);
      int iso = (d.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // 1=lunes … 7=domingo
      if (days.indexOf(Character.forDigit(iso, 10)) < 0) continue;
      d.set(Calendar.HOUR_OF_DAY, 0);
      d.set(Calendar.MINUTE, 0);
      d.set(Calendar.SECOND, 0);
      d.set(Calendar.MILLISECOND, 0);
      long from = d.getTimeInMillis() + start * 60000L;
      long to = d.getTimeInMillis() + end * 60000L;
      long ms = now.getTimeInMillis();
      // Example: days "12345", start 540, end 1020, now Saturday 10:00. Saturday and Sunday are
      // skipped, and Monday gives from = Monday 09:00, so the result is 47 hours. On a Wednesday
      // at 12:00, ms lies between from and to, giving 0; at 18:00 Wednesday is passed over for
      // Thursday.
      if (ms < to) return Math.max(0, ms < from ? from - ms : 0);
    }
    // Reached when none of the next eight days is listed in the string, for example when it holds
    // no digit from 1 to 7.
    return 60 * 60000L; // sin ventanas válidas: reintentar en una hora
  }

  static long intervalMs(Context ctx) {
    // Stored values below 5 minutes are raised to 5, and the default is 30: a stored 2 yields
    // 300000 ms, and no stored value yields 1800000 ms.
    return Math.max(5, of(ctx).getInt(INTERVAL, 30)) * 60000L;
  }

  private Prefs() {}
}
