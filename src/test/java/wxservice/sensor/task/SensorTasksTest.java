/*
 * Starts one Service on a simulated bus and checks what each configured sensor task posts. The
 * static setup adds a log handler that collects warnings, writes the bus lines, loads settings
 * naming eleven tasks, and adds two listeners: READINGS, which the tests wait on, and one that
 * changes the second WSI603A's solar value partway. Every test shares that one running service, so
 * tests only wait for values to appear and never reset state. Two tests' code paths rewrite the
 * bus while it runs, both under the class lock, so their writes never interleave.
 */
package wxservice.sensor.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wxservice.DataEvent;
import wxservice.IServiceListener;
import wxservice.Service;
import wxservice.Station;

/**
 * Each sensor task through one Service, on a bus of the test's own.
 */
class SensorTasksTest {

  /**
   * Lines in the bus file form: a devices key listing addresses separated by ';', then readings
   * keyed by address and name. The list is mutable because the listener and the late-device test
   * replace or append lines and pass the whole list again to Station.bus.
   */
  private static final List<String> BUS = new ArrayList<>(Arrays.asList(
      "devices=2800000000000101;1D00000000000201;1D00000000000202;2000000000000301;2000000000000302;"
          + "2600000000000401;2600000000000402;1200000000000501;1200000000000502;3000000000000601;3000000000000602",
      "2800000000000101.temperature=21.5",
      "1D00000000000201.counter.14=0",
      "1D00000000000201.counter.14.rate=1000",
      "1D00000000000202.counter.14=100",
      "1D00000000000202.counter.14.rate=10",
      // D 2.5 V, C 4.6 V, B 4.6 V, A 0.5 V: pattern 2001, point 13.
      "2000000000000301.voltage.0=0.5", "2000000000000301.voltage.1=4.6",
      "2000000000000301.voltage.2=4.6", "2000000000000301.voltage.3=2.5",
      // All four near 0.5 V: pattern 1111, no compass point.
      "2000000000000302.voltage.0=0.5", "2000000000000302.voltage.1=0.5",
      "2000000000000302.voltage.2=0.5", "2000000000000302.voltage.3=0.5",
      "2600000000000401.temperature=25.0", "2600000000000401.voltage.0=5.0",
      "2600000000000401.voltage.1=2.5", "2600000000000401.voltage.2=0.3",
      "2600000000000402.temperature=18.0", "2600000000000402.voltage.0=5.0",
      "2600000000000402.voltage.1=4.5",
      // MS5534A: W1 0x90F9 (odd), W2 0x129F, W3 0xA2A2, W4 0xB314, then D1 19650 with D2 29100,
      // then with D2 28500, in turn.
      "1200000000000501.power=true",
      "1200000000000501.file.ms5534a.adr=1200000000000502",
      "1200000000000502.levels=1" + "1" + bits(0x90F9) + "1" + "1" + bits(0x129F) + "1"
          + "1" + bits(0xA2A2) + "1" + "1" + bits(0xB314) + "1"
          + "10" + bits(19650) + "1" + "10" + bits(29100) + "1"
          + "10" + bits(19650) + "1" + "10" + bits(28500) + "1",
      "1200000000000502.levels.loop=73",
      "3000000000000601.temperature=19.0", "3000000000000601.speed=12",
      "3000000000000601.direction=5", "3000000000000601.solar=40",
      "3000000000000602.temperature=19.0", "3000000000000602.speed=1",
      "3000000000000602.direction=1", "3000000000000602.solar=2"));

  /**
   * Every posted value by name; the tests call await for the first or a matching value, and of for
   * the list so far.
   */
  private static final Station.Readings READINGS = new Station.Readings();
  /**
   * Appended from task threads through the handler, so every read and write holds its monitor.
   */
  private static final List<String> WARNINGS = new ArrayList<>();
  /**
   * Kept strongly reachable: a logger the LogManager holds only weakly could be collected, taking
   * the added handler with it.
   */
  private static final Logger TASKS = Logger.getLogger(SensorTask.class.getName());

