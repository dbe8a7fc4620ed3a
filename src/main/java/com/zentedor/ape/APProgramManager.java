/*
 * Runs stored programs as state machines through SMManager and connects them to the platform.
 * Platform events enter through the notify and handle methods, which forward each one to
 * SMManager.onEvent as a named event with typed arguments, mostly for a single program id. As an
 * SMManager listener, the class receives action requests in onExecute and dispatches them by name
 * to the APProgramExecutable actions registered in the constructor. It also keeps APProgramDB in
 * step: each program's text and state are saved when it starts and as its state changes, and rows
 * without a live state machine are purged on removal. Campaign start and stop dates become alarms
 * with the reserved ids that handleAlarm turns back into starting or removing the program.
 */
package com.zentedor.ape;

import com.google.android.gms.location.Geofence;
import com.zentedor.ape.geofence.APGeofenceItem;
import com.zentedor.ape.sm.SM;
import com.zentedor.ape.sm.SMExecutable;
import com.zentedor.ape.sm.SMFactory;
import com.zentedor.ape.sm.SMManager;
import com.zentedor.ape.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class APProgramManager implements SMManager.Listener
{
    private static final String TAG = "APProgramManager";

    /**
     * Action names a program can invoke; each needs a matching entry in the constructor, or
     * onExecute ignores it.
     */
    public static final String EXECUTABLE_NOTIFICATION_PUSH = "com.zentedor.ape.notification.push";
    public static final String EXECUTABLE_COUNTDOWN_START = "com.zentedor.ape.countdown.start";
    public static final String EXECUTABLE_LOGMESSAGE = "com.zentedor.ape.log";
    public static final String EXECUTABLE_ALARM_CREATE = "com.zentedor.ape.alarm.create";
    public static final String EXECUTABLE_ALARM_DESTROY = "com.zentedor.ape.alarm.destroy";
    public static final String EXECUTABLE_PROXIMITYALERT_CREATE = "com.zentedor.ape.proximity-alert.create";
    public static final String EXECUTABLE_PROXIMITYALERT_DESTROY = "com.zentedor.ape.proximity-alert.destroy";
    public static final String EXECUTABLE_GEOFENCE_START = "com.zentedor.ape.geofence.action.start";
    public static final String EXECUTABLE_GEOFENCE_STOP = "com.zentedor.ape.geofence.action.stop";


    /**
     * Event names handed to SMManager.onEvent by the notify and handle methods below.
     */
    public static final String EVENT_VISIBILITY_CHANGED = "com.zentedor.ape.visibility.changed";
    public static final String EVENT_NOTIFICATION_OPERATED = "com.zentedor.ape.notification.operated";
    public static final String EVENT_NOTIFICATION_DELETED = "com.zentedor.ape.notification.deleted";
    public static final String EVENT_NOTIFICATION_CANCELED = "com.zentedor.ape.notification.canceled";
    public static final String EVENT_COUNTDOWN_ELAPSED = "com.zentedor.ape.countdown.elapsed";
    public static final String EVENT_ALARM_TRIGGERED = "com.zentedor.ape.alarm.triggered";
    public static final String EVENT_PROXIMITYALERT_TRIGGERED = "com.zentedor.ape.proximity-alert.triggered";
    public static final String EVENT_GEOFENCE_ENTER  = "com.zentedor.ape.geofence.event.enter";
    public static final String EVENT_GEOFENCE_DWELL  = "com.zentedor.ape.geofence.event.dwell";
    public static final String EVENT_GEOFENCE_EXIT   = "com.zentedor.ape.geofence.event.exit";


    private static APProgramManager instance;

    private AudiencePlus audiencePlus;
    /**
     * Maps action names to implementations; it is filled once in the constructor and only read
     * afterwards.
     */
    private HashMap<String, SMExecutable> executables;
    /**
     * Persistent store of program text and current state; iterating it yields the stored program
     * ids.
     */
    private APProgramDB db;

    private APProgramManager(AudiencePlus apeInstance)
    {
        executables = new HashMap<String, SMExecutable>();

        audiencePlus = apeInstance;
        // The application must already be available, because the store is opened with it.
        db = new APProgramDB(audiencePlus.getApplication());

        executables.put(EXECUTABLE_NOTIFICATION_PUSH, new APProgramExecutable.NotificationPush());
        executables.put(EXECUTABLE_LOGMESSAGE, new APProgramExecutable.LogMessage());
        executables.put(EXECUTABLE_COUNTDOWN_START, new APProgramExecutable.CountdownStart());
        executables.put(EXECUTABLE_ALARM_CREATE, new APProgramExecutable.AlarmCreate());
        executables.put(EXECUTABLE_ALARM_DESTROY, new APProgramExecutable.AlarmDestroy());
        executables.put(EXECUTABLE_PROXIMITYALERT_CREATE, new APProgramExecutable.ProximityAlertCreate());
        executables.put(EXECUTABLE_PROXIMITYALERT_DESTROY, new APProgramExecutable.ProximityAlertDestroy());

        executables.put(EXECUTABLE_GEOFENCE_START, new APProgramExecutable.GeofenceTrackingStart());
        executables.put(EXECUTABLE_GEOFENCE_STOP, new APProgramExecutable.GeofenceTrackingStop());

        // The listener is registered only after the action map is complete.
        SMManager.getInstance().addListener(this);
    }

    /**
     * Only the first call's argument is used; later calls return the existing instance and ignore
     * theirs.
     */
    static APProgramManager getInstance(AudiencePlus apeInstance)
    {
        if (instance == null)
        {
            instance = new APProgramManager(apeInstance);
        }

        return instance;
    }

    void startStateMachine(int pid)
    {
        SMManager.getInstance().onStart(pid);
    }

    /**
     * Removes both the running state machine and its stored row, so restorePrograms will not bring
     * the program back.
     */
    void removeProgram(int pid)
    {
        SMManager.getInstance().removeStateMachine(pid);
        db.remove(pid);
    }

    /**
     * Sent without a program id, unlike the other notify methods.
     */
    void notifyVisibilityChanged(boolean visible)
    {
        SMManager.getInstance().onEvent(
                EVENT_VISIBILITY_CHANGED,
                new APProgramEventArgs.VisibilityChanged(visible));
    }

    void notifyNotificationOperated(
            int pid,
            int notificationId,
            int operationId,
            int operationType,
            int operationValue)
    {
        SMManager.getInstance().onEvent(
                EVENT_NOTIFICATION_OPERATED,
                new APProgramEventArgs.NotificationOperated(
                        notificationId,
                        operationId,
                        operationType,
                        operationValue),
                pid);
    }

    /**
     * Returns SMManager's result for the event unchanged.
     */
    boolean notifyNotificationDeleted(int pid, int notificationId)
    {
        return SMManager.getInstance().onEvent(
                EVENT_NOTIFICATION_DELETED,
                new APProgramEventArgs.NotificationDeleted(notificationId),
                pid);
    }

    void notifyNotificationCanceled(int pid, int notificationId)
    {
        SMManager.getInstance().onEvent(
                EVENT_NOTIFICATION_CANCELED,
                new APProgramEventArgs.NotificationCanceled(notificationId),
                pid);
    }

    void notifyCountdownElapsed(int pid, long countdownId)
    {
        SMManager.getInstance().onEvent(
                EVENT_COUNTDOWN_ELAPSED,
                new APProgramEventArgs.CountdownElapsed(countdownId),
                pid);
    }

    void handleAlarm(int pid, int alarmId)
    {
        if (alarmId == APProgramExecutable.AlarmCreate.ARGS_ID_START)
        {
            startStateMachine(pid);
        }
        else if (alarmId == APProgramExecutable.AlarmCreate.ARGS_ID_STOP)
        {
            removeProgram(pid);
        }
        else
        {
            SMManager.getInstance().onEvent(
                    EVENT_ALARM_TRIGGERED,
                    new APProgramEventArgs.AlarmTriggered(alarmId),
                    pid);
        }
    }

    void notifyProximityAlertTriggered(int pid, int alertId, boolean entering)
    {
        SMManager.getInstance().onEvent(
                EVENT_PROXIMITYALERT_TRIGGERED,
                new APProgramEventArgs.ProximityAlertTriggered(alertId, entering),
                pid);
    }

    /**
     * Enter, dwell and exit each map to their own event name with the same arguments; any other
     * transition code is dropped.
     */
    void notifyGeofenceTransition(int pid, APGeofenceItem item, int transition, long timestamp)
    {
        // item must not be null, because its id, category and tags fill the event arguments.
        APProgramEventArgs.GeofenceTransition args = new APProgramEventArgs.GeofenceTransition(item.id, item.category, item.tags, timestamp);

        switch(transition)
        {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                SMManager.getInstance().onEvent(EVENT_GEOFENCE_ENTER, args, pid);
                break;

            case Geofence.GEOFENCE_TRANSITION_DWELL:
                SMManager.getInstance().onEvent(EVENT_GEOFENCE_DWELL, args, pid);
                break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                SMManager.getInstance().onEvent(EVENT_GEOFENCE_EXIT, args, pid);
                break;

            default:
                break;
        }
    }

    @Override
    public void onExecute(int pid, String name, String args)
    {
        // Names without a registered action are ignored.
        SMExecutable exec = executables.get(name);
        if (exec != null)
        {
            exec.execute(pid, args);
        }
    }

    @Override
    public void onRemoved(int pid)
    {
        List<Integer> pids = new ArrayList<Integer>();

        for (int i : db)
        {
            if (!SMManager.getInstance().containsStateMachine(i))
            {
                pids.add(i);
            }
        }

        // Removal waits until the scan over db ends, so the store is not changed while it is being
        // iterated.
        for (int i : pids)
        {
            db.remove(i);
        }
    }

    @Override
    public void onCurrentStateChanged(int pid, String prevStateId, String newStateId)
    {
        // Stores the new state's id. restorePrograms passes the stored value to setInitialState.
        db.saveState(pid, newStateId);
    }

    /**
     * Builds and registers the state machine, then saves the program with the state it begins in.
     * Any exception ends the call without saving.
     */
    void startProgram(int pid, String program, APCampaign campaign)
    {
        try
        {
            String currentState = createStateMachine(pid, program, null, campaign);

            // A program already ended while starting (a final first state, a failed alarm) was
            // purged by onRemoved before this save, so it is not stored again.
            if (SMManager.getInstance().containsStateMachine(pid))
                db.save(pid, program, currentState);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Scans the stored ids one by one; pid must not be null, because it is unboxed for each
     * comparison.
     */
    boolean containsProgram(Integer pid)
    {
        for (Integer i : db)
        {
            if (pid.intValue() == i) { return true; }
        }

        return false;
    }

    /**
     * Rebuilds a state machine for every stored program, resuming at its saved state. Nothing is
     * restored while campaignManager is absent.
     */
    void restorePrograms()
    {
        if (audiencePlus.campaignManager != null)
        {
            for (Integer pid : db)
            {
                String program = db.load(pid);
                String currentState = db.loadState(pid);
                // The campaign may be missing, in which case no alarms are set and the machine is
                // added as started.
                APCampaign campaign = audiencePlus.campaignManager.getCampaign(pid);

                createStateMachine(pid, program, currentState, campaign);
            }
        }
    }

    /**
     * Returns the id of the machine's current state after setup, or null when program is null or
     * is not valid JSON.
     */
    private String createStateMachine(int pid, String program, String currentState, APCampaign campaign)
    {
        SM sm;

        if (program == null) { return null; }

        try
        {
            sm = SMFactory.parse(program);

            // A null currentState, as for a new program, keeps the parsed initial state; a stored
            // state overrides it.
            if (currentState != null)
            {
                sm.setInitialState(currentState);
            }

            // The stop alarm is set whether or not the start date is still ahead.
            if (campaign != null && campaign.stop != null)
            {
                scheduleStopAlarm(pid, campaign.stop);
            }

            Date now = new Date();

            // If the start date is still in the future, the machine is added with false and a
            // start alarm is set, and handleAlarm starts it when alarm 201 arrives. A past or
            // absent start date adds it with true.
            if (campaign != null && campaign.start != null && campaign.start.after(now))
            {
                scheduleStartAlarm(pid, campaign.start);

                SMManager.getInstance().addStateMachine(pid, sm, false);
            }
            else
            {
                SMManager.getInstance().addStateMachine(pid, sm, true);
            }

            return sm.getCurrentStateID();
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    private void scheduleStartAlarm(int pid, Date date)
        throws JSONException
    {
        scheduleAlarm(pid, APProgramExecutable.AlarmCreate.ARGS_ID_START, date);
    }

    private void scheduleStopAlarm(int pid, Date date)
        throws JSONException
    {
        scheduleAlarm(pid, APProgramExecutable.AlarmCreate.ARGS_ID_STOP, date);
    }

    /**
     * Builds {"id": id, "date": local-time string} and runs it through onExecute, so it reaches
     * AlarmCreate's date branch. DateUtils.format here and DateUtils.parse there must agree on the
     * string format.
     */
    private void scheduleAlarm(int pid, int id, Date date)
        throws JSONException
    {
        JSONObject argsJson = new JSONObject();
        argsJson.put(APProgramExecutable.AlarmCreate.ARGS_ID, id);
        argsJson.put(APProgramExecutable.AlarmCreate.ARGS_DATE, DateUtils.format(date, DateUtils.Zone.LOCAL));

        onExecute(pid, EXECUTABLE_ALARM_CREATE, argsJson.toString());
    }
}
