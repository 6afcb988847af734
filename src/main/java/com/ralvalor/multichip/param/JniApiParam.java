/*
 * Holds, in final fields, a chip type and the JNIAPI instance that serves that chip.
 */
package com.ralvalor.multichip.param;

import com.ralvalor.SafeKey.JNIAPI;

/**
 * 包含有所有jniapi方法的param对象：芯片类型和调用方使用的api
 */
public class JniApiParam {

    public final int chipType;
    public final JNIAPI jniApi;

    public JniApiParam(int chipType, JNIAPI jniApi) {
        this.chipType = chipType;
        this.jniApi = jniApi;
    }
}
