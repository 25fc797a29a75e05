/*
 * Collects sensor readings from the data exchange and, on a fixed schedule, sends them to a
 * weather-reporting HTTP endpoint as the query string of a GET request. The constructor reads the
 * configuration, creates one sensor object per quantity, and stores each one in sensorData under a
 * key made of the task name and a suffix. It then registers a listener that feeds matching event
 * values into those objects. A scheduled FormatTask reads the sensors, builds a URL from a fixed
 * base plus the UTC time and every reading that has data, sends it, and logs the reply with the
 * station key masked. On the run in the last interval before local midnight it passes a reset flag
 * to the temperature high and low queries.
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
import java.util.Calendar;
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
 * Provides a service which transmits live sensor data to WeatherBug.
 */
public class WeatherBug {

    /**
     * Static, so every instance shares it, and the constructor sets it to UTC. The quoted '+' and
     * '%3a' produce an encoded space and encoded colons, so the formatted time goes into the query
     * string without further encoding.
     */
    private static final DateFormat DATE
            = new SimpleDateFormat("yyyy-MM-dd'+'HH'%3a'mm'%3a'ss");

    /**
     * One decimal place, with a minus sign for negative values. For example, 72.46 becomes "72.5"
     * and -3.04 becomes "-3.0".
     */
    private static final DecimalFormat TEMPERATURE
            = new DecimalFormat("##0.0;-#0.0");

    /**
     * Whole numbers only, so 45.6 becomes "46".
     */
    private static final DecimalFormat HUMIDITY
            = new DecimalFormat("##0");

    /**
     * At least two integer digits and exactly two decimals. For example, 29.9 becomes "29.90" and
     * 9.5 becomes "09.50".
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

    /**
     * One decimal place, so 3.27 becomes "3.3".
     */
    private static final DecimalFormat WIND_SPEED
            = new DecimalFormat("##0.0");

    private static final Logger LOGGER
            = Logger.getLogger(WeatherBug.class.getName());

    /**
     * Maps event names to sensor objects. A key is the configured task name plus a fixed suffix,
     * for example "t1.temperature" when temperature.task is "t1". The constructor fills the map
     * and the listener reads it.
     */
    private final Map<String, ISensorData> sensorData
            = new HashMap<String, ISensorData>();

    /**
     * The constructor assigns each of these fields, and each holds the same object it stores in
     * sensorData. The listener therefore fills exactly the objects that FormatTask reads.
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
     * Sent as the station key in every URL, which is why mask() removes it from log text.
     */
    private String password = null;
    private int stationNum = 0;
    private String url = null;
    private IDataExchange dataExchange = null;
    private final IDataExchangeListener listener = new DataExchangeListener();

    /**
     * Milliseconds between posts, 600000 (ten minutes) by default. isLastInterval also uses it as
     * the width of its end-of-day window.
     */
    private long interval = 0L;
    
