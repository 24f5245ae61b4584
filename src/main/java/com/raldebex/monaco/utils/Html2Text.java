/*
 * Plain-text helpers for feed content: stripCDATA unwraps a CDATA section, and htmlText lets Jsoup
 * drop the markup.
 */
package com.raldebex.monaco.utils;

import org.jsoup.Jsoup;

/**
 * Turns the HTML of feed entries into plain text.
 */
public class Html2Text {

    /** Drops a {@code <![CDATA[ ... ]]>} wrapper; other text comes back as it is. */
    public static String stripCDATA(String text) {
        String trimmed = text.trim();
        if (trimmed.startsWith("<![CDATA[") && trimmed.endsWith("]]>")) {
            // 9 and 3 are the lengths of the opening and closing markers. For "  <![CDATA[Hi]]> "
            // the trimmed copy yields "Hi", while text without both markers comes back untrimmed.
            return trimmed.substring(9, trimmed.length() - 3);
        }
        return text;
    }

    /** The text that the HTML shows, without its tags. */
    public static String htmlText(String html) {
        return Jsoup.parse(html).text();
    }
}
