package wxservice.sensor.data;

import java.util.Properties;

/**
 * This class processes wind speed sensor data.
 */
public class Anemometer extends SensorData
{

    /**
     * Wind speed conversion constant.
     */
    private static final double C1 = 0.836;
    /**
     * Device dependent calibration constant.
     */
    private double scale = 0.0;
    /**
     * Array for finding the peak value.
     */
    private double[] peakValues = null;
    private int peakIndex = 0;
    /**
     * Helper instance for use with variable sampling interval.
     */
    private IPeakProcessor peak = new nullProcessor();
        
    public Anemometer(String name,String sensorName,Properties config,boolean useTimeout) 
    {
        super(name,sensorName,config,useTimeout);

        // Sample array length comes from these intervals, e.g. 120000/3000+1 = 41 slots.
        String temp = config.getProperty(sensorName+".sampling.interval","3000").trim();
        int interval = Integer.parseInt(temp);
        temp = config.getProperty(name+CFG_AVERAGING_INTERVAL_KEY,"120000").trim();
        int avgInterval = Integer.parseInt(temp);
        /*
         * By default, the peak wind speed averaging interval matches the speed averaging interval.
         */
        temp = config.getProperty(name+".gust.interval",temp).trim();
        // The gust interval defaults to the averaging interval text read just above.
        int peakInterval = Integer.parseInt(temp);
        temp = config.getProperty(name+CFG_SCALE_KEY,"1.0").trim();
        scale = Double.parseDouble(temp);
        // The reported constant includes C1, while samples are multiplied by scale only.
        constant = scale*C1;
        
        values = new double[avgInterval/interval+1];
        // Peak window uses the same rule, e.g. a 30000 ms gust interval at 3000 ms gives 11 slots.
        peakValues = new double[peakInterval/interval+1];
        // Twice the sampling interval, e.g. 6000 ms.
        sampleTimeout = 2*interval;
    }

    @Override
    public synchronized Number peakValue(){
        // Starts at 0.0, so 0.0 is returned until peak samples are recorded.
        double pk = 0.0;
        for(double value : peakValues){
            pk = Math.max(pk, value);
        }
        return pk;
    }

    @Override
    public synchronized Number maximumValue(boolean reset){
        Number value = maximumValue;
        this.reset |= reset;
        maximumValue = reset?averageValue():maximumValue;
        return value;
    }

    @Override
    protected void processValue(double value){
        // Samples are scaled before both the peak array and the averaging array see them.
        super.processValue(peak.processValue(value*scale));
    }
    /*
     * Peak helpers: the first samples pass through unrecorded, after which
     * every sample is stored in the peak array.
     */
    private interface IPeakProcessor
    {
        double processValue(double value);
    }
    private class nullProcessor implements IPeakProcessor
    {
        public double processValue(double value) {
            // peakIndex goes 0, 1, 2 over the first three samples, so those pass through
            // unrecorded and the fourth is the first stored.
            if ( peakIndex++ > 1) peak = new peakProcessor();
            return value;
        }
    }
    private class peakProcessor implements IPeakProcessor
    {
        public double processValue(double value) {
            // Circular overwrite keeps only the last peakValues.length samples.
            peakValues[(peakIndex++)%peakValues.length] = value;
            return value;
        }
    }
}
