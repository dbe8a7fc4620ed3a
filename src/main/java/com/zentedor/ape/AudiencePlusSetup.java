package com.zentedor.ape;

import com.zentedor.ape.geofence.APGeofenceServer;
import com.zentedor.ape.utils.DateUtils;

import java.util.Date;

/**
 * Ids, URLs, icon and product id are fixed at construction. The capacities, open counters, custom
 * log descriptor and geofence server can be changed afterwards.
 */
public final class AudiencePlusSetup {
	/** The max number logs in a stack. **/
	static final int MAX_LOG_STACK_CAPACITY = 1000;

	/** The default message center capacity. **/
	static final int DEFAULT_MESSAGE_CENTER_CAPACITY = 1000;

	/** The minimum number of logs in a stack. **/
	static final int MIN_LOG_STACK_CAPACITY = 1;

	/** The log folder name. **/
	static final String LOG_FOLDER = "PnRetLogs/";

	/** The default log stack capacity. **/
	static final int DEFAULT_LOG_STACK_CAPACITY = 1000;

	/** The application id. **/
	private final String appId;

	/** The logging url. **/
	private final String logUrl;

	/** The content server url. **/
	private final String serverUrl;

	/** The app icon resource. **/
	private final int iconResource;

	/** The product ID. **/
	private final String productId;

	/** The number of logs a stack can contain. **/
	private int logStackCapacity;

	/** The message center capacity. **/
	private int messageCenterCapacity;

	/** The number of times the app has been opened. **/
	private int appOpenCount = 0;

	/** The date the app was first opened. **/
	private Date firstOpenAppDate = null;

	/** The logging descriptor for the custom log. **/
	private APCustomLogDescriptor customLogDescriptor = null;
	
	private APGeofenceServer geofenceServer = null;

