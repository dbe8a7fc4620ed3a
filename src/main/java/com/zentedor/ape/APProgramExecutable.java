/*
 * Implements the actions that program state machines can run, each as an SMExecutable taking a
 * program id and a JSON argument string. Notification and geofence actions forward to managers on
 * the AudiencePlus singleton. The countdown action posts a delayed callback on the main thread,
 * and that callback reports back through the program manager. Alarm and proximity-alert actions
 * build broadcast PendingIntents whose request code comes from makeRequestCode, so a destroy call
 * with the same program id and item id finds the PendingIntent its create call registered. Most
 * actions return without effect when the singleton, its application or a needed manager is absent,
 * or when the arguments fail to parse; AlarmCreate instead removes the program.
 */
package com.zentedor.ape;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zentedor.ape.android.APPermission;
import com.zentedor.ape.json.APJSONUtils;
import com.zentedor.ape.sm.SMExecutable;
import com.zentedor.ape.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

class APProgramExecutable
{
    /**
     * Action of every alarm PendingIntent; AlarmCreate and AlarmDestroy must use the same action,
     * or the FLAG_NO_CREATE lookup in AlarmDestroy finds nothing.
     */
    public static final String INTENT_ACTION_CREATE_ALARM = "com.zentedor.ape.intent.action.create-alarm";
    /**
     * Action of every proximity-alert PendingIntent, shared by ProximityAlertCreate and
     * ProximityAlertDestroy so the destroy lookup matches the created intent.
     */
    public static final String INTENT_ACTION_CREATE_PROXIMITYALERT = "com.zentedor.ape.intent.action.create-proximityalert";

    // Combines the program id and the item id into a single PendingIntent request code
    static int makeRequestCode(int pid, int id)
    {
        // The mask clears the sign bit of the shifted program id, and the item id is then added.
        // Example: pid 3 and id 201 give 3 << 8 = 768, and 768 + 201 = 969.
        int mask = 0x7FFFFFFF;

        return (mask & (pid << 8)) + id;
    }

    static class LogMessage implements SMExecutable
    {
        @Override
        public void execute(int pid, String args)
        {
        }
    }

    /**
     * Hands the raw argument string, unparsed, to the notification manager together with the
     * program id.
     */
    static class NotificationPush implements SMExecutable
    {
        @Override
        public void execute(int pid, String args)
        {
            AudiencePlus apeInstance = AudiencePlus.getInstance();
            if (apeInstance != null && apeInstance.notificationManager != null)
            {
                apeInstance.notificationManager.onNotificationReceived(pid, args);
            }
        }
    }

    /**
     * Only the program id is used; args is ignored.
     */
    static class GeofenceTrackingStop implements SMExecutable
    {
        @Override
        public void execute(int pid, String args)
        {
            AudiencePlus apeInstance = AudiencePlus.getInstance();
            if (apeInstance != null && apeInstance.geofenceManager != null)
            {
                apeInstance.geofenceManager.stopTracking(pid);
            }
        }
    }

    /**
     * Only the program id is used; args is ignored.
     */
    static class GeofenceTrackingStart implements SMExecutable
    {
        @Override
        public void execute(int pid, String args)
        {
            AudiencePlus apeInstance = AudiencePlus.getInstance();

            if (apeInstance != null && apeInstance.geofenceManager != null)
            {
                apeInstance.geofenceManager.startTracking(pid);
            }
        }
    }

    /**
     * Cancels the proximity alert that ProximityAlertCreate registered for the same program id and
     * "id" value.
     */
    static class ProximityAlertDestroy implements SMExecutable
    {
        private static final String TAG = "ProximityAlertDestroy";

