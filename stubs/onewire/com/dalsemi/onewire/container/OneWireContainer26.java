/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * A battery monitor: {@code <address>.temperature} and {@code <address>.voltage.<channel>}, channel
 * 0 (Vdd), 1 (Vad) and 2 (Vsense).
 */
public class OneWireContainer26 extends OneWireContainer implements ADContainer, TemperatureContainer {

  public OneWireContainer26(DSPortAdapter adapter, String address) {
    super(adapter, address);
  }

  @Override
  public int getNumberADChannels() {
    return 3;
  }

  public void setSpeedCheck(boolean doSpeedCheck) {
  }

}
