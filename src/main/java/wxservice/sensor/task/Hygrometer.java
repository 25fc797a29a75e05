package wxservice.sensor.task;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer26;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;

import wxservice.IDataExchange;
import wxservice.IServiceControl;
import wxservice.Service;
import wxservice.ServiceException;
import wxservice.ValueException;

/**
 * The <strong>Hygrometer</strong> task class samples DS2438 sensors
 * that are configured as Hygrometers.  These sensors measure humidity from
 * the voltage divider output of the combined humidity sensor and solar
 * intensity sensor.  The voltage divider input voltage is the DS2438
 * supply voltage.  The voltage divider output voltage is available from
 * the AD converter on the DS2438 providing a humidity value proportional
 * to the voltage ratio.  The temperature sensor on the DS2438 is used to
 * compensate the humidity readings as well as to calculate the dewpoint.
 * An additional AD channel provides a measure of solar intensity, which
 * is calculated using a polynomial equation with a set of equation
 * coefficients.  This task is configured with the properties listed
 * below.
 * <p/>
 * The following properties configure the hygrometer for the Dallas DS2438
 * device. <ul>
 * <li><strong>hygrometer.device.address</strong> &mdash; the address
 * parameter for the sensor.</li>
 * <li><strong>hygrometer.device.vdd</strong> &mdash; the input voltage
 * for the voltage divider.  The humidity calibration coefficients are
 * divided by this reference voltage.</li>
 * <li><strong>hygrometer.calibration.humidity</strong> &mdash; the list
 * of humidity calibration coefficients associated with the humidity
 * sensor.</li>
 * <li><strong>hygrometer.calibration.solar</strong> &mdash; the list of
 * solar intensity calibration coefficients associated with the solar
 * intensity sensor.</li>  
 * <li><strong>hygrometer.calibration.temperature</strong> &mdash; the
 * list of temperature calibration coefficients associated with the
 * temperature sensor included with the DS2438 device.</li>
 * <li><strong>hygrometer.sampling.interval</strong> &mdash; the interval
 * over which the DS2438 is to sampled.</li>
 * </ul>
 *
 */
public class Hygrometer extends SensorTask {

    /**
     * Must agree with the OneWireContainer26 cast in initDevice.
     */
    private static final byte[]
        FAMILY = new byte[] { (byte)0x26 }; // family of the hygrometer

    /**
     * These index into hCoeffs only. The humidity calibration needs at least two entries; a single
     * entry makes vCompHumidity throw an index exception, which run logs as severe. Entries beyond
     * the second are never used.
     */
    private static final int
        ZERO = 0, // array zero index
        SLOPE = 1; // array slope index

    /**
     * Set only by initDevice; every conversion and read goes through it.
     */
    private OneWireContainer26
        container = null; // 1-wire container

    /**
     * The humidity coefficients are stored divided by hVdd, so they can be compared directly with
     * the measured ratio vad/vdd. With the defaults 0.8 and 0.031 over 5.0 V they become 0.16 and
     * 0.0062. A reading of vad 2.0 V at vdd 5.0 V then gives (0.4 - 0.16)/0.0062, about 38.7%.
     * hVdd is multiplied back in when auto-ranged coefficients are logged, so it must be nonzero
     * and must not change after construction.
     */
    private double
        hVdd= 0, // application specific reference voltage
        sCoeffs[] = null, // solar calibration coefficients
        hCoeffs[] = null, // humidity calibration coefficients
        tCoeffs[] = null; // temperature calibration coefficients

