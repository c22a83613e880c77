package com.dalmelia.apdemo.util;

/**
 * 解析工具: null-safe reading of values from parsed JSON.
 */
public class Parse {
    private static Parse instance;

    public static synchronized Parse getInstance() {
        if (instance == null) {
            instance = new Parse();
        }
        return instance;
    }

    /** The value as text; "" for null or JSON null. */
    public String isNull(Object value) {
        if (value == null || "null".equals(String.valueOf(value))) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /** The value as a long; 0 when it is empty or not a number. */
    public long parseLong(Object value) {
        String s = isNull(value);
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }
}
