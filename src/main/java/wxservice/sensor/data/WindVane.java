package wxservice.sensor.data;

import java.util.Properties;

/**
 * This class processes wind direction sensor values.
 */
public class WindVane extends SensorData
{

    /**
     * Full circle in radians.
     */
    private static final double TAU = 2.0*Math.PI;
    /**
     * Radians per direction increment on compass circle.
     */
    private static final double CPA = Math.PI/8.0;
    /**
     * Sine values for 16 direction increments around compass rose in radians.
     */
    private static final double[] SIN = { Math.sin(0.0*CPA), Math.sin(1.0*CPA), Math.sin(2.0*CPA), Math.sin(3.0*CPA),
                                          Math.sin(4.0*CPA), Math.sin(5.0*CPA), Math.sin(6.0*CPA), Math.sin(7.0*CPA),
                                          Math.sin(8.0*CPA), Math.sin(9.0*CPA), Math.sin(10.0*CPA), Math.sin(11.0*CPA),
                                          Math.sin(12.0*CPA), Math.sin(13.0*CPA), Math.sin(14.0*CPA), Math.sin(15.0*CPA) };
    /**
     * Cosine values for 16 direction increments around compass rose in radians.
     */
    private static final double[] COS = { Math.cos(0.0*CPA), Math.cos(1.0*CPA), Math.cos(2.0*CPA), Math.cos(3.0*CPA),
                                          Math.cos(4.0*CPA), Math.cos(5.0*CPA), Math.cos(6.0*CPA), Math.cos(7.0*CPA),
                                          Math.cos(8.0*CPA), Math.cos(9.0*CPA), Math.cos(10.0*CPA), Math.cos(11.0*CPA),
                                          Math.cos(12.0*CPA), Math.cos(13.0*CPA), Math.cos(14.0*CPA), Math.cos(15.0*CPA) };
    
    /**
     * Wind direction samples as compass increment indices.
     */
    private int[] data = null;
    /**
     * Device dependent offset for wind direction values.
     */
    private int deviceOffset = 0;
    
    public WindVane(String name,String sensorName,Properties config,boolean useTimeout) 
    {
        super(name,sensorName,config,useTimeout);

        String temp = config.getProperty(sensorName+".sampling.interval","1000").trim();
        int interval = Integer.parseInt(temp);
        temp = config.getProperty(sensorName+".device.offset","0").trim();
        // The configured offset is in degrees and added once, e.g. 45 adds 45.
        deviceOffset = Integer.parseInt(temp);
        temp = config.getProperty(name+CFG_AVERAGING_INTERVAL_KEY,"120000").trim();
        int avgInterval = Integer.parseInt(temp);
        
        // Default 1+120000/1000 = 121 direction samples.
        data = new int[1+avgInterval/interval];
        sampleTimeout = 2*interval;
    }

    @Override
    public synchronized void putData(Number value)
    {
        if ( value != null ) {
            // Stored as a compass increment index; it must be 0 to 15 to index SIN and COS.
            data[(index++)%data.length] = value.intValue();
            timeout = useTimeout?System.currentTimeMillis()+sampleTimeout:0l;
            dataReceived = true;
        } else {
            // A null sample restarts the count and disables the timeout.
            index = 0;
            timeout = 0l;
            dataReceived = false;
        }
    }
    
    @Override
    public synchronized Number averageValue() 
    {
        /* 
         * Averages the sine and cosine components of the direction samples
         * to compute the mean direction.
         */
        int length = Math.min(index,data.length);
        double sin = 0.0;
        double cos = 0.0;
        for(int ii=0;ii<length;ii++){
            sin += SIN[data[ii]];
            cos += COS[data[ii]];
        }
        // Vector averaging handles wraparound, e.g. indices 15 and 1 average to 0 degrees, not
        // 180; adding TAU maps atan2's negative results into 0 to 2π; with no samples the result
        // is NaN.
        return (Math.toDegrees((TAU+Math.atan2(sin/length,cos/length))%TAU)+deviceOffset)%360.0;
    }

    @Override
    public synchronized Number currentValue()
    {
        // Each increment is 22.5 degrees, e.g. index 4 gives 90 plus the offset.
        return (Math.toDegrees(CPA*data[(index-1)%data.length])+deviceOffset)%360.0;
    }
    
    @Override
    public synchronized Number maximumValue(boolean flag)
    {
        // Direction has no extremes, so null is returned; a true flag clears the reset flag rather
        // than setting it.
        reset &= !flag;
        return null;
    }
    
    @Override
    public synchronized Number minimumValue(boolean flag)
    {
        reset &= !flag;
        return null;
    }
}
