/*
 * Stand-in for the 1-Wire API with a simulated bus: see stubs/onewire.properties and the README.
 */
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * A counter: {@code <address>.counter.<page>}, plus {@code <address>.counter.<page>.rate} counts a
 * second since the adapter was made.
 */
public class OneWireContainer1D extends OneWireContainer {

  public OneWireContainer1D(DSPortAdapter adapter, String address) {
    super(adapter, address);
  }

  public long readCounter(int page) throws OneWireException {
    String rate = value("counter." + page + ".rate");
    double turned = rate == null ? 0 : Double.parseDouble(rate) * adapter.elapsedSeconds();
    return (long) number("counter." + page) + (long) turned;
  }

}
