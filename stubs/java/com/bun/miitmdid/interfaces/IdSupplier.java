/*
 * Stand-in for the MSA OAID SDK's identifier holder (a device's identifier service that no
 * registry serves).
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
