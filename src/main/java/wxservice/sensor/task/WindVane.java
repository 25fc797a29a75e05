/*
 * Reads a four-channel analog-to-digital one-wire device of family 0x20 and turns the four channel
 * voltages into one of 16 direction points, posting it at a configured interval. The constructor
 * reads the address and interval and schedules ReadTask. ReadTask configures every channel once;
 * then on each run it converts all channels, maps each rounded voltage to a weighted base-3 digit
 * and looks the sum up in a fixed table. Device or service errors set the initialize flag, so the
 * next run reconfigures the device.
 */
package wxservice.sensor.task;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer20;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import wxservice.IDataExchange;
import wxservice.IServiceControl;
import wxservice.Service;
import wxservice.ServiceException;
import wxservice.ValueException;

public class WindVane extends SensorTask {
    private static final byte[] FAMILY = new byte[]{(byte) 0x20};

    private OneWireContainer20 container = null;

    public WindVane(String name, DSPortAdapter adapter, Properties config, IDataExchange dataExchange, IServiceControl serviceControl) {
        super(name, adapter, config, dataExchange);
        // The address defaults to the four-letter text null, not a null reference, and is passed
        // on to findContainerEFT as is.
        address = this.config.getProperty(this.name + ".device.address", "null").trim();
        String temp = this.config.getProperty(this.name + ".sampling.interval", "5000").trim();
        long interval = Long.parseLong(temp);
        serviceControl.scheduleTask(new ReadTask(), 0L, interval);
    }

    private class ReadTask implements Runnable {

        private final String DATA_NAME = name + ".direction";
        /**
         * All four channels are converted together on every read.
         */
        private final boolean[] CHANNELS = new boolean[]{true, true, true, true};
        // per-channel weights indexed by the rounded channel voltage
        private final int[] LEVELS_A = new int[]{1, 1, 2, 2, 0, 0};
        /**
         * Each channel's digit is scaled by a power of three: A by 1, B by 3, C by 9 and D by 27,
         * so the sum is a base-3 number with D as the top digit.
         */
        private final int[] LEVELS_B = new int[]{3, 3, 6, 6, 0, 0};
        private final int[] LEVELS_C = new int[]{9, 9, 18, 18, 0, 0};
        private final int[] LEVELS_D = new int[]{27, 27, 54, 54, 0, 0};
        private final int FIVE_VOLTS_INDEX = 0;
        private final int EIGHT_BITS_INDEX = 7;
        private boolean initialize = true;
        private byte[] state = null;
        private final Map<Integer, Integer> CARDINAL_POINTS = new HashMap<>();

        private ReadTask() {
            // base-3 channel patterns (D, C, B, A) mapped to the 16 compass points
            CARDINAL_POINTS.put(Integer.parseInt("0200", 3), 0);
            CARDINAL_POINTS.put(Integer.parseInt("0220", 3), 1);
            CARDINAL_POINTS.put(Integer.parseInt("0020", 3), 2);
            CARDINAL_POINTS.put(Integer.parseInt("0022", 3), 3);
            CARDINAL_POINTS.put(Integer.parseInt("0002", 3), 4);
            CARDINAL_POINTS.put(Integer.parseInt("1002", 3), 5);
            CARDINAL_POINTS.put(Integer.parseInt("1000", 3), 6);
            CARDINAL_POINTS.put(Integer.parseInt("1100", 3), 7);
            CARDINAL_POINTS.put(Integer.parseInt("0100", 3), 8);
            CARDINAL_POINTS.put(Integer.parseInt("0110", 3), 9);
            CARDINAL_POINTS.put(Integer.parseInt("0010", 3), 10);
            CARDINAL_POINTS.put(Integer.parseInt("0011", 3), 11);
            CARDINAL_POINTS.put(Integer.parseInt("0001", 3), 12);
            CARDINAL_POINTS.put(Integer.parseInt("2001", 3), 13);
            CARDINAL_POINTS.put(Integer.parseInt("2000", 3), 14);
            CARDINAL_POINTS.put(Integer.parseInt("2200", 3), 15);
        }

        public void run() {
            try {
                initDevice();
                dataExchange.post(DATA_NAME, getDirection());
            } catch (OneWireException | ServiceException warning) {
                LOGGER.warning(Service.toMessage(warning));
                LOGGER.log(Level.FINEST, warning.toString(), warning);
                // Only device and service errors force reconfiguration; an out-of-range voltage
                // index surfaces as a RuntimeException and is only logged.
                initialize = true;
            } catch (RuntimeException unexpected) {
                LOGGER.severe(Service.toMessage(unexpected));
                LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
            }
        }

        private void initDevice() throws OneWireException, ServiceException {
            if (initialize) {
                container = (OneWireContainer20) findContainerEFT(address, FAMILY);
                state = readDeviceEFT(container);
                // Settings are made on the state buffer and committed together by writeDeviceEFT
                // after the loop.
                container.setPower(false, state);
                for (int channel = 0; channel < container.getNumberADChannels(); channel++) {
                    double[] ranges = container.getADRanges(channel);
                    // Resolutions depend on the range, so they are fetched for the range at
                    // FIVE_VOLTS_INDEX before the one at EIGHT_BITS_INDEX is picked.
                    double[] resolutions = container.getADResolutions(channel, ranges[FIVE_VOLTS_INDEX]);
                    container.setADRange(channel, ranges[FIVE_VOLTS_INDEX], state);
                    container.setADResolution(channel, resolutions[EIGHT_BITS_INDEX], state);
                    container.setOutput(channel, false, true, state);
                }
                writeDeviceEFT(container, state);
                LOGGER.config(container.toString());
                initialize = false;
            }
        }

        private int getDirection() throws OneWireException, ValueException {
            return toPoint(getDeviceVoltage());
        }

        private double[] getDeviceVoltage() throws OneWireException {
            doADConvertEFT(container, CHANNELS, state);
            return getADVoltageEFT(container, state);
        }

        private int toPoint(double[] values) throws ValueException {
            // Rounded voltages 0 and 1 give digit 1, 2 and 3 give digit 2, and 4 and 5 give digit
            // 0. For example, 4.9, 4.8, 2.4 and 5.0 round to 5, 5, 2 and 5, giving 0 + 0 + 18 + 0
            // = 18, which maps to point 0. A voltage rounding below 0 or above 5 throws
            // ArrayIndexOutOfBoundsException.
            int channelA = LEVELS_A[(int) Math.round(values[0])];
            int channelB = LEVELS_B[(int) Math.round(values[1])];
            int channelC = LEVELS_C[(int) Math.round(values[2])];
            int channelD = LEVELS_D[(int) Math.round(values[3])];
            Integer point = CARDINAL_POINTS.get(channelA + channelB + channelC + channelD);
            // Sums missing from the table, such as all four channels near zero volts giving 1 + 3
            // + 9 + 27 = 40, throw ValueException.
            if (point == null) {
                throw new ValueException(Service.RESOURCES.getString("undefined.pattern"));
            }
            return point;
        }
    }
}
