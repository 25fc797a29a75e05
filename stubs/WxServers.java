/*
 * Stand-in for the servers the formatter tasks send to, for runs on a machine that can't reach them:
 * an APRS-IS server (TCP) and the WeatherBug and Wunderground upload servers (HTTP GET). It prints
 * what it receives and forwards nothing. Runs with no build:
 *
 *   java stubs/WxServers.java <aprs port> <http port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WxServers {

  public static void main(String[] args) throws IOException {
    HttpServer http = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
    http.createContext("/", WxServers::upload);
    http.start();
    try (ServerSocket aprs = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
      System.out.println("APRS-IS on " + aprs.getLocalSocketAddress() + ", uploads on " + http.getAddress());
      while (true) {
        Socket socket = aprs.accept();
        new Thread(() -> aprs(socket)).start();
      }
    }
  }

  /** An upload: prints the path and the query's parameters, and answers whether it is accepted. */
  private static void upload(HttpExchange exchange) throws IOException {
    Map<String, String> parameters = new LinkedHashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] keyValue = pair.split("=", 2);
      parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
          keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
    }
    System.out.println("GET " + exchange.getRequestURI().getPath() + " " + parameters);
    boolean accepted = parameters.containsKey("ID")
        && (parameters.containsKey("PASSWORD") || parameters.containsKey("Key"));
    byte[] answer = (accepted ? "success\n" : "error: a station ID and a password or key are needed\n")
        .getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(answer);
    }
  }

  /** An APRS-IS connection: banner, login answer, then each packet line printed. */
  private static void aprs(Socket socket) {
    try (socket;
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.US_ASCII)) {
      out.print("# WxServers APRS-IS stand-in\r\n");
      out.flush();
      // user CALL pass CODE vers NAME VERSION
      String[] login = String.valueOf(in.readLine()).split(" ");
      if (login.length < 4 || !"user".equals(login[0]) || !"pass".equals(login[2])) {
        out.print("# invalid login\r\n");
        out.flush();
        return;
      }
      System.out.println("APRS login " + String.join(" ", login).replace(" " + login[3] + " ", " ***** "));
      out.print("# logresp " + login[1] + ("-1".equals(login[3]) ? " unverified" : " verified") + "\r\n");
      out.flush();
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        System.out.println("APRS " + line);
        // A server comment line, as the server's keep-alive, so the sender's read ends.
        out.print("# packet received\r\n");
        out.flush();
      }
    } catch (IOException failed) {
      System.out.println("APRS " + failed);
    }
  }

}
