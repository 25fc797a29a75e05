/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.application.file;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;

import java.io.ByteArrayInputStream;

/**
 * Reads a file on a device of the simulated bus.
 */
public class OWFileInputStream extends ByteArrayInputStream {

  public OWFileInputStream(OneWireContainer container, String name)
      throws OWFileNotFoundException, OneWireException {
    super(read(container, name));
  }

  private static byte[] read(OneWireContainer container, String name)
      throws OWFileNotFoundException, OneWireException {
    byte[] data = container.readFile(name);
    if (data == null) {
      throw new OWFileNotFoundException(name + " not found on " + container);
    }
    return data;
  }

}
