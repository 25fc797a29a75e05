package wxservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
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
    String started = Service.RESOURCES.getString("owapi.version").replace("{0}", "");
    return Files.readAllLines(log.toPath()).stream().filter(line -> line.contains(started)).count();
  }

  @Test
  void runsTheStationFromStartAndServesTheSettingsAsJson() throws Exception {
    File csv = new File(Service.LOG_DIR, TODAY + ".csv");
    Station.bus("devices=2800000000000101", "2800000000000101.temperature=12.5");
    Station.settings("wxservice.administrator.key=secret", "wxservice.sensor.task.names=t",
        "t.classname=wxservice.sensor.task.Thermometer", "t.device.address=2800000000000101",
        "t.sampling.interval=100", "wxservice.formatter.task.names=csv",
        "csv.classname=wxservice.formatter.task.CSV", "csv.interval=300", "csv.temperature.task=t",
        "csv.temperature.data=csv.t");
    Files.deleteIfExists(csv.toPath());
    int port = Station.freePort();
    WxRes.main(new String[] {"http://localhost:" + port + "/"});
    // Rows come before any request.
    assertTrue(Station.await(() -> csv.exists() && csv.length() > 200));
    long started = starts();
    URL url = new URL("http://localhost:" + port + "/wxservice");
    String json = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(json.contains("{\"key\":\"wxservice.administrator.key\",\"value\":\"default\"}"), json);
    assertTrue(json.contains("{\"key\":\"csv.interval\",\"value\":\"300\"}"), json);
    url.openStream().close();
    // The requests are served by the station that started, not by new ones.
    assertEquals(started, starts());
  }

}
