package com.lanlarex.common.utils;

import java.util.ArrayList;

public class StringUtils {

    /**
     * Every piece between separators, empty ones kept: "a,,b" gives "a", "", "b" and "" gives one
     * empty piece.
     */
    public static String[] split(String text, String separator) {
        ArrayList<String> pieces = new ArrayList<>();
        int start = 0;
        int pos;
        while (-1 != (pos = text.indexOf(separator, start))) {
            pieces.add(text.substring(start, pos));
            start = pos + separator.length();
        }
        // The piece after the last separator is always added, so "a," gives "a" and "".
        pieces.add(text.substring(start));
        return pieces.toArray(new String[0]);
    }
}
