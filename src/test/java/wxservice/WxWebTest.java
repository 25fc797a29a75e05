/*
 * Exercises the SOAP service in three ways. WxWeb.main publishes at a given address and answers
 * raw SOAP envelopes sent over HTTP. Both programs exit with the init-failed status when started
 * without an address. getSensorData, on a WxWeb built directly, returns the readings strictly
 * after a time, oldest first.
 */
package wxservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The SOAP web service, started as its main starts it.
 */
class WxWebTest {

  /**
   * Posts the body wrapped in a SOAP 1.1 envelope and returns the answer's text, whether it is a
   * result or a fault.
   */
  private static String soap(int port, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/wxservice").openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    try (OutputStream os = connection.getOutputStream()) {
      os.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body
          + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
    }
    // A fault comes with a non-200 status, on which HttpURLConnection's input stream throws, so
    // the error stream is read instead.
    boolean ok = connection.getResponseCode() == 200;
    return new String((ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(),
        StandardCharsets.UTF_8);
  }

  @Test
  void startsAtItsAddressAndAnswersSoapCalls() throws Exception {
    Station.bus("devices=");
    Station.settings("wxservice.administrator.key=secret", "wxservice.sensor.task.names=",
        "wxservice.formatter.task.names=");
    int port = Station.freePort();
    WxWeb.main(new String[] {"http://localhost:" + port + "/wxservice"});
    String ns = " xmlns:ns=\"urn:xmlns:example-maker:wxservice\"";
    assertTrue(soap(port, "<ns:getConfiguration" + ns + "/>")
        .contains("<key>wxservice.administrator.key</key><value>default</value>"));
    // A wrong key must yield a fault whose faultstring starts with the auth.failure text.
    String fault = soap(port, "<ns:setConfiguration" + ns + "><config><key>wxservice.administrator.key</key>"
        + "<value>wrong</value></config></ns:setConfiguration>");
    assertTrue(fault.contains("<faultstring>" + Service.RESOURCES.getString("auth.failure")), fault);
    File log = new File(Service.LOG_DIR, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    // Start-up must have logged the application name to today's log file.
    assertTrue(Files.readString(log.toPath()).contains(Service.RESOURCES.getString("app.name")));
  }

  @Test
  void theProgramsExitWithStatus1WithoutAnAddress() throws Exception {
    for (String program : new String[] {"wxservice.WxWeb", "wxservice.WxRes"}) {
      // Each program runs in its own JVM with the same home folder and class path and no
      // arguments. inheritIO lets the child's output show in the test run.
      Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), program)
          .inheritIO().start();
      assertEquals(WxWeb.STATUS_INIT_FAILED, process.waitFor(), program);
    }
  }

  @Test
  void getSensorDataAnswersTheReadingsAfterATimeOldestFirst() throws Exception {
    Station.bus("devices=2800000000000101", "2800000000000101.temperature=12.5");
    Station.settings("wxservice.sensor.task.names=t", "t.classname=wxservice.sensor.task.Thermometer",
        "t.device.address=2800000000000101", "t.sampling.interval=100", "wxservice.formatter.task.names=");
    WxWeb web = new WxWeb();
    // The lambda rethrows ServiceException as an AssertionError because a BooleanSupplier cannot
    // throw checked exceptions. Three readings, at a 100 ms sampling interval, are enough to ask
    // for those after the second one.
    assertTrue(Station.await(() -> {
      try {
        return web.getSensorData(0).size() >= 3;
      } catch (ServiceException unexpected) {
        throw new AssertionError(unexpected);
      }
    }));
    List<WebSensorData> all = web.getSensorData(0);
    List<WebSensorData> after = web.getSensorData(all.get(1).time);
    // Asking after the second reading's time must start at the third reading, so the time bound is
    // exclusive.
    assertEquals(all.get(2).time, after.get(0).time);
    for (int i = 1; i < after.size(); i++) {
      assertTrue(after.get(i - 1).time < after.get(i).time);
    }
    assertEquals("t.temperature", after.get(0).name);
    assertEquals("12.5", after.get(0).value);
  }

}
