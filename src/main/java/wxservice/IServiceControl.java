package wxservice;

import com.dalsemi.onewire.OneWireException;

import java.io.IOException;

/**
 * Control API for initializing the service and scheduling tasks.
 */
public interface IServiceControl {

  /**
   * Initializes the service.
   *
   * @throws java.io.IOException
   *          If an I/O related error occurs.
   * @throws com.dalsemi.onewire.OneWireException
   *          If a 1-Wire-related error occurs.
   */
  public void initializeService() throws IOException, OneWireException;

  /**
   * Schedules a task for periodic execution.
   *
   * @param task
   *          The task to execute.
   * @param delay
   *          Time delay before first execution (in milliseconds).
   * @param period
   *          Time period between each execution (in milliseconds).
   */
  public void scheduleTask(Runnable task, long delay, long period);

}
