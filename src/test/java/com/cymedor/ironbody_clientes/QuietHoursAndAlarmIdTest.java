/*
 * Covers the quiet-hours rules in DateRules and the choice of alarm id in AlarmIds. With no stored
 * hours, the window runs from 22 to 7 across midnight; with stored hours it uses those. The start
 * is inclusive and the end exclusive. A deferred time lands on the end hour of the same or the
 * next day, compared through MainActivity.computeTriggerMillis.
 */
package com.cymedor.ironbody_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AlarmIds;
import unnamed.DateRules;

@RunWith(RobolectricTestRunner.class)
public class QuietHoursAndAlarmIdTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the hour and minute are fixed; the date, seconds and milliseconds stay those of the
     * current moment.
     */
    private static Calendar at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    @Test
    public void quietHoursHoldFromTheStartUntilBeforeTheEnd() {
        // These are the default bounds: 21:59 is outside, 22:00 and 06:59 are inside, and 07:00 is
        // outside again.
        assertFalse(DateRules.shouldDefer(context, at(21, 59)));
        assertTrue(DateRules.shouldDefer(context, at(22, 0)));
        assertTrue(DateRules.shouldDefer(context, at(6, 59)));
        assertFalse(DateRules.shouldDefer(context, at(7, 0)));

        // A same-day window of 13 to 15 is checked the same way, with 15:00 already outside.
        context.getSharedPreferences("ironbody_gobierno_nativo", 0).edit()
                .putInt("hora_silencio_inicio", 13).putInt("hora_silencio_fin", 15).commit();
        assertFalse(DateRules.shouldDefer(context, at(12, 0)));
        assertTrue(DateRules.shouldDefer(context, at(14, 0)));
        assertFalse(DateRules.shouldDefer(context, at(15, 0)));
    }

    @Test
    public void deferredNoticeComesAtTheEndTodayOrTomorrow() {
        // At 3:00 the end, 7:00, is still ahead today (offset 0). At 23:00 it is tomorrow's 7:00
        // (offset 1).
        assertEquals(MainActivity.computeTriggerMillis(0, 7, 0), DateRules.deferredTime(context, at(3, 0)));
        assertEquals(MainActivity.computeTriggerMillis(1, 7, 0), DateRules.deferredTime(context, at(23, 0)));
    }

    @Test
    public void alarmIdReusesTheNoticesAlarmElseTakesTheLowestFree() {
        // The map's keys are alarm ids in use and its values are their routes. An id whose route
        // matches "type:id" is reused, so "anuncio:2" gives 40003. Otherwise the lowest unused id
        // from 40000 is taken; 40001 counts as used despite its null route, so the result is
        // 40002.
        Map<Integer, String> idToRoute = new LinkedHashMap<>();
        idToRoute.put(40000, "aviso:1");
        idToRoute.put(40001, null);
        idToRoute.put(40003, "anuncio:2");
        assertEquals(40003, AlarmIds.alarmIdFor(idToRoute, "anuncio", "2"));
        assertEquals(40002, AlarmIds.alarmIdFor(idToRoute, "aviso", "2"));
    }
}
