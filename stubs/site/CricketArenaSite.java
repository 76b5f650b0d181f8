/*
 * Stand-in of the game's website, https://cricket-arena.example/, for the tests and the start
 * command: the game's server is not rebuilt. An HTTPS server on 127.0.0.1 port 443 (the hosts file
 * that the build writes points the site's name there) that serves files from a folder, by default
 * stubs/www, or the one that the setting site.dir names at the time of the request; the API's .php
 * paths answer GET and POST with a JSON echo of the request. Its key is the certificate that the
 * build makes, the same file that the app's JVM trusts (javax.net.ssl.trustStore).
 */
package site;

import static org.json.JSONObject.quote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CricketArenaSite {
  private CricketArenaSite() {}

  public static HttpsServer start() throws Exception {
    final char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(input, password);
    }
    final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    final SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", CricketArenaSite::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    int status = 200;
    byte[] body;
    if (path.endsWith(".php")) {
      final StringBuilder headers = new StringBuilder();
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
        headers.append(headers.length() == 0 ? "" : ",").append(quote(header.getKey())).append(':')
            .append(quote(String.join(", ", header.getValue())));
      final String query = exchange.getRequestURI().getRawQuery();
      body = ("{\"method\":" + quote(exchange.getRequestMethod()) + ",\"path\":" + quote(path)
          + ",\"query\":" + (query == null ? "null" : quote(query)) + ",\"headers\":{" + headers
          + "},\"body\":" + quote(new String(exchange.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8)) + "}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
    } else {
      final Path root = Paths.get(System.getProperty("site.dir", "stubs/www")).toAbsolutePath().normalize();
      final Path file = root.resolve(path.substring(1)).normalize();
      if (file.startsWith(root) && Files.isRegularFile(file)) {
        body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", type(path));
      } else {
        status = 404;
        body = "Not found".getBytes(StandardCharsets.UTF_8);
      }
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  private static String type(String path) {
    final String name = path.toLowerCase();
    if (name.endsWith(".json")) return "application/json";
    if (name.endsWith(".webp")) return "image/webp";
    if (name.endsWith(".png")) return "image/png";
    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
    if (name.endsWith(".mp3")) return "audio/mpeg";
    return "application/octet-stream";
  }
}
