package wxservice;

/**
 * Signals that a sensor device answered with an unexpected status.
 */
public class StatusException extends ServiceException {

  /**
   * Creates a {@code StatusException} with a detail message.
   *
   * @param message
   *          the detail message.
   */
  public StatusException(String message) {

    super(message);

  }

}
