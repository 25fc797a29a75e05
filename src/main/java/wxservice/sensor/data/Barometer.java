/*
 * Scales each raw pressure sample by a configured factor and hands it to the base class, which
 * stores it in a ring buffer and tracks averaged extremes; the constructor sizes that buffer from
 * the sampling and averaging intervals.
 */
package wxservice.sensor.data;

import java.util.Properties;

public class Barometer extends SensorData
{
    /** 
     * Configuration parameter for setting units.
     */
    public static final String SCALE_MILLIBAR = "1.0";
    public static final String SCALE_INCH_HG = "0.02953";
    /**
     * Device dependent calibration constant.
     */
    private double scale = 1.0;
    
    public Barometer(String name,String sensorName,Properties config,boolean useTimeout) 
    {
        super(name,sensorName,config,useTimeout);
        
        String temp = config.getProperty(sensorName+".sampling.interval","60000").trim();
        int interval = Integer.parseInt(temp);
        temp = config.getProperty(name+CFG_AVERAGING_INTERVAL_KEY,"600000").trim();
        int avgInterval = Integer.parseInt(temp);
        temp = config.getProperty(name+CFG_SCALE_KEY,SCALE_MILLIBAR).trim();
        scale = Double.parseDouble(temp);
        constant = scale;
        
        // With the defaults, 600000/60000+1 gives 11 slots; a sampling interval of zero would
        // throw ArithmeticException here.
        values = new double[avgInterval/interval+1];
        sampleTimeout = 2*interval;
    }
    
    @Override
    protected void processValue(double value)
    {
        super.processValue(value*scale);
    }
}
