/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * A thermometer of family 10, 22 or 28: {@code <address>.temperature} in degrees Celsius.
 */
public class OneWireContainer10 extends OneWireContainer implements TemperatureContainer {

  public OneWireContainer10(DSPortAdapter adapter, String address) {
    super(adapter, address);
  }

}