    /**
     * The <strong>Hygrometer</strong> constructor creates a new sensor task
     * to sample the hygrometer sensor.  This constructor extracts
     * hygrometer properties, defaulting any properties that are not included,
     * and schedules a new task for reading the hygrometer.
     *
     * @param name - the name of the hygrometer task.
     * @param adapter - the 1-wire adapter parameter.
     * @param config - the configuration properties container.
     * @param dataExchange - the data exchange interface.
     * @param serviceControl - the service control interface.
     */
    public Hygrometer(
        String name,
        DSPortAdapter adapter, 
        Properties config, 
        IDataExchange dataExchange,
        IServiceControl serviceControl
        ) {
        // call the base class constructor to setup the configuration
        super(name, adapter, config, dataExchange);
        // get the device configuration properties
        address = this.config.getProperty(this.name + ".device.address", "null").trim();
        // get the sampling interval property string
        String temp = this.config.getProperty(this.name + ".sampling.interval", "60000").trim();
        // get the sampling interval value as a long
        long interval = Long.parseLong(temp);
        // get the device Vdd property string
        temp = this.config.getProperty(this.name + ".device.vdd", "5.0").trim();
        // get the device Vdd value as a double
        hVdd = Double.parseDouble(temp);
        // get the humidity calibration coefficients property string
        temp = config.getProperty(this.name + ".calibration.humidity", "800e-3;31.0e-3");
        // split the humidity calibration string into substrings
        String []coeffs = temp.split("[;]");
        // create the humidity calibration coefficient array
        hCoeffs = new double[coeffs.length];
        // cycle through the humidity coefficient substrings
        for(int ii=0; ii<coeffs.length; ii++)
            // convert the substring into a double value
            hCoeffs[ii] = Double.parseDouble(coeffs[ii])/hVdd;
        // get the solar intensity calibration coefficients property string
        temp = config.getProperty(this.name + ".calibration.solar", "0.0;1.0");
        // split the solar intensity calibration string into substrings
        coeffs = temp.split("[;]");
        // create the solar intensity calibration coefficient array
        sCoeffs = new double[coeffs.length];
        // cycle through the solar intensity coefficient substrings
        for(int ii=0; ii<coeffs.length; ii++)
            // convert the substring into a double value
            sCoeffs[ii] = Double.parseDouble(coeffs[ii]);
        // get the temperature calibration coefficients property string
        temp = config.getProperty(this.name + ".calibration.temperature", "0.0;1.0");
        // split the temperature calibration string into substrings
        coeffs = temp.split("[;]");
        // create the temperature calibration coefficient array
        tCoeffs = new double[coeffs.length];
        // cycle through the temperature coefficient substrings
        for(int ii=0; ii<coeffs.length; ii++)
            // convert the substring into a double value
            tCoeffs[ii] = Double.parseDouble(coeffs[ii]);
        // start a thread to configure and read the hygrometer
        serviceControl.scheduleTask(new ReadTask(), 0L, interval);
    }

    /**
     * The <strong>ReadTask</strong> inner class defines a thread that configures
     * and reads the hygrometer at a configurable interval.
     */
    private class ReadTask implements Runnable {
        /**
         * Posted names follow the task name, so a task named hygrometer posts hygrometer.humidity.
         * The auto-ranging messages are filled with String.format and the value errors with
         * MessageFormat. VALUE_ERROR_1 takes a label and a value, and VALUE_ERROR_2 takes two such
         * pairs.
         */
        private final String
            HUMIDITY_NAME = name + ".humidity", // humidity posted name
            TEMPERATURE_NAME = name + ".temperature", // temperature posted name
            DEWPOINT_NAME = name + ".dewpoint", // dewpoint posted name
            SOLAR_INTENSITY_NAME = name + ".solar", // solar intensity name
            AUTO_RANGING_SLOPE = Service.RESOURCES.getString("auto.ranging.slope"), // slope message
            AUTO_RANGING_ZERO = Service.RESOURCES.getString("auto.ranging.zero"), // zero message
            VALUE_ERROR_1 = Service.RESOURCES.getString("value.error.1"), // error message
            VALUE_ERROR_2 = Service.RESOURCES.getString("value.error.2"); // error message

        /**
         * calcDewpoint solves C1*Td + C2/Td = C1*Tk + C2/Tk - ln(rh) for the dewpoint Td in
         * Kelvin, and C5 cancels out. It takes the smaller root of a quadratic, so C3 must stay
         * equal to 4*C1*C2 and C4 must stay equal to 2*C1. With rh = 1 the root is Td = Tk, so
         * 100% humidity gives a dewpoint equal to the temperature. A humidity of exactly 0 passes
         * checkRange, but it makes the logarithm infinite and the dewpoint comes out NaN.
         */
        private final double
            C1 = 9.13790240E-03, // calculate dewpoint coefficients
            C2 = 6.10639600E+03, // calculate dewpoint coefficients
            C3 = 2.23198600E+02, // calculate dewpoint coefficients
            C4 = C1*2.0, // calculate dewpoint coefficients
            C5 = 2.666082E+01; // calculate dewpoint coefficients

