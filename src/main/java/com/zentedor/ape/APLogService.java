/*
 * Receives log entries as start intents, turns each into one semicolon-separated CSV line and
 * queues it in one of three APLogDB stores: session starts, other APLogInfo statuses, and custom
 * bundles. onCreate must run first, since it builds the stores and reads the upload URL and
 * product id from settings. Each start command then checks every store. When a store holds entries
 * and has no live sender, it starts a new thread running APLogRunnable on that store, so at most
 * one sender per store runs at a time.
 */
package com.zentedor.ape;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zentedor.ape.utils.CSV;

public class APLogService extends Service {

	/* --------------------------------------------------------------------- Constants */
	/** Debug */
	static final boolean DEBUG = false;

	/* --------------------------------------------------------------------- Class members */
	private APLogDB rlogDb;
	private APLogDB logDb;
	private APLogDB customLogDb;

	private Thread rlogThread;
	private Thread logThread;
	private Thread customLogThread;
	
	private String logUrl;

	private String productId;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		APSettingsManager settings = APSettingsManager.getInstance(this);
		// Uses the default capacity when settings are unavailable; the log and custom queues
		// share this capacity.
		int dbCapacity = settings != null ? settings.getLogDBCapacity(AudiencePlusSetup.DEFAULT_LOG_STACK_CAPACITY) : AudiencePlusSetup.DEFAULT_LOG_STACK_CAPACITY;

		// The session-start store gets a capacity of 1, while the other two take dbCapacity.
		this.rlogDb = new APLogDB(this, ".com.zentedor.ape.rlog", 1);
		this.logDb = new APLogDB(this, ".com.zentedor.ape.log", dbCapacity);
		this.customLogDb = new APLogDB(this, ".com.zentedor.ape.clog", dbCapacity);

		// Without settings, both values stay null and are handed unchanged to every APLogRunnable.
		this.logUrl = settings != null ? settings.getBiUrl() : null;
		this.productId = settings != null ? settings.getProductId() : null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// A null intent, as after a sticky restart, or an unreadable bundle adds nothing, yet the
		// sender checks below still run so stored entries get sent.
		APLogBundle bundle = intent == null ? null : APLogBundle.fromBundle(intent.getExtras());
		
		if (bundle != null) {
			
			if (bundle instanceof APLogInfo) {
				// Session start entries go to the rlog queue; every other status goes to the
				// general log queue.
				if (((APLogInfo) bundle).getStatus() == APLogInfo.TYPE_SESSION_START) {
					this.rlogDb.add(serializeLogInfo((APLogInfo) bundle));
				} else {
					this.logDb.add(serializeLogInfo((APLogInfo) bundle));
				}
			} else if (bundle instanceof APCustomLogBundle) {
				this.customLogDb.add(serializeCustomBundle((APCustomLogBundle) bundle));
			}
			
		}

		// A sender starts only when none exists or the last one has terminated, and only if the
		// store is not empty; a running sender is left alone. The third runnable argument is true
		// here and for the log store, false for the custom store.
		if ((this.rlogThread == null || this.rlogThread.getState() == Thread.State.TERMINATED) && !this.rlogDb.isEmpty()) {
			this.rlogThread = new Thread(new APLogRunnable(this.rlogDb, this.logUrl, true, productId), "RLog");
			this.rlogThread.start();
		}

		if ((this.logThread == null || this.logThread.getState() == Thread.State.TERMINATED) && !this.logDb.isEmpty()) {
			this.logThread = new Thread(new APLogRunnable(this.logDb, this.logUrl, true, productId), "BLog");
			this.logThread.start();
		}

		if ((this.customLogThread == null || this.customLogThread.getState() == Thread.State.TERMINATED) && !this.customLogDb.isEmpty()) {
			this.customLogThread = new Thread(new APLogRunnable(this.customLogDb, this.logUrl, false, productId), "CLog");
			this.customLogThread.start();
		}

		return Service.START_STICKY;
	}
	
	/**
	 * Writes the date and unique id, then each field value in forEachField order. Keys are
	 * dropped, so the columns depend on that order: fields a=1 then b=2 give date;id;1;2.
	 */
	private String serializeCustomBundle(final APCustomLogBundle bundle) {
		final CSV csv = new CSV(';');
		
		csv.append(bundle.getDate())
		.append(bundle.getUniqueId());
		
		bundle.forEachField(new APCustomLogBundle.Command(){
			@Override
			public void execute(String key, Object value) {
				csv.append(value);
			}
		});
		
		return csv.toString();
	}
	
	/**
	 * The layout has a fixed 35 columns; an empty column sits before the product id, which ends up
	 * 35th. Inserting or reordering a field shifts every later column.
	 */
	private String serializeLogInfo(final APLogInfo logInfo) {
		final CSV csv = new CSV(';');
		
		csv.append(logInfo.getDate())
		.append(logInfo.getUniqueId())
		.append(logInfo.getRegistrationID())
		.append(logInfo.getAppVersion())
		.append(logInfo.getSdkVersion())
		.append(logInfo.getLatitude())
		.append(logInfo.getLongitude())
		.append(logInfo.getRadius())
		.append(logInfo.getCityName())
		.append(logInfo.getCountryName())
		.append(logInfo.getCountryCode())
		.append(logInfo.getPostalCode())
		.append(logInfo.getOSName())
		.append(logInfo.getOSVersion())
		.append(logInfo.getOSLanguage())
		.append(logInfo.getOSCountry())
		.append(logInfo.getSimCountry())
		.append(logInfo.getSimOperator())
		.append(logInfo.getSimOperatorName())
		.append(logInfo.getDeviceBrand())
		.append(logInfo.getDeviceModel())
		.append(logInfo.getDeviceType())
		.append(logInfo.getDeviceActivity())
		.append(logInfo.getDuration())
		.append(logInfo.getCampaignID())
		.append(logInfo.getCnid())
		.append(logInfo.getActionContext())
		.append(logInfo.getActionIndex())
		.append(logInfo.getActionType())
		.append(logInfo.getStatus())
		.append(logInfo.getSubscription())
		.append(logInfo.getPnid())
		.append(logInfo.getNotificationState())
		.append("")
		.append(logInfo.getProductId());
		
		return csv.toString();		
	}
}
