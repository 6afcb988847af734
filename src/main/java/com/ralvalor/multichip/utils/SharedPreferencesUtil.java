/*
 * Stores and reads one int per card and role in the private preferences file "maxpintrycount",
 * using the concatenation of cardId and role as the key.
 */
package com.ralvalor.multichip.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String FILE_NAME = "maxpintrycount";

    /**
     * 保存PIN码错误的剩余次数
     */
    public static boolean setPinTryCount(Context context, String cardId,int role, int maxPinTryCount){
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Example: cardId "A1" and role 2 give the key "A12".
        editor.putInt(cardId + role,maxPinTryCount);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * 读取PIN码错误的剩余次数
     */
    public static int getPinTryCount(Context context, String cardId, int role) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Returns -1 when nothing was stored for the key.
        return sharedPreferences.getInt(cardId + role,-1);
    }
}
