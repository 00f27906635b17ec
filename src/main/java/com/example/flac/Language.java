/*
 * Lists four language codes; getLabel returns the constant's name, and getApiKey gives cmn_hans_cn
 * its own key and every other constant the en_us key.
 */
package com.example.flac;

public enum Language {

    en_us,
    cmn_hans_cn,
    cmn_hans_tw,
    cmn_hans_hk;

    public String getLabel(){
        return this.toString();
    }

    public String getApiKey(){
        switch (this) {
            case en_us:
                return "YOUR_APP_KEY_EN";

            case cmn_hans_cn:
                return "YOUR_APP_KEY_CN";
            default:
                return "YOUR_APP_KEY_EN";
        }
    }
}