        /** Constant that converts from degrees Celsius to Kelvin. */
        private final double CK_OFFSET = 273.15;

        /**
         * Column 0 applies above 0 °C and column 1 at or below it; tCompHumidity multiplies
         * humidity by TC2*T² + TC1*T + TC0. The factor is about 0.998 at 25 °C, 0.902 at 0 °C and
         * about 1.015 at -10 °C. A cold reading can therefore be pushed above 100% and trigger the
         * slope adjustment.
         */
        private final double
            TC0[] = { 0.902,  0.902   }, // compensation coefficients
            TC1[] = { 4.61e-3,-13.1e-3}, // compensation coefficients
            TC2[] = {-30.7e-6,-180e-6 }; // compensation coefficients

        /**
         * This is true on the first run and again after any service or 1-wire failure, so the
         * device is found and reconfigured on the next cycle.
         */
        private boolean
            initialize = true; // initiate configuration flag

        /**
         * This register snapshot is passed to every EFT call. It is null until initDevice reads
         * it, so initDevice must run before any sampling. getDeviceTemperature replaces it after
         * each temperature conversion, and voltage conversions reuse whichever snapshot is
         * current.
         */
        private byte []
            state = null; // cache buffer for hygrometer device sampling

        /**
         * This buffer holds Vdd minus Vad differences, not humidity, and deviation writes to it
         * with a post-increment index. getRmsHumidity keeps sampling until Vdd lies within 3.0 to
         * 5.8 V and stdDev of this buffer is at most 0.1, and it throws once 100 seconds pass. The
         * buffer starts as zeros and persists across runs, so zero slots count in stdDev until
         * they are overwritten.
         */
        private final double
            hValues[] = new double[population]; // initialize values array

        private int
            hValuesIndex = 0; // initialize the values index

        /**
         * This buffer holds solar sense-channel voltages. The index is pre-incremented before each
         * write, so sValuesIndex % length always points at the newest sample, which is the one
         * converted. Sampling stops once stdDev is at most 1, or throws after 100 seconds.
         */
        private final double
            sValues[] = new double[population]; // initialize values array

        private int
            sValuesIndex = 0; // initialize the values index

        /**
         * This buffer holds raw device temperatures and is indexed like sValues. The newest sample
         * goes through curveFit with tCoeffs only after stdDev of the whole buffer is at most 1.
         */
        private final double
            tValues[] = new double[population]; // initialize values array

        private int
            tValuesIndex = 0; // initialize the values index

        /**
         * The <strong>run</strong> method initiates the hygrometer
         * device and posts temperature, humidity, dewpoint and solar
         * intensity measurement values.  Once the temperature is measured,
         * it is used to compensate the humidity measurement.  The dewpoint
         * is calculated from the humidity and temperature measurements.
         */
        public void run() {
            // The steps run in this order because humidity needs the temperature just read. An
            // exception at any step skips the remaining posts for this cycle, so a rejected
            // humidity still leaves the temperature posted. Only service and 1-wire failures force
            // the device to be looked up again; runtime failures are logged but keep the current
            // container.
            try {
                // initialize and configure the hygrometer
                initDevice();

                // read the temperature
                double 
                temp = getRmsTemperature();
                // post temperature data to the data exchange
                dataExchange.post(TEMPERATURE_NAME, (float)temp);

                // read temperature compensated humidity
                double 
                humidity = getRmsHumidity(temp);
                // post relative humidity data to the data exchange
                dataExchange.post(HUMIDITY_NAME, (float)humidity);
                // post dewpoint data to the data exchange
                dataExchange.post(DEWPOINT_NAME, (float)calculateDewpoint(humidity, temp));

                // read the solar intensity
                double 
                solarIntensity = getRmsSolarIntensity();
                // post solar intensity data to the data exchange
                dataExchange.post(SOLAR_INTENSITY_NAME, (float)solarIntensity);

            } catch(ServiceException | OneWireException warning) {
                // write the reading error to the logger
                LOGGER.warning(Service.toMessage(warning));
                // write the reading error details to the logger
                LOGGER.log(Level.FINEST, warning.toString(), warning);
                // initialize the device it is could be a different device
                initialize = true;
            } catch(RuntimeException unexpected) {
                // write the unexpected reading error the logger
                LOGGER.severe(Service.toMessage(unexpected));
                // write unexpected reading error details to the logger
                LOGGER.log(
                    Level.FINEST, unexpected.toString(), unexpected);
            }
        }

