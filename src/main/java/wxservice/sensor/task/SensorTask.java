package wxservice.sensor.task;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.application.file.OWFile;
import com.dalsemi.onewire.application.file.OWFileInputStream;
import com.dalsemi.onewire.container.ADContainer;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer1D;
import com.dalsemi.onewire.container.OneWireContainer30;
import com.dalsemi.onewire.container.OneWireSensor;
import com.dalsemi.onewire.container.TemperatureContainer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import wxservice.IDataExchange;
import wxservice.Service;
import wxservice.ServiceException;

/**
 * Sensor task base class.
 *
 */
public abstract class SensorTask {

  /**
   * Configuration sample interval info key.
   */
  public static final String CFG_SAMPLING_INTERVAL_KEY = ".sampling.interval";

  /**
   * Configuration device address info key.
   */
  public static final String CFG_DEVICE_ADDRESS_KEY = ".device.address";

  /**
   * Configuration device offset info key.
   */
  public static final String CFG_DEVICE_OFFSET_KEY = ".device.offset";

  /**
   * Configuration device scaling info key.
   */
  public static final String CFG_DEVICE_SCALE_KEY = ".device.scale";

  /**
   * Configuration device channel index info key.
   */
  public static final String CFG_DEVICE_CHANNEL_KEY = ".device.channel";

  /**
   * One-Wire device timeout in nanoseconds.
   */
  protected static final long ONE_WIRE_TIMEOUT = 10000000000L;

  /**
   * Sensor task timeout in nanoseconds.
   */
  protected static final long SENSOR_TIMEOUT = 100000000000L;

  /**
   * Primary sample population size.
   */
  protected int population = 10;

  /**
   * Sensor task name.
   */
  protected String name = null;

  /**
   * One-Wire device search address.
   */
  protected String address = null;

  /**
   * Class logger.
   */
  protected static final Logger LOGGER =
      Logger.getLogger(SensorTask.class.getName());

  /**
   * Service and task configuration parameters.
   */
  protected Properties config = null;

  /**
   * One-Wire network adapter instance common to all sensor tasks.
   */
  protected DSPortAdapter adapter = null;

  /**
   * Data-exchange repository for posting measurements.
   */
  protected IDataExchange dataExchange = null;

  /**
   * Shutdown flag.
   */
  protected boolean cancel = false;

  /**
   * Set member fields to the specified values.
   *
   * @param name The OneWire device name.
   * @param adapter The OneWire network adapter instance to use for accessing
   *                the task's dedicated device/sensor.
   * @param config Service and task configuration parameters.
   * @param dataExchange Data-exchange repository for posting measurements.
   */
  public SensorTask(String name, DSPortAdapter adapter, Properties config,
                    IDataExchange dataExchange) {
    this.name = name;
    this.adapter = adapter;
    this.config = config;
    this.dataExchange = dataExchange;
    // A missing sensor.task.sample.population key keeps the default of 10; a non-numeric value
    // makes the constructor throw NumberFormatException.
    this.population = Integer.parseInt(
        config.getProperty("sensor.task.sample.population",
        Integer.toString(this.population)));
  }

