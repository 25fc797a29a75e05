/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;

public interface OneWireSensor {

  byte[] readDevice() throws OneWireException;

  void writeDevice(byte[] state) throws OneWireException;

}
