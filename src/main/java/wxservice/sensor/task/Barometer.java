/*
 * Reads barometric pressure and temperature from a sensor that is bit-banged over two 1-Wire
 * switch devices: one drives clock and data latches, the other reads back the data line. The
 * constructor parses the address, the name of a file on the first device, the interval and two
 * calibration lists, then schedules a ReadTask. On its first run, or after a failure, ReadTask
 * finds both devices, sets their latches, resets the sensor and reads its four calibration words.
 * Each run then performs two conversions, computes both values from the calibration constants, and
 * posts pressure before the temperature that getPressure caches.
 */
package wxservice.sensor.task;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.application.file.OWFileNotFoundException;
import com.dalsemi.onewire.container.OneWireContainer12;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;

import wxservice.IDataExchange;
import wxservice.IServiceControl;
import wxservice.Service;
import wxservice.ServiceException;
import wxservice.StatusException;
import wxservice.ValueException;

/**
 * Barometric pressure and temperature from an MS5534A pressure sensor and DS2406 channel accessor.
 * 
 * The DS2406 devices drive the clock and data lines of the MS5534A.
 *
 */
public class Barometer extends SensorTask {

    private static final byte[] FAMILY = {0x12};//DS2406

    private String file = null;

    private OneWireContainer12 sensorTx = null;
    private OneWireContainer12 sensorRx = null;

    /* From configuration settings. */
    private double[] pCoeffs = null;
    private double[] tCoeffs = null;

