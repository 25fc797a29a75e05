package wxservice;

/**
 * Defines a data property of name and value string pairs.
 */
public class WebConfigData {

  /** The configuration key and label. */
  public String key = null;
  /** The configuration value. */
  public String value = null;

  /**
   * Constructor.
   */
  public WebConfigData() {

  }

  /**
   * Constructor.
   *
   * @param key
   *          - the configuration key and label.
   * @param value
   *          - the configuration value.
   */
  public WebConfigData(String key, String value) {

    // Both fields stay public and settable, so an instance made by the no-argument constructor can
    // be filled field by field.
    this.key = key;
    this.value = value;

  }

}
