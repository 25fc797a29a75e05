/*
 * Stores humidity samples unscaled in the base class ring buffer, sized from the sampling and
 * averaging intervals, with a sample timeout of twice the sampling interval.
 */
package wxservice.sensor.data;

import java.util.Properties;

/**
 * This class processes humidity sensor data.
 */
public class Hygrometer extends SensorData
{

    public Hygrometer(String name,String sensorName,Properties config,boolean useTimeout) 
    {
        super(name,sensorName,config,useTimeout);

        String temp = config.getProperty(sensorName+".sampling.interval","60000").trim();
        int interval = Integer.parseInt(temp);
        temp = config.getProperty(name+CFG_AVERAGING_INTERVAL_KEY,"600000").trim();
        int avgInterval = Integer.parseInt(temp);
        
        // The defaults give 600000/60000+1 = 11 slots.
        values = new double[avgInterval/interval+1];
        sampleTimeout = 2*interval;
    }
 }
