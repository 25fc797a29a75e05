package wxservice.sensor.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import wxservice.Service;

/**
 * This class tracks precipitation amounts for user selectable intervals.
 */
public class PrecipitationTotal extends SensorData 
{
    /**
     * Millisecond time interval in a day.
     */
    private static final long MILLIS_DAY = 86400000;

    /** Console logger */
    private static final Logger LOGGER = Logger.getLogger(PrecipitationTotal.class.getName());
    /**
     * Calibration factor for rain gauge in inches of rainfall per rain gauge counts.
     */
    private double scale = 0.01;
    /**
     * Reference counts for resetting rain gauge to 0 inches.
     */
    private double reference = 0.0;
    /**
     * Instance of defined update time intervals. 
     */
    private Interval interval = null;
    /**
     * This total's sampling interval (ms) and reset trigger, kept apart from the shared enum
     * constant so that totals with the same update interval don't overwrite each other's.
     */
    private int sampling = 0;
    private int trigger = 0;
    /**
     * File name string.
     */
    private String fileName = "";
    
    /**
     * Defines update time intervals for weather station totalized rainfall amounts.
     * They store minimum validation lifetimes for the persisted rainfall reference data 
     * and calendar object fields used for generating rainfall total reset triggers.
     * Manual reset is performed elsewhere.  
     */
    enum Interval 
    {
        /**
         * lifetime limits how long the persisted reference stays valid; selector is the calendar
         * field compared against trigger.
         */
        annually(MILLIS_DAY*365,Calendar.DAY_OF_YEAR),
        monthly(MILLIS_DAY*31,Calendar.DAY_OF_MONTH),
        weekly(MILLIS_DAY*7,Calendar.DAY_OF_WEEK),
        /**
         * manual ignores the configured trigger and uses today's day of year, so the automatic
         * reset recurs on that day number.
         */
        manual(MILLIS_DAY*365,Calendar.DAY_OF_YEAR)
        { 
            // Manually schedule next year. 
            @Override int schedule(int count) { return Calendar.getInstance().get(Calendar.DAY_OF_YEAR); } 
        },
        /**
         * daily always triggers at hour 0, within the first sampling interval after local
         * midnight.
         */
        daily(MILLIS_DAY,Calendar.HOUR_OF_DAY) 
        { 
            @Override int schedule(int count) { return 0; } 
        };
        
        private final long lifetime;
        private final int selector;
        
        Interval(long lifetime,int selector)
        {
            this.lifetime = lifetime;
            this.selector = selector;
        }
        
        /**
         * Default keeps the configured value, e.g. monthly with trigger 1 fires on the first day
         * of the month.
         */
        int schedule(int units) { return units; }
    }
    
    /**
     * Creates a new PrecipitationTotal instance.
     * @param name the sensor data name.
     * @param sensorName the sensor name.
     * @param config the image file system configuration.
     * @param useTimeout test for sensor sample time out if true.
     */
    public PrecipitationTotal(String name,String sensorName,Properties config,boolean useTimeout) 
    {
        super(name,sensorName,config,useTimeout);
        /*
         * Generate a file name for persisted rainfall totals.
         */
        fileName = Service.BASE_DIR+Service.FILE_SEPARATOR+this.name;
        /*
         * Compute time intervals for sampling the rain gauge and generating rain total updates.
         */
        String temp = config.getProperty(name+".update.interval","daily").trim();
        // Names are case sensitive; an unknown name throws IllegalArgumentException.
        interval = Interval.valueOf(temp);
        
        temp = config.getProperty(sensorName+".sampling.interval","60000").trim();
        // The sampling interval sets both the trigger window after midnight and the sample
        // timeout.
        sampling = Integer.parseInt(temp);
        temp = config.getProperty(name+".update.trigger","0").trim();
        trigger = interval.schedule(Integer.parseInt(temp));
        /*
         * The rainfall total calibration constant consists of a standard default value 
         * and customized weather station device calibration scale factor.  
         */
        temp = config.getProperty(name+SensorData.CFG_SCALE_KEY,"0.01").trim();
        scale = Double.parseDouble(temp);
        temp = config.getProperty(name+".device.scale","1.0").trim();
        // Effective scale is the product of the standard and device factors.
        scale *= Double.parseDouble(temp);
        
        values = new double[1];
        constant = scale;
        /**
         * Time out period for tracking sample reports.
         */
        sampleTimeout = 2*sampling;
        /*
         * Sets the most recent reset time to the last file modification time.
         */
        resetTime = new File(fileName).lastModified();
    }
    
    @Override
    public void reset(boolean flag)
    {
        // Only stamps the time and requests a reset; the total is re-zeroed on the next sample.
        resetTime = System.currentTimeMillis();
        reset |= flag;
    }    
    
    /**
     * Unlike the base class, the flag is not cleared here; updateReference clears it.
     */
    @Override
    public boolean isReset()
    {
        /*
         * Cumulative rain gauge readings are updated internally, so don't reset flag.
         */
        return reset;
    }
    
