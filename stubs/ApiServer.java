// Stand-in for the company's API that Uploader posts to, on this machine only:
//   java stubs/ApiServer.java PORT TOKEN
// It knows the token it was started with and each token it has issued since.
// POST /auth/refresh: 200 {"token": a new one}; POST /pings: each item needs an id, a ts, lat within
// ±90 and lng within ±180; the good ones are kept and printed, and the reply lists the ids accepted
// and rejected. An unknown token gets 401.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

  // The items are flat JSON objects: one pattern finds each, another each of its fields.
  private static final Pattern ITEM = Pattern.compile("\\{[^{}]*\\}");
  private static final Pattern FIELD =
      Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

  public final List<String> kept = new ArrayList<>();
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  public final HttpServer http;

  public ApiServer(int port, String token) throws IOException {
    tokens.add(token);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static void main(String[] args) throws IOException {
    new ApiServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("API en http://127.0.0.1:" + args[0]);
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
    String path = ex.getRequestURI().getPath();
    int code = 200;
    String out;
    if (!"POST".equals(ex.getRequestMethod())) {
      code = 405;
      out = "{}";
    } else if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
      code = 401;
      out = "{\"error\":\"token\"}";
    } else if (path.endsWith("/auth/refresh")) {
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      out = "{\"token\":\"" + token + "\"}";
    } else if (path.endsWith("/pings")) {
      List<String> accepted = new ArrayList<>(), rejected = new ArrayList<>();
      Matcher item = ITEM.matcher(body.substring(Math.max(0, body.indexOf('['))));
      while (item.find()) {
        Map<String, String> f = new HashMap<>();
        Matcher m = FIELD.matcher(item.group());
        while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        String id = f.get("id");
        if (id == null || id.isEmpty()) continue;
        boolean good = f.get("ts") != null && within(f.get("lat"), 90) && within(f.get("lng"), 180);
        (good ? accepted : rejected).add(id);
        if (good) {
          kept.add(item.group());
          System.out.println("ping " + item.group());
        }
      }
      out = "{\"accepted\":" + list(accepted) + ",\"rejected\":" + list(rejected) + "}";
    } else {
      code = 404;
      out = "{}";
    }
    byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(bytes);
    }
  }

  private static boolean within(String number, double limit) {
    try {
      return Math.abs(Double.parseDouble(number)) <= limit;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static String list(List<String> ids) {
    StringBuilder s = new StringBuilder("[");
    for (String id : ids) s.append(s.length() > 1 ? "," : "").append('"').append(id).append('"');
    return s.append(']').toString();
  }
}
