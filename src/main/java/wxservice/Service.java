package wxservice;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import wxservice.logging.DailyStreamHandler;

/**
 * Service implementation.
 */
public class Service implements IService, IServiceControl {

  /** Identifies the administrator's key property name. */
  public static final String CFG_ADMINISTRATOR_KEY = "wxservice.administrator.key";
  /** Suffix of the property naming a task's class. */
  public static final String CFG_CLASS_NAME_KEY = ".classname";

  /** Location of the resource bundle. */
  public static final String RESOURCE_NAME = "wxservice/Service";
  /** The localized string resources for this class. */
  public static final ResourceBundle RESOURCES = ResourceBundle.getBundle(RESOURCE_NAME);
  /** The user's home directory. */
  public static final String USER_HOME = System.getProperty("user.home", "");
  /** The user's file separator. */
  public static final String FILE_SEPARATOR = System.getProperty("file.separator");
  /** The base directory of the application. */
  public static final String BASE_DIR = USER_HOME + FILE_SEPARATOR + "wxservice";
  /** The log directory of the application. */
  public static final String LOG_DIR = BASE_DIR + FILE_SEPARATOR + "log";

  private static final String CONFIG_FILE = BASE_DIR + FILE_SEPARATOR + "wxservice.properties";

  /** The name attached to application-specific log files. */
  public static final String NAME = "wxservice";

  /**
   * Messages logged with bare keys such as "config.server" are looked up in the Service resource
   * bundle.
   */
  private static final Logger LOGGER = Logger.getLogger(Service.class.getName(), RESOURCE_NAME);
  private static final int CORE_POOL_SIZE = 15;

  private ScheduledThreadPoolExecutor scheduler = null;
  private Properties defaults = new Properties();
  private Properties config = null;
  /**
   * Synchronized because remote callers add and remove listeners while the exchange thread
   * dispatches to them.
   */
  private List<IServiceListener> listeners = Collections.synchronizedList(new ArrayList<>());
  private DSPortAdapter adapter = null;
  private IDataExchange dataExchange = null;

