/*
 * Helpers around Android broadcasts and bit fields. sendConnectBroadcast sends the SDK serial
 * under "swiss_intent_key" and getIntentKey reads it back. The pack methods merge BitField values
 * into one byte-sized int.
 */
package com.solvifen.swiss.sdk.util;

import android.content.Context;
import android.content.Intent;

import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.core.command.BitField;

public class BroadcastUtils {
    public static void sendConnectBroadcast() {
        Intent intent = new Intent("action_swiss_other_app_connect");
        intent.putExtra("swiss_intent_key", SDKHelper.getSerialNumber());
        Context context = SDKHelper.getContext();
        context.sendBroadcast(intent);
    }
    public static int packBits2(BitField a, BitField b) {
        // Both values are ORed without shifting, so their bits overlap: a=1, b=2 gives 3, and a=3,
        // b=1 also gives 3.
        return (b.getValue() & 0xff) | (a.getValue() & 0xff);
    }

    public static int packBits4(BitField a, BitField b, BitField c, BitField d) {
        // Places d in bits 6–7, c in 4–5, b in 2–3 and a in 0–1, e.g. a=1, b=2, c=0, d=3 gives 201
        // (0xC9); values above 3 spill into the next field.
        return (d.getValue() << 6 & 0xff) | (c.getValue() << 4 & 0xff) | (b.getValue() << 2 & 0xff) | (a.getValue() & 0xff);
    }

    public static String getIntentKey(Intent intent){
        // A null intent gives "", while an intent without the extra gives null from
        // getStringExtra.
        if (intent == null)return "";
        return intent.getStringExtra("swiss_intent_key");
    }
}
