/*
 * Handles the intents built by createIntent when a notification is deleted, touched or has one of
 * its buttons pressed. Each intent carries campaign and notification ids plus the action's type,
 * value, args, index and context. A delete ends the campaign and reports its status. A touch or
 * button runs the action by type (open a component, open a URL, dismiss, or submit a
 * multiple-choice answer), reports it to the program and log managers, and dismisses the
 * notification if it is still pending. Every path calls stopSelf with its startId and returns
 * START_NOT_STICKY.
 */
package com.zentedor.ape;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.webkit.URLUtil;

import com.zentedor.ape.utils.ClassUtils;

public final class APNotificationActionService extends Service {
	
	static final String ACTION_DELETE  = "com.zentedor.ape.action.delete";
	static final String ACTION_TOUCH   = "com.zentedor.ape.action.touch";
	static final String ACTION_BUTTON  = "com.zentedor.ape.action.button";
	
	static final String EXTRA_CAMPAIGN_ID = "com.zentedor.ape.extra.campaign-id";
	static final String EXTRA_NOTIFICATION_ID = "com.zentedor.ape.extra.notification-id";
	static final String EXTRA_ACTION_TYPE = "com.zentedor.ape.extra.action-type";
	static final String EXTRA_ACTION_VALUE = "com.zentedor.ape.extra.action-value";
	static final String EXTRA_ACTION_ARGS = "com.zentedor.ape.extra.action-args";
	static final String EXTRA_ACTION_INDEX = "com.zentedor.ape.extra.action-index";
	static final String EXTRA_ACTION_CONTEXT = "com.zentedor.ape.extra.action-context";
	
	static final int TYPE_NONE  = 0;
	static final int TYPE_OPEN  = 1;
	
