/*
 * Drives a family 0x30 one-wire device whose response buffer carries wind speed, wind direction
 * and solar bytes, and whose temperature is read through the container's own conversion calls. The
 * constructor reads every name, interval, calibration and light setting from the Properties. It
 * prebuilds the two command streams with their checksums, then schedules WindTask every
 * TASK_INTERVAL milliseconds and TemperatureTask at the thermometer interval. Both tasks share the
 * outer container field, and each reassigns it when its own initialize flag is set, which happens
 * at start and after any ServiceException or OneWireException.
 */
package wxservice.sensor.task;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer30;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;

import wxservice.IDataExchange;
import wxservice.IServiceControl;
import wxservice.Service;
import wxservice.ServiceException;
import wxservice.ValueException;

public class WSI603A extends SensorTask {

    // localized messages
    private static final String VALIDATION_FAILED = Service.RESOURCES.getString("validation.failed");
    private static final String VALIDATION_ZERO = Service.RESOURCES.getString("validation.zero");
    private static final String TIMEOUT_ERROR = Service.RESOURCES.getString("timeout.error");
    private static final String COMMAND_ERROR = Service.RESOURCES.getString("command.error");
    /**
     * Formatted by MessageFormat with two arguments, the expression text and its value, when
     * temperature sampling times out.
     */
    private final String VALUE_ERROR_1 = Service.RESOURCES.getString("value.error.1");

    // one-wire communication commands
    private static final byte READ_DATA_COMMAND = (byte) 0xA1;
    private static final byte READ_DATA_EOM = (byte) 0x1E;
    /**
     * LED_COMMAND opens and LED_EOM closes the seven-byte light control stream built in the
     * constructor.
     */
    private static final byte LED_COMMAND = (byte) 0xA2;
    private static final byte LED_EOM = (byte) 0x2E;

    // led_control command stream
    private static final int LED_COMMAND_INDEX = 0; // command index
    private static final int LED_MODE_INDEX = 1; // mode index
    private static final int LED_SET_STATUS_INDEX = 2; // status set index
    private static final int LED_LEVEL_INDEX = 3; // level set index
    private static final int LED_THRESHOLD_INDEX = 4; // threshold index
    /**
     * The checksum slot holds the low byte of the sum of slots 0 through 4, filled in by the
     * constructor.
     */
    private static final int LED_CHECKSUM_INDEX = 5; // checksum index
    private static final int LED_EOM_INDEX = 6; // EOM index
    private static final int LED_COMMAND_LENGTH = 7; // command stream length

    // anemometer_calibration command stream
    private static final byte ANEMOMETER_CAL_COMMAND = (byte) 0xA3;
    private static final int ANEMOMETER_CAL_COMMAND_INDEX = 0; // command index
    private static final int ANEMOMETER_CAL_VALUE_INDEX = 1; // value index
    /**
     * The checksum slot holds command plus calibration value truncated to a byte; with the default
     * value 100 that is 0xA3 + 0x64 = 0x107, stored as 0x07.
     */
    private static final int ANEMOMETER_CAL_CHECKSUM_INDEX = 2; // checksum index
    private static final byte ANEMOMETER_CAL_EOM = (byte) 0x3E;
    private static final int ANEMOMETER_CAL_EOM_INDEX = 3; // EOM index
    private static final int ANEMOMETER_CAL_COMMAND_LENGTH = 4; // command stream length

    // windvane calibration command stream
    private static final byte WINDVANE_CAL_COMMAND = (byte) 0xA4;
    private static final byte WINDVANE_CAL_VALUE = (byte) 0x01; // value
    /**
     * Compile-time sum narrowed to a byte: 0xA4 + 0x01 gives 0xA5, the same summing rule as the
     * other checksums.
     */
    private static final byte WINDVANE_CAL_CHECKSUM = WINDVANE_CAL_COMMAND + WINDVANE_CAL_VALUE;
    private static final byte WINDVANE_CAL_EOM = (byte) 0x4E;

    // error response command
    private static final byte ERROR_COMMAND = (byte) 0xAF;

