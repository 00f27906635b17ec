/*
 * True for language "zh" in any region, checked on the context's first locale, or on the default
 * locale when the context is null.
 */
package com.solvifen.swiss.common.util;

import android.content.Context;

import java.util.Locale;

public class LocaleUtils {
    public static boolean isChineseLocale(Context context) {
        Locale locale = context == null ? Locale.getDefault() : context.getResources().getConfiguration().getLocales().get(0);
        return "zh".equals(locale.getLanguage());
    }
}
