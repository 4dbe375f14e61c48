/*
 * Stand-in for the app's own HTTP APIs, which cannot be reached from this machine: the reply API,
 * the task-alarm API and the feedback upload URL. A small local server (JDK com.sun.net.httpserver)
 * that does the checks those APIs make and records every request it receives. Point the app at it
 * with the system property prirora.api.origin set to origin().
 */
package com.prirora.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApiStubServer implements AutoCloseable {

  /** One request as received: its path, and its body as text (JSON) or its length (upload). */
  public static final class Received {
    public final String path;
    public final String body;
    public final int status;

    Received(String path, String body, int status) {
      this.path = path;
      this.body = body;
      this.status = status;
    }

    @Override
    public String toString() {
      return status + " " + path + " " + body;
    }
  }

  public final List<Received> received = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public ApiStubServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The origin to set as prirora.api.origin. */
  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Where the page would send a session's take. */
  public String uploadUrl(String id) {
    return origin() + "/api/feedback/upload/" + id;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body;
    try (InputStream in = exchange.getRequestBody()) {
      body = in.readAllBytes();
    }
    int status;
    String shown;
    if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
      shown = "";
    } else if (path.startsWith("/api/feedback/upload/")) {
      status = body.length > 0 ? 200 : 400;
      shown = body.length + " bytes";
    } else {
      shown = new String(body, java.nio.charset.StandardCharsets.UTF_8);
      status = checkJson(path, shown);
    }
    received.add(new Received(path, shown, status));
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  private static int checkJson(String path, String body) {
    JSONObject json;
    try {
      json = new JSONObject(body);
    } catch (JSONException exc) {
      return 400;
    }
    switch (path) {
      case "/api/notifications/reply":
        return text(json, "replyToken").isEmpty() || text(json, "text").isEmpty() ? 400 : 200;
      case "/api/notifications/task-alarm":
        String action = text(json, "action");
        return text(json, "actionToken").isEmpty()
                || !("done".equals(action) || "snooze".equals(action))
            ? 400
            : 200;
      default:
        return 404;
    }
  }

  /** A field's text; "" when it is missing or null. */
  private static String text(JSONObject json, String key) {
    return json.isNull(key) ? "" : json.optString(key);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