    private static final byte[] FAMILY = new byte[]{(byte) 0x30};
    /**
     * Period of WindTask in milliseconds; each buffer in WindTask has interval / TASK_INTERVAL
     * slots, so the sensor intervals act as multiples of this period.
     */
    private static final long TASK_INTERVAL = 1000L;
    // task names and intervals
    private String anemometerTaskName = null;
    private String solarTaskName = null;
    private String temperatureTaskName = null;
    private String windvaneTaskName = null;
    private long anemometerInterval = 0L;
    private long solarInterval = 0L;
    private long temperatureInterval = 0L;
    private long windvaneInterval = 0L;
    // curve-fit coefficients
    private double[] sCoeffs = null;
    private double[] tCoeffs = null;
    // command streams
    private final byte[] ledControlCommandStream = new byte[LED_COMMAND_LENGTH];
    private final byte[] anemometerCalCommandStream = new byte[ANEMOMETER_CAL_COMMAND_LENGTH];
    /**
     * Written by both WindTask and TemperatureTask whenever either initializes, both times from
     * the same address and family.
     */
    private OneWireContainer30 container = null;

    public WSI603A(String name, DSPortAdapter adapter, Properties config, IDataExchange dataExchange, IServiceControl serviceControl) {
        super(name, adapter, config, dataExchange);
        // The address defaults to the text discover when the property is absent, and
        // findContainerEFT receives it as given.
        address = this.config.getProperty(this.name + ".device.address", "discover").trim();
        // task names and intervals
        anemometerTaskName = this.config.getProperty(this.name + ".name.anemometer", "anemometer.task").trim();
        solarTaskName = this.config.getProperty(this.name + ".name.solar.intensity", "solar.intensity.task").trim();
        temperatureTaskName = this.config.getProperty(this.name + ".name.thermometer", "thermometer.task").trim();
        windvaneTaskName = this.config.getProperty(this.name + ".name.windvane", "windvane.task").trim();
        // Each sampling interval is looked up under the task name rather than this device's name;
        // Long.parseLong throws NumberFormatException on a non-numeric value, which aborts
        // construction.
        String temp = this.config.getProperty(anemometerTaskName + ".sampling.interval", "3000").trim();
        anemometerInterval = Long.parseLong(temp);
        temp = this.config.getProperty(temperatureTaskName + ".sampling.interval", "60000").trim();
        temperatureInterval = Long.parseLong(temp);
        temp = this.config.getProperty(solarTaskName + ".sampling.interval", "60000").trim();
        solarInterval = Long.parseLong(temp);
        temp = this.config.getProperty(windvaneTaskName + ".sampling.interval", "1000").trim();
        windvaneInterval = Long.parseLong(temp);
        // build the anemometer calibration command stream
        anemometerCalCommandStream[ANEMOMETER_CAL_COMMAND_INDEX] = ANEMOMETER_CAL_COMMAND;
        temp = this.config.getProperty(this.name + ".calibration.anemometer", "100").trim();
        // Only the low eight bits of the configured value are kept, so 300 (0x12C) becomes 44
        // (0x2C).
        anemometerCalCommandStream[ANEMOMETER_CAL_VALUE_INDEX] = (byte) (0xFF & Integer.parseInt(temp));
        // compute checksum
        for (int ii = 0; ii < ANEMOMETER_CAL_CHECKSUM_INDEX; ii++) {
            anemometerCalCommandStream[ANEMOMETER_CAL_CHECKSUM_INDEX] += anemometerCalCommandStream[ii];
        }
        anemometerCalCommandStream[ANEMOMETER_CAL_EOM_INDEX] = ANEMOMETER_CAL_EOM;
        // build the led control command stream
        ledControlCommandStream[LED_COMMAND_INDEX] = LED_COMMAND;
        temp = this.config.getProperty(this.name + ".light.mode", "0").trim();
        ledControlCommandStream[LED_MODE_INDEX] = (byte) (0xFF & Integer.parseInt(temp));
        // status byte: enable in bit 7, red from bit 3, blue in the low bits
        temp = this.config.getProperty(this.name + ".light.status.enable", "0").trim();
        // Shift binds tighter than the mask, so the value is shifted first; with enable 1, red 2
        // and blue 3 the status byte is 0x80 | 0x10 | 0x03 = 0x93. Values wider than their fields
        // overlap the neighbouring bits instead of being rejected.
        ledControlCommandStream[LED_SET_STATUS_INDEX] = (byte) (0xFF & Integer.parseInt(temp) << 7);
        temp = this.config.getProperty(this.name + ".light.status.red", "0").trim();
        ledControlCommandStream[LED_SET_STATUS_INDEX] |= (byte) (0xFF & Integer.parseInt(temp) << 3);
        temp = this.config.getProperty(this.name + ".light.status.blue", "0").trim();
        ledControlCommandStream[LED_SET_STATUS_INDEX] |= (byte) (0xFF & Integer.parseInt(temp));
        // level byte: enable in bit 7, red from bit 3, blue in the low bits
        temp = this.config.getProperty(this.name + ".light.level.enable", "0").trim();
        ledControlCommandStream[LED_LEVEL_INDEX] = (byte) (0xFF & Integer.parseInt(temp) << 7);
        temp = this.config.getProperty(this.name + ".light.level.red", "0").trim();
        ledControlCommandStream[LED_LEVEL_INDEX] |= (byte) (0xFF & Integer.parseInt(temp) << 3);
        temp = this.config.getProperty(this.name + ".light.level.blue", "0").trim();
        ledControlCommandStream[LED_LEVEL_INDEX] |= (byte) (0xFF & Integer.parseInt(temp));
        temp = this.config.getProperty(this.name + ".light.threshold", "0").trim();
        ledControlCommandStream[LED_THRESHOLD_INDEX] = (byte) (0xFF & Integer.parseInt(temp));
        // compute checksum
        for (int ii = 0; ii < LED_CHECKSUM_INDEX; ii++) {
            ledControlCommandStream[LED_CHECKSUM_INDEX] += ledControlCommandStream[ii];
        }
        ledControlCommandStream[LED_EOM_INDEX] = LED_EOM;
        // get the curve-fit coefficients
        temp = config.getProperty(this.name + ".calibration.solar", "0.0;1.0");
        String[] coeffs = temp.split("[;]");
        this.sCoeffs = new double[coeffs.length];
        for (int ii = 0; ii < coeffs.length; ii++) {
            this.sCoeffs[ii] = Double.parseDouble(coeffs[ii]);
        }
        temp = config.getProperty(this.name + ".calibration.temperature", "0.0;1.0");
        coeffs = temp.split("[;]");
        this.tCoeffs = new double[coeffs.length];
        for (int ii = 0; ii < coeffs.length; ii++) {
            this.tCoeffs[ii] = Double.parseDouble(coeffs[ii]);
        }
        // schedule the tasks
        serviceControl.scheduleTask(new WindTask(), 0L, TASK_INTERVAL);
        serviceControl.scheduleTask(new TemperatureTask(), 0L, temperatureInterval);
    }

