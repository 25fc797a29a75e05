/*
 * Runs one Service with six sensor tasks on a bus written by the test and four formatters, whose
 * output goes to the test's own servers: a line-based TCP server for APRS and an HTTP server for
 * the WeatherBug and Wunderground uploads. Setup happens once in start(), so every test watches
 * the same running service and waits for its output. The bus values fix the readings at 20 degrees
 * Celsius, Vad 2.5 V at Vdd 5 V, a barometer voltage of 4.5 V, a steady rain counter and a vane at
 * 90 degrees, and the tests turn these into expected strings.
 */
package wxservice.formatter.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wxservice.Service;
import wxservice.Station;

/**
 * The CSV, APRS, WeatherBug and Wunderground formatters through one Service, with sensor tasks on
 * a bus of the test's own and servers of the test's own.
 */
class FormattersTest {

  /** Each APRS connection: the login line, then the packet line or null where none came. */
  private static final BlockingQueue<String[]> APRS = new LinkedBlockingQueue<>();
  /**
   * Holds the request URI of every HTTP upload. Handler threads add to it while tests read it, so
   * both sides lock on the list.
   */
  private static final List<String> UPLOADS = new ArrayList<>();
  /**
   * The word the APRS server answers each login with. It is volatile because tests set it while
   * the server thread reads it.
   */
  private static volatile String loginAnswer = "verified";
  private static final File CSV_FILE =
      new File(Service.LOG_DIR, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".csv");

