/*
 * A JNIAPI built on a TMCAPI made from the context. It keeps that same transport so callers can
 * open or close the SE that the api talks through.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.TMCAPI;

/**
 * The chip api bound to the covered card, over the SE transport that it owns.
 */
public class CCJniApi extends JNIAPI {

    private final TMCAPI tmcApi;

    public CCJniApi(Context context) {
        this(new TMCAPI(context));
    }

    /**
     * Chaining through here hands one TMCAPI to both super and the field; creating it twice would
     * give the api and callers different transports.
     */
    private CCJniApi(TMCAPI tmcApi) {
        super(tmcApi);
        this.tmcApi = tmcApi;
    }

    /**
     * 获取SE通道
     */
    public TMCAPI getTMCAPI() {
        return tmcApi;
    }
}
