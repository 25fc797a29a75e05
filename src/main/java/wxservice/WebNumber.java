package wxservice;

/**
 * A number received as a String (Web-compatible) value.
 *
 * @see wxservice.DataEvent
 */
public class WebNumber extends Number {

  private final String value;

  /**
   * Constructor.
   *
   * @param value
   *          The numeric value as a String.
   */
  public WebNumber(String value) {

    this.value = value;

  }

  @Override
  public int intValue() {

    return (int) doubleValue();

  }

  @Override
  public long longValue() {

    return (long) doubleValue();

  }

  @Override
  public float floatValue() {

    return (float) doubleValue();

  }

  @Override
  public double doubleValue() {

    return Double.parseDouble(value);

  }

  @Override
  public String toString() {

    return value;

  }

}
