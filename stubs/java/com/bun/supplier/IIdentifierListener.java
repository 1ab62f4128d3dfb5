// Stand-in for the MSA OAID SDK's listener type (device identifier host SDK, not rebuilt here).
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
