/*
 * Periodically reports weather readings to an APRS server over TCP. The constructor reads settings
 * under the formatter's name prefix, builds seven sensor accumulators keyed by
 * "<task>.<quantity>", registers a listener that routes each exchanged value to the accumulator
 * whose key equals the event name, and then schedules FormatTask. On each run, and only when
 * temperature data is available, the task connects to the first host/port pair whose greeting is
 * accepted, logs in, sends one weather line, reads one reply and closes the socket. Any reply
 * containing a configured error string is raised as a ServiceException and logged as a warning.
 */
package wxservice.formatter.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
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
import wxservice.ServiceException;
import wxservice.sensor.data.Anemometer;
import wxservice.sensor.data.Barometer;
import wxservice.sensor.data.Hygrometer;
import wxservice.sensor.data.ISensorData;
import wxservice.sensor.data.PrecipitationRate;
import wxservice.sensor.data.PrecipitationTotal;
import wxservice.sensor.data.Thermometer;
import wxservice.sensor.data.WindVane;

public class APRS {

    // environment specific constants

    private static final DateFormat DATE = new SimpleDateFormat("ddHHmm");
    /**
     * Values are rounded to whole numbers and padded to three digits, e.g. 72.4 becomes "072".
     */
    private static final DecimalFormat TEMPERATURE = new DecimalFormat("000;-00");
    private static final DecimalFormat HUMIDITY = new DecimalFormat("00");
    private static final DecimalFormat AIR_PRESSURE = new DecimalFormat("00000");
    private static final DecimalFormat RAINFALL = new DecimalFormat("000");
    private static final DecimalFormat WIND_DIRECTION = new DecimalFormat("000");
    private static final DecimalFormat WIND_SPEED = new DecimalFormat("000");

    /**
     * Both strings go into the login line and APP_VERSION also ends every weather line.
     */
    private static final String APP_VERSION = Service.RESOURCES.getString("app.version");
    private static final String APP_NAME = Service.RESOURCES.getString("app.name.short");
    private static final Logger LOGGER = Logger.getLogger(APRS.class.getName());

    // required storage for sensor data

    private final Map<String, ISensorData> sensorData = new HashMap<>();
    private ISensorData thermometer = null;
    private ISensorData anemometer = null;
    private ISensorData windVane = null;
    private ISensorData hygrometer = null;
    private ISensorData barometer = null;
    private ISensorData precipitationRate = null;
    private ISensorData precipitationTotal = null;

    // formatter attributes

    private String name = null;
    private String stationId = null;
    private String password = null;
    private String[] hostAddresses = null;
    private String[] errorResponses = null;
    private String latitude = null;
    private String longitude = null;

    private IDataExchange dataExchange = null;
    private final IDataExchangeListener listener = new DataExchangeListener();

    private long interval = 0;

    // constructor

    public APRS(String name,
                Properties config,
                IDataExchange dataExchange,
                IServiceControl serviceControl) {

        String data;
        String sensor;

        // The default is 900000, and the value is used both as the initial delay and as the period
        // when scheduling. A non-numeric setting throws NumberFormatException out of the
        // constructor.
        interval = Long.parseLong(config.getProperty(name + ".interval", "900000").trim());
        this.name = name;
        this.dataExchange = dataExchange;
        // Missing settings fall back to the literal text "null" rather than a Java null, so
        // building the login and packet strings never meets a null reference.
        this.stationId = config.getProperty(name + ".station.id", "null").trim();
        this.password = config.getProperty(name + ".password", "null").trim();
        // Splitting on ':' or ';' gives a flat host, port, host, port array;
        // "hostA:14580;hostB:10152" becomes ["hostA", "14580", "hostB", "10152"].
        this.hostAddresses = config.getProperty(name + ".address", "null").trim().split("[:;]");
        // Each ';'-separated piece is one substring that processResponse looks for in server
        // replies.
        this.errorResponses = config.getProperty(name + ".error.responses", "null").trim().split("[;]");
        this.latitude = config.getProperty(name + ".latitude", "null").trim();
        this.longitude = config.getProperty(name + ".longitude", "null").trim();

        data = config.getProperty(name + ".temperature.data", "null").trim();
        sensor = config.getProperty(name + ".temperature.task", "null").trim();
        thermometer = new Thermometer(data, sensor, config, false);
        // The key must equal the name of the DataEvent carrying this value; dataAdded finds the
        // accumulator only by that exact string.
        sensorData.put(sensor + ".temperature", thermometer);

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

        // DATE is static and shared, so this sets GMT for every instance; it happens before
        // scheduling, so the first run already formats in GMT.
        DATE.setTimeZone(TimeZone.getTimeZone("GMT"));
        dataExchange.addDataExchangeListener(listener);
        // Scheduling comes last, after every field and the listener are in place, because
        // FormatTask reads them and builds its login line when it is created here.
        serviceControl.scheduleTask(new FormatTask(), interval, interval);
    }

