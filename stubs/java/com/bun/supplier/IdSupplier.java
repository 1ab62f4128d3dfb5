// Stand-in for the MSA OAID SDK's identifier supplier type (device identifier host SDK, not rebuilt here).
package com.bun.supplier;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
