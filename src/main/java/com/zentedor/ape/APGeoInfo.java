/*
 * Result of one reverse-geocode; its text fields stay null when no address was found.
 */
package com.zentedor.ape;

class APGeoInfo {
    double longitude;
    double latitude;
    String locality;
    String countryName;
    String countryCode;
    String postalCode;
}