        @Override
        public void execute(int pid, String args)
        {
            AudiencePlus apeInstance = AudiencePlus.getInstance();
            Application app = apeInstance != null ? apeInstance.getApplication() : null;
            if (app == null)
            {
                return;
            }

            // Without coarse location permission the call returns before LocationManager is
            // touched.
            if (!APPermission.checkCoarselocationPermission(app))
            {
                return;
            }

            try
            {
                JSONObject argsJson = new JSONObject(args);
                int id = APJSONUtils.getValue(argsJson, "id", -1);

                // -1 is the default for a missing id, so an args object without "id" cancels
                // nothing.
                if (id == -1) { return; }

                // No extras are needed here: PendingIntent lookup compares action and request
                // code, and Intent.filterEquals ignores extras, so this bare intent matches the
                // one created with program and alert ids.
                Intent intent = new Intent(INTENT_ACTION_CREATE_PROXIMITYALERT);

                // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a
                // PendingIntent when none matches, so an alert that was never created, or was
                // already removed, is skipped.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        app,
                        makeRequestCode(pid, id),
                        intent,
                        PendingIntent.FLAG_NO_CREATE);

                if (pendingIntent != null)
                {
                    LocationManager locationMan = (LocationManager)app.getSystemService(
                            Context.LOCATION_SERVICE);

                    locationMan.removeProximityAlert(pendingIntent);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Registers a proximity alert at the given point and radius. Its broadcast intent carries the
     * program id and alert id, and APProgramProximityReceiver reads them back.
     */
    static class ProximityAlertCreate implements SMExecutable
    {
        @Override
        public void execute(int pid, String args)
        {
            AudiencePlus apeInstance = AudiencePlus.getInstance();
            Application app = apeInstance != null ? apeInstance.getApplication() : null;
            if (app == null)
            {
                return;
            }

            // Registering a proximity alert needs fine location.
            if (!APPermission.checkFinelocationPermission(app))
            {
                return;
            }

            try
            {
                JSONObject argsJson = new JSONObject(args);

                // Missing keys default to 0, so an args object with only an id places the alert at
                // latitude 0, longitude 0 with radius 0.
                int id = APJSONUtils.getValue(argsJson, "id", 0);
                double longitude = APJSONUtils.getValue(argsJson, "longitude", 0d);
                double latitude = APJSONUtils.getValue(argsJson, "latitude", 0d);
                float radius = APJSONUtils.getValue(argsJson, "radius", 0f);

                LocationManager locationMan = (LocationManager)app.getSystemService(
                        Context.LOCATION_SERVICE);

                Intent intent = new Intent(INTENT_ACTION_CREATE_PROXIMITYALERT);
                intent.putExtra(APProgramProximityReceiver.EXTRA_PROGRAMID, pid);
                intent.putExtra(APProgramProximityReceiver.EXTRA_ALERTID, id);

                // FLAG_UPDATE_CURRENT makes a repeat call with the same pid and id reuse the
                // existing PendingIntent and replace its extras.
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(
                                app,
                                makeRequestCode(pid, id),
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                // An expiration of -1 means the alert never expires; it stays until
                // ProximityAlertDestroy removes it.
                locationMan.addProximityAlert(
                        latitude,
                        longitude,
                        radius,
                        -1,
                        pendingIntent);
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * Waits "duration" milliseconds on the main looper, then reports countdown "id" to the program
     * manager as elapsed.
     */
    static class CountdownStart implements SMExecutable
    {
        @Override
        public void execute(final int pid, final String args)
        {
            // When called off the main thread, the action reposts itself to the main looper and
            // returns. The reposted run passes this check, so the delayed Handler below is always
            // bound to the main looper.
            if (Thread.currentThread() != Looper.getMainLooper().getThread())
            {
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        execute(pid, args);
                    }
                });

                return;
            }

            long delay;
            JSONObject argsJson;
            final long countdownId;

            try
            {
                argsJson = new JSONObject(args);
            }
            catch (Exception e)
            {
                // Malformed JSON drops the countdown, and no elapsed event is ever sent.
                return;
            }

            // A missing id and duration both default to 0, so a countdown without a duration fires
            // on the next pass of the main loop.
            countdownId = APJSONUtils.getValue(argsJson, "id", 0L);
            delay = APJSONUtils.getValue(argsJson, "duration", 0L);

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The singleton and program manager are read when the delay ends, and the
                    // event is dropped if either is absent at that point.
                    AudiencePlus apeInstance = AudiencePlus.getInstance();
                    if (apeInstance != null && apeInstance.programManager != null)
                    {
                        apeInstance.programManager.notifyCountdownElapsed(pid, countdownId);
                    }
                }
            }, delay);
        }
    }

