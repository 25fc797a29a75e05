/*
 * Measures wind speed by sampling a 1-Wire pulse counter on a fixed schedule and turning the pulse
 * rate between two samples into a calibrated speed. The constructor reads the magnet count,
 * sampling interval, counter page and calibration coefficients, then schedules a ReadTask. Each
 * run locates the device once, reads the counter inside the exclusive section, and derives a rate
 * from the count and timestamp that the previous run left in ReadTask. A rate needs two samples,
 * so the first run after startup, or after the count drops, only records a baseline and posts
 * nothing.
 */
package wxservice.sensor.task;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer1D;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;

import wxservice.IDataExchange;
import wxservice.IServiceControl;
import wxservice.Service;
import wxservice.ServiceException;
import wxservice.TimingAccessException;
import wxservice.TimingException;
import wxservice.ValueException;

/**
 * Cup anemometer using 1-Wire counter.
 *
 */
public class Anemometer extends SensorTask {

    private static final byte[] FAMILY = {0x1D};//DS2423 Dual Counter

    private OneWireContainer1D container = null;

    /* From configuration settings. */
    private double cal = 0.0d;
    private double[] coeffs = null;
    private long samplingInterval = 0L;
    private int counterPage = 0;

    /**
     * Constructs Anemometer.
     * 
     * @param name device name
     * @param adapter 1-Wire port adapter
     * @param config contains device configuration settings
     * @param dataExchange item name/value conduit
     * @param serviceControl task scheduler
     */
    public Anemometer(String name, DSPortAdapter adapter, Properties config,
            IDataExchange dataExchange, IServiceControl serviceControl) {

        super(name, adapter, config, dataExchange);

        // Extract settings.
        address = this.config.getProperty(this.name + ".device.address", "null").trim();

        String temp = this.config.getProperty(this.name + ".num.magnets", "2").trim();
        // Converts pulses per nanosecond into pulses per second per magnet: with the default two
        // magnets cal is 500,000,000. The division is done in long arithmetic before widening to
        // double.
        this.cal = (1000000000L / Long.parseLong(temp));

        temp = this.config.getProperty(this.name + ".sampling.interval", "3000").trim();
        this.samplingInterval = Long.parseLong(temp);

        temp = this.config.getProperty(this.name + ".device.channel", "14").trim();
        // Page of the counter chip passed to readCounter; defaults to 14.
        this.counterPage = Integer.parseInt(temp);

        // Calibration coefficients.
        temp = config.getProperty(this.name + ".calibration.speed", "0.0;1.096");//[m/s] two parameters
        // Semicolon-separated values, parsed in order; a non-numeric entry makes the constructor
        // throw NumberFormatException.
        String[] coeffs = temp.split("[;]");
        this.coeffs = new double[coeffs.length];
        for (int ii = 0; ii < coeffs.length; ii++) {
            this.coeffs[ii] = Double.parseDouble(coeffs[ii]);
        }

        // The first run starts immediately, then runs repeat every samplingInterval milliseconds.
        serviceControl.scheduleTask(
                new ReadTask(), 0L, this.samplingInterval);
    }

    // Acquire wind speed.
    private class ReadTask implements Runnable {

        private final String DATA_NAME = name + ".speed";

        private final String VALUE_ERROR_1 = Service.RESOURCES.getString("value.error.1");
        private final String TIMING_ACCESS_ERROR = Service.RESOURCES.getString("timing.access.error");
        private final String TIMING_TOLERANCE_ERROR = Service.RESOURCES.getString("timing.tolerance.error");
        /**
         * 60 ms; a counter read slower than this leaves its timestamp too far from the moment of
         * the count, so the sample is rejected and retried.
         */
        private final long MAX_ACCESS = 60000000L;// [ns]

        /**
         * The accepted gap between samples is half to ten sampling intervals, in nanoseconds: the
         * 3000 ms default gives 1.5 s to 30 s.
         */
        private final long minInterval = samplingInterval * 500000L;// [ns]
        private final long maxInterval = samplingInterval * 10000000L;// [ns]