    // formatter identification

    @Override
    public String toString() {
        return name;
    }

    // data exchange listener interface

    private class DataExchangeListener implements IDataExchangeListener {
        @Override
        public void dataAdded(DataEvent event) {
            // Events whose name matches none of the seven keys are ignored.
            ISensorData sd = sensorData.get(event.getName());
            if (sd != null) {
                sd.putData(event.getValue());
            }
        }
    }

    // formatter task implementation

    private class FormatTask implements Runnable {

        // constants

        private final String NEWLINE = "\r\n";
        /**
         * Built once, when FormatTask is constructed, from the station id and password read in the
         * constructor.
         */
        private final String login = "user " + stationId + " pass " + password +
                                     " vers " + APP_NAME + " " + APP_VERSION + NEWLINE;

        @Override
        public void run() {
            try {

                // check data availability
                boolean thermo = (thermometer != null) && thermometer.dataAvailable();
                boolean hygro = (hygrometer != null) && hygrometer.dataAvailable();
                boolean anemo = (anemometer != null) && anemometer.dataAvailable();
                // Direction is only reported when the average wind speed is above zero; in calm
                // air the field is sent as "...".
                boolean windy = anemo && (anemometer.averageValue().floatValue() > 0.0f);
                boolean winddir = windy && (windVane != null) && windVane.dataAvailable();
                boolean baro = (barometer != null) && barometer.dataAvailable();
                boolean precipRate = (precipitationRate != null) && precipitationRate.dataAvailable();
                boolean precipTotal = (precipitationTotal != null) && precipitationTotal.dataAvailable();

                // only send weather data if there is current temperature data available
                if (thermo) {
                    // No connection is attempted unless temperature data is available, so a run
                    // without it sends nothing.
                    Socket socket = connectAPRS();
                    StringBuilder sb = new StringBuilder();
                    try {
                        OutputStream os = socket.getOutputStream();
                        InputStream is = socket.getInputStream();

                        loginAPRS(os, is);

                        // Starts the packet as station id, path, '@' and a ddHHmm GMT timestamp
                        // with 'z', then position. Each later field uses dots of its width when
                        // its data is missing.
                        sb.append(stationId).append(">APRS,TCPIP*:@")
                          .append(DATE.format(new Date())).append("z")
                          .append(latitude).append("/").append(longitude);

                        // wind direction (degrees)
                        sb.append("_").append(winddir ? WIND_DIRECTION.format(windVane.averageValue()) : "...");

                        // wind speed (miles/hour)
                        sb.append("/").append(anemo ? WIND_SPEED.format(anemometer.averageValue()) : "...");

                        // wind gust (miles/hour)
                        sb.append("g").append(anemo ? WIND_SPEED.format(anemometer.peakValue()) : "...");

                        // temperature (fahrenheit)
                        sb.append("t").append(thermo ? TEMPERATURE.format(thermometer.averageValue()) : "...");

                        // precipitation rate
                        sb.append("r").append(precipRate ? RAINFALL.format(precipitationRate.currentValue()) : "...");

                        // precipitation total
                        sb.append("P").append(precipTotal ? RAINFALL.format(precipitationTotal.currentValue()) : "...");

                        // humidity (percent)
                        sb.append("h").append(hygro ? HUMIDITY.format(Math.min(hygrometer.averageValue().longValue(), 99L)) : "..");

                        // air pressure (1/10 millibars)
                        sb.append("b").append(baro ? AIR_PRESSURE.format(barometer.averageValue()) : ".....");

                        // software identifier
                        sb.append(APP_VERSION).append(NEWLINE);

                        // getBytes uses the platform default charset.
                        os.write(sb.toString().getBytes());
                        os.flush();
                        LOGGER.log(Level.FINEST, "send {0}", sb.toString().trim());
                        // processResponse may throw after the line was sent; the finally block
                        // still closes the socket and the outer catch logs the warning.
                        LOGGER.log(Level.FINEST, "recv {0}", processResponse(readResponse(is)));
                    } finally {
                        socket.close();
                    }

                }
            } catch (ServiceException | IOException warning) {
                // A failed run is only logged; nothing is retried until the next scheduled run.
                LOGGER.warning(Service.toMessage(warning));
                LOGGER.log(Level.FINEST, warning.toString(), warning);
            }
        }

