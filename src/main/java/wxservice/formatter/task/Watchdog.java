package wxservice.formatter.task;

import com.dalsemi.onewire.OneWireException;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import wxservice.DataEvent;
import wxservice.IDataExchange;
import wxservice.IDataExchangeListener;
import wxservice.IServiceControl;
import wxservice.Service;

/**
 * Watchdog task to detect the failure of sensors, OneWire ports, and other errors that don't kill
 * the service, but cause it to receive no data. If no data is received within an interval, the
 * system command is executed.
 */
public class Watchdog
{
	/** The logger associated with this watchdog. */
	private static final Logger LOGGER = Logger.getLogger(Watchdog.class.getName());
	
	/** System command for initializing the weather service. */
	private static final String INITIALIZE_SERVICE_COMMAND = "resetWxService";
	
	/** The unique name associated with this task. */
	private String name = null;
	
	/** The service control. */
	private IServiceControl serviceControl = null;
	
	/** The data exchange service. */
	private IDataExchange dataExchange = null;

	/** The data exchange listener for listening only to the sources we're interested in. */
	private final IDataExchangeListener listener = new DataExchangeListener();
	
	/** The interval the watchdog runs in milliseconds. */
	private long interval = 0;
	
	/** System command to execute. */
	private String command = null;
	
	/** Data received. */
	private final AtomicBoolean hasData = new AtomicBoolean(false);
	
	/**
	 * Creates a Watchdog.
	 * 
	 * @param name The name associated with this task.
	 * @param config The configuration properties for the weather data formatter service.
	 * @param dataExchange The data exchange service.
	 * @param serviceControl The service controller.
	 */
	public Watchdog( String name, Properties config, IDataExchange dataExchange, IServiceControl serviceControl )
	{
		this.name = name;
		this.dataExchange = dataExchange;
		this.serviceControl = serviceControl;
		
		// Interval in milliseconds, both between checks and before the first one, so the service
		// gets one full interval to produce data.
		this.interval = Long.parseLong( config.getProperty( name + ".interval", "120000" ).trim() );  // default is 2 minutes
		// Only the exact value of INITIALIZE_SERVICE_COMMAND reinitializes the service
		// in-process. Any other value is passed to the operating system.
		this.command = config.getProperty( name + ".system.command", INITIALIZE_SERVICE_COMMAND ).trim();
		
		// The listener counts events from every source, so a single working sensor is enough to
		// keep the watchdog quiet.
		dataExchange.addDataExchangeListener(this.listener);
		serviceControl.scheduleTask( new FormatTask(), this.interval, this.interval );
	}
	
	/**
	 * Gets the unique name associated with this watchdog.
	 * 
	 * @return The unique name associated with this watchdog.
	 */
	@Override
	public String toString()
	{
		return this.name + ':' + this.command;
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
			hasData.set(true);
		}
		
	}	// DataExchangeListener
	
	/**
	 * The task that gets run once per interval.
	 */
	private class FormatTask implements Runnable
	{
		/**
		 * Handles the case the watchdog is triggered.
		 */
		@Override
		public void run()
		{
			try
			{
				// Reads and clears the flag in one step, so data arriving now counts for the next
				// interval. The next action needs another full silent interval.
				if ( !hasData.getAndSet(false) )
				{
					LOGGER.warning(command);  // send system command to log
					if ( INITIALIZE_SERVICE_COMMAND.equals(command) )
					{
						serviceControl.initializeService();
					}
					else
					{
						// Runtime.exec splits the command on whitespace and runs it without a
						// shell, so shell syntax such as pipes is not interpreted.
						Runtime.getRuntime().exec(command);  // send to operating system
					}
				}
			}	
			catch (IOException | OneWireException warning)
			{
				LOGGER.warning( Service.toMessage(warning) );
				LOGGER.log( Level.FINEST, warning.toString(), warning );
			}
			catch ( RuntimeException unexpected )
			{
				LOGGER.severe( Service.toMessage(unexpected) );
				LOGGER.log( Level.FINEST, unexpected.toString(), unexpected );
			}
		}
		
	}	// FormatTask
	
}	// Watchdog
