package wxservice;

/**
 * Sensor data represented as a String (Web-compatible) data.
 *
 * @see wxservice.DataEvent
 */
public class WebSensorData {

  /** The name of the weather station sensor. */
  public String name = null;
  /** The value of the weather station sensor. */
  public String value = null;
  /** The wall-clock time of the weather station sensor data. */
  public long time = 0;

  /**
   * Constructor.
   */
  public WebSensorData() {

  }

  /**
   * Constructor.
   *
   * @param event
   *          Source event to initialize object from.
   */
  public WebSensorData(DataEvent event) {

    name = event.getName();
    // The value is flattened to its string form. The event must carry a non-null value.
    value = event.getValue().toString();
    // Milliseconds since the epoch, the same stamp getSensorData compares against.
    time = event.getTime();

  }

}
