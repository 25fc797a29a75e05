/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;

public interface TemperatureContainer extends OneWireSensor {

  boolean hasSelectableTemperatureResolution();

  double[] getTemperatureResolutions();

  void setTemperatureResolution(double resolution, byte[] state) throws OneWireException;

  void doTemperatureConvert(byte[] state) throws OneWireException;

  double getTemperature(byte[] state) throws OneWireException;

}
