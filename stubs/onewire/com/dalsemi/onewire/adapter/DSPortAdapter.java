/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer10;
import com.dalsemi.onewire.container.OneWireContainer12;
import com.dalsemi.onewire.container.OneWireContainer1D;
import com.dalsemi.onewire.container.OneWireContainer20;
import com.dalsemi.onewire.container.OneWireContainer26;
import com.dalsemi.onewire.container.OneWireContainer30;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A port adapter whose bus is a properties file. {@code devices} lists the device addresses
 * (16 hex digits, family code first) separated by ';'; each reading is a key under the device's
 * address, read from the file anew every time. A device's state lasts as long as the adapter.
 */
public class DSPortAdapter {

  public static final int SPEED_REGULAR = 0;
  public static final int SPEED_FLEX = 2;

  private final File bus;
  private final long created = System.nanoTime();
  /** Fair, so the tasks take turns on the bus. */
  private final ReentrantLock lock = new ReentrantLock(true);
  private final Map<String, OneWireContainer> containers = new HashMap<>();
  private byte[] families = null;

  public DSPortAdapter(File bus) {
    this.bus = bus;
  }

  public String getAdapterName() {
    return "SimulatedBus";
  }

  public String getPortName() {
    return bus.getPath();
  }

  public String getPortTypeDescription() {
    return "1-Wire bus simulated from a properties file";
  }

  public boolean canBreak() {
    return false;
  }

  public void startBreak() {
  }

  public boolean canFlex() {
    return false;
  }

  public int reset() throws OneWireException {
    // 1: presence pulse, 0: no device on the bus.
    return devices(read()).isEmpty() ? 0 : 1;
  }

  public boolean beginExclusive(boolean blocking) {
    if (blocking) {
      lock.lock();
      return true;
    }
    return lock.tryLock();
  }

  public void endExclusive() {
    if (lock.isHeldByCurrentThread()) {
      lock.unlock();
    }
  }

  public void targetFamily(byte[] family) {
    families = family.clone();
  }

  public synchronized Enumeration<OneWireContainer> getAllDeviceContainers() throws OneWireException {
    List<OneWireContainer> found = new ArrayList<>();
    for (String address : devices(read())) {
      if (targeted((byte) Integer.parseInt(address.substring(0, 2), 16))) {
        found.add(containers.computeIfAbsent(address, this::create));
      }
    }
    return Collections.enumeration(found);
  }

  private boolean targeted(byte family) {
    if (families == null) {
      return true;
    }
    for (byte target : families) {
      if (target == family) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads a device's key from the bus file.
   *
   * @param address the device address
   * @param key the key under the address
   * @return the value, or null where the key is not set
   * @throws OneWireException when the device is not on the bus
   */
  public String value(String address, String key) throws OneWireException {
    Properties properties = read();
    if (!devices(properties).contains(address)) {
      throw new OneWireException("Device " + address + " is not on the bus " + bus);
    }
    String value = properties.getProperty(address + "." + key);
    return value == null ? null : value.trim();
  }

  /**
   * @return seconds since the adapter was made
   */
  public double elapsedSeconds() {
    return (System.nanoTime() - created) / 1e9;
  }

  private OneWireContainer create(String address) {
    switch (address.substring(0, 2).toUpperCase()) {
      case "10":
      case "22":
      case "28":
        return new OneWireContainer10(this, address);
      case "12":
        return new OneWireContainer12(this, address);
      case "1D":
        return new OneWireContainer1D(this, address);
      case "20":
        return new OneWireContainer20(this, address);
      case "26":
        return new OneWireContainer26(this, address);
      case "30":
        return new OneWireContainer30(this, address);
      default:
        return new OneWireContainer(this, address);
    }
  }

  private List<String> devices(Properties properties) {
    List<String> devices = new ArrayList<>();
    for (String address : properties.getProperty("devices", "").split(";")) {
      if (address.trim().matches("[0-9A-Fa-f]{16}")) {
        devices.add(address.trim());
      }
    }
    return devices;
  }

  private Properties read() throws OneWireException {
    Properties properties = new Properties();
    try (InputStream is = new FileInputStream(bus)) {
      properties.load(is);
    } catch (IOException failed) {
      throw new OneWireException("Bus " + bus + " cannot be read: " + failed.getMessage());
    }
    return properties;
  }

}