  @BeforeAll
  static void start() throws Exception {
    ServerSocket aprs = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread server = new Thread(() -> {
      while (true) {
        try (Socket socket = aprs.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
          // Connections are served one at a time: a greeting, the login line, a logresp line
          // carrying loginAnswer, the packet line, and a closing line. readLine gives null when
          // the client closes without sending a packet, which is how a stopped send shows up.
          out.print("# test server\r\n");
          out.flush();
          String login = in.readLine();
          out.print("# logresp N0CALL " + loginAnswer + "\r\n");
          out.flush();
          String packet = in.readLine();
          out.print("# thanks\r\n");
          out.flush();
          // Stored as the answer given, the login line and the packet line, in that order.
          APRS.add(new String[] {loginAnswer, login, packet});
        } catch (Exception closed) {
          return;
        }
      }
    });
    // Runs as a daemon so the endless accept loop does not keep the JVM alive after the tests.
    server.setDaemon(true);
    server.start();
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", exchange -> {
      synchronized (UPLOADS) {
        UPLOADS.add(exchange.getRequestURI().toString());
      }
      // Every request gets status 200 and the body success, whatever its path.
      byte[] answer = "success\n".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(answer);
      }
    });
    http.start();
    String upload = "http://localhost:" + http.getAddress().getPort();

    // The settings below map the devices to a thermometer, a hygrometer and a barometer device
    // with temperature and voltage readings, an anemometer counter rising at 1000 a second, a rain
    // counter fixed at 100 so the rain figures are zero, and a four-voltage vane.
    Station.bus(
        "devices=2800000000000101;2600000000000401;2600000000000402;1D00000000000201;1D00000000000202;"
            + "2000000000000301",
        "2800000000000101.temperature=20.0",
        "2600000000000401.temperature=20.0", "2600000000000401.voltage.0=5.0",
        "2600000000000401.voltage.1=2.5", "2600000000000401.voltage.2=0.3",
        "2600000000000402.temperature=20.0", "2600000000000402.voltage.0=5.0",
        "2600000000000402.voltage.1=4.5",
        "1D00000000000201.counter.14=0", "1D00000000000201.counter.14.rate=1000",
        "1D00000000000202.counter.14=100",
        // D, C, B near 5 V and A near 2.5 V: pattern 0002, point 4 (90 degrees).
        "2000000000000301.voltage.0=2.5", "2000000000000301.voltage.1=4.6",
        "2000000000000301.voltage.2=4.6", "2000000000000301.voltage.3=4.6");
    // The counter tasks sample every 200 ms and the other tasks every 100 ms, and every formatter
    // runs every 500 ms. The passwords hold an ampersand so the tests can check that it is escaped
    // as %26.
    List<String> settings = new ArrayList<>(List.of(
        "wxservice.sensor.task.names=thermometer;hygrometer;barometer;anemometer;rain;vane",
        "thermometer.classname=wxservice.sensor.task.Thermometer",
        "thermometer.device.address=2800000000000101",
        "thermometer.sampling.interval=100",
        "hygrometer.classname=wxservice.sensor.task.Hygrometer",
        "hygrometer.device.address=2600000000000401",
        "hygrometer.sampling.interval=100",
        "barometer.classname=wxservice.sensor.task.Barometer2438",
        "barometer.device.address=2600000000000402",
        "barometer.device.units=33.8639",
        "barometer.sampling.interval=100",
        "anemometer.classname=wxservice.sensor.task.Anemometer",
        "anemometer.device.address=1D00000000000201",
        "anemometer.sampling.interval=200",
        "anemometer.calibration.speed=0.0;1.0",
        "rain.classname=wxservice.sensor.task.Precipitation",
        "rain.device.address=1D00000000000202",
        "rain.sampling.interval=200",
        "vane.classname=wxservice.sensor.task.WindVane",
        "vane.device.address=2000000000000301",
        "vane.sampling.interval=100",
        "wxservice.formatter.task.names=csv;aprs;weatherbug;wunderground",
        "csv.classname=wxservice.formatter.task.CSV",
        "csv.interval=500",
        "csv.temperature.task=thermometer",
        "csv.temperature.data=csv.temperature",
        "csv.humidity.task=hygrometer",
        "csv.humidity.data=csv.humidity",
        "aprs.classname=wxservice.formatter.task.APRS",
        "aprs.interval=500",
        "aprs.address=localhost:" + aprs.getLocalPort(),
        "aprs.station.id=N0CALL",
        "aprs.password=12345",
        "aprs.error.responses=unverified",
        "aprs.latitude=4903.50N",
        "aprs.longitude=07201.75W",
        "weatherbug.classname=wxservice.formatter.task.WeatherBug",
        "weatherbug.interval=500",
        "weatherbug.url=" + upload + "/livedata",
        "weatherbug.station.id=p12345",
        "weatherbug.station.number=42",
        "weatherbug.password=key&123",
        "wunderground.classname=wxservice.formatter.task.Wunderground",
        "wunderground.interval=500",
        "wunderground.url=" + upload + "/update",
        "wunderground.station.id=KSTATION1",
        "wunderground.password=pass&123",
        "wunderground.rapid.fire=true"));
    // Each formatter reads the same readings: Fahrenheit, percent, and pressure in its own unit.
    String[][] readings = {{"temperature", "thermometer"}, {"humidity", "hygrometer"},
        {"air.pressure", "barometer"}, {"wind.speed", "anemometer"}, {"wind.direction", "vane"},
        {"rainfall.rate", "rain"}, {"rainfall.total", "rain"}};
    // Each of the three formatters gets 7 task/data pairs and three scale settings. Temperature
    // times 1.8 plus 32 turns 20 into 68, and wind speed is scaled by 0.1.
    for (String formatter : new String[] {"aprs", "weatherbug", "wunderground"}) {
      for (String[] reading : readings) {
        settings.add(formatter + "." + reading[0] + ".task=" + reading[1]);
        settings.add(formatter + "." + reading[0] + ".data=" + formatter + "." + reading[0]);
      }
      settings.addAll(List.of(
          formatter + ".temperature.scale=1.8",
          formatter + ".temperature.offset=32",
          formatter + ".wind.speed.scale=0.1"));
    }
    // APRS alone scales pressure by 10, as the expected pressure in the packet test does.
    settings.add("aprs.air.pressure.scale=10");
    Station.settings(settings.toArray(new String[0]));
    // Removed before the service starts, so the file's first line is the header this run writes.
    Files.deleteIfExists(CSV_FILE.toPath());
    // The service is not kept: its tasks go on running, and the tests only watch their output.
    new Service(false);
  }

  /** The humidity the hygrometer computes from Vad 2.5 V at Vdd 5 V and 20 degrees Celsius. */
  private static double humidity() {
    // Worked through: (0.5 - 0.16) / 0.0062 is about 54.84, the bracket is 0.98192, and the
    // product is about 53.85. That value appears as 53.8 in the CSV row, 54 once rounded in the
    // uploads, and 53 once truncated in the APRS packet.
    return (2.5 / 5.0 - 0.16) / 0.0062 * (-30.7e-6 * 400 + 4.61e-3 * 20 + 0.902);
  }

  private static String upload(String path) throws InterruptedException {
    String[] found = new String[1];
    Station.await(() -> {
      synchronized (UPLOADS) {
        // Any upload without a humidity parameter is skipped.
        UPLOADS.stream().filter(uri -> uri.startsWith(path) && uri.contains("&humidity="))
            .findFirst().ifPresent(uri -> found[0] = uri);
      }
      return found[0] != null;
    });
    assertNotNull(found[0], path + " in " + UPLOADS);
    return found[0];
  }

  @Test
  void csvWritesTheHeaderThenRowsWithTheReadingsInTheirColumns() throws Exception {
    // Thirteen columns, as in the header, with no delimiter after the last.
    String expected = String.format(",20.0, --- , --- , --- ,%.1f, --- , --- , --- , --- , --- , --- , --- ", humidity());
    // After the time column the row holds temperature 20.0 in Celsius, since the CSV task has no
    // scale, then three empty columns, humidity 53.8 and seven more empty columns. Each empty
    // column is written as " --- ".
    assertTrue(Station.await(() -> {
      try {
        return Files.readAllLines(CSV_FILE.toPath()).stream().anyMatch(line -> line.endsWith(expected));
      } catch (java.io.IOException notYet) {
        return false;
      }
    }), expected);
    List<String> lines = Files.readAllLines(CSV_FILE.toPath());
    assertEquals("time,temperature,temperature1,temperature2,dew_point,humidity,wind_speed,wind_gust,"
        + "wind_direction,air_pressure,precip_accum,precip_rate,solar_intensity", lines.get(0));
    // The second line is the first data row, and it starts with a yyyy-MM-dd HH:mm:ss time.
    assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,.*"), lines.get(1));
  }

  /** Answers the logins so, and returns the first connection so answered that passes the test. */
  private static String[] aprs(String answer, Predicate<String[]> test) throws InterruptedException {
    loginAnswer = answer;
    String[] connection;
    // Connections answered before loginAnswer changed may still be queued, so a connection whose
    // stored answer differs, or that fails the test, is skipped. poll gives null after 30 s, which
    // fails the assertion.
    do {
      connection = APRS.poll(30, TimeUnit.SECONDS);
      assertNotNull(connection);
    } while (!answer.equals(connection[0]) || !test.test(connection));
    return connection;
  }

  @Test
  void aprsLogsInAndSendsTheWeatherPacket() throws Exception {
    // Waits for a packet that holds the h humidity field, skipping any connection that sent no
    // packet.
    String[] connection = aprs("verified", sent -> sent[2] != null && sent[2].contains("h"));
    assertEquals("user N0CALL pass 12345 vers WxService 1.0", connection[1]);
    // With the barometer at 4.5 V: 26.6485 + 0.6757 × 4.5 = 29.68915, times 33.8639 is about
    // 1005.39, and times the APRS scale 10 is about 10053.9. Rounded and zero-padded, that gives
    // 10054.
    String pressure = String.format("%05d", Math.round((26.6485 + 675.7e-3 * 4.5) * 33.8639 * 10));
    String packet = connection[2];
    // After the station, the path and a six-digit time ending in z come the position from the
    // settings, then direction 090, speed and gust, t068 for 68, the zero rain fields, h53 and the
    // pressure.
    assertTrue(packet.matches("N0CALL>APRS,TCPIP\\*:@\\d{6}z4903\\.50N/07201\\.75W_090/\\d{3}g\\d{3}"
        + "t068r000P000h" + (long) humidity() + "b" + pressure + "1\\.0"), packet);
    // 1000 counts a second over two magnets: 500 revolutions a second, times the speed scale 0.1.
    int wind = packet.indexOf("_090/") + 5;
    assertEquals(50, Integer.parseInt(packet.substring(wind, wind + 3)), 2);
  }

  @Test
  void aprsStopsTheSendOnAnErrorResponse() throws Exception {
    // With an unverified answer, which the settings list as an error response, the formatter must
    // close without sending a packet.
    assertNull(aprs("unverified", sent -> true)[2]);
    // Restored because the test order is not fixed, and the other APRS test needs verified logins.
    loginAnswer = "verified";
  }

  @Test
  void weatherBugGetsTheReadingsWithTheDaysHighAndLow() throws Exception {
    String uri = upload("/livedata");
    // key%26123 is the password key&123, escaped. dateutc must use + and %3a for the space and the
    // colons. tempfhi and tempflo equal 68.0 because the temperature never changes, and humidity
    // 54 is 53.85 rounded.
    assertTrue(uri.matches("/livedata\\?action=live&ID=p12345&Key=key%26123&Num=42&softwaretype=1\\.0&partnerID=1WIRE"
        + "&dateutc=\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3a\\d\\d%3a\\d\\d&tempf=68\\.0&tempfhi=68\\.0&tempflo=68\\.0"
        + "&baromin=.*&winddir=90&windspeedmph=.*&windgustmph=.*&humidity=" + Math.round(humidity())
        + "&rainin=0\\.00&dailyrainin=0\\.00"), uri);
  }

  @Test
  void wundergroundGetsTheReadingsInRapidFire() throws Exception {
    String uri = upload("/update");
    // Rapid fire adds realtime=1 and rtfreq=0.5, which is the 500 ms interval in seconds.
    assertTrue(uri.matches("/update\\?ID=KSTATION1&PASSWORD=pass%26123&softwaretype=1\\.0&action=updateraw"
        + "&realtime=1&rtfreq=0\\.5&dateutc=[^&]+&tempf=68\\.0&baromin=.*&winddir=90&windspeedmph=.*"
        + "&humidity=" + Math.round(humidity()) + "&rainin=0\\.00&dailyrainin=0\\.00"), uri);
  }

}
