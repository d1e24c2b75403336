/*
 * Stand-in for a device: the radio behind the old telephony Phone, which today's SDK lacks. It is
 * not the real phone. It logs the raw OEM request it gets and answers at once with the response
 * message, as the radio does when the request completes.
 */
package com.android.internal.telephony;

import android.os.Message;
import android.util.Log;

import java.util.Arrays;

public class Phone
{
    private static final String TAG = "PhoneStandIn";

    public void invokeOemRilRequestRaw(byte[] data, Message response)
    {
        Log.d(TAG, "invokeOemRilRequestRaw " + Arrays.toString(data));
        response.sendToTarget();
    }
}
