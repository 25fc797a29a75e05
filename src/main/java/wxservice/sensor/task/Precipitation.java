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
import wxservice.ValueException;

/**
 * The <strong>Precipitation</strong> task class counts rain fall using tip
 * counts on tipping bucket rain gages.  These rain gages are sampled using
 * a DS2423 counter.  The task posts the counts accumulated over the last
 * hour as a rate and the latest counter value as a total.
 * <p/>
 * The task is configured using the values in this default table:
 * <table border='1' summary='configuration properties with default values'>
 * <tr><th>Property Name</th><th>Default Value</th><th>Description</th></tr>
 * <tr><td><strong>precipitation.device.address</strong></td>
 *     <td><pre>"null"</td>
 *     <td>precipitation rain gauge address</td></tr>
 * <tr><td><strong>precipitation.device.channel</strong></td>
 *     <td><pre>"14"</td>
 *     <td>counter page of the rain gauge</td></tr>
 * <tr><td><strong>precipitation.sampling.interval</strong></td>
 *     <td><pre>60000</td>
 *     <td>precipitation sampling interval</td></tr>
 * </table>
 *
 */
public class Precipitation extends SensorTask {

    /**
     * Must agree with the OneWireContainer1D cast in initDevice.
     */
    private static final byte[]
        FAMILY = new byte[] { (byte)0x1d }; // family of the precipitation counter

    /**
     * Sizes the hourly buffer as whole samples per hour plus one. The default of 60000 ms gives 61
     * slots, 70000 ms gives 52, and any interval over an hour gives 1. A zero interval makes the
     * division throw in the constructor.
     */
    private static final long
        MSEC_PER_HR = 3600000; // milliseconds per hour

    private OneWireContainer1D
        container = null; // the counter container

    /**
     * A ring of per-interval count differences. The rate is the sum of all slots, which is the
     * tips over the last values.length intervals. Slots start at zero, so the rate ramps up during
     * the first hour.
     */
    private long
        values[] = null; // counter differences array

    /**
     * The counter page passed to readCounterEFT; the default is 14.
     */
    private int
        counterPage = 0; // counter page address

    /**
     * The <strong>Precipitation</strong> constructor creates a new sensor task
     * to sample the precipitation sensor.  This constructor extracts
     * precipitation properties, defaulting any properties that are not
     * included.  It then schedules a task that configures and reads the sensor.
     *
     * @param name - the name of the precipitation task.
     * @param adapter - the 1-wire adapter parameter.
     * @param config - the configuration properties container.
     * @param dataExchange - the data exchange interface.
     * @param serviceControl - the service control interface.
     */
    public Precipitation(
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
        long samplingInterval = Long.parseLong(temp);
        // get the devices counter page address property string
        temp = this.config.getProperty(this.name + ".device.channel", "14").trim();
        // parse the page string of a counter value
        counterPage = Integer.parseInt(temp);
        // initialize values array size with the number of samples per hour
        values = new long[(int)(MSEC_PER_HR/samplingInterval) + 1];
        // Start a thread to initialize and read precipitation periodically
        serviceControl.scheduleTask(new ReadTask(), 0L, samplingInterval);
    }

    /**
     * The <strong>ReadTask</strong> inner class defines a thread that
     * configures and reads the precipitation at a specific interval.
     */
    private class ReadTask implements Runnable {
        /**
         * Posted names follow the task name, as in precipitation.rate and precipitation.total.
         */
        private final String
            VALUE_ERROR_1 = Service.RESOURCES.getString("value.error.1"), // error message
            RATE_NAME = name + ".rate", // rate posted name
            TOTAL_NAME = name + ".total"; // total posted name

        /**
         * This is true on the first run and after any service or 1-wire failure. prevCount and the
         * hourly buffer survive the reinitialization.
         */
        private boolean
            initialize = true; // flag for (re)configuration

        /**
         * Zero means the count is not yet primed, so the first reading contributes a difference of
         * 0 instead of the whole counter value. A counter that actually reads 0 also stays
         * unprimed, so tips counted between 0 and the next reading are left out of the rate. After
         * a decrease it is reset to the lower count, and counting resumes from there.
         */
        private long
            prevCount = 0; // previous counter value

        /**
         * Pre-incremented before each write, so the first difference goes to slot 1; the sum does
         * not depend on where the ring starts.
         */
        private int
            index = 0; // hourly data buffer index

        /**
         * The <strong>run</strong> method initiates the counter device and
         * posts precipitation measurement values.  The counter sensor
         * is initialized and measures a rate and count for posting.
         */
        public void run() {

            // getRate must run before getCount, because getCount returns the count stored by
            // getRate. When getRate throws on a decrease, neither value is posted this cycle,
            // although prevCount has already moved to the new count.
            try {
                // initialize the device or reinitialize it
                initDevice();
                // post rate to the data exchange
                dataExchange.post(RATE_NAME, getRate());
                // post count to the data exchange
                dataExchange.post(TOTAL_NAME, getCount());

            } catch(ServiceException | OneWireException warning) {
                // warning message for user about reading error
                LOGGER.warning(Service.toMessage(warning));
                // log stack trace the information
                LOGGER.log(Level.FINEST, warning.toString(), warning);
                // initialize the device it is could be a different device
                initialize = true;

            } catch(RuntimeException unexpected) {
                // severe warning message for user about reading error
                LOGGER.severe(Service.toMessage(unexpected));
                // log stack trace the information
                LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
            }
        }

        /**
         * The <strong>initDevice</strong> method initializes the counter
         * sensor at the specified address.
         *
         * @throws OneWireException 
         * @throws ServiceException 
         */
        private void initDevice() throws OneWireException, ServiceException {

            // check to see if if the device needs to be initialized
            if (initialize) {
                // get the container from its address
                // identifies the precipitation counter
                container =
                    (OneWireContainer1D)findContainerEFT(
                        address, FAMILY);
                // write the configuration to the logger
                LOGGER.config(container.toString());
                // clear the initialize flag after initializing the device
                initialize = false;
            }
        }

        /**
         * The <strong>getRate</strong> method returns the hourly rate as the
         * sum of the counter differences in the hourly buffer.  A counter
         * that decreased resets the previous count and throws an exception.
         *
         * @return the hourly rainfall rate.
         * @throws OneWireException 
         * @throws ValueException 
         */
        private long getRate() throws OneWireException, ValueException {

            // read the current value and the difference of the current from the previous value.
            long count = readCounterEFT(container, counterPage);
            // test if the counter has decreased
            if(count<prevCount) {
                // initialize the arguments for the error message
                Object []args = new Object[] {"count < prevCount", count};
                // allow a reset to start a new count, but log a message
                prevCount = count;
                // throw counter decrease exception
                throw new ValueException(
                    MessageFormat.format(VALUE_ERROR_1, args));
            }
            // calculate the difference, the prevCount must be primed with a value
            long diff = (prevCount > 0) ? (count - prevCount) : 0;
            // initialize the hourly rate sum
            int rate = 0;
            // update the hourly values buffer with the latest value
            values[++index % values.length] = diff;
            // sum the values in the buffer
            for(long value: values)
                // recalculate the hourly rate by summing counts
                rate += value;
            // set the previous count as the current
            prevCount = count;
            // return the hourly rate
            return rate;
        }

        /**
         * The <strong>getCount</strong> method returns the latest counter
         * value.
         *
         * @return the latest counter value.
         */
        private long getCount() {
            // Before the first successful read this is 0.
            return prevCount;
        }
    }
}