    /**
     * Creates a instance of the WeatherBug formatter using the specified 
     * configuration. Starts a task to post the data to WeatherBug.
     * 
     * @param name the formatter name
     * @param config the configuration properties
     * @param dataExchange data exchange
     * @param serviceControl service control interface
     */
    public WeatherBug(String name, Properties config,
            IDataExchange dataExchange, IServiceControl serviceControl) {

        // A non-numeric value makes parseLong throw NumberFormatException out of the constructor,
        // before the listener is registered or the task is scheduled.
        interval = Long.parseLong(config.getProperty(name + ".interval", "600000").trim());
        this.name = name;
        this.dataExchange = dataExchange;

        // Sent as Num in the URL. It uses the same parse rule, so a non-numeric value also fails
        // the constructor.
        stationNum = Integer.parseInt(config.getProperty(name + ".station.number", "0").trim());
        // A missing key falls back to the literal text "null", not a null reference. trim()
        // therefore cannot fail, and that text ends up in the URL.
        stationId = config.getProperty(name + ".station.id", "null").trim();
        password = config.getProperty(name + ".password", "null").trim();
        url = config.getProperty(name + ".url", "null").trim();

        String data = config.getProperty(name + ".temperature.data", "null").trim();
        String sensor = config.getProperty(name + ".temperature.task", "null").trim();
        thermometer = new Thermometer(data, sensor, config, false);
        // An unset task name gives the key "null.temperature", so only an event with exactly that
        // name would reach this sensor.
        sensorData.put(sensor + ".temperature", thermometer);

        data = config.getProperty(name + ".dewpoint.data", "null").trim();
        sensor = config.getProperty(name + ".dewpoint.task", "null").trim();
        dewpoint = new Thermometer(data, sensor, config, false);
        sensorData.put(sensor + ".dewpoint", dewpoint);

        data = config.getProperty(name + ".wind.direction.data", "null").trim();
        sensor = config.getProperty(name + ".wind.direction.task", "null").trim();
        windVane = new WindVane(data, sensor, config, false);
        sensorData.put(sensor + ".direction", windVane);

        data = config.getProperty(name + ".wind.speed.data", "null").trim();
        sensor = config.getProperty(name + ".wind.speed.task", "null").trim();
        anemometer = new Anemometer(data, sensor, config, false);
        sensorData.put(sensor + ".speed", anemometer);

        data = config.getProperty(name + ".humidity.data", "null").trim();
        sensor = config.getProperty(name + ".humidity.task", "null").trim();
        hygrometer = new Hygrometer(data, sensor, config, false);
        sensorData.put(sensor + ".humidity", hygrometer);

        data = config.getProperty(name + ".air.pressure.data", "null").trim();
        sensor = config.getProperty(name + ".air.pressure.task", "null").trim();
        barometer = new Barometer(data, sensor, config, false);
        sensorData.put(sensor + ".pressure", barometer);

        data = config.getProperty(name + ".rainfall.rate.data", "null").trim();
        sensor = config.getProperty(name + ".rainfall.rate.task", "null").trim();
        precipitationRate = new PrecipitationRate(data, sensor, config, false);
        sensorData.put(sensor + ".rate", precipitationRate);

        data = config.getProperty(name + ".rainfall.total.data", "null").trim();
        sensor = config.getProperty(name + ".rainfall.total.task", "null").trim();
        precipitationTotal = new PrecipitationTotal(data, sensor, config, false);
        sensorData.put(sensor + ".total", precipitationTotal);

        // Runs before the task is scheduled, so the first timestamp is already formatted in UTC.
        DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Registered before scheduling, so readings can build up before the first run.
        dataExchange.addDataExchangeListener(listener);

        // The interval is passed as both timing arguments.
        serviceControl.scheduleTask(new FormatTask(), interval, interval);
    }

    /**
     * Returns a string representation of this data formatter.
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
            // Events whose names have no entry in the map are ignored. A matching value goes
            // straight to that sensor's putData.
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

        /**
         * 86,400,000 ms, which fits in an int without overflow.
         */
        private final long MILLIS_DAY = 24 * 60 * 60 * 1000;

        private final DecimalFormat SECONDS
                = new DecimalFormat("##0.0");

        /**
         * Both limits are 30 seconds, so a stalled server cannot hold the task longer than that
         * for each phase.
         */
        private final int CONNECT_TIMEOUT = 30000;
        private final int READ_TIMEOUT = 30000;

        private final String APP_VERSION
                = Service.RESOURCES.getString("app.version");
        private final String NEWLINE = "\n";
        /**
         * Built once in the constructor. Each run copies it into a new StringBuilder, so the base
         * itself never changes.
         */
        private String urlBase = null;

        // create the base URL for posting data
        FormatTask() {
            // Built once. The station key travels in the query string, which is why anything
            // logged with the URL goes through mask(). The station ID and key are URL-encoded.
            StringBuilder sb = new StringBuilder(url);
            sb.append("?action=").append("live");
            sb.append("&ID=").append(URLEncoder.encode(stationId, StandardCharsets.UTF_8));
            sb.append("&Key=").append(URLEncoder.encode(password, StandardCharsets.UTF_8));
            // The station number, APP_VERSION and the partner value are appended without URL
            // encoding.
            sb.append("&Num=").append(stationNum);
            sb.append("&softwaretype=").append(APP_VERSION);
            sb.append("&partnerID=").append("1WIRE");
            urlBase = sb.toString();
        }