    /**
     * Each run reads one response buffer and stores its speed, solar and direction bytes in ring
     * buffers. It posts the mean speed every run, and the direction and solar values only when
     * their counters complete a full buffer.
     */
    private class WindTask implements Runnable {

        private final String ANEMOMETER_NAME = anemometerTaskName + ".speed";
        private final String SOLAR_NAME = solarTaskName + ".solar";
        private final String WINDVANE_NAME = windvaneTaskName + ".direction";
        private final int COMMAND_ADDRESS = 0x80;
        private final int RESPONSE_ADDRESS = 0x88;
        private final int RESPONSE_BUFFER_LENGTH = 7;
        private final int RESPONSE_CHECKSUM_INDEX = RESPONSE_BUFFER_LENGTH - 1;
        private final int RESPONSE_DATA_LENGTH = RESPONSE_BUFFER_LENGTH - 1;
        private final int COMMAND_INDEX = 0;
        private final int WIND_SPEED_INDEX = 1;
        private final int WIND_DIRECTION_INDEX = 2;
        private final int LED_GET_STATUS_INDEX = 3;
        private final int SOLAR_INTENSITY_INDEX = 4;
        /**
         * Buffer lengths come from integer division: the default 3000, 60000 and 1000 ms intervals
         * give 3, 60 and 1 slots. An interval below 1000 gives zero slots, and the first modulo
         * then throws ArithmeticException, which run logs as unexpected.
         */
        private final int[] speed = new int[(int) (anemometerInterval / TASK_INTERVAL)];
        private int speedIndex = 0;
        private final int[] solar = new int[(int) (solarInterval / TASK_INTERVAL)];
        private int solarIndex = 0;
        private final int[] direction = new int[(int) (windvaneInterval / TASK_INTERVAL)];
        private int directionIndex = 0;
        /**
         * Starts true so the first run locates the device and sends both command streams.
         */
        private boolean initialize = true;

        public void run() {
            try {
                initDevice();
                accessDevice();
                dataExchange.post(ANEMOMETER_NAME, getAverageSpeed().floatValue());
                // The counters were just incremented in accessDevice, so with 60 solar slots the
                // solar value is posted on runs 60, 120 and so on, and with one direction slot on
                // every run.
                if (directionIndex % direction.length == 0) {
                    dataExchange.post(WINDVANE_NAME, getDirection());
                }
                if (solarIndex % solar.length == 0) {
                    dataExchange.post(SOLAR_NAME, getSolarIntensity().floatValue());
                }
            } catch (ServiceException | OneWireException warning) {
                LOGGER.warning(Service.toMessage(warning));
                LOGGER.log(Level.FINEST, warning.toString(), warning);
                // Forces the next run to find the container again and resend the calibration and
                // light commands; runtime exceptions leave the flag unchanged.
                initialize = true;
            } catch (RuntimeException unexpected) {
                LOGGER.severe(Service.toMessage(unexpected));
                LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
            }
        }

