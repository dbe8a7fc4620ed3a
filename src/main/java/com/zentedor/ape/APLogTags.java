/*
 * Holds the string names of log fields as package-private constants, along with the standard and
 * custom labels and the open-counter and first-open keys. The class has no state and no behaviour.
 */
package com.zentedor.ape;

class APLogTags {

	static final String standardTag = "standard";

	static final String logDateTag = "log-date";

	static final String uniqueIdTag = "unique-id";

	static final String regIdTag = "reg-id";

	static final String appVersionTag = "app-version";

	static final String sdkVersionTag = "sdk-version";

	static final String latitudeTag = "latitude";

	static final String longitudeTag = "longitude";

	static final String radiusTag = "radius";

	static final String cityNameTag = "city-name";

	static final String countryNameTag = "country-name";

	static final String countryCodeTag = "country-code";

	static final String postalCodeTag = "postal-code";

	static final String osNameTag = "os-name";

	static final String osVersionTag = "os-version";

	/**
	 * osLocaleTag and osLanguageTag are separate names; the CSV written by APLogService has an OS
	 * language column but no locale column.
	 */
	static final String osLocaleTag = "os-locale";

	static final String osLanguageTag = "os-language";

	static final String osCountryTag = "os-country";

	static final String simCountryTag = "sim-country";

	static final String simOperatorCodeTag = "sim-operator-code";

	static final String simOperatorNameTag = "sim-operator-name";

	static final String deviceBrandTag = "device-brand";

	static final String deviceModelTag = "device-model";

	static final String deviceTypeTag = "device-type";

	static final String sessionDurationTag = "session-duration";

	static final String cidTag = "cid";

	static final String nidTag = "nid";

	static final String actionContextTag = "action-context";

	static final String actionIndexTag = "action-index";

	static final String actionTypeTag = "action-type";

	static final String statusTag = "status";

	static final String subscribedTag = "subscribed";
	
	static final String previousNidTag = "previous-nid";
	
	static final String notificationStateTag = "notification-state";

	/**
	 * No app-language column appears in that CSV layout either.
	 */
	static final String appLanguageTag = "app-language";

	static final String productIdTag = "product-id";

	static final String customTag = "custom";

	/**
	 * logDateKey and uniqueIdKey carry the same strings as logDateTag and uniqueIdTag, so a lookup
	 * by either constant matches the same entry.
	 */
	static final String logDateKey = "log-date";

	static final String uniqueIdKey = "unique-id";

	static final String openAppCounterTag = "open-app-counter";

	static final String firstOpenDateTag = "first-open-date";
}