        /**
         * Checks each sensor's dataAvailable() and sends one request only if at least one is true.
         * If none has data, nothing is sent for this interval.
         */
        @Override
        public void run() {

            // determine what sensor data is available            
            boolean thermo = (thermometer != null) ? thermometer.dataAvailable() : false;
            boolean dewpt = (dewpoint != null) ? dewpoint.dataAvailable() : false;
            boolean hygro = (hygrometer != null) ? hygrometer.dataAvailable() : false;
            boolean anemo = (anemometer != null) ? anemometer.dataAvailable() : false;
            // Because && short-circuits, averageValue() is only called once the anemometer has
            // data. A zero average marks calm air, which suppresses the wind direction.
            boolean windy = anemo && anemometer.averageValue().floatValue() > 0.0F;
            // && binds tighter than ?:, so this reads (windy && windVane != null) ?
            // windVane.dataAvailable() : false.
            boolean winddir = windy && (windVane != null) ? windVane.dataAvailable() : false;
            boolean baro = (barometer != null) ? barometer.dataAvailable() : false;
            boolean precipRate = (precipitationRate != null) ? precipitationRate.dataAvailable() : false;
            boolean precipTotal = (precipitationTotal != null) ? precipitationTotal.dataAvailable() : false;

            // build and post data
            boolean reset = isLastInterval(Calendar.getInstance(), interval);
            // reset is computed before this check but is used only for the temperature high and
            // low.
            if (thermo || dewpt || baro || anemo || winddir || hygro || precipRate || precipTotal) {

                StringBuilder sb = new StringBuilder(urlBase);

                sb.append("&dateutc=").append(DATE.format(new Date()));

                if (thermo) {
                    sb.append("&tempf=").append(TEMPERATURE.format(thermometer.averageValue()));
                    // reset is true only on the run that falls in the last interval of the local
                    // day. The same flag goes to both maximumValue and minimumValue.
                    sb.append("&tempfhi=").append(TEMPERATURE.format(thermometer.maximumValue(reset)));
                    sb.append("&tempflo=").append(TEMPERATURE.format(thermometer.minimumValue(reset)));
                }

                if (dewpt) {
                    sb.append("&dewptf=").append(TEMPERATURE.format(dewpoint.averageValue()));
                }

                if (baro) {
                    sb.append("&baromin=").append(AIR_PRESSURE.format(barometer.averageValue()));
                }
                if (winddir) {
                    // Included only when wind speed is above zero and the vane has data.
                    sb.append("&winddir=").append(WIND_DIRECTION.format(windVane.averageValue()));
                }

                if (anemo) {
                    sb.append("&windspeedmph=").append(WIND_SPEED.format(anemometer.averageValue()));
                    // The gust comes from peakValue, while the speed above comes from
                    // averageValue.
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

                // One GET per run. A failure is only logged and is not retried, and the next run
                // builds a fresh URL.
                writeData(sb.toString());
            }
        }

        // post data using HTTP GET request
        private void writeData(String data) {

            // Declared outside the try block so the finally block can disconnect it after any
            // outcome.
            HttpURLConnection connection = null;
            try {
                URL url = new URL(data);
                connection = (HttpURLConnection) url.openConnection();
                // URLConnection.toString() includes the full URL, station key included, so the
                // text passes through mask() first.
                LOGGER.log(Level.FINEST, "send {0}", mask(connection.toString().trim()));

                // connection timeout
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);

                connection.connect();
                // getResponseMessage() waits for the HTTP status line, so this is where the
                // request is actually sent.
                LOGGER.log(Level.FINEST, "resp {0}", connection.getResponseMessage().trim());

                // An error status makes getInputStream() throw an IOException, which goes to the
                // warning branch below.
                LOGGER.log(Level.FINEST, "recv {0}", readData(connection.getInputStream()).trim());

            } catch (IOException warning) {
                // IOException represents a temporary failure posting data
                LOGGER.finer(mask(data));
                LOGGER.warning(Service.toMessage(warning));
                // The full stack trace is logged only at FINEST, while the short message above
                // appears at WARNING.
                LOGGER.log(Level.FINEST, warning.toString(), warning);

            } catch (RuntimeException unexpected) {
                // RuntimeException is a bigger issue
                LOGGER.severe(Service.toMessage(unexpected));
                // Catching RuntimeException keeps the scheduled task from ending because of an
                // unexpected error in one run.
                LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
            } finally {
                // A failed post releases its connection too.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // hide the station key before logging
        private String mask(String text) {
            // An empty password is skipped because replace("") would insert "****" between every
            // character. When the key is unset, the literal "null" is what gets masked.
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
            // The loop stops once available() reports zero, so only text that has already arrived
            // is read. The result can be empty.
            while (is.available() > 0 && (line = br.readLine()) != null) {
                sb.append(line).append(NEWLINE);
            }
            return sb.toString();
        }

        // test if this interval is the last interval for the local day
        private boolean isLastInterval(Calendar calendar, long interval) {

            // adjust for time zone offset and daylight time
            long time = interval
                    + calendar.getTimeInMillis()
                    + calendar.get(Calendar.ZONE_OFFSET)
                    + calendar.get(Calendar.DST_OFFSET);

            // Adds one interval to the local time of day and checks whether that wraps past
            // midnight. With a 600000 ms interval and a local time of 23:55, the sum is 86,700,000
            // ms; modulo 86,400,000 that gives 300,000, which is below 600,000, so the result is
            // true. At 23:45 the sum is 86,100,000, which is not below 600,000, so the result is
            // false.
            return time % MILLIS_DAY < interval;
        }
    }
}