        private void initDevice() throws OneWireException, ServiceException {
            if (initialize) {
                container = (OneWireContainer30) findContainerEFT(address, FAMILY);
                LOGGER.config(container.toString());
                // The calibration stream goes out before the light stream, and each must be echoed
                // in the response register before the next is written.
                executeCommand(anemometerCalCommandStream);
                executeCommand(ledControlCommandStream);
                initialize = false;
            }
        }

        private void accessDevice() throws OneWireException, ServiceException {
            byte[] response = readResponse();
            // Bytes are masked to 0..255 before storage, and the ever-growing counters pick the
            // slot modulo each buffer length.
            speed[(speedIndex++) % speed.length] = 0xFF & response[WIND_SPEED_INDEX];
            solar[(solarIndex++) % solar.length] = 0xFF & response[SOLAR_INTENSITY_INDEX];
            direction[(directionIndex++) % direction.length] = 0xFF & response[WIND_DIRECTION_INDEX];
        }

        private Number getAverageSpeed() {
            // Until the buffer has filled, only the slots written so far are averaged; with three
            // slots holding 10 and 20 after two runs the result is 15.0. Slots are then
            // overwritten in order, so afterwards this is a moving mean of the last speed.length
            // samples.
            int count = Math.min(speedIndex, speed.length);
            double sum = 0;
            for (int ii = 0; ii < count; ii++) {
                sum += speed[ii];
            }
            return sum / count;
        }

        private Number getSolarIntensity() {
            // Counts only written slots as getAverageSpeed does, but sums in an int before the
            // division.
            int count = Math.min(solarIndex, solar.length);
            int sum = 0;
            for (int ii = 0; ii < count; ii++) {
                sum += solar[ii];
            }
            // The mean is taken in double before the curve fit; for example, a sum of 125 over 60
            // samples gives 2.083.
            return curveFit((double) sum / count, sCoeffs);
        }

        private Number getDirection() throws ValueException {
            // Called only when directionIndex is a multiple of the buffer length, so this reads
            // slot 0; with the default single slot that is the sample just stored. Raw values 1 to
            // 16 map to 0 to 15, and anything else throws ValueException.
            int dir = direction[directionIndex % direction.length];
            if ((dir < 1) || (dir > 16)) {
                throw new ValueException(Service.RESOURCES.getString("undefined.pattern"));
            }
            return dir - 1;
        }

        private void executeCommand(byte[] command) throws OneWireException, ServiceException {
            // Writes the whole stream with readback verification, then polls the response register
            // until its first byte echoes this command's first byte.
            long time0 = System.nanoTime();
            byte commandByte = command[COMMAND_INDEX];
            byte responseCommand = (byte) 0x00;
            writeBytes(COMMAND_ADDRESS, command);
            do {
                // 100 second timeout
                if ((System.nanoTime() - time0) > SENSOR_TIMEOUT) {
                    throw new ServiceException(TIMEOUT_ERROR);
                }
                // This tests the response read on the previous pass, so an ERROR_COMMAND reply is
                // reported on the following iteration; the first pass sees the initial 0x00 and
                // goes on to read.
                if (responseCommand == ERROR_COMMAND) {
                    throw new ServiceException(COMMAND_ERROR);
                }
                responseCommand = readResponse()[COMMAND_INDEX];
            } while (responseCommand != commandByte);
        }

        private byte[] readResponse() throws OneWireException, ServiceException {
            // Retries the seven-byte read until its checksum passes; each failure within
            // SENSOR_TIMEOUT is logged at FINER and retried at once, and after the timeout the
            // last exception propagates.
            long time0 = System.nanoTime();
            byte[] response;
            while (true) {
                try {
                    response = readBytesEFT(container, RESPONSE_ADDRESS, RESPONSE_BUFFER_LENGTH);
                    // Bytes 0 to 5 are summed and checked against byte 6.
                    checksum(response, RESPONSE_DATA_LENGTH, response[RESPONSE_CHECKSUM_INDEX]);
                    break;
                } catch (ServiceException | OneWireException failed) {
                    if ((System.nanoTime() - time0) > SENSOR_TIMEOUT) {
                        throw failed;
                    }
                    LOGGER.finer(Service.toMessage(failed));
                }
            }
            return response;
        }