    /**
     * Cancels the alarm that AlarmCreate set for the same program id and "id". The PendingIntent
     * is matched by action and request code, as in ProximityAlertDestroy.
     */
    static class AlarmDestroy implements SMExecutable
    {
        @Override
        public void execute(int pid, String args)
        {
            AudiencePlus apeInstance = AudiencePlus.getInstance();
            Application app = apeInstance != null ? apeInstance.getApplication() : null;
            if (app == null)
            {
                return;
            }

            try
            {
                JSONObject argsJson = new JSONObject(args);
                int id = APJSONUtils.getValue(argsJson, "id", -1);

                // -1 marks a missing id; nothing is cancelled.
                if (id == -1)
                {
                    return;
                }

                Intent intent = new Intent(INTENT_ACTION_CREATE_ALARM);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    app,
                    makeRequestCode(pid, id),
                    intent,
                    PendingIntent.FLAG_NO_CREATE);

                if (pendingIntent != null)
                {
                    AlarmManager alarmMan = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
                    alarmMan.cancel(pendingIntent);
                }
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * Sets a wakeup alarm for program pid, either at an absolute "date" or at a "time" of day
     * "days" from today. The broadcast carries the program id and alarm id.
     */
    static class AlarmCreate implements SMExecutable
    {
        private static final String TAG = "AlarmCreate";

        public static final String ARGS_ID = "id";
        public static final String ARGS_DATE = "date";
        public static final String ARGS_TIME = "time";
        public static final String ARGS_DAYS = "days";

        /**
         * Reserved alarm ids: handleAlarm starts the state machine on 201 and removes the program
         * on 202. Only other ids arrive at the state machine as alarm events.
         */
        public static final int ARGS_ID_START = 201;
        public static final int ARGS_ID_STOP = 202;

        @Override
        public void execute(int pid, String args)
        {
            AudiencePlus apeInstance = AudiencePlus.getInstance();
            Application app = apeInstance != null ? apeInstance.getApplication() : null;
            APProgramManager pm = apeInstance != null ? apeInstance.programManager : null;
            if (app == null || pm == null)
            {
                return;
            }

            try
            {
                JSONObject argsJson = new JSONObject(args);
                Date now = new Date();
                int id = APJSONUtils.getValue(argsJson, ARGS_ID, -1);

                if (id == -1)
                {
                    return;
                }

                Date scheduleDate;

                // An absolute date wins over days and time; scheduleAlarm in APProgramManager
                // always takes this branch.
                if (argsJson.has(ARGS_DATE))
                {
                    String dateString = APJSONUtils.getValue(argsJson, ARGS_DATE, "");
                    scheduleDate = DateUtils.parse(dateString);
                }
                else
                {
                    SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss", Locale.US);

                    // days defaults to "0" (today) and time to the current time of day, so an args
                    // object with only an id schedules for now.
                    String days = APJSONUtils.getValue(argsJson, ARGS_DAYS, "0");
                    String time = APJSONUtils.getValue(argsJson, ARGS_TIME, timeformat.format(now));

                    Calendar timeCal = Calendar.getInstance();
                    timeCal.setTime(timeformat.parse(time));

                    Calendar dateCal = Calendar.getInstance();
                    dateCal.setTime(now);


                    // Example: now is 10:00:00, days is "1" and time is "08:30:00". The date moves
                    // to tomorrow, and the hour, minute and second fields become 08:30:00, giving
                    // tomorrow at 08:30:00. A negative days value counts back.
                    dateCal.add(Calendar.DATE, Integer.parseInt(days));
                    dateCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                    dateCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
                    dateCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));

                    scheduleDate = dateCal.getTime();
                }

                long alarmMillis = scheduleDate.getTime() - now.getTime();

                // A time already past is clamped to zero delay, so the alarm fires at once rather
                // than being dropped. With days "0" in the example above, 08:30:00 today is
                // already past and fires immediately.
                if (alarmMillis < 0)
                {
                    alarmMillis = 0;
                }

                AlarmManager alarmMan = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(INTENT_ACTION_CREATE_ALARM);
                intent.putExtra("com.zentedor.ape.extra.programid", pid);
                intent.putExtra("com.zentedor.ape.extra.alarmid", id);

                // FLAG_UPDATE_CURRENT lets a repeat call with the same pid and id reuse the
                // PendingIntent, and setting an alarm with an equal PendingIntent replaces the
                // earlier alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        app,
                        makeRequestCode(pid, id),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Up to Android 5.1 plain set is used; from Android 6.0 on, setAndAllowWhileIdle
                // lets the alarm fire even while the device is idle in Doze.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                    alarmMan.set(AlarmManager.RTC_WAKEUP, now.getTime() + alarmMillis, pendingIntent);
                }
                else
                {
                    alarmMan.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now.getTime() + alarmMillis, pendingIntent);
                }
            }
            catch (Exception e)
            {
                // Any failure above, including a malformed date, time or days value, removes the
                // program's state machine and its stored copy.
                pm.removeProgram(pid);
            }
        }
    }
}
