package com.ralvalor.SafeKey;

/**
 * Stand-in for the chip vendor's SDK: the device info that the chip reports.
 */
public class XDJA_DEVINFO {
    public byte[] cardid;
    public int cardtype;
    public byte[] cosver;
    public int reserve;
}