  /**
   * Find the specified OneWire containers using error-filter-try to
   * account for OneWire sensors that don't find a device every time an
   * attempt is made find the device.
   *
   * Implementation for (1) family only search and (2) search with known
   * address.
   *
   * @param address
   * @param family
   * @return
   */
  protected OneWireContainer findContainerEFT(String address,
                                              byte[] family)
      throws OneWireException, ServiceException {

    // The deadline runs from the first attempt, not per attempt, so all retries together share
    // ONE_WIRE_TIMEOUT (10 s). Attempts follow each other with no pause.
    long time0 = System.nanoTime();
    while (true) {
      try {
        // Exclusive access is taken per attempt and released by the finally block after each one,
        // including the successful return, so other tasks can use the adapter between retries.
        beginExclusive();
        return findContainer(address, family);
      } catch (OneWireException | ServiceException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          // Only once the deadline has passed is the latest failure rethrown. Earlier failures are
          // logged at FINER and dropped.
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: address {1}, family {2}",
                   new Object[] { Service.toMessage(failed), address, family });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Find the specified OneWire containers using error-filter-try to
   * account for OneWire sensors that don't find a device every time an
   * attempt is made find the device.
   *
   * Implementation for search with known address.
   *
   * @param address
   * @param family
   * @return
   */
  protected OneWireContainer findContainerEFT(byte[] address,
                                              byte[] family)
      throws OneWireException, ServiceException {

    // Same retry rule as the String-address overload: one 10 s budget from the first attempt, with
    // exclusive access released after every attempt.
    long time0 = System.nanoTime();
    while (true) {
      try {
        beginExclusive();
        return findContainer(address, family);
      } catch (OneWireException | ServiceException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: address {1}, family {2}",
                   new Object[] { Service.toMessage(failed), address, family });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Find the specified OneWire containers using error-filter-try to
   * account for OneWire sensors that don't find a device every time an
   * attempt is made find the device.
   *
   * Implementation for (1) family only search, (2) search with known
   * address and (3) search for a device holding the named file.
   *
   * @param address
   * @param name
   * @param family
   * @return
   */
  protected OneWireContainer findContainerEFT(String address,
                                              String name,
                                              byte[] family)
      throws OneWireException, ServiceException {

    // Same retry rule as the other finders. Each attempt repeats the whole search, including the
    // file probes on non-matching devices.
    long time0 = System.nanoTime();
    while (true) {
      try {
        beginExclusive();
        return findContainer(address, name, family);
      } catch (OneWireException | ServiceException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: address {1}, name {2}, family {3}",
                   new Object[] { Service.toMessage(failed), address, name, family });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Read specified One-Wire device file using error-filter-try to account for
   * One-Wire sensors that don't complete a file read every time an attempt is
   * made to read the file.
   *
   * @param device
   * @param fileName
   * @param data
   * @throws OneWireException
   */
  protected void readFileEFT(OneWireContainer device,
                             String fileName,
                             byte[] data)
      throws IOException, OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        // Only IOException is retried here. A OneWireException from beginExclusive leaves at once,
        // and the finally block still runs endExclusive.
        beginExclusive();
        // A fresh stream is opened on every attempt, and closed after it, so a retry starts
        // reading from the beginning of the file.
        try (OWFileInputStream inputStream =
            new OWFileInputStream(device, fileName)) {
          inputStream.read(data);
        }
        break;
      } catch (IOException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}, fileName {2}",
                   new Object[] { Service.toMessage(failed), device, fileName });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Write to specified One-Wire sensor device using error-filter-try to account
   * for One-Wire sensors that don't write the device every time an attempt is
   * made to write the device.
   *
   * @param device
   * @param data
   * @throws OneWireException
   */
  protected void writeDeviceEFT(OneWireSensor device,
                                byte[] data)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        // The same state buffer is sent on every retry, so a repeated write carries identical
        // data.
        beginExclusive();
        device.writeDevice(data);
        break;
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Read the specified One-Wire sensor device using error-filter-try to account
   * for One-Wire sensors that don't read the device every time an attempt is
   * made to read the device.
   *
   * @param device
   * @return
   * @throws OneWireException
   */
  protected byte[] readDeviceEFT(OneWireSensor device)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        // Each retry returns a newly read state array. Earlier failed attempts leave no partial
        // result.
        beginExclusive();
        return device.readDevice();
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Read the specified One-Wire device counter using error-filter-try to
   * account for One-Wire sensors that don't find a device every time an
   * attempt is made to read the device.
   *
   * @param device
   * @param page
   * @return
   * @throws OneWireException
   */
  protected long readCounterEFT(OneWireContainer1D device,
                                int page)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        // The counter is read anew on each attempt. The value returned comes only from the
        // successful attempt.
        beginExclusive();
        return device.readCounter(page);
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Analog-digital convert the specified One-Wire device using
   * error-filter-try to account for One-Wire sensors that don't read the
   * device every time an attempt is made to read the device.
   *
   * @param device
   * @param channels
   * @param state
   * @throws OneWireException
   */
  protected void doADConvertEFT(ADContainer device,
                                boolean[] channels,
                                byte[] state)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        // The channel selection and state are reused unchanged on every retry.
        beginExclusive();
        device.doADConvert(channels, state);
        break;
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Analog-digital convert the specified One-Wire device using
   * error-filter-try to account for One-Wire sensors that don't read the
   * device every time an attempt is made to read the device.
   *
   * @param device
   * @param channel
   * @param state
   * @throws OneWireException
   */
  protected void doADConvertEFT(ADContainer device,
                                int channel,
                                byte[] state)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        beginExclusive();
        device.doADConvert(channel, state);
        break;
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Read the specified One-Wire device analog-digital voltage using
   * error-filter-try to account for One-Wire sensors that don't read the
   * device every time an attempt is made to read the device.
   *
   * @param device
   * @param state
   * @return
   * @throws OneWireException
   */
  protected double[] getADVoltageEFT(ADContainer device,
                                     byte[] state)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        beginExclusive();
        return device.getADVoltage(state);
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Read the specified One-Wire device analog-digital voltage using
   * error-filter-try to account for One-Wire sensors that don't read the
   * device every time an attempt is made to read the device.
   *
   * @param device
   * @param channel
   * @param state
   * @return
   * @throws OneWireException
   */
  protected double getADVoltageEFT(ADContainer device,
                                   int channel,
                                   byte[] state)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        beginExclusive();
        return device.getADVoltage(channel, state);
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Set selectable maximum resolution for the specified One-Write temperature
   * container using error-filter-try to account for One-Wire sensors that don't
   * read the device every time an attempt is made to read the device.
   *
   * @param device
   * @param state
   * @throws OneWireException
   */
  protected void setMaxTemperatureResolutionEFT(TemperatureContainer device,
                                                byte[] state)
      throws OneWireException {

    // Devices without selectable resolution are left untouched, and nothing is written to them.
    if (device.hasSelectableTemperatureResolution()) {
      // Use the last listed temperature resolution value.
      double[] resolutions = device.getTemperatureResolutions();
      // This only changes the in-memory state and is not retried. The device sees the change after
      // writeDeviceEFT. The state passed in should come from a prior readDevice so that the write
      // keeps the other settings.
      device.setTemperatureResolution(resolutions[resolutions.length - 1], state);
      writeDeviceEFT(device, state);
    }
  }

  /**
   * Temperature convert the specified One-Wire device using error-filter-try
   * to account for One-Wire sensors that don't read the device every time
   * an attempt is made to read the device.
   *
   * @param device
   * @param state
   * @throws OneWireException
   */
  protected void doTemperatureConvertEFT(TemperatureContainer device,
                                         byte[] state)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        beginExclusive();
        device.doTemperatureConvert(state);
        break;
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Read the specified One-Wire device temperature value using
   * error-filter-try to account for One-Wire sensors that don't read the
   * device every time an attempt is made to read the device.
   *
   * @param device
   * @param state
   * @return
   * @throws OneWireException
   */
  protected double getTemperatureEFT(TemperatureContainer device,
                                     byte[] state)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        beginExclusive();
        return device.getTemperature(state);
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Write a byte to the specified One-Wire device address using
   * error-filter-try to account for One-Wire sensors that don't write the
   * device every time an attempt is made to write the device.
   *
   * @param device
   * @param address
   * @param data
   * @throws OneWireException
   */
  protected void writeByteEFT(OneWireContainer30 device,
                              int address,
                              byte data)
      throws OneWireException {

    long time0 = System.nanoTime();
    while (true) {
      try {
        beginExclusive();
        device.writeByte(address, data);
        break;
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
  }

  /**
   * Read data from the specified One-Wire device address using
   * error-filter-try to account for One-Wire sensors that don't read the
   * device every time an attempt is made to read the device.
   *
   * @param device
   * @param address
   * @param length
   * @return
   * @throws OneWireException
   */
  protected byte[] readBytesEFT(OneWireContainer30 device,
                                int address,
                                int length)
      throws OneWireException {

    long time0 = System.nanoTime();
    // The buffer is allocated once and reused by every retry. A successful attempt overwrites
    // whatever a failed one left in it.
    byte[] buffer = new byte[length];
    while (true) {
      try {
        beginExclusive();
        device.readBytes(address, buffer, 0, length);
        break;
      } catch (OneWireException failed) {

        // Check the timeout.
        if ((System.nanoTime() - time0) > ONE_WIRE_TIMEOUT) {
          throw failed;
        }

        LOGGER.log(Level.FINER, "{0}: device {1}",
                   new Object[] { Service.toMessage(failed), device });
      } finally {
        endExclusive();
      }
    }
    return buffer;
  }

  /**
   * Return the curve fitted value of x given the specified coefficients and the
   * polynomial function y = c0 + c1*x + c2*x^2 + c3*x^3 + ... ci*x^i. Note that
   * at least one coefficient (c0) must be specified for the equation to be well
   * formed and the degree of the function is the number of specified
   * coefficients minus 1.
   *
   * @param value The x value to operate on to compute y according to the curve
   * fit function.
   * @param coeffs The function coefficients c0, c1, ..., cn, where i of
   * coefficient ci is also the exponent of x.
   * @return
   */
  protected double curveFit(double value, double[] coeffs) {
    // Example: coeffs {1.5, 2.0} at x = 10 gives 1.5 + 2.0*10 = 21.5, and {0.0, 1.0} returns x
    // unchanged. An empty array yields 0.0. Math.pow(x, 0) is 1 even for x = 0, so c0 always
    // applies.
    double result = 0.0;

    for (int i = 0; i < coeffs.length; ++i) {
      result += coeffs[i] * Math.pow(value, i);
    }

    return result;
  }

  /**
   * Return the standard deviation of the specified array of values.
   *
   * @param values The double values to operate on to compute standard
   * deviation.
   * @return
   */
  protected double stdDev(double[] values) {
    // This is the sample standard deviation, with n - 1 as divisor. Example: {1, 2, 3} has mean 2,
    // and its squared deviations sum to 2, so sqrt(2 / 2) gives 1.0.
    double sum2 = 0.0;

    double sum1 = 0.0;
    for (double value : values) {
      sum1 += value;
    }
    double mean = sum1 / values.length;
    for (double value : values) {
      sum2 += Math.pow(value - mean, 2.0);
    }

    // A single value gives 0/0, which is NaN. An empty array gives a mean of NaN but a sum of 0.0
    // divided by -1, so the result is -0.0.
    return Math.sqrt(sum2 / (values.length - 1));
  }

  /**
   * Mark the beginning of an exclusive set of OneWire operations (single view
   * of the 1-Wire network) to avoid conflicts between concurrent tasks
   * accessing the OneWire network for different devices.
   *
   * @throws OneWireException
   */
  protected void beginExclusive()
      throws OneWireException {

    // Passing true makes the call wait until exclusive use is granted instead of returning at
    // once. Every EFT method relies on this before touching the network.
    adapter.beginExclusive(true);
  }

  /**
   * Mark the end of an exclusive set of OneWire operations (single view of the
   * 1-Wire network) to avoid conflicts between concurrent tasks accessing the
   * OneWire network for different devices.
   *
   * Note that there is no OneWireExecption for this call!
   */
  protected void endExclusive() {
    // This is called from finally blocks, so it also runs after a failed attempt.
    adapter.endExclusive();
  }

  /**
   * @return The task name.
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * Returns a string representation of array of bytes in hex format.
   *
   * @param array Array of bytes to dump.
   * @return
   */
  protected String toHexString(byte[] array) {
    // Example: {0x0A, (byte) 0xFF} gives "0A,FF".
    StringBuilder sb = new StringBuilder();
    for (byte element : array) {
      sb.append(String.format("%02X", element)).append(',');
    }
    // This drops the trailing comma. On an empty array the index is -1 and
    // StringIndexOutOfBoundsException is thrown, so callers must pass at least one byte.
    sb.deleteCharAt(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Find the specified OneWire containers. Throws a ServiceException when the
   * device is not found.
   *
   * @param address
   * @param family
   * @return
   * @throws OneWireException
   */
  private OneWireContainer findContainer(byte[] address, byte[] family)
      throws OneWireException, ServiceException {

    OneWireContainer container = null;

    // The family filter is state held on the shared adapter. It is set anew on every search,
    // inside the exclusive section the caller holds, so another task's filter cannot apply.
    adapter.targetFamily(family);
    Enumeration containers = adapter.getAllDeviceContainers();
    while (containers.hasMoreElements()) {
      // Speed is set on every enumerated device before its address is compared, including devices
      // that do not match.
      OneWireContainer cont = initSpeed((OneWireContainer) containers.nextElement());
      // This is a byte-wise comparison. A null address never matches, so the search ends in
      // ServiceException.
      if (Arrays.equals(address, cont.getAddress())) {
        container = cont;
        break;
      }
    }

    if (container == null) {
      // The address is shown as a decimal byte list and the family as comma-separated hex.
      Object[] args = { Arrays.toString(address), toHexString(family) };
      throw new ServiceException(MessageFormat.format(
          Service.RESOURCES.getString("device.not.found"), args));
    }

    return container;
  }

  /**
   * Find the specified OneWire containers using the specified address. Throws
   * a ServiceException when the device is not found.
   *
   * @param address
   * @param family
   * @return
   * @throws OneWireException
   */
  private OneWireContainer findContainer(String address, byte[] family)
      throws OneWireException, ServiceException {

    OneWireContainer container = null;

    adapter.targetFamily(family);
    Enumeration containers = adapter.getAllDeviceContainers();
    while (containers.hasMoreElements()) {
      OneWireContainer cont = initSpeed((OneWireContainer) containers.nextElement());
      // The literal "discover" accepts the first device the filtered search returns, whatever its
      // address. Otherwise the address string must match exactly, case included.
      if ("discover".equals(address) || cont.getAddressAsString().equals(address)) {
        container = cont;
        break;
      }
    }

    if (container == null) {
      // The family array must be non-empty here, or toHexString throws instead of the
      // ServiceException.
      Object[] args = { address, toHexString(family) };
      throw new ServiceException(MessageFormat.format(
          Service.RESOURCES.getString("device.not.found"), args));
    }

    return container;
  }

  /**
   * Find the specified OneWire containers using the specified address or
   * file name. Throws a ServiceException when the device is not found.
   *
   * @param address
   * @param name
   * @param family
   * @return
   * @throws OneWireException
   */
  private OneWireContainer findContainer(String address,
                                         String name,
                                         byte[] family)
      throws OneWireException, ServiceException {

    OneWireContainer container = null;

    adapter.targetFamily(family);
    Enumeration containers = adapter.getAllDeviceContainers();
    while (containers.hasMoreElements()) {
      OneWireContainer cont = initSpeed((OneWireContainer) containers.nextElement());
      // "discover" and exact address matching work as in the two-argument finder. A match ends the
      // search before any file probe.
      if ("discover".equals(address) || cont.getAddressAsString().equals(address)) {
        container = cont;
        break;
      } else {
        // A device whose address does not match is still accepted if the named file exists on it,
        // so a file name can locate a device of unknown address.
        OWFile file = new OWFile(cont, name);
        if (file.exists()) {
          container = cont;
          break;
        }
      }
    }

    if (container == null) {
      // This message takes three arguments and uses its own resource key.
      Object[] args = { address, name, toHexString(family) };
      throw new ServiceException(MessageFormat.format(
          Service.RESOURCES.getString("device.file.not.found"), args));
    }

    return container;
  }

  private OneWireContainer initSpeed(OneWireContainer cont)
      throws OneWireException {

    // Flex speed is chosen whenever the adapter supports it. The true argument allows falling back
    // to a slower speed.
    cont.setSpeed(adapter.canFlex() ? DSPortAdapter.SPEED_FLEX : DSPortAdapter.SPEED_REGULAR, true);
    // This applies the chosen speed before the container is returned for use.
    cont.doSpeed();

    return cont;
  }

}
