/*
 * Translates a message returned by a server into the device language and shows it as a long toast.
 * The simplified Chinese string arrays act as the lookup keys: the server text is matched against
 * them, and the position found picks the entry at the same index in the target language's array.
 * Code 0 uses the success tables and every other code uses the error tables. Each language array
 * is read from resources on first use and kept in a static field. Text that has no match is
 * returned and shown unchanged.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.R;

import java.util.Locale;

/**
 * 根据服务器返回的错误码（错误信息），显示对应错误提示
 */
public class ServerReturnMessageHelper {

    /**
     * Error-message caches, one per language. They stay null until their getter first runs and are
     * then kept for the life of the class. Every array must list the same messages in the same
     * order as the simplified Chinese one, because entries are paired only by index.
     */
    private static String[] arrErrMsgCn;
    private static String[] arrErrMsgCnt;
    private static String[] arrErrMsgEn;
    private static String[] arrErrMsgDe;
    private static String[] arrErrMsgEs;
    private static String[] arrErrMsgFr;
    private static String[] arrErrMsgJa;
    private static String[] arrErrMsgRu;
    private static String[] arrErrMsgPl;
    private static String[] arrErrMsgko;
    private static String[] arrErrMsgCs;
    private static String[] arrErrMsgTr;

    /**
     * Success-message caches that follow the same index pairing and lazy loading as the error
     * caches, but against the success resource arrays.
     */
    private static String[] arrSuccessMsgCn;
    private static String[] arrSuccessMsgCnt;
    private static String[] arrSuccessMsgEn;
    private static String[] arrSuccessMsgDe;
    private static String[] arrSuccessMsgEs;
    private static String[] arrSuccessMsgFr;
    private static String[] arrSuccessMsgJa;
    private static String[] arrSuccessMsgRu;
    private static String[] arrSuccessMsgPl;
    private static String[] arrSuccessMsgko;
    private static String[] arrSuccessMsgCs;
    private static String[] arrSuccessMsgTr;

