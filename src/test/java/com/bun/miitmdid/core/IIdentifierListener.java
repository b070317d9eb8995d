package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

/**
 * Test fixture: the MSA SDK's listener, which OaidHelper implements by a proxy.
 */
public interface IIdentifierListener {
    /**
     * Called with whether an OAID is available and the supplier to read it from.
     */
    void OnSupport(boolean supported, IdSupplier supplier);
}