        private void writeBytes(int address, byte[] data) throws OneWireException, ServiceException {
            long time0 = System.nanoTime();
            while (true) {
                try {
                    // Each byte goes to the next register from address onward, and the whole range
                    // is read back. A mismatch throws VALIDATION_FAILED, which the catch turns
                    // into another full write until SENSOR_TIMEOUT elapses.
                    for (int ii = 0; ii < data.length; ii++) {
                        writeByteEFT(container, address + ii, data[ii]);
                    }
                    byte[] readback = readBytesEFT(container, address, data.length);
                    if (!Arrays.equals(data, readback)) {
                        throw new ServiceException(VALIDATION_FAILED);
                    }
                    break;
                } catch (ServiceException | OneWireException failed) {
                    if ((System.nanoTime() - time0) > SENSOR_TIMEOUT) {
                        throw failed;
                    }
                    LOGGER.finer(Service.toMessage(failed));
                }
            }
        }

        private void checksum(byte[] data, int length, byte checksum) throws ServiceException {
            int datasum = 0;
            // Bytes are summed as signed values in an int and only the low eight bits are
            // compared; for bytes 0x10 and 0xF5 the sum is 16 + (-11) = 5, so a checksum byte of
            // 0x05 passes.
            for (int ii = 0; ii < length; ii++) {
                datasum += data[ii];
            }
            // A sum of exactly zero, as a buffer of all zero bytes gives, is rejected even though
            // a zero checksum would match it.
            if (datasum == 0) {
                // The hex dump is built only when FINEST logging is enabled.
                LOGGER.finest(LOGGER.isLoggable(Level.FINEST) ? toHexString(data) : "");
                throw new ServiceException(VALIDATION_ZERO);
            }
            if ((0xFF & datasum) != (0xFF & checksum)) {
                LOGGER.finest(LOGGER.isLoggable(Level.FINEST) ? toHexString(data) : "");
                throw new ServiceException(VALIDATION_FAILED);
            }
        }
    }

    /**
     * Runs at the thermometer interval, sampling the device's temperature conversion until the
     * stored readings agree, then posts the fitted latest reading.
     */
    private class TemperatureTask implements Runnable {

        private final String TEMPERATURE_NAME = temperatureTaskName + ".temperature";
        private boolean initialize = true;
        private byte[] state = null;
        /**
         * Sized by the inherited population field; its slots start at 0.0 and are filled as a
         * ring.
         */
        private final double[] tValues = new double[population];
        private int tValuesIndex = 0;

        public void run() {
            try {
                initDevice();
                dataExchange.post(TEMPERATURE_NAME, (float) getRmsTemperature());
            } catch (ServiceException | OneWireException warning) {
                LOGGER.warning(Service.toMessage(warning));
                LOGGER.log(Level.FINEST, warning.toString(), warning);
                initialize = true;
            } catch (RuntimeException unexpected) {
                LOGGER.severe(Service.toMessage(unexpected));
                LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
            }
        }

        private void initDevice() throws OneWireException, ServiceException {
            if (initialize) {
                container = (OneWireContainer30) findContainerEFT(address, FAMILY);
                // The state buffer read here is passed to the resolution call and then reused by
                // every later conversion.
                state = readDeviceEFT(container);
                setMaxTemperatureResolutionEFT(container, state);
                LOGGER.config(container.toString());
                initialize = false;
            }
        }

        private double getDeviceTemperature() throws OneWireException {
            // Converts, then rereads state so the temperature comes from fresh register contents
            // and the stored state stays current.
            doTemperatureConvertEFT(container, state);
            state = readDeviceEFT(container);
            return getTemperatureEFT(container, state);
        }

        private double getRmsTemperature() throws OneWireException, ValueException {
            // Keeps sampling until stdDev over the whole array, including slots still at their
            // initial 0.0, is at most 1.0, or throws ValueException with the current spread once
            // SENSOR_TIMEOUT passes.
            long time0 = System.nanoTime();
            do {
                if ((System.nanoTime() - time0) > SENSOR_TIMEOUT) {
                    Object[] args = {"stdDev(tValues)", stdDev(tValues)};
                    throw new ValueException(MessageFormat.format(VALUE_ERROR_1, args));
                }
                // Pre-increment puts the first reading in slot 1, and the value fitted below is
                // always the one just stored, since the index does not change in between.
                tValues[(++tValuesIndex) % tValues.length] = getDeviceTemperature();
            } while (stdDev(tValues) > 1.0);
            return curveFit(tValues[tValuesIndex % tValues.length], tCoeffs);
        }
    }
}
