package wxservice.sensor.data;

/**
 * Common interface for weather station sensor data.
 */
public interface ISensorData
{
    /** 
     * @return the sensor data name */
    String getName();

    /**
     * @return the sensor name */
    String getSensorName();
    
    /**
     * @return the device dependent constant */
    Number getConstant();
    
    /**
     * @param sample value */
    void putData(Number sample);
    
    /**
     * @param flag true to reset */
    void reset(boolean flag);
    
    /**
     * @return true if data values have been reset */
    boolean isReset();
    
    /**
     * @return time in millis when data was last reset */
    long getResetTime();
    
    /**
     * @return true if update data available */
    boolean dataAvailable();
    
    /**
     * @return most recent value */
    Number currentValue();
    
    /**
     * @return maximum averaged value
     * @param flag true to reset maximum value
     */
    Number maximumValue(boolean flag);
    
    /**
     * @return minimum averaged value
     * @param flag true to reset minimum value
     */
    Number minimumValue(boolean flag);
    
    /**
     * @return sigma value */
    Number sigmaValue();
    
    /**
     * @return peak value */
    Number peakValue();
    
    /**
     * @return average value */
    Number averageValue();

}
