/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;

/**
 * Fewer methods than the 1-Wire API interface, which also declares alarm methods.
 */
public interface ADContainer extends OneWireSensor {

  int getNumberADChannels();

  double[] getADRanges(int channel);

  double[] getADResolutions(int channel, double range);

  void setADRange(int channel, double range, byte[] state) throws OneWireException;

  void setADResolution(int channel, double resolution, byte[] state) throws OneWireException;

  void doADConvert(int channel, byte[] state) throws OneWireException;

  void doADConvert(boolean[] channels, byte[] state) throws OneWireException;

  double getADVoltage(int channel, byte[] state) throws OneWireException;

  double[] getADVoltage(byte[] state) throws OneWireException;

}
