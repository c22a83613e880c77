// Stand-in for the UTDID SDK's StringUtils (com.ta.utdid2.android.utils): the string test the code calls.
package com.ta.utdid2.android.utils;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
