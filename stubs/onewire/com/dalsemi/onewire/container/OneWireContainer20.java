/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * A four channel A/D converter: {@code <address>.voltage.<channel>}, channels 0 to 3.
 */
public class OneWireContainer20 extends OneWireContainer implements ADContainer {

  public OneWireContainer20(DSPortAdapter adapter, String address) {
    super(adapter, address);
  }

  @Override
  public int getNumberADChannels() {
    return 4;
  }

  public void setPower(boolean power, byte[] state) {
  }

  public void setOutput(int channel, boolean outputEnable, boolean outputState, byte[] state) {
  }

}
