package wxservice;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test fixtures: the settings file, a bus file for the stand-in 1-Wire API, and the readings a
 * service posts.
 */
public final class Station {

  /** The settings file, under the test run's user.home. */
  public static final File SETTINGS = new File(Service.BASE_DIR, "wxservice.properties");

  private Station() {
  }

  /** Writes the settings file (creating ~/wxservice/log) and returns it. */
  public static File settings(String... lines) throws IOException {
    new File(Service.LOG_DIR).mkdirs();
    Files.write(SETTINGS.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
    return SETTINGS;
  }

  /** Writes a bus file whole, as the service may be reading it, and points the 1-Wire API at it. */
  public static File bus(String... lines) throws IOException {
    File bus = new File("target", "bus-" + ProcessHandle.current().pid() + ".properties");
    File next = new File("target", "bus-" + ProcessHandle.current().pid() + ".next");
    Files.write(next.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
    Files.move(next.toPath(), bus.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    System.setProperty("onewire.bus", bus.getPath());
    return bus;
  }

  /** A free port on this machine. */
  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Waits up to 30 s for the condition. */
  public static boolean await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(50);
    }
    return true;
  }

  /** The readings a service posts, in order. */
  public static class Readings implements IServiceListener {

    private final List<DataEvent> events = new ArrayList<>();

    @Override
    public synchronized void dataChanged(DataEvent event) {
      events.add(event);
    }

    /** The readings posted so far under the name. */
    public synchronized List<Double> of(String name) {
      List<Double> values = new ArrayList<>();
      for (DataEvent event : events) {
        if (event.getName().equals(name)) {
          values.add(event.getValue().doubleValue());
        }
      }
      return values;
    }

    /** Waits for a reading under the name that passes the test, and returns it. */
    public double await(String name, Predicate<Double> test) throws InterruptedException {
      Double[] found = new Double[1];
      Station.await(() -> of(name).stream().filter(test).findFirst().map(value -> found[0] = value).isPresent());
      if (found[0] == null) {
        throw new AssertionError("no reading " + name + " in 30 s: " + of(name) + " of " + events.size());
      }
      return found[0];
    }

    /** Waits for a first reading under the name, and returns it. */
    public double await(String name) throws InterruptedException {
      return await(name, value -> true);
    }

  }

}
