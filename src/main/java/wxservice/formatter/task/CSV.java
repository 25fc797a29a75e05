package wxservice.formatter.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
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
import wxservice.sensor.data.SolarIntensity;
import wxservice.sensor.data.Thermometer;
import wxservice.sensor.data.WindVane;

/**
 * Formatter task that logs the data in CSV format.
 */
public class CSV 
{
	/** The default date/time format for this formatter task. */
	public static final String CFG_DATE_TIME_DEFAULT = Service.RESOURCES.getString("format.time");

	/** The name of the CSV file to log the data to, in the log directory and named by the current date. */
	private static final Format DATE = new SimpleDateFormat( "'" + Service.LOG_DIR + Service.FILE_SEPARATOR
														 + "'yyyy-MM-dd'.csv'");

	/** The formatter used to format temperature data. */
	private static final DecimalFormat TEMPERATURE = new DecimalFormat("##0.0;-#0.0");
	
	/** The formatter used to format humidity data. */
	private static final DecimalFormat HUMIDITY = new DecimalFormat("##0.0");
	
	/** The formatter used to format air pressure data. */
	private static final DecimalFormat AIR_PRESSURE = new DecimalFormat("###0.00");
	
	/** The formatter used to format precipitation data. */
	private static final DecimalFormat RAINFALL = new DecimalFormat("0.00");
	
	/** The formatter used to format solar intensity data. */
	private static final DecimalFormat SOLAR_INTENSITY = new DecimalFormat("##0.0");
	
	/** The formatter used to format wind direction data. */
	private static final DecimalFormat WIND_DIRECTION = new DecimalFormat("##0.0");
	
	/** The formatter used to format wind speed data. */
	private static final DecimalFormat WIND_SPEED = new DecimalFormat("##0.0");
	
	/** The logger associated with this formatter task. */
	private static final Logger LOGGER = Logger.getLogger(CSV.class.getName());
	
	/** The data from the sensors. */
	private final Map<String,ISensorData> sensorData = new HashMap<>();
	
	/** The temperature data from sensor. */
	private ISensorData thermometer = null;
	/**
	 * Extra temperature sensors, written to the temperature1 and temperature2 columns.
	 */
	private ISensorData thermometer1 = null;
	private ISensorData thermometer2 = null;
	
	/** The wind speed data from the sensor. */
	private ISensorData anemometer = null;
	
	/** The wind direction data from the weather station. */
	private ISensorData windVane = null;

	/** The humidity data from the sensor. */
	private ISensorData hygrometer = null;

	/** The dew point data from the sensor. */
	private ISensorData dewpoint = null;

	/** The air pressure data from the sensor. */
	private ISensorData barometer = null;
	
	/** The precipitation rate data from the weather station. */
	private ISensorData rainfallRate = null;
	
	/** The precipitation total data from the weather station. */
	private ISensorData rainfallTotal = null;

	/** The solar intensity data from the solar monitor. */
	private ISensorData solarIntensity = null;
	
	/** The date/time format used by this formatter. */
	private Format dateTime = null;
	
	/** The data exchange service. */
	private IDataExchange dataExchange = null;

	/** The data exchange listener for listening only to the sources we're interested in. */
	private final IDataExchangeListener listener = new DataExchangeListener();
	
	/** The unique name associated with this task. */
	private String name = null;
	
