/*
 * Checks how a Service, built the way the programs build it, starts from its settings file and the
 * bus file, guards configuration updates with the administrator key, serves the log folder, and
 * names the daily log file. Each test writes the bus file and the settings file through Station
 * before it constructs the Service, so the Service starts from what the test wrote.
 */
package wxservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import wxservice.logging.DailyStreamHandler;

/**
 * The service as the programs create it: settings and files.
 */
class ServiceTest {

  @Test
  void startsFromTheDefaultsUnderTheSettingsFileAndMasksTheAdministratorKey() throws Exception {
    // The device list is empty, so the bus offers no devices.
    Station.bus("devices=");
    Station.settings("wxservice.administrator.key=secret", "csv.interval=123456");
    // The key reads "default" although the file holds "secret". csv.interval comes from the file,
    // and csv.classname, which the file lacks, comes from the defaults.
    Properties config = new Service(false).getConfiguration();
    assertEquals("default", config.getProperty(Service.CFG_ADMINISTRATOR_KEY));
    assertEquals("123456", config.getProperty("csv.interval"));
    assertEquals("wxservice.formatter.task.CSV", config.getProperty("csv.classname"));
  }

  @Test
  void setConfigurationRefusesAWrongKeyAndRestartsWithTheRightOne() throws Exception {
    Station.bus("devices=2800000000000101", "2800000000000101.temperature=12.5");
    // The task lists are empty, so the service starts with no tasks until the accepted update
    // below adds the thermometer task t.
    Station.settings("wxservice.administrator.key=secret", "wxservice.sensor.task.names=",
        "wxservice.formatter.task.names=");
    Service service = new Service(false);
    Station.Readings readings = new Station.Readings();
    service.addListener(readings);
    Properties update = new Properties();
    update.setProperty(Service.CFG_ADMINISTRATOR_KEY, "wrong");
    update.setProperty("wxservice.sensor.task.names", "t");
    update.setProperty("t.classname", "wxservice.sensor.task.Thermometer");
    update.setProperty("t.device.address", "2800000000000101");
    update.setProperty("t.sampling.interval", "100");
    assertThrows(AuthException.class, () -> service.setConfiguration(update));
    // The refused update must leave the settings file as it was.
    assertFalse(Files.readString(Station.SETTINGS.toPath()).contains("t.classname"));
    update.setProperty(Service.CFG_ADMINISTRATOR_KEY, "secret");
    service.setConfiguration(update);
    assertTrue(Files.readString(Station.SETTINGS.toPath()).contains("t.classname"));
    // The restart must run task t on the listed device. Its readings are named after the task,
    // here t.temperature, and the first one is awaited for up to 30 s.
    assertEquals(12.5, readings.await("t.temperature"));
  }

  @Test
  void fileNamesAndDataComeFromTheLogFolderAlone() throws Exception {
    Station.bus("devices=");
    Station.settings("wxservice.sensor.task.names=", "wxservice.formatter.task.names=");
    File file = new File(Service.LOG_DIR, "test.txt");
    Files.write(file.toPath(), List.of("first", "second"));
    Service service = new Service(false);
    // Each entry is the file name, a comma, and its last-modified time in milliseconds.
    assertTrue(service.getFileNames().contains("test.txt," + file.lastModified()));
    assertEquals(List.of("first", "second"), service.getFileData("test.txt"));
    // A name that climbs out of the log folder is refused.
    assertThrows(ServiceException.class, () -> service.getFileData("../wxservice.properties"));
  }

  @Test
  void dailyStreamHandlerWritesTheDaysLogFile() throws Exception {
    new DailyStreamHandler().publish(new LogRecord(Level.INFO, "a record of today"));
    // The file is named by today's date in yyyy-MM-dd form plus .txt.
    File file = new File(Service.LOG_DIR, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    assertTrue(Files.readString(file.toPath()).contains("a record of today"));
  }

}
