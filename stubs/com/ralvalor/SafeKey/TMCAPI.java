package com.ralvalor.SafeKey;

import android.content.Context;

/**
 * Stand-in for the chip vendor's SDK: the SE transport to the card in the SIM slot. The device's
 * SE service is not bound; only whether it is open is kept.
 */
public class TMCAPI {

    boolean open;

    public TMCAPI(Context context) {
    }

    /** 0 when a card is in the slot, -100 without one. */
    public int OpenSEService() {
        open = JNIAPI.cardInSlot != null;
        return open ? 0 : JNIAPI.DEV_OFFLINE;
    }

    public void CloseSEService() {
        open = false;
    }
}