	/**
	 * Create a CSV formatter task.
	 * 
	 * @param name The name associated with this task.
	 * @param config The configuration properties for the weather data formatter service.
	 * @param dataExchange The data exchange service.
	 * @param serviceControl The service control.
	 */
	public CSV( String name, Properties config, IDataExchange dataExchange, IServiceControl serviceControl )
	{
		// Interval in milliseconds. It must parse as a long and be above zero, because the
		// alignment step below takes the remainder by it.
		final String intervalStr = config.getProperty( name + ".interval", "600000" ).trim();  // default is 10 minutes
		final long interval = Long.parseLong(intervalStr);
		
		this.name = name;
		this.dataExchange = dataExchange;
		this.dateTime = new SimpleDateFormat( config.getProperty(name + ".date.time", CFG_DATE_TIME_DEFAULT) );

		String data = config.getProperty( name + ".temperature.data", "null" ).trim();
		String sensor = config.getProperty( name + ".temperature.task", "null" ).trim();
		this.thermometer = new Thermometer(data, sensor, config, false);
		// Map keys are the task name plus a quantity suffix, matched against event names by the
		// listener. Thermometers left unset all get the task "null" and share one key, so only the
		// last one put receives events.
		this.sensorData.put( sensor + ".temperature", this.thermometer );

		data = config.getProperty( name + ".temperature1.data", "null" ).trim();
		sensor = config.getProperty( name + ".temperature1.task", "null" ).trim();
		this.thermometer1 = new Thermometer(data, sensor, config, false);
		this.sensorData.put( sensor + ".temperature", this.thermometer1 );
		
		data = config.getProperty( name + ".temperature2.data", "null" ).trim();
		sensor = config.getProperty( name + ".temperature2.task", "null" ).trim();
		this.thermometer2 = new Thermometer(data, sensor, config, false);
		this.sensorData.put( sensor + ".temperature", this.thermometer2 );

		data = config.getProperty( name + ".dewpoint.data", "null" ).trim();
		sensor = config.getProperty( name + ".dewpoint.task", "null" ).trim();
		// Dew point reuses the thermometer type and formatter but has its own ".dewpoint" key, so
		// it never collides with the temperature entries.
		this.dewpoint = new Thermometer(data, sensor, config, false );
		this.sensorData.put( sensor + ".dewpoint", this.dewpoint );

		data = config.getProperty( name + ".wind.direction.data", "null" ).trim();
		sensor = config.getProperty( name + ".wind.direction.task", "null" ).trim();
		this.windVane = new WindVane(data, sensor, config, false );
		this.sensorData.put( sensor + ".direction", this.windVane );
		
		data = config.getProperty( name + ".wind.speed.data", "null" ).trim();
		sensor = config.getProperty( name + ".wind.speed.task", "null" ).trim();
		this.anemometer = new Anemometer(data, sensor, config, false );
		this.sensorData.put( sensor + ".speed", this.anemometer );
		
		data = config.getProperty( name + ".humidity.data", "null" ).trim();
		sensor = config.getProperty( name + ".humidity.task", "null" ).trim();
		this.hygrometer = new Hygrometer(data, sensor, config, false);
		this.sensorData.put( sensor + ".humidity", this.hygrometer );

		data = config.getProperty( name + ".air.pressure.data", "null" ).trim();
		sensor = config.getProperty( name + ".air.pressure.task", "null" ).trim();
		this.barometer = new Barometer(data, sensor, config, false );
		this.sensorData.put( sensor + ".pressure", this.barometer );

		data = config.getProperty( name + ".rainfall.rate.data", "null" ).trim();
		sensor = config.getProperty( name + ".rainfall.rate.task", "null" ).trim();
		this.rainfallRate = new PrecipitationRate(data, sensor, config, false );
		this.sensorData.put( sensor + ".rate", this.rainfallRate );
		
		data = config.getProperty( name + ".rainfall.total.data", "null" ).trim();
		sensor = config.getProperty( name + ".rainfall.total.task", "null" ).trim();
		this.rainfallTotal = new PrecipitationTotal(data, sensor, config, false );
		this.sensorData.put( sensor + ".total", this.rainfallTotal );
		
		data = config.getProperty( name + ".solar.intensity.data", "null" ).trim();
		sensor = config.getProperty( name + ".solar.intensity.task", "null" ).trim();
		this.solarIntensity = new SolarIntensity(data, sensor, config, false );
		this.sensorData.put( sensor + ".solar", this.solarIntensity );

		// The listener is registered before the task is scheduled, so readings arriving before the
		// first run are already collected.
		dataExchange.addDataExchangeListener(this.listener);
		// Delays the first run to the next whole multiple of the interval since the epoch. For
		// example, with 600000 and a current time whose remainder is 123456, the delay is 476544,
		// so rows land on 10-minute boundaries in UTC.
		final long delay = interval - (System.currentTimeMillis() % interval);  // align task with time interval
		serviceControl.scheduleTask(new FormatTask(), delay, interval);
	}
	
	/**
	 * Gets the unique name associated with this formatter task.
	 * 
	 * @return A unique name.
	 */
	@Override
	public String toString()
	{
		return this.name;
	}
	
	/**
	 * The data exchange listener.
	 */
	private class DataExchangeListener implements IDataExchangeListener
	{
		/**
		 * Called when data is added to the data exchange.
		 * 
		 * @param event The data exchange event.
		 */
		@Override
		public void dataAdded(DataEvent event)
		{
			// Events whose name is not a configured key are ignored.
			final ISensorData sd = sensorData.get(event.getName());
			if ( sd != null )
			{
				sd.putData(event.getValue());
			}
		}
		
	}	// DataExchangeListener
	
	/**
	 * The task that gets run once per interval.
	 */
	private class FormatTask implements Runnable
	{
		/** The standard file header for the CSV file. */
		private final String FILE_HEADER = "time,temperature,temperature1,temperature2,dew_point,humidity," + 
				"wind_speed,wind_gust,wind_direction,air_pressure,precip_accum,precip_rate,solar_intensity"; 
		
