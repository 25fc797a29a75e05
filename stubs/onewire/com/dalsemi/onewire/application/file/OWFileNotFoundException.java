/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.application.file;

import java.io.IOException;

/**
 * Signals that a device holds no file of the name asked for.
 */
public class OWFileNotFoundException extends IOException {

  public OWFileNotFoundException(String message) {
    super(message);
  }

}
