package wxservice;

/**
 * Signals that a configuration update was refused for a wrong administrator key.
 */
public class AuthException extends ServiceException {

  /**
   * Creates an {@code AuthException} with a detail message.
   *
   * @param message
   *          the detail message.
   */
  public AuthException(String message) {

    super(message);

  }

}
