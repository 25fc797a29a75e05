/*
 * Collects sensor readings from the data exchange and sends them to a weather-reporting HTTP
 * endpoint as a GET query on a fixed schedule. The constructor reads the configuration, creates
 * one sensor object per quantity, and stores each one in sensorData under a key made of the task
 * name and a suffix. It then registers a listener that routes matching event values into those
 * objects. A scheduled FormatTask builds each URL from a fixed base plus the UTC time and every
 * reading that has data, sends it, and logs the reply with the password masked. An optional
 * rapid-fire setting is passed to every sensor and adds real-time parameters to the base URL.
 */
package wxservice.formatter.task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import wxservice.DataEvent;
import wxservice.IDataExchange;
import wxservice.IDataExchangeListener;
import wxservice.IServiceControl;
import wxservice.Service;
import wxservice.sensor.data.Anemometer;
import wxservice.sensor.data.Barometer;
import wxservice.sensor.data.Hygrometer;
import wxservice.sensor.data.ISensorData;
import wxservice.sensor.data.PrecipitationRate;
import wxservice.sensor.data.PrecipitationTotal;
import wxservice.sensor.data.Thermometer;
import wxservice.sensor.data.WindVane;

/**
 * Provides a service which transmits real time sensor data to Wunderground. 
 * This service uses a robust set of sensor data including supporting 
 * anemometer, barometric pressure,humidity, precipitation, temperature, and 
 * wind vane data. 
 */
public class Wunderground {

    /**
     * Shared by every instance and set to UTC in the constructor. The quoted '+' and '%3a' produce
     * an encoded space and encoded colons, so the time can go into the query string unchanged.
     */
    private static final DateFormat DATE
            = new SimpleDateFormat("yyyy-MM-dd'+'HH'%3a'mm'%3a'ss");

    /**
     * One decimal place, with a minus sign for negative values. For example, 72.46 becomes "72.5"
     * and -3.04 becomes "-3.0".
     */
    private static final DecimalFormat TEMPERATURE
            = new DecimalFormat("##0.0;-#0.0");

    private static final DecimalFormat HUMIDITY
            = new DecimalFormat("##0");

    /**
     * At least two integer digits and two decimals, so 9.5 becomes "09.50".
     */
    private static final DecimalFormat AIR_PRESSURE
            = new DecimalFormat("00.00");

    /**
     * Always two decimals, so 0.1 becomes "0.10".
     */
    private static final DecimalFormat RAINFALL
            = new DecimalFormat("#0.00");

    private static final DecimalFormat WIND_DIRECTION
            = new DecimalFormat("##0");

    private static final DecimalFormat WIND_SPEED
            = new DecimalFormat("##0.0");

    private static final Logger LOGGER
            = Logger.getLogger(Wunderground.class.getName());

    /**
     * Keys are the task name plus a suffix, for example "t1.speed" when wind.speed.task is "t1".
     * The constructor fills the map and the listener reads it.
     */
    private final Map<String, ISensorData> sensorData
            = new HashMap<String, ISensorData>();

    /**
     * Each of these fields is assigned in the constructor and is the same object that is stored in
     * sensorData.
     */
    private ISensorData thermometer = null;
    private ISensorData anemometer = null;
    private ISensorData windVane = null;
    private ISensorData hygrometer = null;
    private ISensorData dewpoint = null;
    private ISensorData barometer = null;
    private ISensorData precipitationRate = null;
    private ISensorData precipitationTotal = null;

    private String name = null;
    private String stationId = null;
    /**
     * Sent as PASSWORD in every URL, and removed by mask() from log text.
     */
    private String password = null;
    private String url = null;
    private IDataExchange dataExchange = null;
    private final IDataExchangeListener listener = new DataExchangeListener();

    /**
     * Milliseconds between posts, 600000 by default. It also sets rtfreq when rapidFire is on.
     */
    private long interval = 0L;
    /**
     * Passed to every sensor constructor. When true, it also adds realtime and rtfreq to the base
     * URL.
     */
    private boolean rapidFire = false;

