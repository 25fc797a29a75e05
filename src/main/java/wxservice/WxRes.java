package wxservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import wxservice.logging.DailyStreamHandler;

/**
 * The weather station web service.
 *
 * @see wxservice.IService
 */
@Path("wxservice")
public class WxRes {

  /** Web service initialization failure status. */
  public static final int STATUS_INIT_FAILED = 1;

  private IService service = null;
  private final LinkedList<WebSensorData> sensorData = new LinkedList<>();

  /**
   * Constructor.
   *
   * @throws ServiceException
   *           If an error occurs.
   */
  public WxRes() throws ServiceException {

    // Create primary service and add inner listener ...
    // This call initializes the weather service.
    service = new Service(false);
    // Service(false) leaves handler setup to main. The inner listener fills the bounded history
    // that getSensorData reads.
    service.addListener(new Listener());

  }

  /**
   * Application's entry point.
   *
   * @param args
   *          Command line parameters.
   */
  public static void main(String[] args) {

    // Set up the application logger with a daily log handler.
    Logger logger = Logger.getLogger(Service.NAME, Service.RESOURCE_NAME);

    try {

      String[] appinfo = {Service.RESOURCES.getString("app.name"), Service.RESOURCES.getString("app.version"), Service.RESOURCES.getString("app.copyright")};
      String[] vminfo = {System.getProperty("java.vm.name"), System.getProperty("java.version"), System.getProperty("java.vendor")};

      // Keeps records from also reaching the root logger's console handler.
      logger.setUseParentHandlers(false);
      logger.addHandler(new DailyStreamHandler());
      logger.log(Level.INFO, "app.title", appinfo);
      logger.log(Level.INFO, "app.vminfo", vminfo);
      logger.log(Level.INFO, "app.endpoint", args);

      // The check comes after logging, so a bad command line is still recorded. With no argument,
      // the process exits with STATUS_INIT_FAILED.
      if (args.length < 1) {

        throw new IllegalArgumentException(Service.RESOURCES.getString("cmd.illegal.argument"));

      }

      // Create an HTTP server using the JDK implementation and the URI passed on the command-line.
      // The one WxRes, and with it the one Service, starts here and serves every request.
      ResourceConfig config = new ResourceConfig().register(new WxRes());
      // The returned server is already started, and its threads keep the process alive after main
      // returns.
      HttpServer server = JdkHttpServerFactory.createHttpServer(new URI(args[0]), config);

      logger.info(server.toString());

    } catch (RuntimeException | URISyntaxException | IOException | ServiceException severe) {

      logger.log(Level.SEVERE, Service.toMessage(severe), severe);
      System.exit(STATUS_INIT_FAILED);

    }

  }

  /**
   * Gets configuration properties for the service.
   *
   * @return List of configuration properties (key and value pairs).
   * @throws wxservice.ServiceException
   *           If an error occurs.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<WebConfigData> getConfiguration() throws ServiceException {

    Properties cp = service.getConfiguration();
    // The copy has no defaults chain, so keys() lists every effective property. The administrator
    // key's value is masked.
    Enumeration keys = cp.keys();
    List<WebConfigData> cdList = new ArrayList<>();
    while (keys.hasMoreElements()) {

      String key = keys.nextElement().toString();
      cdList.add(new WebConfigData(key, cp.getProperty(key)));

    }

    return cdList;

  }

  /**
   * Sets configuration properties for the service.
   *
   * @param config
   *          Configuration properties (key and value pairs) to set.
   * @throws wxservice.ServiceException
   *           If an error occurs.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public void setConfiguration(final List<WebConfigData> config) throws ServiceException {

    Properties properties = new Properties();
    config.stream().forEach((configData) -> {
      // Every entry needs a non-null key and value, because Properties rejects nulls.
      properties.setProperty(configData.key, configData.value);
    });

    // The list must carry the administrator key, or the service rejects the update.
    service.setConfiguration(properties);

  }

  /**
   * Gets a list of names of files stored on the server.
   *
   * @return a list of names of files stored on the server.
   * @throws wxservice.ServiceException
   *           If an error occurs.
   */
  @GET
  @Path("files")
  @Produces(MediaType.APPLICATION_JSON)
  public List<String> getFileNames() throws ServiceException {

    return service.getFileNames();

  }

  /**
   * Gets the contents of a particular file stored on the server.
   *
   * @param name
   *          name of the file to retrieve data from.
   * @return The contents of a particular file stored on the server.
   * @throws wxservice.ServiceException
   *           If an error occurs.
   */
  @GET
  @Path("files/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  public List<String> getFileData(@PathParam("name") String name) throws ServiceException {

    return service.getFileData(name);

  }

  /**
   * Gets the contents of sensor data.
   *
   * @param time
   *          the time stamp of the last sensor data event.
   * @return The contents of sensor data.
   * @throws wxservice.ServiceException
   *           If an error occurs.
   */
  @GET
  @Path("data")
  @Produces(MediaType.APPLICATION_JSON)
  public List<WebSensorData> getSensorData(@QueryParam("time") long time) throws ServiceException {

    // Prepare to iterate ...
    LinkedList<WebSensorData> sdList = new LinkedList<>();

    // Synchronize while accessing remote access deque ...
    synchronized (sensorData) {

      // For each item in the list ...
      for (WebSensorData sd : sensorData) {

        // Stop processing when last retrieved data (time stamp) is surpassed.
        if (time >= sd.time) {

          // sensorData is newest first, so the first entry not newer than time ends the scan. For
          // example, stored times 500, 400, 300 with time 300 return [400, 500], oldest first.
          break;

        }

        // Add data event to temporary list at the beginning ...
        sdList.addFirst(sd);

      }

      // Returning a separate list lets the caller iterate without holding the lock.
      return sdList;

    }

  }

  private class Listener implements IServiceListener {

    // Limit the maximum list size ...
    private final int EVENT_LIMIT = 72000;

    @Override
    public void dataChanged(DataEvent event) {

      synchronized (sensorData) {

        // Newest entries go first. Holding the same lock as getSensorData keeps reads and inserts
        // consistent.
        sensorData.addFirst(new WebSensorData(event));

        // Limit the size of the list ...
        while (sensorData.size() > EVENT_LIMIT) {

          // Drops the oldest entries once more than 72000 are held, which keeps memory bounded.
          sensorData.removeLast();

        }

      }

    }

  }

}
