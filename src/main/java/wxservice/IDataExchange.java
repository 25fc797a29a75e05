package wxservice;

/**
 * Data exchange interface for decoupling producers from consumers.
 */
public interface IDataExchange {

  /**
   * Starts the data exchange.
   */
  public void start();

  /**
   * Cancels the data exchange.
   */
  public void cancel();

  /**
   * Posts event to the exchange.
   *
   * @param name
   *          Event name.
   * @param value
   *          Event value.
   */
  public void post(String name, Number value);

  /**
   * Adds a {@code DataEvent} listener to the exchange.
   *
   * @param listener
   *          The listener to manage.
   */
  public void addDataExchangeListener(IDataExchangeListener listener);

  /**
   * Removes the specified {@code DataEvent} listener from the exchange.
   *
   * @param listener
   *          The listener to remove.
   */
  public void removeDataExchangeListener(IDataExchangeListener listener);

}
