package wxservice;

import java.util.EventListener;

/**
 * Listener interface for sensor data events.
 *
 * @see wxservice.DataEvent
 */
public interface IDataExchangeListener extends EventListener {

  /**
   * Callback triggered when data is generated.
   *
   * @param event
   *          The {@code DataEvent} event.
   */
  public void dataAdded(DataEvent event);

}
