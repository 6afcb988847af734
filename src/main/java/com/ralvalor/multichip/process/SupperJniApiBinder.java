/*
 * Base for the chip binders that the process services return from onBind. Each subclass supplies
 * four things: its JNIAPI, its chip type, a way to open the device, and a test of whether an error
 * code means the device has become usable again. getJniApiParam packs the chip type and the api
 * for callers. UnlockPinUseUsn reads its arguments from a Bundle, calls the api, retries once when
 * the subclass reports the device back online, and answers with a Bundle holding "ret".
 */
package com.ralvalor.multichip.process;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.param.JniApiParam;

/**
 * Base of the per-chip binders that the process services hand out: it gives callers the chip's
 * api and the calls that every chip type shares.
 */
public abstract class SupperJniApiBinder extends Binder {

    /**
     * 最近一次打开设备时读到的设备信息
     */
    protected XDJA_DEVINFO devInfo;

    /**
     * The context is not kept by this base class.
     */
    public SupperJniApiBinder(Context context) {
    }

    /**
     * 获取api
     */
    protected abstract JNIAPI getApi();

    /**
     * 获取chiptype，表示属于哪种类型
     */
    protected abstract int getChipType();

    /**
     * 打开设备
     */
    protected abstract int selfOpenDev() throws RemoteException;

    /**
     * 调用返回errorcode后判断设备是否重新可用
     */
    protected abstract boolean isDevOnline(int errorcode) throws RemoteException;

    /**
     * 获取一个包含有所有jniapi方法的param对象
     */
    public JniApiParam getJniApiParam() {
        return new JniApiParam(getChipType(), getApi());
    }

    /**
     * 使用USN解锁PIN码，设置角色的新PIN码
     */
    protected Bundle UnlockPinUseUsn(Bundle bundle) {
        Bundle result = new Bundle();
        // A missing key reads as 0 or null. The lengths are passed on as given and are not checked
        // against the arrays.
        int role = bundle.getInt("role");
        byte usn[] = bundle.getByteArray("usn");
        int usnLen = bundle.getInt("usnLen");
        byte newPin[] = bundle.getByteArray("newPin");
        int newPinLen = bundle.getInt("newPinLen");

        int ret;
        try {
            ret = getApi().UnlockPinUseUsn(role, usn, usnLen, newPin, newPinLen);
            // Retries only once, and only when isDevOnline judges from this error code that the
            // device is usable again. The second result replaces the first.
            if (isDevOnline(ret)) {
                ret = getApi().UnlockPinUseUsn(role, usn, usnLen, newPin, newPinLen);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a RemoteException from isDevOnline, ends the call with ret
            // -10001.
            ret = -10001;
        }

        result.putInt("ret", ret);
        return result;
    }
}
