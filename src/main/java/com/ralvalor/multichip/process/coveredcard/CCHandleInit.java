/*
 * Opens the covered card in two steps: it starts the SE service, then reads the device info into
 * the single shared mDevInfo. It returns the first nonzero code it meets, or -10001 when no api is
 * given.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;

/**
 * Opens the covered card: the SE service first, then the device info, which it keeps in mDevInfo.
 */
public class CCHandleInit {

    private static CCHandleInit instance;

    public final XDJA_DEVINFO mDevInfo = new XDJA_DEVINFO();

    /**
     * The context is ignored, so every caller shares one instance and one mDevInfo.
     */
    public static synchronized CCHandleInit getInstance(Context context) {
        if (instance == null) {
            instance = new CCHandleInit();
        }
        return instance;
    }

    /**
     * 打开卡，成功返回0，否则返回错误码
     */
    public synchronized int openCard(CCJniApi ccJniApi) {
        if (ccJniApi == null) {
            return -10001;
        }
        int ret = ccJniApi.getTMCAPI().OpenSEService();
        if (ret != 0) {
            return ret;
        }
        // mDevInfo is the same object on every call, so each open overwrites what other callers
        // read from it. The handle is always 0.
        return ccJniApi.GetDevInfoPri(0L, mDevInfo);
    }
}
