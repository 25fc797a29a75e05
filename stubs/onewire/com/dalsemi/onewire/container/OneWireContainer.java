/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * A device on the simulated bus. The conversions the families share are here; each family's class
 * declares the container interfaces it offers.
 */
public class OneWireContainer {

  protected final DSPortAdapter adapter;
  private final String address;
  private byte[] state = new byte[8];
  private double temperature = Double.NaN;
  private final double[] voltages = new double[4];

  public OneWireContainer(DSPortAdapter adapter, String address) {
    this.adapter = adapter;
    this.address = address;
  }

  public byte[] getAddress() {
    return toBytes(address);
  }

  public String getAddressAsString() {
    return address;
  }

  public void setSpeed(int speed, boolean fallBack) {
  }

  public void doSpeed() {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + address;
  }

  /**
   * @param key the key under this device's address in the bus file
   * @return its value, or null where it is not set
   * @throws OneWireException when the device is not on the bus
   */
  protected String value(String key) throws OneWireException {
    return adapter.value(address, key);
  }

  protected double number(String key) throws OneWireException {
    String value = value(key);
    if (value == null) {
      throw new OneWireException("No " + address + "." + key + " on the bus");
    }
    return Double.parseDouble(value);
  }

  /**
   * @throws OneWireException when the device is not on the bus
   */
  protected void checkPresent() throws OneWireException {
    value("");
  }

  /**
   * @param name the file name
   * @return the file's bytes, from {@code <address>.file.<name>} in hex, or null where the device
   *     holds no such file
   * @throws OneWireException when the device is not on the bus
   */
  public byte[] readFile(String name) throws OneWireException {
    String hex = value("file." + name);
    return hex == null ? null : toBytes(hex.replaceAll("\\s", ""));
  }

  private static byte[] toBytes(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  // OneWireSensor

  public byte[] readDevice() throws OneWireException {
    checkPresent();
    return state.clone();
  }

  public void writeDevice(byte[] state) throws OneWireException {
    checkPresent();
    this.state = state.clone();
  }

  // TemperatureContainer

  public boolean hasSelectableTemperatureResolution() {
    return false;
  }

  public double[] getTemperatureResolutions() {
    return new double[] {0.0625};
  }

  public void setTemperatureResolution(double resolution, byte[] state) {
  }

  public void doTemperatureConvert(byte[] state) throws OneWireException {
    temperature = number("temperature");
  }

  public double getTemperature(byte[] state) {
    return temperature;
  }

  // ADContainer

  public double[] getADRanges(int channel) {
    return new double[] {5.12, 2.56};
  }

  /** Index i is the resolution of i + 1 bits. */
  public double[] getADResolutions(int channel, double range) {
    double[] resolutions = new double[16];
    for (int i = 0; i < resolutions.length; i++) {
      resolutions[i] = range / (2 << i);
    }
    return resolutions;
  }

  public void setADRange(int channel, double range, byte[] state) {
  }

  public void setADResolution(int channel, double resolution, byte[] state) {
  }

  public void doADConvert(int channel, byte[] state) throws OneWireException {
    voltages[channel] = number("voltage." + channel);
  }

  public void doADConvert(boolean[] channels, byte[] state) throws OneWireException {
    for (int channel = 0; channel < channels.length; channel++) {
      if (channels[channel]) {
        doADConvert(channel, state);
      }
    }
  }

  public double getADVoltage(int channel, byte[] state) {
    return voltages[channel];
  }

  public double[] getADVoltage(byte[] state) {
    return voltages.clone();
  }

}