        private boolean initialize = true;
        /**
         * Zero until the first read, so the first gap far exceeds maxInterval and that run is
         * skipped while the baseline is set.
         */
        private long prevTime = 0L; // [ns]
        private long prevCount = 0L;

        @Override
        public void run() {

            try {

                initDevice();
                dataExchange.post(DATA_NAME, (float) getSpeedEFT());
            } catch (TimingException skipped) {
                // Interval rejections are routine, so they are logged at a low level and keep the
                // current container.
                LOGGER.fine(Service.toMessage(skipped));
                LOGGER.log(Level.FINEST, skipped.toString(), skipped);
            } catch (ServiceException e) {
                LOGGER.warning(Service.toMessage(e));
                LOGGER.log(Level.FINEST, e.toString(), e);
                // Forces the next run to look up the device again.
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

                container = (OneWireContainer1D) findContainerEFT(address, FAMILY);
                LOGGER.config(container.toString());
                initialize = false;
            }
        }

        // Extension of Template Method pattern.
        private double getSpeedEFT() throws OneWireException, TimingException, ValueException {

            long time0 = System.nanoTime();//[ns]

            while (true) {

                try {
                    return getSpeedE();
                } catch (OneWireException | TimingAccessException e) {

                    // Retries failed or slow reads until ONE_WIRE_TIMEOUT nanoseconds have passed
                    // since the first attempt, then rethrows the last failure. The plain
                    // TimingException from calculateRPS is not caught here and ends the run at
                    // once.
                    if (System.nanoTime() - time0 > ONE_WIRE_TIMEOUT) {
                        throw e;
                    }
                    // Try again ...
                    LOGGER.finer(Service.toMessage(e));
                }
            }
        }

        // Template Method pattern.
        private double getSpeedE() throws OneWireException, TimingException, ValueException {

            long time0, count, time1;

            try {

                beginExclusive();

                time0 = System.nanoTime();//[ns]
                // Reading the counter requires just one 1-Wire transaction.
                count = container.readCounter(counterPage);//[# pulses]
                time1 = System.nanoTime();//[ns]
            } finally {
                // Released in finally so a failing read never leaves the bus held.
                endExclusive();
            }

            // Verify.
            if (time1 - time0 > MAX_ACCESS) {

                Object[] args = {"time1 - time0", (time1 - time0) * 1E-6d};
                throw new TimingAccessException(MessageFormat.format(TIMING_ACCESS_ERROR, args));
            }

            // Uses time1, taken just after the read, as the sample time.
            return curveFit(calculateRPS(count, time1), coeffs);
        }

        private double calculateRPS(long count, long time) throws TimingException, ValueException {

            long diffTime, diffCount; // [ns]

            diffTime = (time - prevTime);
            diffCount = (count - prevCount);
            // The baseline time advances even when this sample is then rejected, so the next gap
            // is measured from this read.
            prevTime = time;

            if (count < prevCount) {// check for counter wrap-around

                Object[] args = {"count < prevCount", count};
                // Restart and skip first value.
                prevCount = count;
                // The new lower count becomes the baseline, so the next run can compute a rate
                // from it.
                throw new ValueException(MessageFormat.format(VALUE_ERROR_1, args));
            }
            prevCount = count;

            if (diffTime < minInterval) {

                Object[] args = {"diffTime < minInterval", diffTime * 1E-6d};
                throw new TimingException(MessageFormat.format(TIMING_TOLERANCE_ERROR, args));
            }
            if (diffTime > maxInterval) {

                Object[] args = {"diffTime > maxInterval", diffTime * 1E-6d};
                throw new TimingException(MessageFormat.format(TIMING_TOLERANCE_ERROR, args));
            }

            // Example: 20 pulses over 3,000,000,000 ns with cal 500,000,000 gives 3.33, the value
            // curveFit then calibrates.
            return (cal * diffCount / diffTime); // [m/s] or [ft/s]
        }
    }
}
