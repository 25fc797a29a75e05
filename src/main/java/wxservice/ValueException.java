package wxservice;

/**
 * Signals that a sensor value is out of range or could not be settled.
 */
public class ValueException extends ServiceException {

  /**
   * Creates a {@code ValueException} with a detail message.
   *
   * @param message
   *          the detail message.
   */
  public ValueException(String message) {

    super(message);

  }

}
