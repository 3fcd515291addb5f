// Stand-in for the station API and the image server that the services call (the radio state's
// apiEntrance and imagesServer), which can't be had here. A small HTTP server on loopback that
// answers from its own data file, stations.json, per station id:
//   GET  <base>/api?...&a=R&id=X        the station's record (i, n, s, shq, br, brHQ, rno, u, lv, sl2x, sl4x)
//   GET  <base>/api?...&a=RNO&idradio=X the station's current {s, a}
//   POST <base>/api  a=RPR / a=SRU      the report is recorded and printed
//   GET  <base>/images/X/s1x.png?v=...  (s2x, s4x) the logo image, logo.png
// An unknown id is not found. Every request is kept in `requests`, with its hl header.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStandIn implements AutoCloseable {
  private static final Path DATA = Path.of("stubs/server/api");

  /** Each request as "METHOD path?query body | hl=value", in the order received. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  public final String base;
  private final HttpServer server;
  private final JSONObject stations;
  private final byte[] logo;

  public ApiStandIn() throws IOException, JSONException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    stations = new JSONObject(Files.readString(DATA.resolve("stations.json")).replace("{base}", base));
    logo = Files.readAllBytes(DATA.resolve("logo.png"));
    server.createContext("/api", this::api);
    server.createContext("/images/", this::image);
    server.start();
  }

  public String apiEntrance() {
    return base + "/api";
  }

  public String imagesServer() {
    return base + "/images/";
  }

  /** The requests received so far whose text holds the given part. */
  public List<String> requests(String part) {
    List<String> found = new ArrayList<>();
    synchronized (requests) {
      for (String request : requests) {
        if (request.contains(part)) found.add(request);
      }
    }
    return found;
  }

  private void api(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> query = parse("POST".equals(exchange.getRequestMethod()) ? body : exchange.getRequestURI().getRawQuery());
    record(exchange, body);
    try {
      String action = query.getOrDefault("a", "");
      if ("POST".equals(exchange.getRequestMethod())) {
        System.out.println("API stand-in: report " + body);
        send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
      } else if ("R".equals(action) && stations.has(query.getOrDefault("id", ""))) {
        JSONObject record = new JSONObject(stations.getJSONObject(query.get("id")).toString());
        record.remove("now");
        send(exchange, 200, record.toString().getBytes(StandardCharsets.UTF_8));
      } else if ("RNO".equals(action) && stations.has(query.getOrDefault("idradio", ""))) {
        send(exchange, 200, stations.getJSONObject(query.get("idradio")).getJSONObject("now").toString().getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 404, new byte[0]);
      }
    } catch (JSONException e) {
      send(exchange, 500, new byte[0]);
    }
  }

  private void image(HttpExchange exchange) throws IOException {
    record(exchange, "");
    String[] parts = exchange.getRequestURI().getPath().split("/");
    boolean known = parts.length == 4 && stations.has(parts[2]) && parts[3].matches("s[124]x\\.png");
    send(exchange, known ? 200 : 404, known ? logo : new byte[0]);
  }

  private void record(HttpExchange exchange, String body) {
    String query = exchange.getRequestURI().getRawQuery();
    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query)
        + (body.isEmpty() ? "" : " " + body) + " | hl=" + exchange.getRequestHeaders().getFirst("hl"));
  }

  private static Map<String, String> parse(String text) {
    Map<String, String> values = new HashMap<>();
    if (text == null) return values;
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return values;
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
