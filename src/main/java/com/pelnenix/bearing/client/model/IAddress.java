package com.pelnenix.bearing.client.model;

/**
 * A record with a postal address.
 */
public interface IAddress {
    String getAddress();

    String getAddress2();

    String getCity();

    String getState();

    String getCountry();

    String getZipcode();
}
