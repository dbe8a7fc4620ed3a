/*
 * Forwards an alarm broadcast to the program manager as a program id and alarm id. A missing extra
 * reads as 0, and the broadcast is ignored when no AudiencePlus instance or program manager
 * exists.
 */
package com.zentedor.ape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class APProgramAlarmReceiver extends BroadcastReceiver {

    public static final String EXTRA_PROGRAMID = "com.zentedor.ape.extra.programid";

    public static final String EXTRA_ALARMID = "com.zentedor.ape.extra.alarmid";

    @Override
    public void onReceive(Context context, Intent intent) {
        AudiencePlus plus = AudiencePlus.getInstance();
        if (plus != null && plus.programManager != null) {
            int programId = intent.getIntExtra(EXTRA_PROGRAMID, 0);
            int alarmId = intent.getIntExtra(EXTRA_ALARMID, 0);
            plus.programManager.handleAlarm(programId, alarmId);
        }
    }
}