    /**
     * Creates a instance of the Wunderground formatter using the specified
     * configuration. Starts a task to post the data to Wunderground.
     *
     * @param name the formatter name
     * @param config the configuration properties
     * @param dataExchange data exchange
     * @param serviceControl service control interface
     */
    public Wunderground(String name, Properties config,
            IDataExchange dataExchange, IServiceControl serviceControl) {

        // A non-numeric value throws NumberFormatException out of the constructor before anything
        // is registered or scheduled.
        interval = Long.parseLong(config.getProperty(name + ".interval", "600000").trim());
        this.name = name;
        this.dataExchange = dataExchange;

        // A missing key falls back to the literal text "null", so trim() cannot fail and that text
        // is sent.
        stationId = config.getProperty(name + ".station.id", "null").trim();
        password = config.getProperty(name + ".password", "null").trim();
        url = config.getProperty(name + ".url", "null").trim();
        // parseBoolean returns true only for "true" in any letter case. Any other value means
        // false and never throws.
        rapidFire = Boolean.parseBoolean(config.getProperty(name + ".rapid.fire", "false").trim());

        String data = config.getProperty(name + ".temperature.data", "null").trim();
        String sensor = config.getProperty(name + ".temperature.task", "null").trim();
        thermometer = new Thermometer(data, sensor, config, rapidFire);
        // An unset task name gives the key "null.temperature", so only an event with exactly that
        // name would reach this sensor.
        sensorData.put(sensor + ".temperature", thermometer);

        data = config.getProperty(name + ".dewpoint.data", "null").trim();
        sensor = config.getProperty(name + ".dewpoint.task", "null").trim();
        dewpoint = new Thermometer(data, sensor, config, rapidFire);
        sensorData.put(sensor + ".dewpoint", dewpoint);

        data = config.getProperty(name + ".wind.direction.data", "null").trim();
        sensor = config.getProperty(name + ".wind.direction.task", "null").trim();
        windVane = new WindVane(data, sensor, config, rapidFire);
        sensorData.put(sensor + ".direction", windVane);

        data = config.getProperty(name + ".wind.speed.data", "null").trim();
        sensor = config.getProperty(name + ".wind.speed.task", "null").trim();
        anemometer = new Anemometer(data, sensor, config, rapidFire);
        sensorData.put(sensor + ".speed", anemometer);

        data = config.getProperty(name + ".humidity.data", "null").trim();
        sensor = config.getProperty(name + ".humidity.task", "null").trim();
        hygrometer = new Hygrometer(data, sensor, config, rapidFire);
        sensorData.put(sensor + ".humidity", hygrometer);

        data = config.getProperty(name + ".air.pressure.data", "null").trim();
        sensor = config.getProperty(name + ".air.pressure.task", "null").trim();
        barometer = new Barometer(data, sensor, config, rapidFire);
        sensorData.put(sensor + ".pressure", barometer);

        data = config.getProperty(name + ".rainfall.rate.data", "null").trim();
        sensor = config.getProperty(name + ".rainfall.rate.task", "null").trim();
        precipitationRate = new PrecipitationRate(data, sensor, config, rapidFire);
        sensorData.put(sensor + ".rate", precipitationRate);

        data = config.getProperty(name + ".rainfall.total.data", "null").trim();
        sensor = config.getProperty(name + ".rainfall.total.task", "null").trim();
        precipitationTotal = new PrecipitationTotal(data, sensor, config, rapidFire);
        sensorData.put(sensor + ".total", precipitationTotal);

        // Set before scheduling, so the first timestamp is already in UTC.
        DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Registered before the task is scheduled, so readings can build up before the first run.
        dataExchange.addDataExchangeListener(listener);

        serviceControl.scheduleTask(new FormatTask(), interval, interval);
    }

    /**
     * Returns a string representation of this data formatter.
     *
     * @return the name
     */
    @Override
    public String toString() {
        return name;
    }

    //
    // listener execution
    //    
    private class DataExchangeListener implements IDataExchangeListener {

        @Override
        public void dataAdded(DataEvent event) {
            // Names with no entry in the map are ignored. A match hands the value to that sensor's
            // putData.
            ISensorData sd = sensorData.get(event.getName());
            if (sd != null) {
                sd.putData(event.getValue());
            }
        }
    }

    //
    // scheduled task  
    //   
    private class FormatTask implements Runnable {

        private final DecimalFormat SECONDS
                = new DecimalFormat("##0.0");

        /**
         * Both limits are 30 seconds, one for connecting and one for reading.
         */
        private final int CONNECT_TIMEOUT = 30000;
        private final int READ_TIMEOUT = 30000;

        private final String APP_VERSION
                = Service.RESOURCES.getString("app.version");
        private final String NEWLINE = "\n";
        /**
         * Built once in the constructor. Each run copies it and adds the time and readings.
         */
        private String urlBase = null;

        // create the base URL for posting data
        FormatTask() {
            StringBuilder sb = new StringBuilder(url);
            // The station ID and password are URL-encoded, while APP_VERSION is appended as is.
            sb.append("?ID=").append(URLEncoder.encode(stationId, StandardCharsets.UTF_8));
            sb.append("&PASSWORD=").append(URLEncoder.encode(password, StandardCharsets.UTF_8));
            sb.append("&softwaretype=").append(APP_VERSION);
            sb.append("&action=").append("updateraw");

            if (rapidFire) {
                sb.append("&realtime=").append('1');
                // The interval is converted to seconds with one decimal. For example, 2500 ms
                // becomes "2.5" and 600000 ms becomes "600.0".
                sb.append("&rtfreq=").append(SECONDS.format(interval / 1000.0));
            }

            urlBase = sb.toString();
        }

