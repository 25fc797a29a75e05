package wxservice.sensor.data;

import java.util.Properties;

/**
 * Base class for weather station sensor data.
 */
public abstract class SensorData implements ISensorData
{
    /**
     * Configuration key for averaging data values.
     */
    public static final String CFG_AVERAGING_INTERVAL_KEY = ".averaging.interval";
    /**
     * Configuration key for scaling data values.
     */
    public static final String CFG_SCALE_KEY = ".scale";
    /**
     * Configuration key for offsetting data values.
     */
    public static final String CFG_OFFSET_KEY = ".offset";
    
    /** 
     * The sensor data name */
    protected String name = null;
    /**
     * The sensor name */
    protected String sensorName = null;
    /** 
     * Array for storing input data samples */
    protected double[] values = null;
    /** 
     * Data array index */
    protected int index = 0;
    /** 
     * Maximum averaged value */
    protected Number maximumValue = null;
    /** 
     * Minimum averaged value */
    protected Number minimumValue = null;
    /** 
     * Reset flag */
    protected boolean reset = false;
    /** 
     * Sensor data time out timer enable flag */
    protected boolean useTimeout = false;
    /** 
     * Device dependent calibration constant */
    protected Number constant = null;
    /** 
     * Time out period for tracking sample reports */
    protected long sampleTimeout = 60l*60l*1000l;
    /** 
     * Time in millis for next sample time out detection */
    protected long timeout = 0l;
    /** 
     * Data report flag */
    protected boolean dataReceived = false;
    /** 
     * Data last reset time in millis. */
    protected long resetTime = 0l;
    
    /**
     * Creates a new SensorData instance.
     * @param name the sensor data name.
     * @param sensorName the sensor name.
     * @param config the image file system configuration.
     * @param useTimeout test for sensor sample time out if true.
     */
    protected SensorData(String name,String sensorName,Properties config,boolean useTimeout) 
    {
        this.name = name;
        this.sensorName = sensorName;
        this.useTimeout = useTimeout;
    }
    
    @Override
    public String getName() { return name; }

    @Override
    public String getSensorName() { return sensorName; }
    
    @Override
    public Number getConstant() { return constant;}
    
    @Override
    public synchronized boolean dataAvailable()
    {
        // Data counts as available until the timeout expires, even without a new sample.
        boolean timeRemaining = useTimeout && System.currentTimeMillis() < timeout;
        boolean dr = dataReceived;
        // Read-and-clear, so each sample is reported as new once.
        dataReceived = false;
        return dr || timeRemaining;
    }
    
    @Override
    public synchronized void reset(boolean flag)
    {
        // Resetting goes through the extremes, which return the old values and restart from the
        // current average.
        resetTime = System.currentTimeMillis();
        maximumValue(flag);
        minimumValue(flag);
    }    
    
    @Override
    public boolean isReset()
    {
        // Read-and-clear; a reset is reported once.
        boolean rst = reset;
        reset = false;
        return rst;
    }
    
    @Override
    public long getResetTime()
    {
        return resetTime;
    }
    
    @Override
    public synchronized void putData(Number value)
    {
        // A null sample restarts the sample count and disables the timeout.
        if ( value != null ) {
            processValue(value.doubleValue());
            timeout = useTimeout?System.currentTimeMillis()+sampleTimeout:0l;
            dataReceived = true;
        } else {
            index = 0;
            timeout = 0l;
            dataReceived = false;
        }
    }
    
    @Override
    public synchronized Number sigmaValue() 
    {
        double sum = 0.0;
        // Sums every slot, including unfilled ones, which hold 0.0.
        for(double value : values){
            sum += value;
        }
        return sum;
    }

    @Override
    public synchronized Number peakValue()
    {
        // Starts at 0.0, so negative values never become the peak.
        double peak = 0.0;
        for(double value : values){
            peak = Math.max(peak,value);
        }
        return peak;
    }

    @Override
    public synchronized Number averageValue()
    {
        // Divides by samples so far until the array fills, e.g. 3 samples in 11 slots gives sum/3;
        // with no samples the result is NaN.
        return sigmaValue().doubleValue()/Math.min(index,values.length);
    }
    
    @Override
    public synchronized Number currentValue()
    {
        // Needs at least one sample; with index 0 the array index is -1 and the access throws.
        return values[(index-1)%values.length];
    }
    
    @Override
    public synchronized Number maximumValue(boolean flag)
    {
        // Returns the previous extreme, null before the first sample, and on a true flag restarts
        // it from the current average.
        Number value = maximumValue;
        reset |= flag;
        maximumValue = flag?averageValue():maximumValue;
        return value;
    }
    
    @Override
    public synchronized Number minimumValue(boolean flag)
    {
        Number value = minimumValue;
        reset |= flag;
        minimumValue = flag?averageValue():minimumValue;
        return value;
    }
    
    /**
     * Stores the input value in the data array and tracks the averaged extremes.
     * @param value the value to be processed.
     */
    protected void processValue(double value)
    {
        // Record data point in array 
        values[(index++)%values.length] = value;
        // Compute averaged value.
        double average = averageValue().doubleValue();
        // Track minimum and maximum values.
        maximumValue = maximumValue==null?average:Math.max(maximumValue.doubleValue(),average);
        // Extremes follow the running average, not raw samples; the first sample seeds both.
        minimumValue = minimumValue==null?average:Math.min(minimumValue.doubleValue(),average);
    }
}
