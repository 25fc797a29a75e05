/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * A two channel switch: {@code <address>.power} (true when externally powered),
 * {@code <address>.file.<name>} (a file on the device) and {@code <address>.levels}, a
 * string of 0s and 1s that getLevel answers one a call, starting again at
 * {@code <address>.levels.loop} (default 0) after the last one.
 */
public class OneWireContainer12 extends OneWireContainer implements OneWireSensor {

  private int level = 0;

  public OneWireContainer12(DSPortAdapter adapter, String address) {
    super(adapter, address);
  }

  public void setSpeedCheck(boolean doSpeedCheck) {
  }

  public boolean isPowerSupplied(byte[] state) throws OneWireException {
    return Boolean.parseBoolean(value("power"));
  }

  public void setLatchState(int channel, boolean latchState, boolean doSmart, byte[] state) {
    state[0] = (byte) (latchState ? state[0] | (1 << channel) : state[0] & ~(1 << channel));
  }

  public boolean getLevel(int channel, byte[] state) throws OneWireException {
    String levels = value("levels");
    if (levels == null || levels.isEmpty()) {
      throw new OneWireException("No " + getAddressAsString() + ".levels on the bus");
    }
    if (level >= levels.length()) {
      String loop = value("levels.loop");
      level = loop == null ? 0 : Integer.parseInt(loop);
    }
    return levels.charAt(level++) == '1';
  }

}
