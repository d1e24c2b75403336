/*
 * Runs a background service that, while mobile data is connected and the screen is off, polls the
 * mobile packet counters at an operator-specific interval and asks the modem to go dormant when no
 * packets moved between two polls. The broadcast receiver keeps the screen, mobile and DUN/HIPRI
 * flags up to date. tryStartPolling and tryStopPolling start or end the self-reposting mPolling
 * runnable on mHandler. One partial wake lock is held across polls while traffic is seen, and a
 * second covers each dormancy request until OemRequestSender reports completion through
 * onCompleted. readSettings must succeed in onStartCommand before any of this is wired up;
 * otherwise the service returns START_NOT_STICKY.
 */
package com.motorola.fastdormancy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.StringTokenizer;

public class FastDormancyService extends Service implements
        OemRequestSender.OemCommandCompleteCallback
{
    private static final String TAG = "FastDormancy";
    /**
     * System property keys read on every onStartCommand; a true disable value makes readSettings
     * fail, so no receiver or wake locks are created.
     */
    private static final String DISABLE_KEY = "com.motorola.debug.fddisable";
    private static final String DEBUG_KEY = "com.motorola.debug.fddebug";
    private static final String DORMANCY_ACTION_TIMEOUT = "com.motorola.debug.fdaction";
    private static final String FD_POLL_INTERVAL = "com.motorola.debug.fdinterval";

    private OemRequestSender mSender = null;
    /**
     * Set while a DUN or HIPRI mobile connection is up; polling stays off until it drops.
     */
    private boolean mDunOrHipriConnected = false;
    private boolean mRegistered = false;
    /**
     * Assumed on at start, so polling waits for the first SCREEN_OFF broadcast.
     */
    private boolean mIsScreenOn = true;
    private boolean mConnected = false;
    /**
     * Keeps mPolling from being started twice; only tryStartPolling sets it and only
     * tryStopPolling clears it.
     */
    private boolean mPollRunning = false;
    /**
     * Held while the last poll saw traffic. shouldDoFastDormancy requires it to be held, so a
     * request goes out only on the first quiet poll after an active one.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Acquired with a timeout of mDormancyActionTimeout ms while a dormancy request is
     * outstanding, and released early by onCompleted.
     */
    private PowerManager.WakeLock mActionLock;
    /**
     * Static, so a debug value read by one service instance stays set for later instances in the
     * same process.
     */
    private static boolean DEBUG = false;
    private boolean mDisabled = false;
    /**
     * Milliseconds; comes from resources with a fallback of 1000, then the fdaction property can
     * override it.
     */
    private int mDormancyActionTimeout;
    private Handler mHandler = new Handler();
    /**
     * -1 means no baseline yet; see checkActivity.
     */
    private long mTxPkts = -1;
    private long mRxPkts = -1;
    /**
     * Parallel arrays filled by readSettings: the operator key at index i goes with the interval
     * string at index i.
     */
    private String[] mMccMnc = null;
    private String[] mFdPollInterval = null;
    /**
     * Milliseconds used when the current operator has no entry; a "0.0.x" carrier entry replaces
     * it.
     */
    private int mDefaultInterval = 3000;

    public FastDormancyService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Sticky only when the settings are valid, so a disabled or unconfigured service is not
        // restarted.
        int nReturn = START_STICKY;
        if (readSettings())
        {
            // onStartCommand can run many times; this flag keeps the wake locks and the receiver
            // from being created twice.
            if (!mRegistered)
            {
                PowerManager pw = (PowerManager)getSystemService(Context.POWER_SERVICE);
                mWakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "FDCompleteTime");
                mActionLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "FDRILCommandTime");
                // Not reference counted, so a single release frees each lock however many acquires
                // came before it.
                mWakeLock.setReferenceCounted(false);
                mActionLock.setReferenceCounted(false);
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(mIntentReceiver, filter);
                mRegistered = true;
            }
            if (null == mSender)
                mSender = new OemRequestSender(this);
        }
        else
        {
            nReturn = START_NOT_STICKY;
        }
        return nReturn;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mRegistered)
        {
            // Ends the polling chain and releases the data-active wake lock.
            tryStopPolling();
            unregisterReceiver(mIntentReceiver);
            mRegistered = false;
        }
        mSender = null;
    }

    /**
     * Updates the connection and screen flags and then calls a try method. The try methods weigh
     * all the flags together, so one event alone does not decide whether polling runs.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "BCAST " + intent);
                }
                final String action = intent.getAction();
                if (action != null)
                {
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                    {
                        NetworkInfo networkInfo = intent
                                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        // Only the plain mobile network drives mConnected.
                        if (networkInfo != null
                                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                        {
                            if (networkInfo.isConnected())
                            {
                                mConnected = true;
                                tryStartPolling();
                            }
                            else
                            {
                                mConnected = false;
                                tryStopPolling();
                            }
                        }
                        else if (networkInfo != null
                                && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI))
                        {
                            // A DUN or HIPRI connection pauses polling while it is up and lets it
                            // resume once it disconnects.
                            if (networkInfo.isConnected())
                            {
                                if (DEBUG)
                                {
                                    Log.d(TAG,
                                            "TYPE DUN or HIPRI connected - stop polling");
                                }
                                mDunOrHipriConnected = true;
                                tryStopPolling();
                            }
                            else
                            {
                                if (DEBUG)
                                {
                                    Log.d(TAG,
                                            "TYPE DUN or HIPRI disconnected - restart polling");
                                }
                                mDunOrHipriConnected = false;
                                tryStartPolling();
                            }
                        }
                    }
                    else if (action.equals(Intent.ACTION_SCREEN_ON))
                    {
                        // Polling only runs with the screen off.
                        mIsScreenOn = true;
                        tryStopPolling();
                    }
                    else if (action.equals(Intent.ACTION_SCREEN_OFF))
                    {
                        mIsScreenOn = false;
                        tryStartPolling();
                    }
                }
            }
        }
    };

    private void tryStartPolling()
    {
        // All four conditions must hold. For example, SCREEN_OFF with mobile connected and no
        // DUN/HIPRI starts the chain, but a repeated SCREEN_OFF does nothing because mPollRunning
        // is already set.
        if (mConnected && !mIsScreenOn && !mPollRunning && !mDunOrHipriConnected)
        {
            mPollRunning = true;
            // Clears the packet baseline so the first poll counts as activity and acquires the
            // data-active lock.
            initStats();
            // Runs the first poll at once on this thread; it then reposts itself through mHandler.
            mPolling.run();
        }
    }

    private void tryStopPolling()
    {
        if (mPollRunning)
        {
            mHandler.removeCallbacks(mPolling);
            mPollRunning = false;
        }
        // Reached only after onStartCommand has created the locks, because the receiver and
        // onDestroy call this only once registration has happened.
        if (mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }

    private void sendDormancyRequest()
    {
        if (mSender != null)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Sending RIL FD command");
            }
            // The timed acquire keeps the CPU awake until onCompleted releases the lock or the
            // timeout passes, for example 1000 ms with the fallback value.
            mActionLock.acquire(mDormancyActionTimeout);
            mSender.sendFastDormancyRequest();
        }
    }

    /**
     * Called from OemRequestSender's handler when the request's reply message arrives.
     */
    public void onCompleted()
    {
        if (DEBUG)
        {
            Log.d(TAG, "FD command completed");
        }
        // The timed lock may already have expired, hence the check.
        if (mActionLock.isHeld())
        {
            mActionLock.release();
        }
    }

    /**
     * Returns true only when the feature is not disabled and at least one carrier entry has
     * exactly three tokens. The fdaction property is read after the resource so that it can
     * override it.
     */
    private boolean readSettings()
    {
        // Passing the current value as the default keeps the previous state when the property is
        // absent.
        mDisabled = SystemProperties.getBoolean(DISABLE_KEY, mDisabled);
        if (mDisabled)
        {
            Log.w(TAG, "FastDormancy Feature is disabled.");
            return false;
        }
        try
        {
            mDormancyActionTimeout = getResources().getInteger(
                    R.integer.dormancy_action_timeout);
        }
        catch (Resources.NotFoundException e)
        {
            Log.w(TAG,
                    "Failed to load Dormancy Action Timeout for Fast Dormancy feature");
            mDormancyActionTimeout = 1000;
        }

        String carrierSetting = null;
        try
        {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // A stored preference wins over the resource default. The resource string is fetched
            // first as the default argument, so a missing resource fails even when the preference
            // exists.
            carrierSetting = pref.getString("carriersetting",
                    getResources().getString(R.string.carriersetting));
        }
        catch (Resources.NotFoundException e)
        {
            Log.e(TAG, "Failed to load carrier setting for Fast Dormancy feature");
            return false;
        }

        DEBUG = SystemProperties.getBoolean(DEBUG_KEY, DEBUG);
        mDormancyActionTimeout = SystemProperties.getInt(DORMANCY_ACTION_TIMEOUT,
                mDormancyActionTimeout);

        /*
         * Read dynamic properties here so that properties can be overridden for
         * debugging.
         */
        int intervalOverride = SystemProperties.getInt(FD_POLL_INTERVAL, 0);

        boolean validSettings = false;

        if (carrierSetting != null)
        {
            // The setting is a comma-separated list of entries with three dot-separated tokens
            // each. The first two tokens are joined into the operator key and the third is the
            // interval in ms. "310.260.5000" gives key "310260" and interval "5000", and
            // "0.0.4000" gives key "00" and sets mDefaultInterval to 4000.
            StringTokenizer st = new StringTokenizer(carrierSetting, ",");

            // Both arrays are sized by the number of comma entries, so a malformed entry leaves
            // null slots at its index.
            int size = st.countTokens();
            mMccMnc = new String[size];
            mFdPollInterval = new String[size];

            int intervalIndex = 0;
            while (st.hasMoreTokens())
            {
                String entry = st.nextToken();

                StringTokenizer stsub = new StringTokenizer(entry, ".");
                if (stsub.countTokens() == 3)
                {
                    mMccMnc[intervalIndex] = stsub.nextToken() + stsub.nextToken();
                    Log.d(TAG, "mccMnc[" + intervalIndex + "]="
                            + mMccMnc[intervalIndex]);

                    String val = stsub.nextToken();
                    if ("00".equals(mMccMnc[intervalIndex]))
                    {
                        // Integer.parseInt throws NumberFormatException on a non-numeric interval,
                        // and nothing here catches it.
                        mDefaultInterval = Integer.parseInt(val);
                        Log.d(TAG, "mDefaultInterval=" + mDefaultInterval);
                    }

                    // A positive fdinterval property replaces every per-operator interval, but not
                    // mDefaultInterval.
                    if (intervalOverride > 0)
                    {
                        mFdPollInterval[intervalIndex] = Integer
                                .toString(intervalOverride);
                    }
                    else
                    {
                        mFdPollInterval[intervalIndex] = val;
                    }
                    Log.d(TAG, "fdPollInterval[" + intervalIndex + "]="
                            + mFdPollInterval[intervalIndex]);

                    // One well-formed entry is enough for the settings to count as valid.
                    validSettings = true;
                }

                // Advances for malformed entries too, which keeps both arrays aligned with entry
                // position.
                intervalIndex++;
            }
        }

        return validSettings;
    }

    /*
     * Check the current call state and network type before sending a fast
     * dormancy command.
     */
    private boolean shouldDoFastDormancy()
    {
        // Requires the screen off and the data-active lock still held from the previous poll, then
        // checks the call state and the network type.
        boolean enableFD = false;
        // Trigger Data Dormancy only at screen off and data active.
        if (!mIsScreenOn && mWakeLock.isHeld())
        {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
            {
                // A ringing or active call blocks the request.
                if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                {
                    if (DEBUG)
                    {
                        Log.d(TAG, "Disable FD call state is not idle");
                    }

                    return enableFD;
                }

                int networkType = telephonyManager.getNetworkType();
                // Only UMTS and the HSPA-family types qualify; any other type, for example LTE,
                // returns false.
                switch (networkType)
                {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        enableFD = true;
                        break;
                    default:
                        if (DEBUG)
                        {
                            Log.d(TAG, "Disable FD network type is " + networkType);
                        }
                        break;
                }
            }
            else
            {
                // Without a TelephonyManager, the call and network checks are skipped and the
                // request goes ahead.
                enableFD = true;
            }

        }
        return enableFD;
    }

    /*
     * Get polling interval based on current operator.
     */
    private int getPollInterval()
    {
        int interval = 0;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is compared as-is with the joined keys, for example "310260".
        String curOperator = telephonyManager.getNetworkOperator();
        if (DEBUG)
        {
            Log.d(TAG, "Current operator is = " + curOperator);
        }

        // Returns 0 when readSettings never parsed a carrier setting, and a 0 interval ends
        // polling.
        if (mMccMnc == null)
        {
            return interval;
        }

        // Example: keys ["310260","00"] with intervals ["5000","4000"] and default 4000. Operator
        // "310260" stops at index 0 and gives 5000, while operator "23415" runs to index 2 and
        // keeps 4000.
        int index = 0;
        // A linear search stops at the first matching key, so later duplicates are ignored.
        while (index < mMccMnc.length && !TextUtils.equals(curOperator, mMccMnc[index]))
        {
            index++;
        }

        /*
         * matched index is used for polling interval. If no match is found,
         * then only mDefaultInterval is used.
         */
        interval = mDefaultInterval;

        // When nothing matches, index equals the array length and mDefaultInterval is kept.
        if (index < mFdPollInterval.length)
        {
            String operatorInterval = mFdPollInterval[index];
            if (operatorInterval.length() != 0)
            {
                int newInterval = Integer.parseInt(operatorInterval);
                // Values outside 0..100000 ms keep mDefaultInterval. A value of 0 is accepted and
                // ends polling.
                if (newInterval < 0 || newInterval > 100000)
                {
                    /*
                     * Use the default if we got something odd.
                     */
                }
                else
                {
                    interval = newInterval;
                }
            }
        }

        return interval;
    }

    /*
     * Reset the traffic counters so that the first polling after a restart
     * does not compare against stale values.
     */
    private void initStats()
    {
        mTxPkts = -1;
        mRxPkts = -1;
    }

    /*
     * Returns whether there has been any mobile TX or RX traffic since the
     * last polling. The first polling after a reset always counts as activity.
     */
    private boolean checkActivity()
    {
        boolean activity = true;

        // The previous readings are saved before the counters are replaced by the new ones.
        long prevTxPkts = mTxPkts;
        long prevRxPkts = mRxPkts;

        // Unsupported counters read -1, so no baseline ever forms and every poll counts as
        // activity.
        mTxPkts = TrafficStats.getMobileTxPackets();
        mRxPkts = TrafficStats.getMobileRxPackets();

        if (DEBUG)
        {
            Log.d(TAG, "Traffic Count: Tx = " + mTxPkts + " Rx = " + mRxPkts);
        }

        // Traffic in either direction counts. For example, Tx 120 to 120 with Rx 300 to 305 is
        // activity.
        if (prevTxPkts != -1 || prevRxPkts != -1)
        {
            if (mTxPkts == prevTxPkts && mRxPkts == prevRxPkts)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "No Activity since the last polling.");
                }
                activity = false;
            }
        }

        return activity;
    }

    /*
     * Periodic polling for mobile data traffic. If there has been no mobile data
     * traffic since the last polling, and screen is off, dormancy command is
     * sent to modem.
     */
    private Runnable mPolling = new Runnable() {
        public void run()
        {
            // The interval is looked up on every run, so an operator change takes effect at the
            // next poll.
            int interval = getPollInterval();

            // A zero interval ends the chain without reposting and drops the data-active lock.
            if (interval > 0)
            {
                boolean activity = checkActivity();

                // While held, the CPU stays awake through the delay, so polls keep their spacing
                // during traffic.
                if (activity && !mWakeLock.isHeld())
                {
                    mWakeLock.acquire();
                }
                // Checked before the release below so that shouldDoFastDormancy still sees the
                // lock from the last active poll; reversing these steps would never send a
                // request.
                if (!activity && shouldDoFastDormancy())
                {
                    sendDormancyRequest();
                }
                mHandler.postDelayed(this, interval);

                // Trace: poll 1 sees traffic and acquires the lock. Poll 2 is quiet, so it sends
                // the request and releases the lock. Poll 3 is quiet too, but the lock is free, so
                // no further request goes out until traffic returns.
                if (!activity && mWakeLock.isHeld())
                {
                    mWakeLock.release();
                }

                if (DEBUG)
                {
                    Log.d(TAG, "Data Dormancy Polling Interval:" + interval
                            + " in DATA ACTIVE? " + mWakeLock.isHeld());
                }

            }
            else
            {
                if (mWakeLock.isHeld())
                {
                    mWakeLock.release();
                }
            }
        }
    };
}
