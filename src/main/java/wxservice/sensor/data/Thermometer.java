/*
 * Converts each raw temperature sample linearly with a configured scale and offset before the base
 * class records it, so averages and extremes come out in the configured units; the buffer length
 * and timeout come from the sampling interval.
 */
package wxservice.sensor.data;

import java.util.Properties;

/**
 * This class processes temperature sensor data.
 */
public class Thermometer extends SensorData
{
    /** 
     * Configuration parameters for setting units.
     */
    public static final String SCALE_FAHRENHEIT = "1.8";
    public static final String SCALE_CELSIUS = "1";
    public static final String SCALE_KELVIN = "1";
    public static final String OFFSET_FAHRENHEIT = "32";
    public static final String OFFSET_CELSIUS = "0";
    public static final String OFFSET_KELVIN = "273.15";
    /**
     * Device dependent calibration constant.
     */
    private double scale = 0.0;
    /**
     * Temperature scale offset.
     */
    private double offset = 0.0;
    
    public Thermometer(String name,String sensorName,Properties config,boolean useTimeout) 
    {
        super(name,sensorName,config,useTimeout);

        String temp = config.getProperty(sensorName+".sampling.interval","60000").trim();
        int interval = Integer.parseInt(temp);
        temp = config.getProperty(name+CFG_AVERAGING_INTERVAL_KEY,"600000").trim();
        int avgInterval = Integer.parseInt(temp);
        temp = config.getProperty(name+CFG_SCALE_KEY,"1.0").trim();
        scale = Double.parseDouble(temp);
        temp = config.getProperty(name+CFG_OFFSET_KEY,"0.0").trim();
        offset = Double.parseDouble(temp);
        // Only the scale is exposed as the device constant; the offset is applied solely in
        // processValue.
        constant = scale;

        values = new double[avgInterval/interval+1];
        sampleTimeout = 2*interval;
    }
    
    @Override
    protected void processValue(double value)
    {
        // The scale multiplies before the offset is added, so with scale 1.8 and offset 32 a
        // sample of 20 becomes 68.
        super.processValue(value*scale+offset);
    }
 }
