/*
 * Keeps solar intensity samples unscaled in the base class ring buffer; only the buffer length and
 * the sample timeout are configured here, both derived from the sampling interval.
 */
package wxservice.sensor.data;

import java.util.Properties;

/*
 * This class processes solar radiation intensity sensor values.
 */
public class SolarIntensity extends SensorData
{
    public SolarIntensity(String name,String sensorName,Properties config,boolean useTimeout) 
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