  /**
   * Sixteen binary digits, most significant first, padded with leading zeros: bits(5) gives
   * 0000000000000101; a value above 0xFFFF would give more than sixteen.
   */
  private static String bits(int word) {
    return String.format("%16s", Integer.toBinaryString(word)).replace(' ', '0');
  }

  @BeforeAll
  static void start() throws Exception {
    // Keeps only the raw message of each record; the two warning tests search these.
    TASKS.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        synchronized (WARNINGS) {
          WARNINGS.add(record.getMessage());
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    // Written before the Service starts, with address 2800000000000199 left off, so the late task
    // begins with its device missing.
    Station.bus(BUS.toArray(new String[0]));
    // Calibration pairs act as offset then factor, as the tests show: the thermometer's 1.0;2.0
    // turns 21.5 into 44.0, the hygrometer's 0.0;1000.0 turns 0.3 V into 300. Each WSI603A names
    // four sub-tasks, and their posts are named by sub-task then reading, as wsi.sun.solar.
    Station.settings(
        "sensor.task.sample.population=3",
        "wxservice.formatter.task.names=",
        "wxservice.sensor.task.names=thermometer;anemometer;vane;badvane;hygrometer;barometer2438;barometer;"
            + "rain;wsi;wsi2;late",
        "thermometer.classname=wxservice.sensor.task.Thermometer",
        "thermometer.device.address=2800000000000101",
        "thermometer.sampling.interval=200",
        "thermometer.calibration.temperature=1.0;2.0",
        "anemometer.classname=wxservice.sensor.task.Anemometer",
        "anemometer.device.address=1D00000000000201",
        "anemometer.sampling.interval=300",
        "anemometer.calibration.speed=0.0;1.0",
        "vane.classname=wxservice.sensor.task.WindVane",
        "vane.device.address=2000000000000301",
        "vane.sampling.interval=200",
        "badvane.classname=wxservice.sensor.task.WindVane",
        "badvane.device.address=2000000000000302",
        "badvane.sampling.interval=200",
        "hygrometer.classname=wxservice.sensor.task.Hygrometer",
        "hygrometer.device.address=2600000000000401",
        "hygrometer.sampling.interval=200",
        "hygrometer.calibration.solar=0.0;1000.0",
        "barometer2438.classname=wxservice.sensor.task.Barometer2438",
        "barometer2438.device.address=2600000000000402",
        "barometer2438.sampling.interval=200",
        "barometer.classname=wxservice.sensor.task.Barometer",
        "barometer.device.address=1200000000000501",
        "barometer.file.name=ms5534a.adr",
        "barometer.sampling.interval=200",
        "rain.classname=wxservice.sensor.task.Precipitation",
        "rain.device.address=1D00000000000202",
        "rain.sampling.interval=300",
        "wsi.classname=wxservice.sensor.task.WSI603A",
        "wsi.device.address=3000000000000601",
        "wsi.name.anemometer=wsi.wind",
        "wsi.name.windvane=wsi.vane",
        "wsi.name.solar.intensity=wsi.sun",
        "wsi.name.thermometer=wsi.temp",
        "wsi.sun.sampling.interval=1000",
        "wsi.temp.sampling.interval=200",
        "wsi2.classname=wxservice.sensor.task.WSI603A",
        "wsi2.device.address=3000000000000602",
        "wsi2.name.anemometer=wsi2.wind",
        "wsi2.name.windvane=wsi2.vane",
        "wsi2.name.solar.intensity=wsi2.sun",
        "wsi2.name.thermometer=wsi2.temp",
        "wsi2.sun.sampling.interval=2000",
        "late.classname=wxservice.sensor.task.Thermometer",
        "late.device.address=2800000000000199",
        "late.sampling.interval=500");
    Service service = new Service(false);
    service.addListener(READINGS);
    // The second WSI603A's solar: 2 in its first three reads, then 3, so its second mean is of 2 and 3.
    service.addListener(new IServiceListener() {
      // 0 waits for the first wsi2 solar post, 1 for the next wsi2 wind speed, 2 means the bus was
      // changed once and nothing more happens.
      private int stage = 0;

      @Override
      public void dataChanged(DataEvent event) {
        try {
          if (stage == 0 && event.getName().equals("wsi2.sun.solar")) {
            stage = 1;
          } else if (stage == 1 && event.getName().equals("wsi2.wind.speed")) {
            stage = 2;
            // Runs on a task's thread after the first solar mean is out, so only later samples
            // read 3.
            setBus("3000000000000602.solar=2", "3000000000000602.solar=3");
          }
        } catch (IOException failed) {
          // dataChanged declares no checked exception, so the failure is rethrown unchecked.
          throw new RuntimeException(failed);
        }
      }
    });
  }

  /**
   * The line must still be present: indexOf gives -1 otherwise and set then throws. Synchronized
   * on the class, the lock the late-device test also takes.
   */
  private static synchronized void setBus(String line, String replacement) throws IOException {
    BUS.set(BUS.indexOf(line), replacement);
    Station.bus(BUS.toArray(new String[0]));
  }

  private static void assertNear(double expected, double actual) {
    // Relative 1e-5 plus absolute 1e-5, so values near zero still compare: for 44.0 the allowed
    // gap is 4.4e-4 + 1e-5 = 4.5e-4.
    assertEquals(expected, actual, Math.abs(expected) * 1e-5 + 1e-5);
  }

  @Test
  void thermometerPostsTheCalibratedTemperature() throws Exception {
    assertNear(1.0 + 2.0 * 21.5, READINGS.await("thermometer.temperature"));
  }

  @Test
  void anemometerPostsTheSpeedOfTheTurningCounter() throws Exception {
    // 1000 counts a second over two magnets: 500 revolutions a second.
    assertEquals(500.0, READINGS.await("anemometer.speed"), 25.0);
  }

  @Test
  void windVanePostsThePointOfItsFourVoltages() throws Exception {
    assertEquals(13.0, READINGS.await("vane.direction"));
  }

  @Test
  void hygrometerPostsTemperatureHumidityDewpointAndSolar() throws Exception {
    double temperature = 25.0;
    // voltage.1 2.5 V over voltage.0 5.0 V, less 0.8/5.0, divided by 31e-3/5.0 gives about 54.84,
    // times the quadratic in 25 °C (about 0.99806) gives about 54.73.
    double humidity = (2.5 / 5.0 - 0.8 / 5.0) / (31.0e-3 / 5.0)
        * (-30.7e-6 * temperature * temperature + 4.61e-3 * temperature + 0.902);
    double tk = temperature + 273.15;
    // Recomputed from the expected humidity, so the check follows the task's formula rather than a
    // fixed number.
    double l = 2.666082E+01 - Math.log(0.01 * humidity * Math.exp(-9.13790240E-03 * tk + 2.666082E+01 - 6.10639600E+03 / tk));
    // The smaller root of a quadratic in kelvin, then back to Celsius.
    double dewpoint = (l - Math.sqrt(l * l - 2.23198600E+02)) / (2 * 9.13790240E-03) - 273.15;
    assertNear(temperature, READINGS.await("hygrometer.temperature"));
    assertNear(humidity, READINGS.await("hygrometer.humidity"));
    assertNear(dewpoint, READINGS.await("hygrometer.dewpoint"));
    assertNear(300.0, READINGS.await("hygrometer.solar"));
  }

  @Test
  void barometer2438PostsPressureAndTemperature() throws Exception {
    // voltage.1 4.5 V in the linear term: (26.6485 + 3.04065) × 33.8639 is about 1005.39.
    assertNear((26.6485 + 675.7e-3 * 4.5) * 33.8639, READINGS.await("barometer2438.pressure"));
    assertNear(18.0, READINGS.await("barometer2438.temperature"));
  }

  @Test
  void barometerPostsTheMs5534aPressureAndTemperatureForAnOddW1() throws Exception {
    // C5 takes W1's low bit as its top bit: here 1024 + (0x129F >> 6) = 1024 + 74 = 1098; an even
    // W1 would give 74.
    int c1 = 0x90F9 >> 1;
    int c2 = ((0xA2A2 & 0x3F) << 6) | (0xB314 & 0x3F);
    int c3 = 0xB314 >> 6;
    int c4 = 0xA2A2 >> 6;
    int c5 = ((0x90F9 & 1) << 10) | (0x129F >> 6);
    int c6 = 0x129F & 0x3F;
    // D2 29100 is above 20 C; 28500 is below, where the second-order terms apply.
    for (int d2 : new int[] {29100, 28500}) {
      // With C5 1098 and C6 31: for 29100, dt = 29100 - 29008 = 92 and t is about 207.3; for
      // 28500, dt = -508 and t is about 159.8.
      double dt = d2 - (8 * c5 + 20224);
      double t = 200 + dt * (c6 + 50) / 1024;
      double off = c2 * 4 + ((c4 - 512) * dt) / 4096;
      double sens = c1 + (c3 * dt) / 1024 + 24576;
      // Tenths of a millibar and of a degree, as the data sheet reckons.
      double p = ((sens * (19650 - 7168)) / 16384 - off) * 10 / 32 + 2500;
      // For t near 159.8: 11 × 55 × 40.18² / 1048576 gives t2 of about 0.93.
      double t2 = t < 200 ? 11 * (c6 + 24) * (200 - t) * (200 - t) / 1048576 : 0;
      double p2 = t < 200 ? 3 * t2 * (p - 3500) / 16384 : 0;
      // A predicate waits for a matching post rather than the first, so each D2 case is found
      // whichever the looping levels give first.
      READINGS.await("barometer.pressure", value -> Math.abs(value - (p - p2) / 10) < 1e-2);
      READINGS.await("barometer.temperature", value -> Math.abs(value - (t - t2) / 10) < 1e-4);
    }
  }

  @Test
  void precipitationPostsTheCountsOfTheLastHourAndTheCounter() throws Exception {
    double first = READINGS.await("rain.total");
    // Waits for a later, larger total so two runs' rates can be compared.
    double total = READINGS.await("rain.total", value -> value > first);
    List<Double> totals = READINGS.of("rain.total");
    List<Double> rates = READINGS.of("rain.rate");
    // Each run adds the counts since the last run to the rate, and posts the counter as the total.
    int at = totals.indexOf(total);
    assertEquals(total - first, rates.get(at) - rates.get(at - 1), totals + " " + rates);
  }

  @Test
  void wsi603aPostsSpeedDirectionSolarAndTemperature() throws Exception {
    assertEquals(12.0, READINGS.await("wsi.wind.speed"));
    assertEquals(4.0, READINGS.await("wsi.vane.direction"));
    assertEquals(40.0, READINGS.await("wsi.sun.solar"));
    assertEquals(19.0, READINGS.await("wsi.temp.temperature"));
  }

  @Test
  void wsi603aSolarIsTheTrueMeanOfItsSamples() throws Exception {
    assertEquals(2.0, READINGS.await("wsi2.sun.solar"));
    // Skips further means of 2.0 and waits for the first that includes a 3.
    assertEquals(2.5, READINGS.await("wsi2.sun.solar", value -> value != 2.0));
  }

  @Test
  void aDeviceNotOnTheBusIsLoggedAndLookedUpAgain() throws Exception {
    // The warning for the absent device names its address.
    assertTrue(Station.await(() -> warnings().stream().anyMatch(message -> message.contains("2800000000000199"))));
    assertTrue(READINGS.of("late.temperature").isEmpty());
    // The lock setBus takes, so this append and the listener's replacement cannot lose each
    // other's change.
    synchronized (SensorTasksTest.class) {
      // Index 0 is the devices line; the task must look the address up again to post 7.5.
      BUS.set(0, BUS.get(0) + ";2800000000000199");
      BUS.add("2800000000000199.temperature=7.5");
      Station.bus(BUS.toArray(new String[0]));
    }
    assertEquals(7.5, READINGS.await("late.temperature"));
  }

  @Test
  void aWindVanePatternThatIsNoCompassPointIsRefused() throws Exception {
    // Matched against the service's own resource string, not a copied wording.
    assertTrue(Station.await(() -> warnings().contains(Service.RESOURCES.getString("undefined.pattern"))));
    assertTrue(READINGS.of("badvane.direction").isEmpty());
  }

  /**
   * A copy taken under the lock, so callers can stream it while task threads keep appending.
   */
  private static List<String> warnings() {
    synchronized (WARNINGS) {
      return new ArrayList<>(WARNINGS);
    }
  }

}