  /**
   * Constructor.
   *
   * @param inproc
   *          flag indicating in-process service
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  public Service(boolean inproc) throws ServiceException {

    try {

      // Defaults must be loaded before initializeService builds the configuration on top of them.
      initializeLogger(inproc);
      initializeDefaults();
      initializeService();

    } catch (OneWireException warning) {

      // A 1-Wire failure does not abort construction. The service can still serve configuration
      // and files, but it has no device tasks.
      LOGGER.warning(toMessage(warning));
      LOGGER.log(Level.FINEST, warning.toString(), warning);

    } catch (RuntimeException | IOException severe) {

      // I/O and runtime failures, such as an unreadable configuration file or a missing bundle,
      // are wrapped so callers see one checked type.
      throw new ServiceException(toMessage(severe), severe);

    }

  }

  /**
   * Gets this service's configuration.
   *
   * @return The configuration of this service.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  @Override
  public synchronized Properties getConfiguration() throws ServiceException {

    // Make a copy of the configuration so we don't pass a reference to the private field.
    Properties cfg = new Properties();
    // stringPropertyNames includes defaults, so the copy is flat and complete without a defaults
    // chain of its own.
    config.stringPropertyNames().stream().forEach(key -> {
      cfg.setProperty(key, config.getProperty(key));
    });

    // Mask the administrator key before handing off.
    cfg.setProperty(CFG_ADMINISTRATOR_KEY, "default");

    return cfg;

  }

  /**
   * Sets this service's configuration.
   *
   * @param config
   *          New configuration for this service.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  @Override
  public synchronized void setConfiguration(Properties config) throws ServiceException {

    try {

      LOGGER.config("config.server");
      // Authentication comes before the write, so a rejected configuration never reaches the file.
      authenticate(config);
      // The file must be written and closed first, because initializeService reloads the
      // configuration from it rather than using the passed object.
      try (FileOutputStream os = new FileOutputStream(CONFIG_FILE)) {
        config.store(os, null);
      }
      initializeService();

    } catch (RuntimeException | IOException | OneWireException warning) {

      LOGGER.warning(toMessage(warning));
      LOGGER.log(Level.FINEST, warning.toString(), warning);
      throw new ServiceException(toMessage(warning), warning);

    }

  }

  /**
   * Gets a list of names and modification times of the log files stored on the server.
   *
   * @return A list of "name,lastModified" entries of the log files.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  @Override
  public List<String> getFileNames() throws ServiceException {

    List<String> fileList = new ArrayList<>();

    try {

      File file = new File(LOG_DIR);
      File[] files = file.listFiles();
      // listFiles returns null when the log directory is missing or unreadable. The resulting
      // exception is caught below and reported as a ServiceException.
      for (File ff : files) {

        // Add a name comma last modified date string to the list.
        fileList.add(ff.getName() + "," + ff.lastModified());

      }

      // Done.
      return fileList;

    } catch (Exception warning) {

      LOGGER.warning(toMessage(warning));
      LOGGER.log(Level.FINEST, warning.toString(), warning);
      throw new ServiceException(toMessage(warning), warning);

    }

  }

  /**
   * Gets the contents of a particular file stored on the server.
   *
   * @param name
   *          name of the file to retrieve data from.
   * @return The contents of a particular file stored on the server.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  @Override
  public List<String> getFileData(String name) throws ServiceException {

    List<String> fdList = new ArrayList<>();

    try {

      File base = new File(LOG_DIR).getCanonicalFile();
      File file = new File(base, name).getCanonicalFile();
      // Canonical paths resolve "..", links and absolute names. Any name landing outside the log
      // directory, such as "../wxservice.properties", is refused as not found.
      if (!file.toPath().startsWith(base.toPath())) {

        throw new FileNotFoundException(name);

      }

      FileInputStream is = new FileInputStream(file);
      // Closing the reader closes the file too, also when a read fails.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {

        // Each readLine yields one entry, without its line terminator.
        while (reader.ready()) {

          // Add a line of file data to the list.
          fdList.add(reader.readLine());

        }

      }

    } catch (IOException warning) {

      LOGGER.warning(toMessage(warning));
      LOGGER.log(Level.FINEST, warning.toString(), warning);
      throw new ServiceException(toMessage(warning), warning);

    }

    return fdList;

  }

  /**
   * Adds a service listener to this service for data callbacks.
   *
   * @param listener
   *          The listener to associate with this service.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  @Override
  public void addListener(IServiceListener listener) throws ServiceException {

    LOGGER.config(listener.toString());
    listeners.add(listener);

  }

  /**
   * Removes the specified service listener for this service.
   *
   * @param listener
   *          The listener to remove.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  @Override
  public void removeListener(IServiceListener listener) throws ServiceException {

    LOGGER.config(listener.toString());
    listeners.remove(listener);

  }

  /**
   * Initializes the service.
   *
   * @throws java.io.IOException
   *          If an I/O related error occurs.
   * @throws com.dalsemi.onewire.OneWireException
   *          If a 1-Wire-related error occurs.
   */
  @Override
  public final void initializeService() throws IOException, OneWireException {

    if (scheduler != null) {

      // With the executor's default policy, shutdown cancels the old periodic tasks, so tasks from
      // the previous configuration stop before new ones are created.
      scheduler.shutdown();
      LOGGER.log(Level.FINEST, "scheduler.getLargestPoolSize = {0}", scheduler.getLargestPoolSize());

    }

    if (dataExchange != null) {

      // Cancelling interrupts the old dispatcher thread, which ends its run loop.
      dataExchange.cancel();

    }

    // Initialize application...
    scheduler = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE);
    // The exchange starts before any task exists, so events posted during task construction
    // already have a consumer.
    dataExchange = new DataExchange();
    dataExchange.addDataExchangeListener(new DataExchangeListener());
    dataExchange.start();
    // The configuration must load first, because logging setup and task creation both read it.
    initConfiguration();
    configureLogging();
    // Formatters are created before 1-Wire setup, so they exist even when adapter acquisition
    // throws.
    createFormatterTasks();
    // The adapter field is never cleared. On re-initialization the existing adapter is reused, and
    // only the bus reset and device tasks are redone.
    initOneWire();

  }

  /**
   * Schedules a task for periodic execution.
   *
   * @param task
   *          The task to execute.
   * @param delay
   *          Time delay before first execution (in milliseconds).
   * @param interval
   *          Time period between each execution (in milliseconds).
   */
  @Override
  public final void scheduleTask(Runnable task, long delay, long interval) {

    // At a fixed rate, a run that takes longer than the interval delays later runs, but runs never
    // overlap.
    scheduler.scheduleAtFixedRate(task, delay, interval, TimeUnit.MILLISECONDS);

  }

  /**
   * Traverses the nested exception to get to the root cause exception.
   *
   * @param tx
   *          Root exception to traverse.
   * @return Message of the root cause exception.
   */
  public static String toMessage(Throwable tx) {

    // For example, a ServiceException wrapping FileNotFoundException("log") yields
    // "java.io.FileNotFoundException: log".
    Throwable cause;

    // Traverse nested Exceptions to get to root cause.
    for (cause = tx; cause.getCause() != null; cause = cause.getCause());

    // Get the detail message, if present. Else get standard message.
    String message = cause.getLocalizedMessage();
    // A one-word or null message is taken as uninformative, so toString supplies the class name as
    // well.
    if (message == null || !message.trim().contains(" ")) {

      message = cause.toString();

    }

    return message;

  }

  private void initializeLogger(boolean inproc) throws IOException {

    if (inproc) {

      // Only the in-process service attaches the daily handler, to the parent of this class's
      // logger. The standalone entry point installs its own.
      LOGGER.getParent().addHandler(new DailyStreamHandler());

    }

  }

  private void initializeDefaults() {

    ResourceBundle resources = ResourceBundle.getBundle("wxservice/Defaults");
    resources.keySet().stream().forEach(key -> {
      defaults.setProperty(key, resources.getString(key));
    });

  }

  private void initConfiguration() throws IOException {

    File file = new File(CONFIG_FILE);
    // Values from the file override the bundle defaults. Keys missing from the file fall back to
    // those defaults.
    config = new Properties(defaults);

    if (file.exists()) {

      try (FileInputStream is = new FileInputStream(file)) {
        config.load(is);
      }

    }

  }

  private void configureLogging() {

    try {

      // Level names are matched case-insensitively. An unknown name is logged and the previous
      // level stays.
      String path = config.getProperty("wxservice.logging.path", NAME).trim();
      String level = config.getProperty("wxservice.logging.level", "INFO").trim();
      Logger.getLogger(path).setLevel(Level.parse(level.toUpperCase()));

    } catch (IllegalArgumentException | SecurityException unexpected) {

      LOGGER.severe(toMessage(unexpected));
      LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);

    }

  }

  private void initOneWire() throws OneWireException {

    // The service will continue to retry to acquire a port adapter for up to 10 seconds.
    long timeout = System.currentTimeMillis() + 10000;

    // Log owapi version info.
    String[] version = {OneWireAccessProvider.getVersion()};
    LOGGER.log(Level.INFO, RESOURCES.getString("owapi.version"), version);

    // Acquire the default port adapter.
    while (adapter == null) {

      try {

        adapter = OneWireAccessProvider.getDefaultAdapter();

      } catch (OneWireException warning) {

        // Retries run back to back with no pause. After 10 seconds the last OneWireException is
        // rethrown.
        if (System.currentTimeMillis() > timeout) {

          // Elapsed time limit
          throw warning;

        }

        LOGGER.finer(toMessage(warning));

      }

    }

    // Log adapter information.
    String[] args = {adapter.getAdapterName(), adapter.getPortName(), adapter.getPortTypeDescription()};
    LOGGER.log(Level.CONFIG, "adapter.info", args);

    // Re-initialize the 1-Wire bus and create 1-Wire device tasks.
    resetAdapter();
    createDeviceTasks();

  }

  private void resetAdapter() throws OneWireException {

    // A break is sent only on adapters that support it, and always before the reset.
    if (adapter.canBreak()) {

      adapter.startBreak();

    }

    adapter.reset();

  }

  /**
   * Names come from a semicolon-separated property. A missing property yields the single name
   * "null", whose class lookup fails and is logged.
   */
  private void createDeviceTasks() {

    // For each sensor task name... create an instance ...
    String[] sensors = config.getProperty("wxservice.sensor.task.names", "null").trim().split("[;]");
    for (String name : sensors) {

      try {

        // For each sensor task name... get class name ...
        Class<?> sensorClass = Class
                .forName(config.getProperty(name.trim() + CFG_CLASS_NAME_KEY, "null").trim());

        // For each weather sensor class... create an instance ...
        Constructor<?> sensorConst = sensorClass
                .getConstructor(String.class, DSPortAdapter.class, Properties.class, IDataExchange.class, IServiceControl.class);
        // Each sensor class needs a public (String, DSPortAdapter, Properties, IDataExchange,
        // IServiceControl) constructor. The instance is only logged; no reference is kept here.
        Object sensorTask = sensorConst.newInstance(name.trim(), adapter, config, dataExchange, this);
        LOGGER.config(sensorTask.toString());

      } catch (RuntimeException | ClassNotFoundException | NoSuchMethodException
              | InstantiationException | IllegalAccessException | InvocationTargetException severe) {

        // A failure for one name is logged, and the loop continues with the remaining names.
        LOGGER.log(Level.SEVERE, "{0}:{1}", new Object[]{name, toMessage(severe)});
        LOGGER.log(Level.FINEST, severe.toString(), severe);

      }

    }

  }

  private void createFormatterTasks() {

    // For each formatter task name... create an instance ...
    String[] formatters = config.getProperty("wxservice.formatter.task.names", "null").trim().split("[;]");
    for (String name : formatters) {

      try {

        // For each formatter task name... get class name ...
        Class<?> formatterClass = Class
                .forName(config.getProperty(name.trim() + CFG_CLASS_NAME_KEY, "null").trim());

        // For each formatter class... create an instance ...
        Constructor<?> formatterConst = formatterClass.getConstructor(String.class, Properties.class, IDataExchange.class, IServiceControl.class);
        // Formatter classes need a public (String, Properties, IDataExchange, IServiceControl)
        // constructor. As with sensors, no reference is kept.
        Object formatterTask = formatterConst.newInstance(name.trim(), config, dataExchange, this);
        LOGGER.config(formatterTask.toString());

      } catch (RuntimeException | ClassNotFoundException | NoSuchMethodException
              | InstantiationException | IllegalAccessException | InvocationTargetException severe) {

        LOGGER.log(Level.SEVERE, "{0}:{1}", new Object[]{name, toMessage(severe)});
        LOGGER.log(Level.FINEST, severe.toString(), severe);

      }

    }

  }

  private void authenticate(Properties config) throws AuthException {

    // Get administrator passwords.
    String configAdmin = config.getProperty(CFG_ADMINISTRATOR_KEY);
    // The passed key must equal the current configuration's key. If the current key is null,
    // equals throws, and setConfiguration reports that as a ServiceException.
    String serviceAdmin = this.config.getProperty(CFG_ADMINISTRATOR_KEY);

    // Check to see if updates to the configuration are allowed.
    if (!serviceAdmin.equals(configAdmin)) {

      throw new AuthException(RESOURCES.getString("auth.failure"));

    }

  }

  /**
   * A single consumer drains events on a scheduler thread and hands them to listeners in posting
   * order.
   */
  private class DataExchange implements IDataExchange, Runnable {

    private final List<IDataExchangeListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * The queue is unbounded, so post never waits for space. put can only fail on interrupt.
     */
    private final BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
    Future task = null;

    @Override
    public void start() {

      task = scheduler.submit(this);

    }

    @Override
    public void cancel() {

      // start must have run first. cancel(true) interrupts the blocked take.
      task.cancel(true);

    }

    @Override
    public void post(String name, Number value) {

      try {

        events.put(new DataEvent(this, name, value));

      } catch (InterruptedException unexpected) {

        throw new RuntimeException(toMessage(unexpected), unexpected);

      }

    }

    @Override
    public void addDataExchangeListener(IDataExchangeListener listener) {

      listeners.add(listener);

    }

    @Override
    public void removeDataExchangeListener(IDataExchangeListener listener) {

      listeners.remove(listener);

    }

    @Override
    public void run() {

      try {

        // The loop normally ends through the interrupt from cancel, not through this check. The
        // loop may start before submit has returned the task to start.
        while (task == null || !task.isCancelled()) {

          DataEvent event = events.take();
          // A snapshot is taken so listeners removed during dispatch do not disturb the iteration.
          IDataExchangeListener[] listenerArray = listeners.toArray(new IDataExchangeListener[listeners.size()]);
          for (IDataExchangeListener listener : listenerArray) {

            try {

              listener.dataAdded(event);

            } catch (RuntimeException unexpected) {

              // A listener is dropped after its first runtime failure and receives no later
              // events.
              LOGGER.severe(toMessage(unexpected));
              LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
              // remove faulting listener.
              listeners.remove(listener);

            }

          }

        }

      } catch (InterruptedException canceled) {

        LOGGER.finest(toMessage(canceled));

      }

    }

  }

  // Forwards exchanged DataEvents to the service listeners; the event source is not the Service itself.
  private class DataExchangeListener implements IDataExchangeListener {

    @Override
    public void dataAdded(DataEvent event) {

      // Same rule as the exchange: take a snapshot, and drop any service listener that throws.
      IServiceListener[] listenerArray = listeners.toArray(new IServiceListener[listeners.size()]);
      for (IServiceListener listener : listenerArray) {

        try {

          listener.dataChanged(event);

        } catch (RuntimeException unexpected) {

          LOGGER.severe(toMessage(unexpected));
          LOGGER.log(Level.FINEST, unexpected.toString(), unexpected);
          // remove faulting listener.
          listeners.remove(listener);

        }

      }

    }

  }

}
