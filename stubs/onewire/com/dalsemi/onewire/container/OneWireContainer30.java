/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * A wind and solar station's interface: {@code <address>.temperature}, and a 256-byte memory
 * whose 7-byte response block at 0x88 holds the command byte last written at 0x80,
 * {@code <address>.speed}, {@code <address>.direction}, 0, {@code <address>.solar}, 0 and the low
 * 8 bits of the sum of those six.
 */
public class OneWireContainer30 extends OneWireContainer implements TemperatureContainer {

  private static final int COMMAND = 0x80;
  private static final int RESPONSE = 0x88;
  private static final int RESPONSE_LENGTH = 7;

  private final byte[] memory = new byte[256];

  public OneWireContainer30(DSPortAdapter adapter, String address) {
    super(adapter, address);
  }

  public void writeByte(int address, byte data) throws OneWireException {
    checkPresent();
    memory[address] = data;
  }

  public void readBytes(int address, byte[] buffer, int start, int length) throws OneWireException {
    byte[] response = {memory[COMMAND], (byte) number("speed"), (byte) number("direction"), 0,
        (byte) number("solar"), 0, 0};
    for (int i = 0; i < RESPONSE_LENGTH - 1; i++) {
      response[RESPONSE_LENGTH - 1] += response[i];
    }
    for (int i = 0; i < length; i++) {
      int at = address + i;
      boolean inResponse = at >= RESPONSE && at < RESPONSE + RESPONSE_LENGTH;
      buffer[start + i] = inResponse ? response[at - RESPONSE] : memory[at];
    }
  }

}
