/*
 * Reads a temperature sensor on a schedule and posts a calibrated value. The constructor takes the
 * device address, sampling interval and calibration coefficients from config, then schedules a
 * ReadTask. On its first run, or after a OneWire or service failure, the task finds the device and
 * sets it up; then it takes readings into a ring of samples until they agree and posts the
 * curve-fitted newest one.
 */
package wxservice.sensor.task;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.TemperatureContainer;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;

import wxservice.IDataExchange;
import wxservice.IServiceControl;
import wxservice.Service;
import wxservice.ServiceException;
import wxservice.ValueException;

public class Thermometer extends SensorTask {

  /**
   * Family codes that limit the adapter search in findContainerEFT.
   */
  private static final byte[] FAMILY =
      {
        (byte) 0x10, (byte) 0x22,
        (byte) 0x28
      };

  private TemperatureContainer container = null;
  private double[] tCoeffs = null;

  public Thermometer(String name, DSPortAdapter adapter, Properties config,
                     IDataExchange dataExchange,
                     IServiceControl serviceControl) {

    super(name, adapter, config, dataExchange);

    address =
        this.config.getProperty(this.name + CFG_DEVICE_ADDRESS_KEY, "null").trim();
    String temp =
        this.config.getProperty(this.name + CFG_SAMPLING_INTERVAL_KEY, "60000")
            .trim();
    long interval = Long.parseLong(temp);

    // Coefficients c0;c1;... for curveFit. The default 0.0;1.0 returns the raw reading unchanged;
    // 0.5;1.02 would map 20.0 to 0.5 + 20.4 = 20.9.
    temp =
        config.getProperty(this.name + ".calibration.temperature", "0.0;1.0");
    String[] coeffs = temp.split("[;]");
    tCoeffs = new double[coeffs.length];
    for (int i = 0; i < coeffs.length; ++i) {
      tCoeffs[i] = Double.parseDouble(coeffs[i]);
    }

    serviceControl.scheduleTask(new ReadTask(), 0L, interval);
  }

  private class ReadTask implements Runnable {

    private final String DATA_NAME =
        Thermometer.this.name + ".temperature";

    private final String VALUE_ERROR_1 =
        Service.RESOURCES.getString("value.error.1");

    /**
     * While true, the next run finds the device again and rewrites its resolution before sampling.
     */
    private boolean initialize = true;
    private byte[] state = null;

    private final double[] tValues =
        new double[Thermometer.this.population];
    private int tValuesIndex = 0;

    /**
     * Measure temperature using a single sensor and post the calibrated value.
     */
    @Override
    public void run() {

      try {
        initDevice();
        dataExchange.post(DATA_NAME, (float) getRmsTemperature());
      } catch (OneWireException | ServiceException warning) {
        LOGGER.warning(Service.toMessage(warning));
        LOGGER.log(Level.FINEST, warning.toString(), warning);

        // Forces a fresh device lookup next run; RuntimeException does not reset it.
        initialize = true;
      } catch (RuntimeException unexpected) {
        LOGGER.severe(Service.toMessage(unexpected));
        LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
      }
    }

    private void initDevice()
        throws OneWireException, ServiceException {

      if (initialize) {
        // Set the container.
        container = (TemperatureContainer) findContainerEFT(address, FAMILY);

        // Initialize the container.
        state = readDeviceEFT(container);
        setMaxTemperatureResolutionEFT(container, state);

        // Report the container description.
        LOGGER.config(container.toString());

        initialize = false;
      }
    }

    private double getDeviceTemperature()
        throws OneWireException {

      // Convert first, then read the device again, so getTemperature decodes the new conversion
      // and not stale state.
      doTemperatureConvertEFT(container, state);
      state = readDeviceEFT(container);
      return getTemperatureEFT(container, state);
    }

    /**
     * Writes one reading per pass into the next slot, wrapping with the modulo (with population
     * 10, index 10 lands in slot 0). It loops until the standard deviation of all slots is 1.0 or
     * less, or throws after SENSOR_TIMEOUT (100 s). The index and samples persist between runs, so
     * earlier readings count toward the spread.
     */
    private double getRmsTemperature()
        throws OneWireException, ValueException {

      long time0 = System.nanoTime();
      do {
        // Check the timeout.
        if ((System.nanoTime() - time0) > SENSOR_TIMEOUT) {
          Object[] args = { "stdDev(tValues)", stdDev(tValues) };
          throw new ValueException(MessageFormat.format(VALUE_ERROR_1, args));
        }

        tValues[++tValuesIndex % tValues.length] = getDeviceTemperature();
      } while (stdDev(tValues) > 1.0);

      return curveFit(tValues[tValuesIndex % tValues.length], Thermometer.this.tCoeffs);
    }
  }
}
