/*
 * Stand-in for a device: hands out the stand-in Phone in place of the old telephony PhoneFactory.
 */
package com.android.internal.telephony;

public class PhoneFactory
{
    public static Phone getDefaultPhone()
    {
        // Makes a new Phone on every call, unlike the real factory's single default phone.
        return new Phone();
    }
}