        /**
         * The <strong>initDevice</strong> method initializes the humidity
         * sensor at the specified address.
         *
         * @throws OneWireException 
         * @throws ServiceException 
         */
        private void initDevice() throws OneWireException, ServiceException {
            // check to see if if the device needs to be initialized
            if (initialize) {
                // get the hygrometer device identified by its address
                container =
                    (OneWireContainer26)findContainerEFT(address, FAMILY);
                // disable speed check on the device
                container.setSpeedCheck(false);
                // read the current settings from the device
                state = readDeviceEFT(container);
                // reset the temperature resolution only
                setMaxTemperatureResolutionEFT(container, state);
                // write the configuration to the logger
                LOGGER.config(container.toString());
                // clear the initialize flag after initializing the device
                initialize = false;
            }
        }

        /**
         * The <strong>getRmsHumidity</strong> method reads the hygrometer
         * with temperature compensation returning the humidity as a
         * percentage.  Readings are repeated until Vdd is within range and
         * the deviation of the Vdd-Vad buffer falls below the threshold.
         *
         * @param temperature - compensation temperature in degrees Celsius.
         * @return temperature compensated humidity value (%).
         * @throws OneWireException 
         * @throws ValueException
         */
        private double getRmsHumidity(double temperature)
            throws OneWireException, ValueException {

            // initialize the elapsed time used for extracting a valid value
            long time0 = System.nanoTime();
            // declare a Vdd buffer for the device's supply voltage
            double vdd=0;
            // declare a Vad buffer for the voltage divider's output voltage
            double vad=0;
            // obtain a Vdd-Vad/Vdd ratio while running less than 100 seconds
            do {
                // check for elapsed time exceeds 100 seconds
                if((System.nanoTime()-time0) > SENSOR_TIMEOUT) {
                    // initialize and array for error message formatting
                    Object []args = new Object[] {"Vdd", vdd,
                                                  "Vad", vad};
                    // throw standard deviation exceeds limit exception
                    throw new ValueException(
                        MessageFormat.format(VALUE_ERROR_2, args));
                }
                // get the battery supply voltage 
                vdd = getDeviceVoltage(0);
                // get the voltage amplifier difference
                vad = getDeviceVoltage(1);
                // get the deviation from the battery voltage
            } while (vdd<3.0 || vdd>5.8 || deviation(vdd - vad)>0.1);

            // write sensor voltages to the log
            if(LOGGER.isLoggable(Level.FINEST))
                LOGGER.log(Level.FINEST, "Vdd = {0}, Vad = {1}",
                           new Object[]{vdd, vad});
            // calculate the raw humidity value and temperature compensate it
            // return the checked temperature compensated humidity value
            return checkRange(
                       tCompHumidity(vCompHumidity(vdd, vad), temperature));
        }

        /**
         * The <strong>deviation</strong> method adds a measured value to the
         * hValues buffer and returns the standard deviation of the buffer.
         *
         * @param value measured as the difference of Vdd and Vad
         * @return deviation in the hValues buffer
         */
        private double deviation(double value) {
            // append the value to the buffer
            hValues[hValuesIndex++ % hValues.length] = value;
            // return the value's deviation
            return stdDev(hValues);
        }