    /**
     * Constructs Barometer.
     * 
     * @param name device name
     * @param adapter 1-Wire port adapter
     * @param config contains device configuration settings
     * @param dataExchange item name/value conduit
     * @param serviceControl task scheduler
     */
    public Barometer(String name, DSPortAdapter adapter, Properties config,
            IDataExchange dataExchange, IServiceControl serviceControl) {

        super(name, adapter, config, dataExchange);

        // Extract settings.
        address = this.config.getProperty(this.name + ".device.address", "null").trim();
        // Name of the file on the first device that holds the second device's 8-byte address.
        file = this.config.getProperty(this.name + ".file.name", "null").trim();
        // Sampling interval in milliseconds.
        String temp = this.config.getProperty(this.name + ".sampling.interval", "60000").trim();
        long interval = Long.parseLong(temp);


        // Pressure calibration coefficients.
        temp = config.getProperty(this.name + ".calibration.pressure", "0.0;1.0");// millibars
        // Parsed in order; each entry must be a number or the constructor throws
        // NumberFormatException.
        String[] coeffs = temp.split("[;]");
        this.pCoeffs = new double[coeffs.length];
        for (int ii = 0; ii < coeffs.length; ii++) {
            this.pCoeffs[ii] = Double.parseDouble(coeffs[ii]);
        }

        // Temperature calibration coefficients.
        temp = config.getProperty(this.name + ".calibration.temperature", "0.0;1.0");// degree Celsius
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
        // DS2406 PIO channel allocations.
        private final int CLOCK = 0;
        private final int DATA = 1;
        // Bit values.
        private final boolean HH = false;
        private final boolean LL = true;
        // Command bit sequences sent to the MS5534A.
        private final boolean[] CMD_PRESSURE = {HH, HH, HH, HH, LL, HH, LL, LL, LL, LL};
        /**
         * Each command array is clocked out first element first by writeMS5534A, with each element
         * becoming the DATA latch state.
         */
        private final boolean[] CMD_TEMPERATURE = {HH, HH, HH, HH, LL, LL, HH, LL, LL, LL};
        private final boolean[] CMD_CALIBRATE1 = {HH, HH, HH, LL, HH, LL, HH, LL, HH, LL, LL, LL};
        private final boolean[] CMD_CALIBRATE2 = {HH, HH, HH, LL, HH, LL, HH, HH, LL, LL, LL, LL};
        private final boolean[] CMD_CALIBRATE3 = {HH, HH, HH, LL, HH, HH, LL, LL, HH, LL, LL, LL};
        private final boolean[] CMD_CALIBRATE4 = {HH, HH, HH, LL, HH, HH, LL, HH, LL, LL, LL, LL};
        // Reset sequence.
        private final boolean[] CMD_RESET = {HH, LL, HH, LL, HH, LL, HH, LL, HH, LL, HH, LL, HH, LL, HH, LL, LL, LL, LL, LL, LL};
        /**
         * Compared against currentTimeMillis, giving each conversion 330 ms from the end of its
         * command.
         */
        private final long CONVERSION_TIMEOUT = 330L;//[ms] aggregate per A/D converter command

        /* Current logical states at the two DS2406 devices -- updated with each PIO latch transaction. */
        private byte[] stateTx = null;
        /**
         * Cached latch state bytes: setLatchState edits them and writeDeviceEFT sends them, so
         * resetDS2406 must fill them before any bit is clocked.
         */
        private byte[] stateRx = null;
        private boolean initialize = true;

        // MS5534A calibration coefficients.
        private int c1 = 0, c2 = 0, c3 = 0, c4 = 0, c5 = 0, c6 = 0, ut = 0;

        /**
         * Set by getPressure and returned by getTemperature, so it belongs to the most recent
         * pressure conversion.
         */
        private double temperature = 0.0d;

        @Override
        public void run() {

            try {
                initDevice();
                // Read all data together here.
                dataExchange.post(PRESSURE_NAME, (float) getPressure());
                // Must follow the pressure post, because getTemperature only returns the value
                // cached by getPressure.
                dataExchange.post(TEMPERATURE_NAME, (float) getTemperature());
            } catch (ServiceException e) {
                LOGGER.warning(Service.toMessage(e));
                LOGGER.log(Level.FINEST, e.toString(), e);
                initialize = true;
            } catch (OneWireException e) {
                LOGGER.warning(Service.toMessage(e));
                LOGGER.log(Level.FINEST, e.toString(), e);
                initialize = true;
            } catch (IOException e) {
                LOGGER.warning(Service.toMessage(e));
                LOGGER.log(Level.FINEST, e.toString(), e);
                // IO failures, like device and service errors, force a full re-initialization;
                // runtime errors do not.
                initialize = true;
            } catch (RuntimeException e) {
                // Unexpected condition.
                LOGGER.severe(Service.toMessage(e));
                LOGGER.log(Level.FINEST, e.toString(), e);
            }
        }

        private void initDevice() throws OneWireException, ServiceException, OWFileNotFoundException, IOException {

            if (initialize) {
                // Order matters: the devices must be found before their latches are set, the latch
                // cache must exist before any command is clocked, and the sensor is reset before
                // its calibration words are read.
                configure();
                resetDS2406();
                resetMS5534A();
                calibrate();

                LOGGER.config(sensorTx.toString());
                // Cleared only after every step succeeds, so a failure partway repeats the whole
                // sequence on the next run.
                initialize = false;
            }
        }

        private void configure() throws OneWireException, ServiceException, OWFileNotFoundException, IOException {

            identifyDevices(address, file);
            sensorTx.setSpeedCheck(false);
            sensorRx.setSpeedCheck(false);
        }

        private void identifyDevices(String cfgAddress, String cfgFileName) throws OneWireException,
                ServiceException, OWFileNotFoundException, IOException {

            // The address of the second DS2406 is stored in a file on the first one.
            OneWireContainer12 container1 = (OneWireContainer12) findContainerEFT(cfgAddress, cfgFileName, FAMILY);
            // The state is read so the power-supply flag can be tested below.
            byte[] state1 = readDeviceEFT(container1);
            byte[] address = new byte[8];
            // Fills the 8 bytes from the configured file on container1.
            readFileEFT(container1, cfgFileName, address);
            OneWireContainer12 container2 = (OneWireContainer12) findContainerEFT(address, FAMILY);
            byte[] state2 = readDeviceEFT(container2);
            // Assumes exactly one of the two devices is externally powered.
            sensorTx = container1.isPowerSupplied(state1) ? container1 : container2;
            // With exactly one device powered, sensorTx picks the powered one and sensorRx the
            // other. A powered container1 gives Tx container1 and Rx container2, and a powered
            // container2 gives the reverse.
            sensorRx = container2.isPowerSupplied(state2) ? container1 : container2;
        }

        private void resetDS2406() throws OneWireException {

            // The state is read first so that setting CLOCK and DATA keeps the device's other
            // bits. The driver latches both channels true and the receiver latches both false.
            stateTx = readDeviceEFT(sensorTx);
            sensorTx.setLatchState(CLOCK, true, false, stateTx);
            sensorTx.setLatchState(DATA, true, false, stateTx);
            writeDeviceEFT(sensorTx, stateTx);

            stateRx = readDeviceEFT(sensorRx);
            sensorRx.setLatchState(CLOCK, false, false, stateRx);
            sensorRx.setLatchState(DATA, false, false, stateRx);
            writeDeviceEFT(sensorRx, stateRx);
        }

        private void resetMS5534A() throws OneWireException, StatusException {

            writeCommand(CMD_RESET);
        }

        private void calibrate() throws OneWireException, StatusException {

            int w1 = readCalibration(CMD_CALIBRATE1);
            int w2 = readCalibration(CMD_CALIBRATE2);
            int w3 = readCalibration(CMD_CALIBRATE3);
            int w4 = readCalibration(CMD_CALIBRATE4);

            // Example: with the low bit of w1 set and w2 = 0x0FC0, c5 = 0x400 | 63 = 1087 and ut =
            // 8*1087 + 20224 = 28920. c1 takes bits 15 to 1 of w1, and c6 the low 6 bits of w2.
            c1 = (w1 >> 1) & 0x7FFF;
            // c2 joins the low 6 bits of w3, as bits 11 to 6, with the low 6 bits of w4; c3 and c4
            // are the top 10 bits of w4 and w3.
            c2 = ((w3 << 6) & 0xFC0) | (w4 & 0x3F);
            c3 = (w4 >> 6) & 0x3FF;
            c4 = (w3 >> 6) & 0x3FF;
            c5 = ((w1 << 10) & 0x400) | (w2 >> 6) & 0x3FF;
            c6 = w2 & 0x3F;

            ut = 8 * c5 + 20224;
        }

        // Template Method pattern.
        private double getPressure() throws OneWireException, StatusException, ValueException {

            // Perform A/D conversions.
            int d1 = doADConvert(CMD_PRESSURE);
            // Both raw values are needed, because the pressure terms depend on dt from the
            // temperature reading.
            int d2 = doADConvert(CMD_TEMPERATURE);

            // dt is the raw temperature minus the reference ut; t1 is in tenths of a degree, so dt
            // = 0 gives 200, that is 20.0 C.
            double dt = d2 - ut;
            double t1 = 200 + dt * (c6 + 50) / 1024;
            double off = c2 * 4 + ((c4 - 512) * dt) / 4096;
            double sens = c1 + (c3 * dt) / 1024 + 0x6000;
            // x removes the offset from the scaled raw pressure; p1 adds 250 to x/32, so x = 0
            // gives 250 millibars.
            double x = ((sens * (d1 - 7168)) / 16384) - off;
            double p1 = 250 + (x / 32);

            // t1 is in tenths of a degree, so the second-order term applies only below 20.0 C. For
            // example, t1 = 150 and c6 = 30 gives t2 = 11*54*50*50/1048576 ≈ 1.42, so the
            // temperature is about 14.86 C. p1 is in millibars, so the data sheet's 3500 tenths
            // of a millibar are 350 here, and p2 comes out in millibars too.
            double t2 = t1 < 200 ? 11 * (c6 + 24) * (200 - t1) * (200 - t1) / 1048576 : 0;
            double p2 = t1 < 200 ? 3.0d * t2 * (p1 - 350) / 0x4000 : 0;
            // Dividing by 10 turns tenths of a degree into degrees before the temperature
            // calibration is applied.
            this.temperature = curveFit((t1 - t2) / 10, tCoeffs);//[C]
            return toSeaLevel(p1 - p2);//[millibars]
        }

        private double getTemperature() {

            return this.temperature;
        }

        // Template Method pattern.
        private int readCalibration(boolean[] command) throws OneWireException, StatusException {

            writeCommand(command);
            // The 16 bits are read straight after the command, with no conversion wait.
            return readWord();
        }

        // Template Method pattern.
        private int doADConvert(boolean[] command) throws OneWireException, StatusException {

            writeCommand(command);
            // The deadline starts after the command and its status bit have been sent.
            waitForADConvertComplete(System.currentTimeMillis() + CONVERSION_TIMEOUT);
            return readWord();
        }

        private void waitForADConvertComplete(long timeout) throws OneWireException, StatusException {

        	// A false first read means the conversion has already finished and the loop is
        	// skipped; otherwise the DATA level is polled without clocking until it goes false.
        	if (readMS5534A ()) {
	            while (pollMS5534A()) {//timing loop
	                if (System.currentTimeMillis() > timeout) {
	                    // Past the deadline one more poll is made, and only a level still true
	                    // raises the timeout.
	                    if (pollMS5534A()) {
	                        throw new StatusException(Service.RESOURCES.getString("device.conversion.timeout"));
	                    }
	                }
	            }
        	}
        }

        private void writeCommand(boolean[] command) throws OneWireException, StatusException {

            for (boolean data : command) {
                writeMS5534A(data);
            }
            // Status check.
            sensorTx.setLatchState(CLOCK, true, false, stateTx);
            // Raises CLOCK after the last bit; readMS5534A then pulses it, and the sensor must
            // answer with a true level.
            writeDeviceEFT(sensorTx, stateTx);
            if (!readMS5534A()) {
                throw new StatusException(Service.RESOURCES.getString("device.status.unexpected"));
            }
        }

        private int readWord() throws OneWireException, StatusException {

            int value = 0;

            for (int bit = 0; bit < 16; bit++) {
                // Bits arrive most significant first: each shift makes room for the next bit in
                // the lowest position.
                value <<= 1;
                value |= readMS5534A() ? 1 : 0;
            }
            // Status check.
            if (!readMS5534A()) {
                // A seventeenth clocked bit must read true, otherwise the word is rejected.
                throw new StatusException(Service.RESOURCES.getString("device.status.unexpected"));
            }
            return value;
        }

        private void writeMS5534A(boolean data) throws OneWireException {

            // Data is latched together with the clock rise in one write, and the clock is dropped
            // in a second write, so each bit costs two 1-Wire transactions.
            sensorTx.setLatchState(DATA, data, false, stateTx);
            sensorTx.setLatchState(CLOCK, true, false, stateTx);
            writeDeviceEFT(sensorTx, stateTx);
            // Clock pulses to 0.
            sensorTx.setLatchState(CLOCK, false, false, stateTx);
            writeDeviceEFT(sensorTx, stateTx);
        }

        private boolean readMS5534A() throws OneWireException {

            // Clock to 0 for timing.
            sensorTx.setLatchState(CLOCK, false, false, stateTx);
            // Setting the clock false first gives a rising edge even when the previous step left
            // it true.
            writeDeviceEFT(sensorTx, stateTx);
            // Clock high.
            sensorTx.setLatchState(CLOCK, true, false, stateTx);
            writeDeviceEFT(sensorTx, stateTx);
            // Get data level.
            stateRx = readDeviceEFT(sensorRx);
            return sensorRx.getLevel(DATA, stateRx);
        }

        private boolean pollMS5534A() throws OneWireException {

            // Reads the data level without changing the clock, so polling sends no clock edges.
            stateRx = readDeviceEFT(sensorRx);
            return sensorRx.getLevel(DATA, stateRx);
        }

        private double toSeaLevel(double pressure) throws ValueException {

            // Calibration.
            double corrected = curveFit(pressure, pCoeffs);

            // Calibrated values outside 800 to 1100 millibars are rejected with a ValueException
            // instead of being posted.
            if ((corrected < 800.0d) || (corrected > 1100.0d)) {
                Object[] args = {"pressure + offset", corrected};
                throw new ValueException(MessageFormat.format(
                        Service.RESOURCES.getString("value.error.1"), args));
            }
            return corrected;
        }
    }
}
