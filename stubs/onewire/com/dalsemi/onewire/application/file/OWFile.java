/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.application.file;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;

/**
 * A file on a device of the simulated bus.
 */
public class OWFile {

  private final OneWireContainer container;
  private final String name;

  public OWFile(OneWireContainer container, String name) {
    this.container = container;
    this.name = name;
  }

  public boolean exists() throws OneWireException {
    return container.readFile(name) != null;
  }

}
