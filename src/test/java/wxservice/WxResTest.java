/*
 * Starts the REST service through WxRes.main on a free port, with one thermometer task and one CSV
 * formatter. It then checks the operations over plain HTTP: the configuration as JSON key/value
 * objects with the administrator key masked, the log file list, one file's lines, the readings
 * after a time, and a PUT of new settings. The test counts start-up log lines before and after the
 * requests, to show that the requests are served by the station already running.
 */
package wxservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The REST web service, started as its main starts it.
 */
class WxResTest {

  private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

  private static long starts() throws IOException {
    File log = new File(Service.LOG_DIR, TODAY + ".txt");
    // Dropping the {0} placeholder leaves the fixed text of the start-up message, so the count is
    // of the log lines that carry that text.
    String started = Service.RESOURCES.getString("owapi.version").replace("{0}", "");
    return Files.readAllLines(log.toPath()).stream().filter(line -> line.contains(started)).count();
  }

  private static String get(String url) throws IOException {
    // openStream throws an IOException on an error status, so a failed request fails the test.
    return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void runsTheStationFromStartAndServesItsOperationsAsJson() throws Exception {
    File csv = new File(Service.LOG_DIR, TODAY + ".csv");
    Station.bus("devices=2800000000000101", "2800000000000101.temperature=12.5");
    Station.settings("wxservice.administrator.key=secret", "wxservice.sensor.task.names=t",
        "t.classname=wxservice.sensor.task.Thermometer", "t.device.address=2800000000000101",
        "t.sampling.interval=100", "wxservice.formatter.task.names=csv",
        "csv.classname=wxservice.formatter.task.CSV", "csv.interval=300", "csv.temperature.task=t",
        "csv.temperature.data=csv.t");
    // Deleting today's CSV file first means the wait below sees only this run's file. Its header
    // alone is 151 characters, so a length over 200 needs at least one data row.
    Files.deleteIfExists(csv.toPath());
    int port = Station.freePort();
    WxRes.main(new String[] {"http://localhost:" + port + "/"});
    // Rows come before any request.
    assertTrue(Station.await(() -> csv.exists() && csv.length() > 200));
    // Taken once the station runs, for comparison after the requests.
    long started = starts();
    String base = "http://localhost:" + port + "/wxservice";
    String json = get(base);
    assertTrue(json.contains("{\"key\":\"wxservice.administrator.key\",\"value\":\"default\"}"), json);
    assertTrue(json.contains("{\"key\":\"csv.interval\",\"value\":\"300\"}"), json);
    // The other operations: the log files, a file's lines, the readings after a time, and a
    // setting changed under the administrator key.
    assertTrue(get(base + "/files").contains("\"" + TODAY + ".csv,"));
    assertTrue(get(base + "/files/" + TODAY + ".csv").startsWith("[\"time,temperature,"));
    // time=0 asks for every reading, since every reading time is later than that.
    json = get(base + "/data?time=0");
    assertTrue(json.contains("\"name\":\"t.temperature\",\"value\":\"12.5\""), json);
    // The requests are served by the station that started, not by new ones.
    assertEquals(started, starts());
    HttpURLConnection put = (HttpURLConnection) new URL(base).openConnection();
    put.setRequestMethod("PUT");
    put.setRequestProperty("Content-Type", "application/json");
    put.setDoOutput(true);
    put.getOutputStream().write(("[{\"key\":\"wxservice.administrator.key\",\"value\":\"secret\"},"
        + "{\"key\":\"csv.interval\",\"value\":\"400\"}]").getBytes(StandardCharsets.UTF_8));
    // 204 means the update was accepted with no body. The key in the payload matches the one in
    // the settings file.
    assertEquals(204, put.getResponseCode());
    assertTrue(get(base).contains("{\"key\":\"csv.interval\",\"value\":\"400\"}"));
  }

}
