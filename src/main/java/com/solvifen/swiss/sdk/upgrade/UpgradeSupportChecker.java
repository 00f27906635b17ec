/*
 * Keeps the connected device name for each of two slots and compares it with fixed name lists to
 * gate firmware upgrades and specific command codes. DeviceController asks isDfuUnsupported before
 * starting an upload and isFeatureUnsupported before each command. setDeviceName must have run for
 * a slot before its name can match any list.
 */
package com.solvifen.swiss.sdk.upgrade;

import com.solvifen.swiss.dsp.log.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeSupportChecker {
    private static UpgradeSupportChecker instance = new UpgradeSupportChecker();

    /**
     * Indexed by slot, so only 0 and 1 are valid. An unset slot holds null, which matches no list.
     */
    private String[] deviceNames = new String[2];

    private static Map<Integer, List<String>> featureDeviceNames = new HashMap<>(10);

    private static List<String> dfuUnsupportedNames = new ArrayList<>(4);

    private static List<String> specialDeviceNames = new ArrayList<>(15);

    static {
        dfuUnsupportedNames.addAll(Arrays.asList(
                "小米K歌", "SmartMike+",
                "AudioWow", "SmartMikeSilver", "Saramonic-BTW"
        ));

        // Command codes with no entry in this map are never gated.
        featureDeviceNames.put(16,
                Arrays.asList("Sabine SMIC", "Sabine SOLO", "小米K歌", "漫步者美音W800K", "Edifier Karaoke W800K", "AudioWow"));
        featureDeviceNames.put(100,
                Arrays.asList("Sabine SOLO", "小米K歌", "漫步者美音W800K", "Edifier Karaoke W800K", "AudioWow"));
        featureDeviceNames.put(101,
                Arrays.asList("Sabine SOLO", "小米K歌", "漫步者美音W800K", "Edifier Karaoke W800K", "AudioWow"));
        featureDeviceNames.put(26,
                Arrays.asList("Sabine SOLO", "小米K歌", "漫步者美音W800K", "Edifier Karaoke W800K", "AudioWow"));

        specialDeviceNames.addAll(Arrays.asList("Sabine ALAYA", "Sabine ALAYA Pro", "Sabine SMIC",
                "Sabine SOLO", "小米K歌", "Edifier Karaoke W800K",
                "漫步者美音W800K", "AudioWow", "ARENA", "SmartMikeSilver", "Hohem SmartMic"));
    }

    private UpgradeSupportChecker() {

    }

    public static UpgradeSupportChecker getInstance() {
        return instance;
    }

    public void setDeviceName(String deviceName, int pos) {
        deviceNames[pos] = deviceName;
    }

    protected boolean isDfuUnsupported(int pos) {
        // True when the slot's name is absent from the list, including a null name, so only the
        // listed names can start an upgrade.
        boolean is = dfuUnsupportedNames != null && !dfuUnsupportedNames.isEmpty() && !dfuUnsupportedNames.contains(deviceNames[pos]);
        if (is) {
            Logger2.i("the device does not support DfuUpgrade !");
        }
        return is;
    }

    protected boolean isFeatureUnsupported(final int features, int pos) {
        // Gates only codes that have an entry: code 99 always passes, while code 100 is blocked
        // unless the slot's name is in its list.
        boolean is = featureDeviceNames != null && !featureDeviceNames.isEmpty()
                && featureDeviceNames.containsKey(features)
                && !featureDeviceNames.get(features).contains(deviceNames[pos]);
        if (is) {
            Logger2.i("the device does not support !");
        }
        return is;
    }

    public boolean isSpecialDevice(int pos) {
        return specialDeviceNames != null && !specialDeviceNames.isEmpty()
                && specialDeviceNames.contains(deviceNames[pos]);
    }

}
