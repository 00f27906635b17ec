/*
 * Maps a numeric device code to the product's display name through DeviceModel.fromCode. Unknown
 * codes and models without a case yield an empty string, and several models share one name. Only
 * XIAO_MAN depends on runtime state, reading the context that SDKHelper.setContext supplies.
 */
package com.solvifen.swiss.sdk.product;

import com.solvifen.swiss.common.util.LocaleUtils;
import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.DeviceModel;

public class ProductNames {
    public static String getProductName(int code) {
        DeviceModel model = DeviceModel.fromCode(code);
        if (model == null) return "";

        String name = "";
        switch (model) {
            case ALAYA_SILVER:
                name = "Northwind ALAYA";
                break;
            case ALAYA_PRO:
                name = "Northwind ALAYA Pro";
                break;
            case S_MIC:
                name = "Northwind SMIC";
                break;
            case K_MIC:
            // K_MIC falls through, so both models show the same name.
            case K_SOLO:
                name = "Northwind SOLO";
                break;
            case MI_SOLO:
                name = "示例K歌";
                break;
            case XIAO_MAN:
                // Picks the Chinese name when the SDKHelper context reports a Chinese locale,
                // otherwise the English one.
                name = LocaleUtils.isChineseLocale(SDKHelper.getContext()) ? "法布坎美音W800K" : "Fabrikam Karaoke W800K";
                break;
            case BZ_SET:
                name = "ARENA";
                break;
            case M_MIKE:
                name = "SmartMike+";
                break;
            case DIVINA:
                name = "AudioWow";
                break;
            case M_MIKE_SLV:
            case UAT_SILVER:
            case HBM_SILVER:
                name = "SmartMikeSilver";
                break;
            case M_MIKE_SLV_1:
                name = "Tailspin SmartMic";
                break;
            case M_MIKE_SLV_2:
                name = "Litware-BTW";
                break;
            default:
                break;
        }
        return name;
    }
}