        /**
         * The <strong>getRmsSolarIntensity</strong> method measures solar
         * intensity.  The sensed voltage is converted using a curve fit
         * algorithm and calibration coefficients.
         *
         * @return solar intensity recalculated for the specified coefficients.
         * @throws OneWireException 
         */
        private double getRmsSolarIntensity()
            throws OneWireException, ValueException {
            // initialize the elapsed time used for extracting a valid solar value
            long time0 = System.nanoTime();
            // obtain new values while running less than 100 seconds
            do {
                // check for elapsed time exceeds 100 seconds
                if((System.nanoTime()-time0) > SENSOR_TIMEOUT) {
                    // initialize an array for error message formatting
                    Object []args = new Object[] {"stdDev(sValues)", stdDev(sValues)};
                    // throw standard deviation exceeds limit exception
                    throw new ValueException(
                        MessageFormat.format(VALUE_ERROR_1, args));
                }
                // get solar reading from the sense channel of the 1-wire device
                sValues[++sValuesIndex % sValues.length] =
                    getDeviceVoltage(2);
                // repeat until the standard deviation is at most 1
            } while(stdDev(sValues)>1);
            // get the latest Vsense value, which is at the buffer index
            double vsense = sValues[sValuesIndex % sValues.length];
            // the specified log file can log the solar intensity sample value
            LOGGER.finest(LOGGER.isLoggable(Level.FINEST) ?
                          String.format("Vsense = %1.3g", vsense) : "");
           
            // convert solar voltage to intensity and return it
            return curveFit(vsense, sCoeffs);
        }

        /**
         * The <strong>getDeviceVoltage</strong> method initiates a conversion
         * on the specified device channel and reads the converted voltage from
         * the DS2438 AD converter.
         *
         * @param channel for the DS2438 AD converter.
         * @return voltage for the specified channel.
         * @throws OneWireException 
         */
        private double getDeviceVoltage(int channel) throws OneWireException {
            // initiate the ADC voltage conversion on the given channel
            doADConvertEFT(container, channel, state);
            // return the converted voltage
            return getADVoltageEFT(container, channel, state);
        }

        /**
         * The <strong>vCompHumidity</strong> method takes Vdd and Vad voltage
         * measurements and calculates an uncompensated humidity.  If Vad
         * does not exceed 1.0 V, 100 percent is returned.
         *
         * @param vdd supply voltage.
         * @param vad output.
         * @return uncompensated humidity.
         */
        private double vCompHumidity(double vdd, double vad) {
            // test the proportional Vdd-Vad for minimal values
            return (vad > 1.0) ? (vad/vdd - hCoeffs[ZERO])/hCoeffs[SLOPE] : 100.0;
        }

        /**
         * The <strong>tCompHumidity</strong> method takes the vCompHumidity
         * value and applies a temperature compensation calculation to reflect
         * the relative humidity.
         *
         * @param humidity calculated from Vdd-Vad proportional ratio.
         * @param temperature measured from DS2438 temperature converter.
         * @return temperature compensated humidity.
         */
        private double tCompHumidity(double humidity, double temperature) {
            // the index of the TC0-TC2 arrays specifies high/low temperature
            int index = (temperature>0) ? 0 : 1;
            // return the temperature compensated humidity
            return humidity*(TC2[index]*Math.pow(temperature, 2.0)
                              + TC1[index]*temperature + TC0[index]);
        }

        /**
         * The <strong>checkRange</strong> method checks the specified humidity
         * value to see if it is below or above the allowed range.  Application
         * setup and adjustment issues may drive the humidity beyond the 0-100%
         * range.  If these extremes measurements are encountered, an automatic
         * ranging function is applied deliberately throwing an exception to
         * discourage posting of a humidity value.  Once the value is back into
         * the allowable range, the exceptions stop.
         *
         * @param humidity calculated from the Vdd-Vad.
         * @return checked calculated humidity.
         * @throws ValueException
         */
        private double checkRange(double humidity) throws ValueException {
            // test if the Vdd-vdd exceeds 100% humidity
            if(humidity  > 100) {
                // The arguments are captured before the slope changes, so the message reports the
                // humidity that triggered the adjustment. Scaling the slope by humidity/100 makes
                // the same uncompensated reading come out near 100% next time; for example, 120%
                // turns a slope of 0.0062 into 0.00744. The change lives only in hCoeffs and
                // carries into later cycles. The throw keeps this humidity, its dewpoint and the
                // solar value from being posted this cycle.
                Object []args = new Object[] {"Humidity", humidity};
                // slope adjust to correct for humidity too high
                hCoeffs[SLOPE] = hCoeffs[SLOPE]*humidity/100.0;
                // write updated slope coefficient to logger
                LOGGER.info(String.format(AUTO_RANGING_SLOPE, (hCoeffs[SLOPE])*hVdd));
                // throw humidity out of range exception
                throw new ValueException(
                    MessageFormat.format(VALUE_ERROR_1, args));
                // test if the Vdd-vdd negative or below 0% humidity
            } else if(humidity < 0) {
                // Adding the slope times the negative humidity moves the zero onto the ratio just
                // read, so the same reading maps to about 0% next time. For example, -5% with a
                // slope of 0.0062 lowers the zero from 0.16 to 0.129. As with the slope, the
                // logged value is multiplied by hVdd to match the scale of the property, and
                // nothing after humidity is posted this cycle.
                Object []args = new Object[] {"Humidity", humidity};
                // zero adjust to correct for humidity too low
                hCoeffs[ZERO] = hCoeffs[SLOPE]*humidity+hCoeffs[ZERO];
                // write updated zero coefficient to logger
                LOGGER.info(String.format(AUTO_RANGING_ZERO, (hCoeffs[ZERO])*hVdd));
                // throw humidity out of range exception
                throw new ValueException(
                    MessageFormat.format(VALUE_ERROR_1, args));
            }
            // return the checked calculated humidity
            return humidity;
        }

