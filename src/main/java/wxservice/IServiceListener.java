package wxservice;

import java.util.EventListener;

/**
 * Defines the callback interface for listening to the various weather sensor events.
 */
public interface IServiceListener extends EventListener {

  /**
   * Sent when data changes on a weather sensor.
   *
   * @param event
   *          The DataEvent event.
   */
  public void dataChanged(DataEvent event);

}