    /**
     * Loads the array from the given context only when the cache is still null; later calls return
     * the cached array and do not use their context. Every getter below works the same way.
     */
    private static String[] getErrMsgCn(Context context) {
        if (null == arrErrMsgCn)
            arrErrMsgCn = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_cn);
        return arrErrMsgCn;
    }

    private static String[] getErrMsgCnt(Context context) {
        if (null == arrErrMsgCnt)
            arrErrMsgCnt = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_cnt);
        return arrErrMsgCnt;
    }

    private static String[] getErrMsgEn(Context context) {
        if (null == arrErrMsgEn)
            arrErrMsgEn = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_en);
        return arrErrMsgEn;
    }

    private static String[] getErrMsgEs(Context context) {
        if (null == arrErrMsgEs)
            arrErrMsgEs = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_es);
        return arrErrMsgEs;
    }

    private static String[] getErrMsgFr(Context context) {
        if (null == arrErrMsgFr)
            arrErrMsgFr = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_fr);
        return arrErrMsgFr;
    }

    private static String[] getErrMsgDe(Context context) {
        if (null == arrErrMsgDe)
            arrErrMsgDe = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_de);
        return arrErrMsgDe;
    }

    private static String[] getErrMsgJa(Context context) {
        if (null == arrErrMsgJa)
            arrErrMsgJa = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_ja);
        return arrErrMsgJa;
    }

    private static String[] getErrMsgRu(Context context) {
        if (null == arrErrMsgRu)
            arrErrMsgRu = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_ru);
        return arrErrMsgRu;
    }

    private static String[] getErrMsgPl(Context context) {
        if (null == arrErrMsgPl)
            arrErrMsgPl = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_pl);
        return arrErrMsgPl;
    }

    private static String[] getErrMsgKo(Context context) {
        if (null == arrErrMsgko)
            arrErrMsgko = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_ko);
        return arrErrMsgko;
    }

    private static String[] getErrMsgCs(Context context) {
        if (null == arrErrMsgCs)
            arrErrMsgCs = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_cs);
        return arrErrMsgCs;
    }

    private static String[] getErrMsgTr(Context context) {
        if (null == arrErrMsgTr)
            arrErrMsgTr = context.getResources().getStringArray(R.array
                    .lm_server_return_error_msg_tr);
        return arrErrMsgTr;
    }

    /**
     * The simplified Chinese success array is both the key table for matching and the text
     * returned for zh-CN.
     */
    private static String[] getSuccessMsgCn(Context context) {
        if (null == arrSuccessMsgCn)
            arrSuccessMsgCn = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_cn);
        return arrSuccessMsgCn;
    }

    private static String[] getSuccessMsgCnt(Context context) {
        if (null == arrSuccessMsgCnt)
            arrSuccessMsgCnt = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_cnt);
        return arrSuccessMsgCnt;
    }

    private static String[] getSuccessMsgEn(Context context) {
        if (null == arrSuccessMsgEn)
            arrSuccessMsgEn = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_en);
        return arrSuccessMsgEn;
    }

    private static String[] getSuccessMsgEs(Context context) {
        if (null == arrSuccessMsgEs)
            arrSuccessMsgEs = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_es);
        return arrSuccessMsgEs;
    }

    private static String[] getSuccessMsgFr(Context context) {
        if (null == arrSuccessMsgFr)
            arrSuccessMsgFr = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_fr);
        return arrSuccessMsgFr;
    }

    private static String[] getSuccessMsgDe(Context context) {
        if (null == arrSuccessMsgDe)
            arrSuccessMsgDe = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_de);
        return arrSuccessMsgDe;
    }

    private static String[] getSuccessMsgJa(Context context) {
        if (null == arrSuccessMsgJa)
            arrSuccessMsgJa = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_ja);
        return arrSuccessMsgJa;
    }

    private static String[] getSuccessMsgRu(Context context) {
        if (null == arrSuccessMsgRu)
            arrSuccessMsgRu = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_ru);
        return arrSuccessMsgRu;
    }

    private static String[] getSuccessMsgPl(Context context) {
        if (null == arrSuccessMsgPl)
            arrSuccessMsgPl = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_pl);
        return arrSuccessMsgPl;
    }

    private static String[] getSuccessMsgKo(Context context) {
        if (null == arrSuccessMsgko)
            arrSuccessMsgko = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_ko);
        return arrSuccessMsgko;
    }

    private static String[] getSuccessMsgCs(Context context) {
        if (null == arrSuccessMsgCs)
            arrSuccessMsgCs = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_cs);
        return arrSuccessMsgCs;
    }

    private static String[] getSuccessMsgTr(Context context) {
        if (null == arrSuccessMsgTr)
            arrSuccessMsgTr = context.getResources().getStringArray(R.array
                    .lm_server_return_success_msg_tr);
        return arrSuccessMsgTr;
    }

    /**
     * 根据服务器返回的错误码，显示当前语言对应的错误提示
     *
     * @param errorCode 服务器返回错误码
     * @param strMessage 服务器返回的错误信息
     */
    public static void showServerMessage(Context context, int errorCode, String strMessage) {
        // Only code 0 is treated as success; any other value, including a negative one, goes
        // through the error tables.
        String strMessageNew = null;
        if(0 == errorCode){
            strMessageNew = getSuitableLanguageSuccessMsg(context, errorCode, strMessage);
        }else {
            strMessageNew = getSuitableLanguageErrMsg(context, errorCode, strMessage);
        }
        // Always a long toast, whatever the outcome of the translation.
        Utils.showToast(context, strMessageNew, Toast.LENGTH_LONG);
    }

    /**
     * Searches only the simplified Chinese error array, so the server text must match one of those
     * entries exactly to be translated.
     */
    private static int getErrMsgIndex(Context context, String str){
        String[] arrErrMsgCn = getErrMsgCn(context);
        return getMatchIndex(arrErrMsgCn, str);
    }

    /**
     * Same as the error search, but it looks in the simplified Chinese success array.
     */
    private static int getSuccessMsgIndex(Context context, String str){
        String[] arrSuccessMsgCn = getSuccessMsgCn(context);
        return getMatchIndex(arrSuccessMsgCn, str);
    }

    public static String getSuitableLanguageErrMsg(Context context, int errorCode, String strMessage) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The language is read from the JVM default locale, not from the context configuration
        // read on the line above.
        String language = Locale.getDefault().getLanguage();
        int nIndex;
        // Chinese locales get a separate branch because the key table is already simplified
        // Chinese.
        if (language.equals("zh")) {
            // For zh-CN the server text already is the wanted text, so it is returned before any
            // array is loaded. Other Chinese regions, or an empty country, fall through to the cnt
            // table.
            if (Locale.getDefault().getCountry().equals("CN")) {
                return strMessage;
            }
            // For example, if the text equals entry 4 of the cn error array and the locale is
            // zh-TW, the result is entry 4 of the cnt array.
            nIndex = getErrMsgIndex(context, strMessage);
            if (-1 == nIndex) return strMessage;
            return getErrMsgCnt(context)[nIndex];
        } else {
            // The index is looked up once and then used with whichever language array is chosen.
            // An array shorter than the cn array would throw when indexed at a high position.
            nIndex = getErrMsgIndex(context, strMessage);
            if (-1 == nIndex) return strMessage;
            // Matches on the bare language code, so all regions of a language share one table. For
            // example, fr-CA and fr-FR both read the fr array.
            if (language.equals("es")) {
                return getErrMsgEs(context)[nIndex];
            } else if (language.equals("fr")) {
                return getErrMsgFr(context)[nIndex];
            } else if (language.equals("de")) {
                return getErrMsgDe(context)[nIndex];
            } else if (language.equals("ja")) {
                return getErrMsgJa(context)[nIndex];
            } else if (language.equals("ru")) {
                return getErrMsgRu(context)[nIndex];
            } else if (language.equals("pl")) {
                return getErrMsgPl(context)[nIndex];
            } else if (language.equals("ko")) {
                return getErrMsgKo(context)[nIndex];
            }else if (language.equals("cs")) {
                return getErrMsgCs(context)[nIndex];
            }else if (language.equals("tr")) {
                return getErrMsgTr(context)[nIndex];
            } else {
                // Any language not listed above, such as "it", falls back to the English table.
                return getErrMsgEn(context)[nIndex];
            }
        }
    }

    /**
     * Mirrors the error method step for step, but reads from the success arrays. The errorCode
     * argument is not read here.
     */
    public static String getSuitableLanguageSuccessMsg(Context context, int errorCode, String strMessage) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = Locale.getDefault().getLanguage();
        int nIndex;
        if (language.equals("zh")) {
            // zh-CN returns the server's success text unchanged.
            if (Locale.getDefault().getCountry().equals("CN")) {
                return strMessage;
            }
            nIndex = getSuccessMsgIndex(context, strMessage);
            if (-1 == nIndex) return strMessage;
            return getSuccessMsgCnt(context)[nIndex];
        } else {
            // Unmatched text, such as a message the tables do not hold, is returned as the server
            // sent it.
            nIndex = getSuccessMsgIndex(context, strMessage);
            if (-1 == nIndex) return strMessage;
            if (language.equals("es")) {
                return getSuccessMsgEs(context)[nIndex];
            } else if (language.equals("fr")) {
                return getSuccessMsgFr(context)[nIndex];
            } else if (language.equals("de")) {
                return getSuccessMsgDe(context)[nIndex];
            } else if (language.equals("ja")) {
                return getSuccessMsgJa(context)[nIndex];
            } else if (language.equals("ru")) {
                return getSuccessMsgRu(context)[nIndex];
            } else if (language.equals("pl")) {
                return getSuccessMsgPl(context)[nIndex];
            } else if (language.equals("ko")) {
                return getSuccessMsgKo(context)[nIndex];
            }else if (language.equals("cs")) {
                return getSuccessMsgCs(context)[nIndex];
            }else if (language.equals("tr")) {
                return getSuccessMsgTr(context)[nIndex];
            } else {
                return getSuccessMsgEn(context)[nIndex];
            }
        }
    }

    /**
     * Returns the index of the first entry equal to str, so with duplicates the first one wins.
     * Returns -1 when nothing matches or the array is empty. The comparison is exact and
     * case-sensitive. A null str matches nothing.
     */
    private static int getMatchIndex(String[] MsgArr, String str) {
        // i is declared outside the loop so its final value tells the outcome. Breaking on a match
        // leaves i at that position; running to the end leaves i equal to the length.
        int i;
        for (i = 0; i < MsgArr.length; i++) {
            if (MsgArr[i].equals(str)) break;
        }
        // For example, with 5 entries and no match, the loop ends with i = 5, which maps to -1.
        return i >= MsgArr.length ? -1 : i;
    }

}
