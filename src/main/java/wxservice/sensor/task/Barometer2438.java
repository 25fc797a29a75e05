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
 * Barometric pressure and temperature from an analog pressure sensor and DS2438 A/D accessor.
 *
 */
public class Barometer2438 extends SensorTask {

    private static final byte[] FAMILY = {0x26};//DS2438

    private OneWireContainer26 container = null;
    /* From property settings. */
    private double[] pCoeffs = null;
    private double[] tCoeffs = null;

    /**
     * Constructs Barometer2438.
     * 
     * @param name device name
     * @param adapter 1-Wire port adapter
     * @param config contains device configuration settings
     * @param dataExchange item name/value conduit
     * @param serviceControl task scheduler
     */
    public Barometer2438(String name, DSPortAdapter adapter, Properties config,
            IDataExchange dataExchange, IServiceControl serviceControl) {

        super(name, adapter, config, dataExchange);

        // Extract settings.
        address = this.config.getProperty(this.name + ".device.address", "null").trim();

        String temp = this.config.getProperty(this.name + ".device.units", "33.8639").trim();
        double units = Double.parseDouble(temp);

        // Sampling interval in ms.
        temp = this.config.getProperty(this.name + ".sampling.interval", "60000").trim();
        long interval = Long.parseLong(temp);

        // Pressure calibration coefficients, scaled by the device units.
        temp = config.getProperty(this.name + ".calibration.pressure.2438", "26.6485;675.7e-3");
        String[] coeffs = temp.split("[;]");
        this.pCoeffs = new double[coeffs.length];
        for (int ii = 0; ii < coeffs.length; ii++) {
            // The units value scales every coefficient. The defaults (inches of mercury) become
            // 26.6485*33.8639 ≈ 902.42 and 0.6757*33.8639 ≈ 22.88 millibars.
            this.pCoeffs[ii] = Double.parseDouble(coeffs[ii]) * units;
        }

        // Temperature calibration coefficients.
        temp = config.getProperty(this.name + ".calibration.temperature", "0.0;1.0");
        coeffs = temp.split("[;]");
        this.tCoeffs = new double[coeffs.length];
        for (int ii = 0; ii < coeffs.length; ii++) {
            this.tCoeffs[ii] = Double.parseDouble(coeffs[ii]);
        }

        serviceControl.scheduleTask(
                new ReadTask(), 0L, interval);
    }

    private class ReadTask implements Runnable {

        private final String PRESSURE_NAME = name + ".pressure";
        private final String TEMPERATURE_NAME = name + ".temperature";
        private final String VALUE_ERROR_1 = Service.RESOURCES.getString("value.error.1");
        private final String VALUE_ERROR_2 = Service.RESOURCES.getString("value.error.2");

        private boolean initialize = true;//first-pass initializations

        /**
         * The ring buffers start as zeros and persist across runs and re-initialization, so only
         * the first runs must fill them.
         */
        private final double[] pValues = new double[population];// Vdd - Vad [V]
        private int pValuesIndex = 0;
        private final double[] tValues = new double[population];
        private int tValuesIndex = 0;

        private byte[] state = null;

        @Override
        public void run() {

            try {
                initDevice();
                // Read all data together here.
                dataExchange.post(TEMPERATURE_NAME, (float) getRmsTemperature());
                dataExchange.post(PRESSURE_NAME, (float) getRmsPressure());
            } catch (ServiceException e) {
                LOGGER.warning(Service.toMessage(e));
                LOGGER.log(Level.FINEST, e.toString(), e);
                initialize = true;
            } catch (OneWireException e) {
                LOGGER.warning(Service.toMessage(e));
                LOGGER.log(Level.FINEST, e.toString(), e);
                initialize = true;
            } catch (RuntimeException e) {
                // Unexpected condition.
                LOGGER.severe(Service.toMessage(e));
                LOGGER.log(Level.FINEST, e.toString(), e);
            }
        }

        private void initDevice() throws OneWireException, ServiceException {

            if (initialize) {

                container = (OneWireContainer26) findContainerEFT(address, FAMILY);
                container.setSpeedCheck(false);
                state = readDeviceEFT(container);
                setMaxTemperatureResolutionEFT(container, state);

                LOGGER.config(container.toString());
                initialize = false;
            }
        }

        // Template Method pattern.
        private double getRmsPressure() throws OneWireException, ValueException {

            long time0 = System.nanoTime();
            double vdd = 0.0d, vad = 0.0d;

            do {

                // Gives up after 100 s and reports the last Vdd and Vad.
                if (System.nanoTime() - time0 > SENSOR_TIMEOUT) {
                    Object[] args = {"Vdd", vdd, "Vad", vad};
                    throw new ValueException(MessageFormat.format(VALUE_ERROR_2, args));
                }
                vdd = getDeviceVoltage(0);// Vdd channel
                vad = getDeviceVoltage(1);// Vad channel
            /*
             * Readings taken with Vdd outside 3.0 to 5.8V, or with an unsteady
             * Vdd - Vad difference, are discarded and repeated.
             */
            } while ((vdd < 3.0d) || (vdd > 5.8d) || deviation(vdd - vad) > 0.1);

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST, "Vdd = {0}, Vad = {1}", new Object[]{vdd, vad});
            }

            return toPressure(vad);
        }

        private double deviation(double value) {

            // Post-increment: the index counts values stored, and the modulo wraps it into the
            // buffer.
            pValues[pValuesIndex++ % pValues.length] = value;
            return stdDev(pValues);
        }

        // Converts the A/D voltage to a pressure using the calibration curve.
        private double toPressure(double vad) throws ValueException {

        	double pressure = curveFit(vad, pCoeffs);

            if ((pressure < 800.0d) || (pressure > 1100.0d)) {
                Object[] args = {"pressure", pressure};
                throw new ValueException(MessageFormat.format(VALUE_ERROR_1, args));
            }

            return pressure;
        }

        private double getDeviceVoltage(int channel) throws OneWireException {

            // Initiate voltage measurement on one channel.
            doADConvertEFT(container, channel, state);
            // The conversion and the read use the same state array for the given channel.
            return getADVoltageEFT(container, channel, state);
        }

        // Template Method pattern.
        private double getRmsTemperature() throws OneWireException, ValueException {

            long time0 = System.nanoTime();

            do {
                if (System.nanoTime() - time0 > SENSOR_TIMEOUT) {
                    Object[] args = {"stdDev(tValues)", stdDev(tValues)};
                    throw new ValueException(MessageFormat.format(VALUE_ERROR_1, args));
                }
                // Pre-increment, so this slot and the one read after the loop are the same: the
                // latest reading.
                tValues[++tValuesIndex % tValues.length] = getDeviceTemperature();
            } while (stdDev(tValues) > 1.0d);// +/- one standard deviation of degree Celsius

            return curveFit(tValues[tValuesIndex % tValues.length], tCoeffs);
        }

        private double getDeviceTemperature() throws OneWireException {

            // Initiate active temperature conversion.
            doTemperatureConvertEFT(container, state);

            // Read back the converted temperature.
            state = readDeviceEFT(container);
            return getTemperatureEFT(container, state);
        }
    }
}