		/** The system line separator. */
		private final String NEWLINE = System.getProperty("line.separator", "\r\n");
		
		/** The character used as the decimal. */
		private final char DECIMAL = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		
		/** The quote mark, used only when the decimal separator is a comma. */
		private final String QUOTE = DECIMAL == ',' ? "\"" : "";
		
		/** The value to print when no data. */
		private final String NO_DATA = " --- ";
		
		/** The field delimiter. */
		private final String DELIMITER = ",";
		
		/**
		 * Formats and saves the weather data once per interval.
		 */
		@Override
		public void run() 
		{
			// Each column is written only when its sensor reports data; otherwise the NO_DATA
			// marker keeps the column count fixed.
			final boolean thermo = thermometer != null && thermometer.dataAvailable();
			final boolean thermo1 = thermometer1 != null && thermometer1.dataAvailable();
			final boolean thermo2 = thermometer2 != null && thermometer2.dataAvailable();
			final boolean dewpt = dewpoint != null && dewpoint.dataAvailable();
			final boolean hygro = hygrometer != null && hygrometer.dataAvailable();
			final boolean anemo = anemometer != null && anemometer.dataAvailable();
			// Wind direction is reported only when the average speed is above zero, so a calm
			// interval logs no direction.
			final boolean windy = anemo && anemometer.averageValue().floatValue() > 0;	// are we moving?
			final boolean winddir = windy && windVane != null && windVane.dataAvailable();
			final boolean baro = barometer != null && barometer.dataAvailable();
			final boolean precipRate = rainfallRate != null && rainfallRate.dataAvailable();
			final boolean precipTotal = rainfallTotal != null && rainfallTotal.dataAvailable();
			final boolean solar = solarIntensity != null && solarIntensity.dataAvailable();
			
			StringBuilder sb = new StringBuilder();
			// One timestamp drives both the file name and the time column, so a row written at
			// midnight goes into the file its timestamp names.
			final Date date = new Date();
			
			try
			{
				// One file per day in the log directory, named after the date.
				File file = new File( DATE.format(date) );
				// Existence must be checked before opening, because append mode creates the file.
				// The header is written only to a file that did not exist yet.
				final boolean newFile = !file.exists();
				
				try ( FileOutputStream os = new FileOutputStream(file, true) )
				{
					if ( newFile )
					{
						sb.append( FILE_HEADER ).append( NEWLINE );
					}
					// QUOTE wraps every field when the locale decimal separator is a comma, so
					// that a value like 12,5 is not split into two columns.
					sb.append( QUOTE ).append( dateTime.format(date) ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( thermo ? TEMPERATURE.format( thermometer.averageValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( thermo1 ? TEMPERATURE.format( thermometer1.averageValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( thermo2 ? TEMPERATURE.format( thermometer2.averageValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( dewpt ? TEMPERATURE.format( dewpoint.averageValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( hygro ? HUMIDITY.format( hygrometer.averageValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( anemo ? WIND_SPEED.format( anemometer.averageValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					// The gust column is the anemometer peak value and uses the same availability
					// flag as the average speed.
					sb.append( QUOTE ).append( anemo ? WIND_SPEED.format( anemometer.peakValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( winddir ? WIND_DIRECTION.format( windVane.averageValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( baro ? AIR_PRESSURE.format( barometer.averageValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					// Precipitation and solar intensity use the current value, not the average.
					// The total comes before the rate, matching the header order.
					sb.append( QUOTE ).append( precipTotal ? RAINFALL.format( rainfallTotal.currentValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( precipRate ? RAINFALL.format( rainfallRate.currentValue() ) : NO_DATA ).append( QUOTE ).append( DELIMITER );
					sb.append( QUOTE ).append( solar ? SOLAR_INTENSITY.format( solarIntensity.currentValue() ) : NO_DATA ).append( QUOTE );
					sb.append(NEWLINE);
					// The row is encoded with the platform default charset and written in one
					// call.
					os.write( sb.toString().getBytes() );
				}
			}
			catch ( IOException warning )
			{
				// On a write failure, the row that was built is logged at FINER so its values can
				// still be recovered from the log.
				LOGGER.finer( sb.insert( 0, "data = " ).toString() );
				LOGGER.warning( Service.toMessage(warning) );
				LOGGER.log( Level.FINEST, warning.toString(), warning );
			}
			catch ( RuntimeException unexpected )
			{
				// Runtime errors are logged here instead of propagating out of run().
				LOGGER.severe( Service.toMessage(unexpected) );
				LOGGER.log( Level.FINEST, unexpected.toString(), unexpected );
			}
		}
		
	}	// FormatTask

}	// CSV
