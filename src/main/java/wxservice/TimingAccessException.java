package wxservice;

/**
 * Signals that an exception occurred when attempting to access the timing port.
 */
public class TimingAccessException extends TimingException {

  /**
   * Creates a {@code TimingAccessException} with no detail message.
   */
  public TimingAccessException() {

  }

  /**
   * Creates a {@code TimingAccessException} with a detail message.
   *
   * @param message
   *          the detail message. The detail message is saved for later retrieval by the {@code getMessage()} method.
   */
  public TimingAccessException(String message) {

    // Being a TimingException, and so a ServiceException, this is caught by handlers of either
    // type.
    super(message);

  }

  /**
   * Creates an {@code TimingAccessException} with a detail message and cause.
   *
   * @param message
   *          The detail message.
   * @param cause
   *          The wrapped cause.
   */
  public TimingAccessException(String message, Throwable cause) {

    // The cause is kept, so Service.toMessage reports the innermost cause's message rather than
    // this one.
    super(message, cause);

  }

  /**
   * Creates an {@code TimingAccessException} with a cause.
   *
   * @param cause
   *          The wrapped cause.
   */
  public TimingAccessException(Throwable cause) {

    super(cause);

  }

}
