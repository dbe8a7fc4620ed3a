package com.zentedor.ape;

/**
 * Property names, all under the com.zentedor.ape. prefix. A value registered through
 * APProperties.setProperty under one of these names is referenced in program text as
 * ${com.zentedor.ape.os-name}. Renaming a tag breaks any program text that uses the old name.
 */
class APPropertiesTags
{
    private static final String PREFIX = "com.zentedor.ape.";

    static final String REG_ID = PREFIX + "reg-id";
    static final String UNIQUE_ID = PREFIX + "unique-id";
    static final String PRODUCT_ID = PREFIX + "product-id";
    static final String FIRST_OPEN_DATE = PREFIX + "first-open-date";
    static final String OPEN_APP_COUNTER = PREFIX + "open-app-counter";
    static final String APP_VERSION= PREFIX + "app-version";
    static final String SDK_VERSION= PREFIX + "sdk-version";
    static final String LATITUDE = PREFIX + "latitude";
    static final String LONGITUDE = PREFIX + "longitude";
    static final String COUNTRY_NAME = PREFIX + "country-name";
    static final String CITY_NAME = PREFIX + "city-name";
    static final String POSTAL_CODE = PREFIX + "postal-code";
    static final String OS_NAME = PREFIX + "os-name";
    static final String OS_VERSION = PREFIX + "os-version";
    static final String OS_LOCALE = PREFIX + "os-locale";
    static final String OS_LANGUAGE = PREFIX + "os-language";
    static final String OS_COUNTRY = PREFIX + "os-country";
    static final String SIM_COUNTRY = PREFIX + "sim-country";
    static final String SIM_OPERATOR_CODE = PREFIX + "sim-operator-code";
    static final String SIM_OPERATOR_NAME = PREFIX + "sim-operator-name";
    static final String DEVICE_BRAND = PREFIX + "device-brand";
    static final String DEVICE_MODEL = PREFIX + "device-model";
    static final String DEVICE_TYPE = PREFIX + "device-type";
}
