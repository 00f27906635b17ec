package com.torbelio.subtitle;

/**
 * Languages offered for speech recognition, as "code:label". The three tables list the same
 * languages in the same order, labelled for the UI locale; the picker's row index selects the entry.
 */
public class LanguageOptions {

    public static final String[] ZH_CN = {
            "cmn_hans_cn:普通话（中国大陆）",
            "cmn_hans_tw:普通话（台湾）",
            "cmn_hans_hk:普通话（香港）",
            "en_us:英语（美国）"};

    public static final String[] ZH_TW = {
            "cmn_hans_cn:普通話（中國大陸）",
            "cmn_hans_tw:國語（台灣）",
            "cmn_hans_hk:普通話（香港）",
            "en_us:英語（美國）"};

    public static final String[] EN_US = {
            "cmn_hans_cn:Mandarin (Mainland China)",
            "cmn_hans_tw:Mandarin (Taiwan)",
            "cmn_hans_hk:Mandarin (Hong Kong)",
            "en_us:English (US)"};
}