        /**
         * The <strong>getRmsTemperature</strong> method reads the hygrometer
         * prior to reading humidity in order to temperature compensate the
         * humidity using rms values.
         *
         * @return rms Temperature for humidity temperature compensation.
         * @throws OneWireException 
         */
        private double getRmsTemperature()
            throws OneWireException, ValueException {

            // initialize elapsed time from the system clock
            long time0 = System.nanoTime();
            // read the temperature for at most 100 seconds
            do {
                // check for elapsed time exceeds 100 seconds
                if((System.nanoTime()-time0) > SENSOR_TIMEOUT) {
                    // initialize and array for error message formatting
                    Object []args = new Object[] {"stdDev(tValues)", stdDev(tValues)};
                    // throw standard deviation exceeds limit exception
                    throw new ValueException(
                        MessageFormat.format(VALUE_ERROR_1, args));
                }
                // get the temperature at the next buffer location
                tValues[++tValuesIndex % tValues.length] = getDeviceTemperature();
                // loop until standard deviation below 1C
            } while(stdDev(tValues)>1);
            // return the calibrated temperature
            return curveFit(tValues[tValuesIndex % tValues.length], tCoeffs);
        }

        /**
         * The <strong>getDeviceTemperature</strong> method initiates a
         * temperature conversion and then reads the device's A/D to extract
         * the measured temperature.
         *
         * @return temperature measured in Celsius if valid.
         * @throws OneWireException 
         */
        private double getDeviceTemperature() throws OneWireException {
            // initiate a temperature conversion in the A/D
            doTemperatureConvertEFT(container, state);
            // read robust device configuration of handle bad crc
            state = readDeviceEFT(container);
            // return the device temperature from the current state
            return getTemperatureEFT(container, state);
        }

        /**
         * The <strong>calculateDewpoint</strong> method returns the dewpoint
         * temperature in degrees Celsius calculated from the temperature
         * compensated humidity measurements.
         *
         * @param humidity - the humidity measure/compensated (%).
         * @param temperature - the measured temperature (deg. Celsius)
         * @return the calculated dewpoint (deg. Celsius).
         */
        private double calculateDewpoint(double humidity, double temperature) {
            // calculate the dewpoint in Celsius from the supplied temperature (deg. C)
            // and humidity (%)
            return calcDewpoint(0.01*humidity, temperature + CK_OFFSET) - CK_OFFSET;
        }

        /**
         * The <strong>calcDewpoint</strong> method returns the dewpoint
         * temperature in degrees Kelvin calculated from the temperature
         * compensated rms humidity measurements.
         *
         * @param rh rms humidity (fraction).
         * @param tk temperature (deg. Kelvin).
         * @return the calculated dewpoint (deg. Kelvin).
         */
        private double calcDewpoint(double rh, double tk) {
            // localize the logarithm of the specified value
            double l = C5-Math.log(rh*Math.exp(-C1*tk+C5-C2/tk));
            // return the calculated dewpoint (deg. K)
            return (l-Math.sqrt(Math.pow(l,2.0)-C3))/C4;
        }
    }
}
