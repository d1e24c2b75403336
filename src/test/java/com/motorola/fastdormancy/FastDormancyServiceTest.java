/*
 * Drives FastDormancyService through broadcasts and the paused main looper, and checks it from
 * outside. Scheduled polling is read as the time to the looper's next task, wake locks are read
 * from private fields by reflection, and modem requests are counted as Phone log entries. setUp
 * gives every test operator 310260, HSPA and counters of 10. start() must run before any send(),
 * because the service's receiver only exists once it is started.
 */
package com.motorola.fastdormancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FastDormancyServiceTest
{
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private ShadowTelephonyManager telephony;
    private FastDormancyService service;

    @Before
    public void setUp()
    {
        telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("310260");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        // Baseline counts; a tick in which traffic() is not called sees the counters unchanged,
        // which counts as quiet.
        traffic(10);
    }

    /** Creates the service and returns what its onStartCommand returns. */
    private int start(String carrierSetting)
    {
        // With no preference written, the tests expect the default 3000 ms interval.
        if (carrierSetting != null)
        {
            // commit() finishes the write before the service is built below.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("carriersetting", carrierSetting).commit();
        }
        // onStartCommand is called directly rather than through the controller, whose startCommand
        // returns the controller and not the start mode.
        service = Robolectric.buildService(FastDormancyService.class).create().get();
        return service.onStartCommand(new Intent(), 0, 1);
    }

    private void send(Intent intent)
    {
        context.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the paused main looper; idle() runs it and
        // anything posted with no delay, but leaves the clock where it is.
        looper.idle();
    }

    private void network(int type, boolean connected)
    {
        // Both the detailed state and the connected flag follow the connected argument; the
        // subtype is 0 and the network is always reported as available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    private void startPolling()
    {
        // Both steps are needed: screen off without a mobile connection schedules no tick.
        network(ConnectivityManager.TYPE_MOBILE, true);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    /** Milliseconds until the next polling tick, or -1 when none is scheduled. */
    private long nextTick()
    {
        Duration next = looper.getNextScheduledTaskTime();
        // Both times are uptime, so a task due at 103000 with the clock at 100000 gives 3000; a
        // zero duration means the queue holds no delayed task.
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    private void tick()
    {
        // idleFor moves the clock exactly to the next tick and runs it together with anything it
        // posts that falls due by then.
        looper.idleFor(Duration.ofMillis(nextTick()));
    }

    private static void traffic(int packets)
    {
        ShadowTrafficStats.setMobileTxPackets(packets);
        ShadowTrafficStats.setMobileRxPackets(packets);
    }

    private boolean held(String lock)
    {
        // The argument must match the service's private field name exactly.
        return ((PowerManager.WakeLock)ReflectionHelpers.getField(service, lock)).isHeld();
    }

    /** The requests that reached the stand-in modem. */
    private int requests()
    {
        // The Phone class logs once under this tag for each invokeOemRilRequestRaw call.
        return ShadowLog.getLogsForTag("PhoneStandIn").size();
    }

    @Test
    public void startRegistersOnceAndStaysSticky()
    {
        assertEquals(Service.START_STICKY, start(null));
        // A second start with id 2 must not register again; a single receiver covers all three
        // actions.
        service.onStartCommand(new Intent(), 0, 2);
        assertEquals(1, shadowOf(context).getRegisteredReceivers().size());
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                ConnectivityManager.CONNECTIVITY_ACTION})
        {
            assertTrue(action, shadowOf(context).hasReceiverForIntent(new Intent(action)));
        }
    }

    @Test
    public void pollingFollowsDeviceState()
    {
        start(null);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(-1, nextTick());
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(3000, nextTick());
        assertTrue(held("mWakeLock"));

        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(-1, nextTick());
        assertFalse(held("mWakeLock"));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(3000, nextTick());

        // The test expects a connected TYPE_MOBILE_DUN to stop polling and a disconnected
        // TYPE_MOBILE_HIPRI to resume it; only a TYPE_MOBILE disconnect ends polling and releases
        // the wake lock.
        network(ConnectivityManager.TYPE_MOBILE_DUN, true);
        assertEquals(-1, nextTick());
        assertFalse(held("mWakeLock"));
        network(ConnectivityManager.TYPE_MOBILE_HIPRI, false);
        assertEquals(3000, nextTick());

        network(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(-1, nextTick());
        assertFalse(held("mWakeLock"));
    }

    @Test
    public void pollIntervalFollowsOperator()
    {
        // Entries are dot-separated with the interval last: operator 310260 matches 310.260 and
        // gives 7000. 26201 matches no entry, so the 0.0 entry gives 4000, but only from the tick
        // after the operator change.
        start("0.0.4000,310.260.7000");
        startPolling();
        assertEquals(7000, nextTick());
        telephony.setNetworkOperator("26201");
        tick();
        assertEquals(4000, nextTick());
    }

    @Test
    public void quietTickAfterBusyOneSendsRequest()
    {
        start(null);
        startPolling();
        assertEquals(0, requests());
        // Runs only the first tick; the reply that Phone posts with sendToTarget stays queued, so
        // nothing releases the action lock yet.
        looper.runOneTask();
        assertEquals(1, requests());
        assertTrue(held("mActionLock"));
        // Without the modem's answer, the action timeout (1000 ms) ends the lock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        assertFalse(held("mActionLock"));
    }

    @Test
    public void modemAnswerReleasesActionLock()
    {
        start(null);
        startPolling();
        // Unlike runOneTask, idleFor also runs the queued reply, which releases the action lock.
        tick();
        assertEquals(1, requests());
        assertFalse(held("mActionLock"));
    }

    @Test
    public void destroyStopsPollingAndUnregisters()
    {
        start(null);
        startPolling();
        service.onDestroy();
        assertEquals(-1, nextTick());
        assertFalse(held("mWakeLock"));
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
        // After destroy the receiver is gone, so these broadcasts no longer start polling.
        startPolling();
        assertEquals(-1, nextTick());
    }

    @Test
    public void unusableSettingsAreNotSticky()
    {
        ShadowSystemProperties.override("com.motorola.debug.fddisable", "true");
        // The fddisable property alone makes the start not sticky.
        assertEquals(Service.START_NOT_STICKY, start(null));
        ShadowSystemProperties.override("com.motorola.debug.fddisable", "false");
        // Neither entry has three parts, so no usable entry remains; neither rejected start
        // registers a receiver.
        assertEquals(Service.START_NOT_STICKY, start("310.260,0.0"));
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void malformedEntryIsSkipped()
    {
        // The two-part entry is skipped and the next one is still used; this setting has no 0.0
        // default entry.
        assertEquals(Service.START_STICKY, start("310.260,310.260.7000"));
        startPolling();
        assertEquals(7000, nextTick());
    }

    @Test
    public void intervalPropertyReplacesOperatorIntervalsButNotDefault()
    {
        // The property replaces the 7000 matched for 310.260 with 2000, yet 26201 still falls back
        // to the 4000 from 0.0.
        ShadowSystemProperties.override("com.motorola.debug.fdinterval", "2000");
        start("0.0.4000,310.260.7000");
        startPolling();
        assertEquals(2000, nextTick());
        telephony.setNetworkOperator("26201");
        tick();
        assertEquals(4000, nextTick());
    }

    @Test
    public void outOfRangeIntervalKeepsDefaultAndZeroEndsPolling()
    {
        // 100001 is rejected, so 310260 falls back to 4000; after the operator change, 26201
        // matches 262.01, whose interval of 0 stops polling and releases the wake lock.
        start("0.0.4000,310.260.100001,262.01.0");
        startPolling();
        assertEquals(4000, nextTick());
        telephony.setNetworkOperator("26201");
        tick();
        assertEquals(-1, nextTick());
        assertFalse(held("mWakeLock"));
    }

    @Test
    public void noRequestDuringCallOrOutsideUmts()
    {
        start(null);
        startPolling();
        // Polling start counts as busy, so this first tick would be quiet after busy, yet an
        // off-hook call keeps the request back.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tick();
        assertEquals(0, requests());

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The counters move, so this tick is busy; the LTE tick after it is quiet but is outside
        // UMTS.
        traffic(20);
        tick();
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tick();
        assertEquals(0, requests());

        // After a restart, the first tick counts as busy again and the next quiet one sends.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(0, requests());
        tick();
        assertEquals(1, requests());
    }
}
