package com.bun.miitmdid.supplier;

/**
 * Test fixture: the MSA SDK's id supplier, which OaidHelper reaches by reflection.
 */
public interface IdSupplier {
    /**
     * Reached by reflection, so renaming this method breaks the OAID lookup.
     */
    String getOAID();
}
