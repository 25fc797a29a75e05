/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire;

/**
 * Signals a failure on the (simulated) 1-Wire bus.
 */
public class OneWireException extends Exception {

  public OneWireException(String message) {
    super(message);
  }

}
