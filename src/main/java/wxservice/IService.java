package wxservice;

import java.util.List;
import java.util.Properties;

/**
 * The weather station service remote interface.
 */
public interface IService {

  /**
   * Gets the configuration of this service.
   *
   * @return The configuration of this service.
   * @throws ServiceException
   *           If an error occurs.
   */
  public Properties getConfiguration() throws ServiceException;

  /**
   * Sets the configuration for this service.
   *
   * @param config
   *          Configuration properties for this service.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  public void setConfiguration(Properties config) throws ServiceException;

  /**
   * Gets a list of names of files stored on the server.
   *
   * @return a list of names of files stored on the server.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  public List<String> getFileNames() throws ServiceException;

  /**
   * Gets the contents of a particular file stored on the server.
   *
   * @param name
   *          Name of the file to retrieve data from.
   * @return The contents of a particular file stored on the server.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  public List<String> getFileData(String name) throws ServiceException;

  /**
   * Adds a service listener to this service for data callbacks.
   *
   * @param listener
   *          The listener to associate with this service.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  public void addListener(IServiceListener listener) throws ServiceException;

  /**
   * Removes the specified server listener for this service.
   *
   * @param listener
   *          The listener to remove.
   * @throws wxservice.ServiceException
   *          If an error occurs.
   */
  public void removeListener(IServiceListener listener) throws ServiceException;

}