	/**
	 * Constructor.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param logUrl
	 *            the logging url.
	 * @param serverUrl
	 *            the server url
	 * @param iconResource
	 *            the app icon resource.
	 * @param productId
	 *            the product id.
	 */
	public AudiencePlusSetup(final String applicationId, final String logUrl, final String serverUrl,
			final int iconResource, final String productId) {
		this.appId = applicationId;

		String logUrl_ = logUrl;

		// The log URL is made to end with "/" and then with LOG_FOLDER. For example, "logs"
		// becomes "logs/PnRetLogs/". A value already ending in "PnRetLogs/" is left unchanged, so
		// running it through again adds nothing.
		if (logUrl_ != null && !logUrl_.endsWith("/"))
			logUrl_ += "/";

		if (logUrl_ != null && !logUrl_.endsWith(LOG_FOLDER))
			logUrl_ += LOG_FOLDER;

		this.logUrl = logUrl_;

		String serverUrl_ = serverUrl;

		// The server URL gets only a trailing "/", never a folder.
		if (serverUrl_ != null && !serverUrl_.endsWith("/"))
			serverUrl_ += "/";

		this.serverUrl = serverUrl_;

		this.iconResource = iconResource;
		// A null or empty product id becomes "NoProductID", so getProductId never returns null.
		this.productId = productId == null || productId.isEmpty() ? "NoProductID" : productId;
		this.logStackCapacity = DEFAULT_LOG_STACK_CAPACITY;
		this.messageCenterCapacity = DEFAULT_MESSAGE_CENTER_CAPACITY;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param setup
	 *            the setup to copy
	 */
	AudiencePlusSetup(final AudiencePlusSetup setup) {
		// This reruns the normalising constructor on values that are already normalised. Because
		// the suffix checks leave such values unchanged, the copy keeps the same URLs.
		this(setup.appId, setup.logUrl, setup.serverUrl, setup.iconResource, setup.productId);
		this.logStackCapacity = setup.logStackCapacity;
		this.messageCenterCapacity = setup.messageCenterCapacity;
		this.appOpenCount = setup.appOpenCount;

		if (setup.firstOpenAppDate != null)
			firstOpenAppDate = new Date(setup.firstOpenAppDate.getTime());

		if (setup.customLogDescriptor != null)
			this.customLogDescriptor = new APCustomLogDescriptor(setup.customLogDescriptor);
		
		// Only the copy constructor fills in a default. A setup built with the public constructor
		// keeps a null geofence server until one is set.
		geofenceServer = setup.geofenceServer == null ? new APBackEndGeofenceServer() : setup.geofenceServer;
		
	}

	/**
	 * Sets the number of logs a stack can contain.
	 * 
	 * @param logStackCapacity
	 *            the number of logs
	 * 
	 *            Value would range from 1 to MAX_LOG_STACK_CAPACITY inclusive.
	 */
	public void setLogStackCapacity(final int logStackCapacity) {
		// Clamped to 1..1000. For example, 0 becomes 1 and 5000 becomes 1000.
		this.logStackCapacity = Math.min(Math.max(logStackCapacity, MIN_LOG_STACK_CAPACITY), MAX_LOG_STACK_CAPACITY);
	}

	/**
	 * Set the capacity of the message center.
	 * 
	 * @param msgCenterCapacity
	 *            the capacity.
	 */
	public void setMessageCenterCapacity(final int msgCenterCapacity) {
		// Unlike the log stack capacity, this value is stored without clamping.
		this.messageCenterCapacity = msgCenterCapacity;
	}

	/**
	 * @return the appOpenCount
	 */
	int getAppOpenCount() {
		return appOpenCount;
	}

	/**
	 * @param appOpenCount
	 *            the appOpenCount to set
	 */
	public void setAppOpenCount(final int appOpenCount) {
		this.appOpenCount = appOpenCount;
	}

	/**
	 * @return the firstOpenAppDate
	 */
	Date getFirstOpenAppDate() {
		return firstOpenAppDate;
	}

	/**
	 * @param firstOpenAppDate
	 *            the firstOpenAppDate to set
	 */
	@Deprecated
	public void setFirstOpenAppDate(final String firstOpenAppDate) {
		// Delegates to the Date overload with whatever DateUtils.parse returns for the string.
		this.setFirstOpenAppDate(DateUtils.parse(firstOpenAppDate));
	}

	/**
	 * @param firstOpenAppDate
	 *            the firstOpenAppDate to set
	 */
	public void setFirstOpenAppDate(final Date firstOpenAppDate) {
		this.firstOpenAppDate = firstOpenAppDate;
	}

	/** @param customLogDescriptor the customLogDescriptor to set. **/
	public void setCustomLogDescriptor(final APCustomLogDescriptor customLogDescriptor) {
		this.customLogDescriptor = customLogDescriptor;
	}
	
	/**
	 * @param apGeofenceServer the apGeofenceServer to set.
	 */
	public void setGeofenceServer(APGeofenceServer apGeofenceServer) {
		this.geofenceServer = apGeofenceServer;
	}
	
	/**
	 * @return the apGeofenceServer
	 */
	public APGeofenceServer getGeofenceServer() {
		return geofenceServer;
	}
	
	/**
	 * @return the customLogDescriptor
	 */
	APCustomLogDescriptor getCustomLogDescriptor() {
		return customLogDescriptor;
	}

	/** @return the appId. **/
	String getAppId() {
		return appId;
	}

	/** @return the logUrl. **/
	String getLogUrl() {
		return logUrl;
	}

	/** @return the serverUrl. **/
	String getServerUrl() {
		return serverUrl;
	}

	/** @return the product id. **/
	String getProductId() {
		return productId;
	}

	/** @return the iconResource. **/
	int getIconResource() {
		return iconResource;
	}

	/** @return the logStackCapacity. **/
	public int getLogStackCapacity() {
		return logStackCapacity;
	}

	/** @return the msgCenterCapacity. **/
	int getMessageCenterCapacity() {
		return messageCenterCapacity;
	}
}
