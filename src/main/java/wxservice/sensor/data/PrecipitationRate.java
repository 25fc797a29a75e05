package wxservice.sensor.data;

import java.util.Properties;

/**
 * This class tracks instantaneous rainfall rate.
 */
public class PrecipitationRate extends SensorData 
{
    /**
     * Calibration factor for rain gauge in inches of rainfall per rain gauge counts.
     */
    private double scale = 0.01;
    
    public PrecipitationRate(String name,String sensorName,Properties config,boolean useTimeout) 
    {
        super(name,sensorName,config,useTimeout);
        /*
         * The rain rate calibration constant consists of a standard default value 
         * and customized weather station device calibration scale factor.  
         */
        String temp = config.getProperty(name+SensorData.CFG_SCALE_KEY,"0.01").trim();
        scale = Double.parseDouble(temp);
        temp = config.getProperty(name+".device.scale","1.0").trim();
        // Effective scale is the product, e.g. 0.01 * 1.0 = 0.01 per count.
        scale *= Double.parseDouble(temp);
        
        // One slot, so current, average and sum all equal the latest scaled value; sampleTimeout
        // keeps the base one hour default.
        values = new double[1];
        constant = scale;
    }
    
    @Override
    protected void processValue(double value)
    {
        super.processValue(scale*value);
    }

}
