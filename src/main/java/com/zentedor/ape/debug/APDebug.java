/*
 * Static logging front end. Each level method, v, d, i, w and e, uses the shared tag "APE" when no
 * tag is given and a null throwable when none is given. It then forwards to the APLog installed
 * with setLogger, and with no logger installed every call is dropped without output. The nested
 * boolean constants are compile-time switches that none of the methods here read.
 */
package com.zentedor.ape.debug;

public final class APDebug
{
    public static final class Log {

        //Parametrage des log par lvl
        private static final boolean flagA = false;
        /**
         * The constants below copy flagA to flagC, so changing one switch changes its whole group.
         */
        private static final boolean flagB = false;
        private static final boolean flagC = false;
        private static final boolean flagD = true;
        private static final boolean flagE = true;


        // Details Lvl A MOST IMPORTANT
        public static final boolean RUNNING_LOG = flagA;
        /**
         * ERROR_LOG is fixed to true, independent of flagA.
         */
        public static final boolean EXCEPTION_LOG = flagA;
        public static final boolean ERROR_LOG = true;

        //Details Lvl B IMPORTANT
        public static final boolean REGID_LOG = flagB;
        public static final boolean RESOURCE_DB_RUNNING_LOG = flagB;
        public static final boolean LOGSERVICE_LOG = flagB;
        public static final boolean LIFECYCLE_LOG = flagB;
        public static final boolean CALLSESSIONAPI_LOG = flagB;

        //Details Lvl C EXPLICATIVE
        public static final boolean RESOURCE_DB_EXCEPTION_LOG = flagC;
        public static final boolean LOGSERVICE_EXCEPTION_LOG = flagC;

        // Details Lvl D DEBUG
        public static final boolean GEOFENCE = false;
        public static final boolean GEOFENCE_VISIT = false;
        public static final boolean GEOLOCATION = false;
        public static final boolean NOTIFICATION_MANAGER = false;

        // Details Lvl E FUN
        public static final boolean APApiClient = false;
        public static final boolean APGoogleApiClient = false;
        public static final boolean APGoogleApiClient_RequestCurrentLocation = false;
        public static final boolean APGoogleApiClient_GetLastLocation = false;
        public static final boolean APGoogleApiClient_RemoveAllGeofences = false;
        public static final boolean APGoogleApiClient_AddGeofences = false;
        public static final boolean APLogManager = false;
        
        public static void v(String msg) {
            // The one-argument forms use the shared tag and a null throwable.
            v(tag, msg, null);
        }
        public static void v(String msg, Throwable tb) {
            v(tag, msg, tb);
        }

        public static void v(String tag, String msg) {
        	v(tag, msg, null);
        }
        public static void v(String tag, String msg, Throwable tb) {
        	// The three-argument form is the only one that touches logger, so this null check
        	// covers every v overload.
        	if(logger != null) logger.v(tag, msg, tb);
        }
  

        public static void d(String msg) {
            d(tag, msg, null);
        }
        public static void d(String msg, Throwable tb) {
            d(tag, msg, tb);
        }
        
        public static void d(String tag, String msg) {
        	d(tag, msg, null);
        }
        
        /**
         * Logs tag+msg1 when flag is true and tag+msg2 otherwise, both under the default tag, so
         * tag here is only a message prefix; d(true, "Geo:", "on", "off") logs "Geo:on" under tag
         * APE.
         */
        public static void d(boolean flag, String tag, String msg1, String msg2) {
            if(flag) d(tag + msg1);
            else d(tag + msg2);
        }

        public static void d(String tag, String msg, Throwable tb) {
        	if(logger != null) logger.d(tag, msg, tb);
        }
  
        public static void i(String msg) {
            // Goes through the two-argument i, which adds the null throwable.
            i(tag, msg);
        }
        public static void i(String msg, Throwable tb) {
            i(tag, msg, tb);
        }

        public static void i(String tag, String msg) {
        	i(tag, msg, null);
        }
        public static void i(String tag, String msg, Throwable tb) {
        	if(logger != null) logger.i(tag, msg, tb);
        }
  

        public static void w(String msg) {
            w(tag, msg, null);
        }
        public static void w(String msg, Throwable tb) {
            w(tag, msg, tb);
        }
        
        public static void w(String tag, String msg) {
        	w(tag, msg, null);
        }
        public static void w(String tag, String msg, Throwable tb) {
        	if(logger != null) logger.w(tag, msg, tb);
        }
  
        public static void e(String msg) {
            e(tag, msg, null);
        }
        public static void e(String msg, Throwable tb) {
            e(tag, msg, tb);
        }
        
        public static void e(String tag, String msg) {
        	e(tag, msg, null);
        }
        public static void e(String tag, String msg, Throwable tb) {
        	if(logger != null) logger.e(tag, msg, tb);  	
        }
    }
    
    /**
     * Package-visible so Log can read it; every call without an explicit tag uses it.
     */
    static String tag = "APE";
    /**
     * Shared by every Log call; set it before logging or messages are lost, and setting null turns
     * logging off again.
     */
    static APLog logger = null;
    
    public static void setLogger(APLog l) {
    	logger = l;
    }

    /**
     * Returns null until setLogger has been called.
     */
    public static APLog getLogger() {
    	return logger;
    }
    
    
    
}