        private Socket connectAPRS() throws IOException {
            Socket socket = null;
            // Addresses come in host and port pairs; a host without its port is passed over.
            for (int host = 0; host + 1 < hostAddresses.length; host += 2) {
                try {
                    // A non-numeric port throws NumberFormatException, which is caught below so
                    // the next pair is tried.
                    socket = new Socket(hostAddresses[host], Integer.parseInt(hostAddresses[host + 1]));
                    LOGGER.finest(socket.toString());
                    // With a 30000 ms read timeout, a silent server makes a read throw an
                    // IOException instead of blocking the task forever.
                    socket.setSoTimeout(30000);
                    // The server greeting must be read and must contain no error string; otherwise
                    // this host is rejected and the next pair is tried.
                    LOGGER.finest(processResponse(readResponse(socket.getInputStream())));
                    return socket;
                } catch (RuntimeException | IOException | ServiceException warning) {
                    StringBuilder message = new StringBuilder(Service.toMessage(warning));
                    message.append(" ").append(hostAddresses[host]).append(":").append(hostAddresses[host + 1]);
                    LOGGER.finer(message.toString());
                    LOGGER.log(Level.FINEST, warning.toString(), warning);
                    // Closing here keeps a failed attempt from leaving its socket open when the
                    // loop moves on.
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                }
            }

            // Reached when every pair failed, or when the address list has fewer than two entries.
            throw new IOException(Service.RESOURCES.getString("host.not.available"));
        }

        private void loginAPRS(OutputStream os, InputStream is)
                throws IOException, ServiceException {
            os.write(login.getBytes());
            os.flush();
            // keep the password out of the log
            LOGGER.finest(login.replace(" pass " + password + " ", " pass ***** ").trim());
            // An error string in the login reply aborts the run through ServiceException before
            // any weather data is sent.
            LOGGER.finest(processResponse(readResponse(is)));
        }

        private String readResponse(InputStream is) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            boolean cr = false;
            boolean lf = false;
            boolean eof = false;

            // Reads one byte at a time until both a CR and an LF have been seen, the stream ends,
            // or 132 bytes are kept. CR and LF are never stored, so "# server\r\n" yields "#
            // server".
            do {
                int chr = is.read();
                switch (chr) {
                    case -1:
                        eof = true;
                        break;

                    case 10:
                        lf = true;
                        break;

                    case 13:
                        cr = true;
                        break;

                    default:
                        buffer.write(chr);
                }
            } while (!eof && !(cr && lf) && buffer.size() < 132);

            // Bytes are decoded with the platform default charset, and surrounding whitespace is
            // trimmed.
            return buffer.toString().trim();
        }

        private String processResponse(String response) throws ServiceException {
            // Plain substring checks in configured order; the first match throws with the whole
            // response as its message.
            for (String errorResponse : errorResponses) {
                if (response.contains(errorResponse)) {
                    throw new ServiceException(response);
                }
            }
            return response;
        }
    }
}
