/*
 * Runs FastDormancyService under Robolectric the way the system would and lets the main looper's
 * clock drive its polling. It sets the operator, an HSPA network type and packet counters, then
 * starts the service. It then reports a connected mobile network and screen off, which together
 * start a 3000 ms polling tick. The counters change once, three ticks pass, and screen on followed
 * by destroy end the run.
 */
package com.motorola.fastdormancy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

/**
 * Starts the service in its host as Android does and plays the radio and the broadcasts around it.
 * It asserts nothing; run it with the service's log printed:
 * mvn -q test -Dtest=FastDormancyExample -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class FastDormancyExample
{
    @Test
    public void run()
    {
        ShadowSystemProperties.override("com.motorola.debug.fddebug", "true");
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // Set before the service starts; the tests expect requests on HSPA and UMTS but none on
        // LTE.
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        ShadowTrafficStats.setMobileTxPackets(10);
        ShadowTrafficStats.setMobileRxPackets(10);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // create() then startCommand(0, 1) calls onCreate and then onStartCommand with flags 0 and
        // start id 1, in the order the system uses.
        ServiceController<FastDormancyService> service = Robolectric
                .buildService(FastDormancyService.class).create().startCommand(0, 1);

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Screen off alone schedules nothing; polling also needs the mobile connection reported.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Delivers both broadcasts and runs whatever they post with no delay, without moving the
        // clock.
        looper.idle();

        // The counters move for one interval, then stand still.
        ShadowTrafficStats.setMobileTxPackets(20);
        // Tick 1 sees the counters moved (Tx 10 to 20, Rx 10 to 30) and tick 2 sees them
        // unchanged, the quiet-after-busy case in which the tests expect a request to reach the
        // Phone.
        ShadowTrafficStats.setMobileRxPackets(30);
        for (int tick = 0; tick < 3; tick++)
        {
            looper.idleFor(Duration.ofMillis(3000));
        }

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        looper.idle();
        service.destroy();
    }
}
