/*
 * Responds to boot, app-update, clock-change and time-zone-change broadcasts by walking every
 * alarm returned by AppUtils.loadScheduledAlarms. Each alarm is removed from the
 * ironbody_alarmas_programadas preferences, rescheduled through AppUtils.scheduleAlarm, or shown
 * at once through AlarmNotifier.show. Notification channels are ensured before any alarm is
 * handled.
 */
package com.cymedor.ironbody_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import unnamed.AlarmData;
import unnamed.AlarmNotifier;
import unnamed.AppUtils;
import unnamed.NotificationHelper;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast with no action is ignored.
        if (action == null) {
            return;
        }
        // Only these four actions go on; any other action returns without touching stored alarms.
        if (!action.equals("android.intent.action.BOOT_COMPLETED")) {
            if (!action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                if (!action.equals("android.intent.action.TIME_SET")) {
                    if (!action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                        return;
                    }
                }
            }
        }
        NotificationHelper.ensureChannels(context);
        // Today and now are read once, so every alarm in the loop is judged against the same
        // instant.
        Calendar today = Calendar.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList<AlarmData> alarms = AppUtils.loadScheduledAlarms(context);
        int size = alarms.size();
        int i = 0;
        while (i < size) {
            AlarmData alarmData = alarms.get(i);
            i++;
            String key = alarmData.key;
            int alarmId = alarmData.id;
            // An alarm whose key was already fired is dropped instead of rescheduled
            boolean alreadyFired;
            // A null or empty key is never treated as fired, so such alarms always reach the time
            // check.
            if (key == null || key.length() == 0) {
                alreadyFired = false;
            } else {
                // The fired-key set is read again for each alarm; a missing set counts as empty.
                Set<String> firedKeys = context.getSharedPreferences("ironbody_avisos_disparados", Context.MODE_PRIVATE).getStringSet("llaves_disparadas", Collections.emptySet());
                if (firedKeys == null) {
                    firedKeys = Collections.emptySet();
                }
                alreadyFired = firedKeys.contains(key);
            }
            if (alreadyFired) {
                // Removes the stored entry for this alarm, for example alarma_42 for id 42.
                context.getSharedPreferences("ironbody_alarmas_programadas", Context.MODE_PRIVATE).edit().remove("alarma_" + alarmId).apply();
            } else {
                long triggerMillis = alarmData.triggerMillis;
                // Only a strictly future time is rescheduled; a trigger equal to now counts as
                // missed.
                if (triggerMillis > currentTimeMillis) {
                    AppUtils.scheduleAlarm(context, alarmData.id, triggerMillis, alarmData.title, alarmData.body, alarmData.key, alarmData.notifId, alarmData.channel, alarmData.route);
                } else {
                    // Missed alarms are shown only if they were due today
                    Calendar triggerDay = Calendar.getInstance();
                    triggerDay.setTimeInMillis(triggerMillis);
                    // Both year and day of year must match, so a trigger at 08:00 today seen at
                    // 10:00 is shown, while yesterday 23:59 or the same day last year is removed.
                    if (triggerDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                        if (triggerDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                            AlarmNotifier.show(context, alarmData);
                        } else {
                            context.getSharedPreferences("ironbody_alarmas_programadas", Context.MODE_PRIVATE).edit().remove("alarma_" + alarmId).apply();
                        }
                    } else {
                        context.getSharedPreferences("ironbody_alarmas_programadas", Context.MODE_PRIVATE).edit().remove("alarma_" + alarmId).apply();
                    }
                }
            }
        }
    }
}
