package wxservice;

/**
 * Signals that an exception occurred in the weather station service.
 */
public class ServiceException extends Exception {

  /**
   * Creates a {@code ServiceException} with no detail message.
   */
  public ServiceException() {

  }

  /**
   * Creates a {@code ServiceException} with a detail message.
   *
   * @param message
   *          the detail message.
   */
  public ServiceException(String message) {

    super(message);

  }

  /**
   * Creates a {@code ServiceException} with a detail message and cause.
   *
   * @param message
   *          The detail message.
   * @param cause
   *          The wrapped cause.
   */
  public ServiceException(String message, Throwable cause) {

    super(message, cause);

  }

  /**
   * Creates a {@code ServiceException} with a cause.
   *
   * @param cause
   *          The wrapped cause.
   */
  public ServiceException(Throwable cause) {

    super(cause);

  }

}
