/*
 * Sends one fixed raw OEM RIL request to the modem through the default phone and reports its reply
 * through OemCommandCompleteCallback. Each request carries a message with what code 100, and its
 * delivery to mMsgHandler triggers onCompleted.
 */
package com.motorola.fastdormancy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

public class OemRequestSender
{
    private static final String TAG = "FastDormancy";
    private OemCommandCompleteCallback mListener = null;
    /**
     * The same fixed bytes are sent unchanged on every request.
     */
    private static final byte[] payload = {
            0x02, 0x05, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00
    };

    private Handler mMsgHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 100:
                    if (mListener != null)
                        mListener.onCompleted();
                    break;
                default:
                    break;
            }
        }
    };

    public interface OemCommandCompleteCallback
    {
        void onCompleted();
    }

    OemRequestSender(OemCommandCompleteCallback listener)
    {
        mListener = listener;
    }

    private Phone getPhone()
    {
        Phone myPhone = null;
        try
        {
            // A RuntimeException here is logged and yields null.
            myPhone = PhoneFactory.getDefaultPhone();
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "Runtime error.");
        }
        return myPhone;
    }

    public void sendFastDormancyRequest()
    {
        if (mMsgHandler == null)
        {
            Log.e(TAG, "Message Handler is not allocated.");
        }
        else
        {
            Message msg = mMsgHandler.obtainMessage(100);
            if (msg != null)
            {
                Phone phone = getPhone();
                // With no phone, nothing is sent and onCompleted never runs, so the caller's timed
                // wake lock simply expires.
                if (phone != null)
                {
                    // msg is the response message for this request; its what code routes the reply
                    // to handleMessage.
                    phone.invokeOemRilRequestRaw(payload, msg);
                }
            }
        }
    }
}
