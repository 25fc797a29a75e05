/*
 * Exposes a weather service over SOAP. main sets up daily file logging, checks that an endpoint
 * address was given, and publishes a WxWeb instance at that address. Each instance creates its own
 * Service and registers a listener that pushes every data event onto the front of a shared list
 * capped at 72000 entries; getSensorData reads that list under the same lock. The configuration,
 * file name and file data operations pass straight through to the service, with configuration
 * converted between Properties and lists of key/value records.
 */
package wxservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

import wxservice.logging.DailyStreamHandler;

@WebService(name = "WxService", targetNamespace = "urn:xmlns:example-maker:wxservice")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL)
public class WxWeb {

    // result status codes

    public static final int STATUS_INIT_FAILED = 1;

    // constructor

    public WxWeb() throws ServiceException {
        service = new Service(false);
        // Events are recorded only from this point on; anything the service reports before the
        // listener is added never reaches sensorData.
        service.addListener(new Listener());
    }

    // initialization

    private IService service = null;

    // storage for output sensor data

    private final LinkedList<WebSensorData> sensorData = new LinkedList<>();

    // bootstrap

    public static void main(String[] args) {
        Logger logger = Logger.getLogger(Service.NAME, Service.RESOURCE_NAME);
        try {
            String[] appinfo = {Service.RESOURCES.getString("app.name"),
                                Service.RESOURCES.getString("app.version"),
                                Service.RESOURCES.getString("app.copyright")};
            String[] vminfo = {System.getProperty("java.vm.name"),
                               System.getProperty("java.version"),
                               System.getProperty("java.vendor")};
            // Without this, records would also go to the parent handlers as well as the daily
            // file.
            logger.setUseParentHandlers(false);
            logger.addHandler(new DailyStreamHandler());
            logger.log(Level.INFO, "app.title", appinfo);
            logger.log(Level.INFO, "app.vminfo", vminfo);
            // The arguments are logged before the check below, so an empty argument list still
            // appears in the log.
            logger.log(Level.INFO, "app.endpoint", args);
            // A missing address is raised as a RuntimeException so that the single catch below
            // handles it like any other startup failure.
            if (args.length < 1) {
                throw new IllegalArgumentException(Service.RESOURCES.getString("cmd.illegal.argument"));
            }
            Endpoint ep = Endpoint.create(new WxWeb());
            ep.publish(args[0]);
        } catch (RuntimeException | IOException | ServiceException severe) {
            // Every startup failure, including a failed publish, is logged and ends the process
            // with status 1.
            logger.log(Level.SEVERE, Service.toMessage(severe), severe);
            System.exit(STATUS_INIT_FAILED);
        }
    }

    // service methods

    @WebMethod(operationName = "getConfiguration")
    @WebResult(name = "config")
    public List<WebConfigData> getConfiguration() throws ServiceException {

        Properties cp = service.getConfiguration();

        // Properties enumerates keys in hash-table order, so the returned list has no defined
        // order.
        Enumeration keys = cp.keys();
        List<WebConfigData> cdList = new ArrayList<>();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            cdList.add(new WebConfigData(key, cp.getProperty(key)));
        }

        return cdList;
    }

    @WebMethod(operationName = "setConfiguration")
    public void setConfiguration(@WebParam(name = "config") List<WebConfigData> config)
            throws ServiceException {

        Properties properties = new Properties();
        // A later entry with the same key overwrites an earlier one, and Properties rejects a null
        // key or value with a NullPointerException.
        config.stream().forEach(configData -> properties.setProperty(configData.key, configData.value));
        service.setConfiguration(properties);
    }

    @WebMethod(operationName = "getFileNames")
    @WebResult(name = "fileName")
    public List<String> getFileNames() throws ServiceException {
        return service.getFileNames();
    }

    @WebMethod(operationName = "getFileData")
    @WebResult(name = "fileData")
    public List<String> getFileData(@WebParam(name = "fileName") String name)
            throws ServiceException {
        return service.getFileData(name);
    }

    @WebMethod(operationName = "getSensorData")
    @WebResult(name = "sensorData")
    public List<WebSensorData> getSensorData(@WebParam(name = "time") long time)
            throws ServiceException {

        // sensorData is newest first, so the walk stops at the first entry not newer than time;
        // addFirst reverses the collected entries so the result is oldest first. Example: stored
        // times 30, 20, 10 and time 15 take 30, then 20, then stop at 10, returning [20, 30]. An
        // entry whose time equals the argument is excluded.
        LinkedList<WebSensorData> sdList = new LinkedList<>();
        synchronized (sensorData) {
            for (WebSensorData sd : sensorData) {
                if (time >= sd.time) {
                    break;
                }
                sdList.addFirst(sd);
            }
        }

        return sdList;
    }

    // service listener interface

    private class Listener implements IServiceListener {

        // constants

        private final int EVENT_LIMIT = 72000;

        // listener implementation

        @Override
        public void dataChanged(DataEvent event) {
            // Uses the same lock as getSensorData, so a reader never walks the list while it is
            // being changed.
            synchronized (sensorData) {

                // add the event data to the list
                sensorData.addFirst(new WebSensorData(event));

                // purge the list of any extraneous data
                while (sensorData.size() > EVENT_LIMIT) {
                    // removeLast drops the oldest entries, keeping the newest 72000.
                    sensorData.removeLast();
                }
            }
        }
    }
}
