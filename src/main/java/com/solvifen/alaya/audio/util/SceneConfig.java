/*
 * Holds string keys for stored scene selections, tags that tell local devices from Bluetooth ones,
 * and the enum of recording scene kinds; there is no behavior here.
 */
package com.solvifen.alaya.audio.util;

public class SceneConfig {
    public static final String SCENE_LIST_KEY = "ALAYA_SCENE_LIST";

    public static final String LOCAL_DEVICE_TYPE = "LOCAL_DEVICE";
    public static final String BLUETOOTH_DEVICE_TYPE = "BLUETOTH_DEVICE";

    public static final String SCENE_SMIC_KEY = "alaya_set_scene_selection_smic";
    public static final String SCENE_PRO_KEY = "alaya_set_scene_selection_pro";
    public static final String SCENE_SILVER_KEY = "alaya_set_scene_selection_silver";
    public static final String SCENE_M_MIKE_KEY = "alaya_set_scene_selection_m_mike";

    /**
     * ordinal() and values() follow declaration order, so inserting a constant shifts the ordinals
     * of those after it.
     */
    public static enum SceneType {
        CHAT,
        INSTRUMENT,
        SING,
        OUTDOOR,
        INTERVIEW,
        ASMR,
        STUDIO
    }
}
