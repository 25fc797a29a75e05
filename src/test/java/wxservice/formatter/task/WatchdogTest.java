/*
 * Runs a Service with no sensor tasks and only a watchdog formatter, which checks every 200 ms.
 * The tests cover both kinds of command it fires when no reading came: a shell command that
 * creates a file, and resetWxService, which restarts the service.
 */
package wxservice.formatter.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import wxservice.Service;
import wxservice.Station;

/**
 * The watchdog of a service that gets no readings.
 */
class WatchdogTest {

  @Test
  void runsItsCommandWhenNoReadingCame() throws Exception {
    File fired = new File(Service.BASE_DIR, "watchdog-fired");
    // Removed first so that a file left by an earlier run cannot pass the test.
    fired.delete();
    Station.bus("devices=");
    Station.settings(
        "wxservice.sensor.task.names=",
        "wxservice.formatter.task.names=watchdog",
        "watchdog.classname=wxservice.formatter.task.Watchdog",
        "watchdog.interval=200",
        "watchdog.system.command=touch " + fired.getAbsolutePath());
    new Service(false);
    assertTrue(Station.await(fired::exists));
  }

  @Test
  void restartsTheServiceWhenNoReadingCame() throws Exception {
    Station.bus("devices=");
    String[] settings = {
        "wxservice.sensor.task.names=",
        "wxservice.formatter.task.names=watchdog",
        "watchdog.classname=wxservice.formatter.task.Watchdog",
        "watchdog.interval=200",
        "watchdog.system.command=resetWxService",
        "marker=before"};
    Station.settings(settings);
    Service service = new Service(false);
    // The restart reads the settings file again.
    settings[settings.length - 1] = "marker=after";
    Station.settings(settings);
    // Only a service that has read the rewritten file can report marker=after. The
    // ServiceException is rethrown because the lambda cannot throw it.
    assertTrue(Station.await(() -> {
      try {
        return "after".equals(service.getConfiguration().getProperty("marker"));
      } catch (wxservice.ServiceException unexpected) {
        throw new AssertionError(unexpected);
      }
    }));
  }

}