	/**
	 * The intent action picks the branch in onStartCommand; value and args go in as String extras
	 * and are read back with getCharSequenceExtra.
	 */
	static Intent createIntent(Context context,
		APNotification notification, String action, APNotification.Action a, int index, int actionContext) {
		
		Intent intent = new Intent(context, APNotificationActionService.class);
		
		intent.setAction(action);
		
		intent.putExtra(EXTRA_CAMPAIGN_ID, notification.campaignId);
		intent.putExtra(EXTRA_NOTIFICATION_ID, notification.notificationId);
		intent.putExtra(EXTRA_ACTION_INDEX, index);
		
		intent.putExtra(EXTRA_ACTION_VALUE, a.value);
		intent.putExtra(EXTRA_ACTION_TYPE, a.type);
		intent.putExtra(EXTRA_ACTION_ARGS, a.args);
		intent.putExtra(EXTRA_ACTION_CONTEXT, actionContext);
		
		return intent;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int retCode = START_NOT_STICKY;
		
		// Each intent is handled at once, so the service stops after the latest one.
		if (!intent.hasExtra(EXTRA_CAMPAIGN_ID) || !intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
			stopSelf(startId);
			return retCode;
		}
		
		// Without the AudiencePlus singleton nothing can be dispatched, so the intent is dropped.
		AudiencePlus ap = AudiencePlus.getInstance();
		if (ap == null) {
			stopSelf(startId);
			return retCode;
		}
		
		// The 0 defaults never apply, since both extras were checked above.
		int cid = intent.getIntExtra(EXTRA_CAMPAIGN_ID, 0);
		int nid = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
		
		String action = intent.getAction();
		
		// This stays empty unless an MCQ submission supplies the notification's tracking JSON.
		String trackingArgs = "";
		
		if (ACTION_DELETE.equals(action)) {
			// The campaign ends on delete only when no program and no stored notification refer
			// to it.
			if (ap.campaignManager != null)
				ap.campaignManager.endCampaign(cid);
			
			if (ap.logManager != null) {
				ap.logManager.sendCampaignStatus(cid, nid);
			}
		} else if (ACTION_TOUCH.equals(action) || ACTION_BUTTON.equals(action)) {
			NotificationManager nm = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
			
			int actionContext = intent.getIntExtra(EXTRA_ACTION_CONTEXT, 0);
			int actionIndex = intent.getIntExtra(EXTRA_ACTION_INDEX, 0);
			
			// A missing type reads as 0, Action.Type.NONE, which launches nothing but is still
			// reported below.
			int type = intent.getIntExtra(EXTRA_ACTION_TYPE, 0);
			
			Intent intentToBeExecuted = null;
		
			String value;
			switch(type) {
			case APNotification.Action.Type.NONE:
				
				break;
			case APNotification.Action.Type.OPEN_COMPONENT:
				// The campaign id doubles as the system notification id here, and the broadcast
				// collapses the status bar panel.
				nm.cancel(cid);
				this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			
				value = (String) intent.getCharSequenceExtra(EXTRA_ACTION_VALUE);
				// A loadable class name becomes an explicit component in this package. Otherwise
				// the app's launch intent is used only while the app is in the background, so in
				// the foreground nothing opens.
				Class<?> componentClass = ClassUtils.classFromName(value);
				if (componentClass != null) {
					intentToBeExecuted = new Intent();
					intentToBeExecuted.setComponent(new ComponentName(this.getPackageName(), value));
				} else if(ap.lifetimeManager.isInBackground()) {
					intentToBeExecuted = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
		        }
				
				if (intentToBeExecuted != null) {
					// NEW_TASK is needed to start an activity from a service; SINGLE_TOP with
					// CLEAR_TOP reuses an existing instance of the target and removes the
					// activities above it.
					int extraFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
					
					intentToBeExecuted.addFlags(extraFlags);
					intentToBeExecuted.putExtra("com.zentedor.ape.deeplink.args", 
							intent.getCharSequenceExtra(EXTRA_ACTION_ARGS));
				}
				
				if (ap.lifetimeManager != null) {
					ap.lifetimeManager.setPendingChange();
				}
				
				break;
			case APNotification.Action.Type.OPEN_URL:
				nm.cancel(cid);
				this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				
				value = (String) intent.getCharSequenceExtra(EXTRA_ACTION_VALUE);
				// Strings that URLUtil rejects open nothing, but the action is still reported.
				if (URLUtil.isValidUrl(value)) {
					intentToBeExecuted = new Intent(Intent.ACTION_VIEW);
					intentToBeExecuted.setDataAndNormalize(Uri.parse(value));
					intentToBeExecuted.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				
				break;
			case APNotification.Action.Type.DISMISS:
				if (actionContext == 0) { // Popup
					closeNotificationActivity(cid);
				} else if (actionContext == 1) { // System
					nm.cancel(cid);
				}
				
				break;
			case APNotification.Action.Type.SUBMIT_MCQ:
				// The stored notification is locked and saved, and its tracking JSON is sent with
				// the action log.
				closeNotificationActivity(cid);
				
				APNotificationDB db = ap.notificationManager != null ? ap.notificationManager.getDb() : null;
				APNotification n = db != null ? db.findById(nid) : null;
				
				if (n != null) {
					trackingArgs = n.getTrackingJson();
					n.locked = true;
					db.persistNotification(n);
				}
				
				break;
			}
			
			if (intentToBeExecuted != null) {
				// Targets whose component class is a Service are started as services; all others
				// go to startActivity.
				Class<?> componentClass = ClassUtils.classFromComponent(intentToBeExecuted.getComponent());
				if (componentClass != null && Service.class.isAssignableFrom(componentClass))
					startService(intentToBeExecuted);
				else
					startActivity(intentToBeExecuted);
			}
			
			if (ap.programManager != null) {
				ap.programManager.notifyNotificationOperated(cid, nid, actionContext, actionIndex, type);
			}
			
			if (ap.logManager != null) {
				ap.logManager.sendAction(cid, nid, actionContext, actionIndex, type, trackingArgs);
			}
			
			// A notification that is still pending is dismissed after any touch or button, and the
			// manager refreshes afterwards.
			if (ap.notificationManager != null) {
				APNotificationDB db = ap.notificationManager.getDb();
				APNotification n = db != null ? db.findById(nid) : null;
				if (n != null && db.isPending(n))
					db.dismiss(n);
				
				ap.notificationManager.refresh();
			}
		}
		
		stopSelf(startId);
		return retCode;
	}
	
	/**
	 * Finishes the current activity only when its local class name contains
	 * APNotificationActivity, so other screens stay open.
	 */
	private void closeNotificationActivity(int cid) {
		
		AudiencePlus ap = AudiencePlus.getInstance();
		if (ap != null) {
			Activity currentActivity = ap.getCurrentActivity();
			
			if (currentActivity != null && currentActivity.getLocalClassName().contains("APNotificationActivity"))
				currentActivity.finish();
		}
	}
}