        /**
         * Sends one request only if at least one sensor reports data. Otherwise this interval
         * sends nothing.
         */
        @Override
        public void run() {

            // determine what sensor data is available            
            boolean thermo = (thermometer != null) ? thermometer.dataAvailable() : false;
            boolean dewpt = (dewpoint != null) ? dewpoint.dataAvailable() : false;
            boolean hygro = (hygrometer != null) ? hygrometer.dataAvailable() : false;
            boolean anemo = (anemometer != null) ? anemometer.dataAvailable() : false;
            // Short-circuiting means averageValue() is only called once the anemometer has data. A
            // zero average suppresses the wind direction.
            boolean windy = anemo && anemometer.averageValue().floatValue() > 0.0F;
            // && binds tighter than ?:, so this reads (windy && windVane != null) ?
            // windVane.dataAvailable() : false.
            boolean winddir = windy && (windVane != null) ? windVane.dataAvailable() : false;
            boolean baro = (barometer != null) ? barometer.dataAvailable() : false;
            boolean precipRate = (precipitationRate != null) ? precipitationRate.dataAvailable() : false;
            boolean precipTotal = (precipitationTotal != null) ? precipitationTotal.dataAvailable() : false;

            // build and post data
            if (thermo || dewpt || baro || anemo || winddir || hygro || precipRate || precipTotal) {

                StringBuilder sb = new StringBuilder(urlBase);

                sb.append("&dateutc=").append(DATE.format(new Date()));

                if (thermo) {
                    // Only the average temperature is sent, with no high or low values.
                    sb.append("&tempf=").append(TEMPERATURE.format(thermometer.averageValue()));
                }

                if (dewpt) {
                    sb.append("&dewptf=").append(TEMPERATURE.format(dewpoint.averageValue()));
                }

                if (baro) {
                    sb.append("&baromin=").append(AIR_PRESSURE.format(barometer.averageValue()));
                }
                if (winddir) {
                    sb.append("&winddir=").append(WIND_DIRECTION.format(windVane.averageValue()));
                }

                if (anemo) {
                    sb.append("&windspeedmph=").append(WIND_SPEED.format(anemometer.averageValue()));
                    // The gust uses peakValue, while the speed uses averageValue.
                    sb.append("&windgustmph=").append(WIND_SPEED.format(anemometer.peakValue()));
                }

                if (hygro) {
                    sb.append("&humidity=").append(HUMIDITY.format(hygrometer.averageValue()));
                }

                if (precipRate) {
                    // Both rainfall fields use currentValue rather than an average.
                    sb.append("&rainin=").append(RAINFALL.format(precipitationRate.currentValue()));
                }

                if (precipTotal) {
                    sb.append("&dailyrainin=").append(RAINFALL.format(precipitationTotal.currentValue()));
                }

                // A failed send is only logged, and the next run builds a fresh URL.
                writeData(sb.toString());
            }
        }

        // post data using HTTP GET request
        private void writeData(String data) {

            // Declared outside the try block so the finally block can release it whether the send
            // succeeds or fails.
            HttpURLConnection connection = null;
            try {
                URL url = new URL(data);
                connection = (HttpURLConnection) url.openConnection();
                // URLConnection.toString() includes the full URL with the password, so it is
                // masked before logging.
                LOGGER.log(Level.FINEST, "send {0}", mask(connection.toString().trim()));

                // connection timeout
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);

                connection.connect();
                // getResponseMessage() waits for the status line, so the request is actually sent
                // here.
                LOGGER.log(Level.FINEST, "resp {0}", connection.getResponseMessage().trim());

                // An error status makes getInputStream() throw an IOException, which goes to the
                // warning branch.
                LOGGER.log(Level.FINEST, "recv {0}", readData(connection.getInputStream()).trim());

            } catch (IOException warning) {
                // IOException represents a temporary failure posting data
                LOGGER.finer(mask(data));
                LOGGER.warning(Service.toMessage(warning));
                LOGGER.log(Level.FINEST, warning.toString(), warning);

            } catch (RuntimeException unexpected) {
                // RuntimeException is a bigger issue
                LOGGER.severe(Service.toMessage(unexpected));
                // Catching RuntimeException keeps one bad run from ending the scheduled task.
                LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
            } finally {
                // A failed post releases its connection too.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // hide the station password before logging
        private String mask(String text) {
            // An empty password is skipped because replace("") would insert "****" between every
            // character.
            // The URL holds the password URL-encoded, so that form is masked.
            return password.isEmpty() ? text
                    : text.replace(URLEncoder.encode(password, StandardCharsets.UTF_8), "****");
        }

        // read server response using buffered reader
        private String readData(InputStream is) throws IOException {
            // Decodes the reply with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // The loop ends as soon as available() reports zero, so only text already received is
            // returned, and it may be empty.
            while (is.available() > 0 && (line = br.readLine()) != null) {
                sb.append(line).append(NEWLINE);
            }
            return sb.toString();
        }
    }
}
