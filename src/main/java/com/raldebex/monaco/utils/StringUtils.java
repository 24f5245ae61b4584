/*
 * Two string helpers: entity decoding through Jsoup, and a null check for app settings that names
 * the missing setting.
 */
package com.raldebex.monaco.utils;

import android.content.Context;

import com.raldebex.monaco.R;

import org.jsoup.parser.Parser;

public class StringUtils {

    /** Turns HTML entities such as {@code &amp;eacute;} into their characters. */
    public static String unescapeHTML(String text) {
        // false decodes the text as ordinary content rather than as an attribute value.
        return Parser.unescapeEntities(text, false);
    }

    /** Throws when a setting the app needs is not set; the message names the setting. */
    public static void checkNotNull(Context context, Object reference, String name) {
        if (reference == null) {
            // The name fills the placeholder of the error_config string resource.
            throw new NullPointerException(context.getString(R.string.error_config, name));
        }
    }
}