    /**
     * Reads 0.0 from the reset request until the next sample re-zeroes the total.
     */
    @Override
    public Number currentValue()
    {
        /*
         * Rain gauge value is 0 when reset is pending.
         */
        return reset?0.0:super.currentValue();
    }
    
    /**
     * Any true flag also requests a rainfall reset.
     */
    @Override
    public Number maximumValue(boolean flag)
    {
        /*
         * Rainfall summation ignores minimum value timer and uses amount when timer expires.
         */
        reset |= flag;
        return currentValue();
    }
    
    @Override
    public Number minimumValue(boolean flag)
    {
        /*
         * Rainfall summation ignores minimum value timer. 
         */
        reset |= flag;
        // Always 0.0 for a total.
        return 0.0;
    }
    
    /**
     * With one slot, sum and average both equal the current total.
     */
    @Override
    public Number sigmaValue() { return currentValue(); }
    
    @Override
    public Number averageValue() { return currentValue(); }
    
    @Override
    protected void processValue(double value)
    {
        // Rain since the reference, e.g. count 1250, reference 1200, scale 0.01 gives 0.5.
        super.processValue(scale*updateReference(value));
    }
    
    /**
     * Zeros the rainfall data and resets the rain gauge device to 0 inches.
     * This occurs on a pending reset, when one of the rainfall update triggers
     * has occurred, or when the device counter has been reset.  This method then
     * stores the reference count in a file and generates amounts relative to it
     * until the next reset occurs. 
     */
    private double updateReference(double count)
    {
        // A reference of 0.0 counts as not loaded, so the file is read on the first sample and
        // again while the reference stays 0.0.
        Calendar cal = Calendar.getInstance();
        /*
         * Resets trigger. Drops trigger if manually scheduled.
         * Next scheduled interval is used for higher interval triggers
         */
        if ( reference == 0.0 )
            reference = readReference(count,cal);
        // Any of these makes the current count the new zero point, so this sample reports 0.
        if ( reset || isTrigger(cal) || isCounterReset(count) ) {
            // manual moves the trigger to today's day of year; the other intervals keep their
            // trigger.
            trigger = interval.schedule(trigger);
            reference = writeReference(count);
            reset = false;
        }
        
        return count - reference;
    }
    
    private boolean isCounterReset(double value)
    {
        // A count below the reference means the device counter restarted.
        boolean rst = value < reference;
        if ( rst ) LOGGER.log(Level.WARNING,"counter.reset",value); // log unscaled value
        return rst;
    }
    
    /**
     * Tests calendar for at least one interval duration.
     */
    private boolean isTrigger(Calendar calendar)
    {
        // Requires both the matching calendar field and the first sampling interval of the local
        // day, so one sample per matching day normally fires.
        return calendar.get(interval.selector) == trigger && isFirstInterval(calendar,sampling);
    }
    
    /**
     * Tests calendar time of day for interval milliseconds.
     */
    private boolean isFirstInterval(Calendar calendar,long interval)
    {
        // Adding zone and DST offsets makes the modulo give local time of day, e.g. interval 60000
        // is true from 00:00:00 to 00:00:59.
        long time = calendar.getTimeInMillis()+calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET);
        return time%MILLIS_DAY < interval;
    }
    
    /**
     * Stores the reference count in the counter file.
     */
    private double writeReference(double count)
    {
        // Overwrites the file; its modification time becomes the reset time read at the next
        // start.
        try ( ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(fileName)) ) {
            os.writeDouble(count);
        } catch ( Exception warning ) {
            // On failure the count is still returned and used as the in-memory reference.
            LOGGER.warning(Service.toMessage(warning));
            LOGGER.log(Level.FINEST,warning.toString(),warning);
        }
        return count;
    }

    /**
     * Uses counter value stored in host file system. If file is stale, resets reference to the reported count.
     */
    private double readReference(double count,Calendar calendar)
    {
        LOGGER.log(Level.FINEST,"device count = {0}",count);
        try {
            File file = new File(fileName);
            // A missing file reports lastModified 0 and counts as stale, so the current count
            // becomes the stored reference and the total restarts at 0.
            if ( isFileValid(file,calendar) ) try ( ObjectInputStream is = new ObjectInputStream(new FileInputStream(file)) ) {
                count = is.readDouble();
            } else count = writeReference(count);
        } catch ( IOException warning ) {
           // On a read error the device count is returned, which also restarts the total at 0.
           LOGGER.warning(Service.toMessage(warning));
           LOGGER.log(Level.FINEST,warning.toString(),warning);
        }
        LOGGER.log(Level.FINEST,"file count = {0}",count);
        return count;
    }
    
    private boolean isFileValid(File file,Calendar calendar)
    {
        // e.g. daily: a file older than 86400000 ms is stale.
        return file.lastModified()+interval.lifetime > calendar.getTimeInMillis();
    }
}
