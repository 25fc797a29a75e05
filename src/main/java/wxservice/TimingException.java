package wxservice;

/**
 * Signals that an exception occurred while processing a message from a timing sensor device.
 */
public class TimingException extends ServiceException {

  /**
   * Creates a {@code TimingException} with no detail message.
   */
  public TimingException() {

  }

  /**
   * Creates a {@code TimingException} with a detail message.
   *
   * @param message
   *          the detail message. The detail message is saved for later retrieval by the {@code getMessage()} method.
   */
  public TimingException(String message) {

    // Handlers catching ServiceException also catch this class and its TimingAccessException
    // subclass.
    super(message);

  }

  /**
   * Creates an {@code TimingException} with a detail message and cause.
   *
   * @param message
   *          The detail message.
   * @param cause
   *          The wrapped cause.
   */
  public TimingException(String message, Throwable cause) {

    // Service.toMessage walks past this wrapper to the root cause, so the given message is not
    // what it reports.
    super(message, cause);

  }

  /**
   * Creates an {@code TimingException} with a cause.
   *
   * @param cause
   *          The wrapped cause.
   */
  public TimingException(Throwable cause) {

    super(cause);

  }

}
