/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;

import java.io.File;

/**
 * Hands out the adapter of the simulated bus named by the system property {@code onewire.bus}.
 */
public class OneWireAccessProvider {

  /** The system property naming the bus file. */
  public static final String BUS_PROPERTY = "onewire.bus";

  public static String getVersion() {
    return "stand-in 1-Wire API (simulated bus)";
  }

  public static DSPortAdapter getDefaultAdapter() throws OneWireException {
    String bus = System.getProperty(BUS_PROPERTY);
    // As with no adapter plugged in: no bus file, no adapter.
    if (bus == null || !new File(bus).isFile()) {
      throw new OneWireException("No 1-Wire adapter: no bus file in " + BUS_PROPERTY + " = " + bus);
    }
    return new DSPortAdapter(new File(bus));
  }

}
