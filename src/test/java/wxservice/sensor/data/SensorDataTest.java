/*
 * Checks the sensor-data classes directly, with no bus or service: the average and peak windows,
 * the extremes and their reset, unit scaling, vector averaging of wind directions, and the rain
 * total kept against a reference stored in a file. Each object is built from a name, a task name
 * and a Properties object whose keys start with one of the two.
 */
package wxservice.sensor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import wxservice.Service;

/**
 * The rules the formatters rest on.
 */
class SensorDataTest {

  /**
   * Takes key and value pairs in turn, so the argument count must be even.
   */
  private static Properties config(String... pairs) {
    Properties config = new Properties();
    for (int i = 0; i < pairs.length; i += 2) {
      config.setProperty(pairs[i], pairs[i + 1]);
    }
    return config;
  }

  private static void put(ISensorData data, double... samples) {
    for (double sample : samples) {
      data.putData(sample);
    }
  }

  @Test
  void averageAndPeakAreTakenOverTheirWindows() {
    ISensorData speed = new Anemometer("speed", "anemometer", config(
        "anemometer.sampling.interval", "1000", "speed.averaging.interval", "2000"), false);
    // The first three samples pass the peak by; the windows then hold the last three.
    put(speed, 1, 1, 1, 7, 2, 3);
    // The window holds 7, 2 and 3, so the average is (7 + 2 + 3) / 3 = 4.
    assertEquals(4.0, speed.averageValue().doubleValue(), 1e-9);
    assertEquals(7.0, speed.peakValue());
    put(speed, 1, 1, 1);
    assertEquals(1.0, speed.averageValue().doubleValue(), 1e-9);
    // Three ones push 7 out of both windows.
    assertEquals(1.0, speed.peakValue());
  }

  @Test
  void extremesFollowTheAverageAndRestartFromItOnReset() {
    // An averaging interval of 0 makes the average, and so the extremes, follow each sample.
    ISensorData temperature = new Thermometer("temperature", "thermometer", config(
        "thermometer.sampling.interval", "1000", "temperature.averaging.interval", "0"), false);
    assertNull(temperature.maximumValue(false));
    put(temperature, 10, 20, 5);
    assertEquals(5.0, temperature.minimumValue(false));
    assertEquals(20.0, temperature.maximumValue(true));
    // maximumValue(true) hands back 20 and resets, and the maximum then restarts from the current
    // average, 5.
    assertEquals(5.0, temperature.maximumValue(false));
    assertEquals(true, temperature.isReset());
    put(temperature, 8);
    assertEquals(8.0, temperature.maximumValue(false));
  }

  @Test
  void scaleAndOffsetConvertTheUnits() {
    ISensorData fahrenheit = new Thermometer("temperature", "thermometer", config(
        "temperature.scale", Thermometer.SCALE_FAHRENHEIT, "temperature.offset", Thermometer.OFFSET_FAHRENHEIT), false);
    ISensorData inches = new Barometer("pressure", "barometer", config("pressure.scale", Barometer.SCALE_INCH_HG), false);
    put(fahrenheit, 20);
    put(inches, 1000);
    // 20 × 1.8 + 32 = 68 with the Fahrenheit constants.
    assertEquals(68.0, fahrenheit.averageValue().doubleValue(), 1e-9);
    assertEquals(29.53, inches.averageValue().doubleValue(), 1e-9);
  }

  @Test
  void windDirectionsAreAveragedAsVectorsAndTurnedByTheDeviceOffset() {
    ISensorData north = new WindVane("direction", "vane", config(), false);
    put(north, 15, 1);
    // Positions 15 and 1 lie on either side of north (position 4 is 90 degrees, so each step is
    // 22.5 degrees). Sine and cosine are checked so that both 0 and 360 pass.
    assertEquals(0.0, Math.sin(Math.toRadians(north.averageValue().doubleValue())), 1e-9);
    assertEquals(1.0, Math.cos(Math.toRadians(north.averageValue().doubleValue())), 1e-9);
    ISensorData turned = new WindVane("direction", "vane", config("vane.device.offset", "45"), false);
    put(turned, 4);
    // Position 4 gives 90 degrees, plus the device offset of 45.
    assertEquals(135.0, turned.currentValue().doubleValue(), 1e-9);
    assertEquals(135.0, turned.averageValue().doubleValue(), 1e-9);
  }

  @Test
  void rainTotalIsKeptAgainstItsReferenceFileAndReset() {
    new File(Service.BASE_DIR).mkdirs();
    // Deleted so that the first object starts without a stored reference.
    new File(Service.BASE_DIR, "rain.total").delete();
    ISensorData total = new PrecipitationTotal("rain.total", "rain", config(), false);
    put(total, 100, 150);
    // 100 becomes the reference, so the total is (150 - 100) × 0.01 = 0.5.
    assertEquals(0.5, total.currentValue().doubleValue(), 1e-9);
    // A restart reads the reference from the file.
    total = new PrecipitationTotal("rain.total", "rain", config(), false);
    put(total, 160);
    // With the reference read back from the file, the total is (160 - 100) × 0.01 = 0.6.
    assertEquals(0.6, total.currentValue().doubleValue(), 1e-9);
    // A counter that falls starts the total again.
    put(total, 90, 95);
    // 90 becomes the new reference, so the total is (95 - 90) × 0.01 = 0.05.
    assertEquals(0.05, total.currentValue().doubleValue(), 1e-9);
    // So does a reset by hand, at the next sample.
    total.reset(true);
    assertEquals(0.0, total.currentValue());
    put(total, 100, 110);
    // 100, the first sample after the reset, is the reference, so the total is (110 - 100) × 0.01
    // = 0.1.
    assertEquals(0.1, total.currentValue().doubleValue(), 1e-9);
    // And the trigger: today's day of the week, in a sampling interval of a whole day.
    ISensorData weekly = new PrecipitationTotal("rain.total", "rain", config(
        "rain.total.update.interval", "weekly",
        "rain.total.update.trigger", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)),
        "rain.sampling.interval", "86400000"), false);
    put(weekly, 200);
    // With a whole-day interval and today as the trigger, each sample resets the total, so it
    // stays at 0.
    assertEquals(0.0, weekly.currentValue().doubleValue(), 1e-9);
    put(weekly, 300);
    assertEquals(0.0, weekly.currentValue().doubleValue(), 1e-9);
  }

}
