package com.ralvalor.SafeKey;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the chip vendor's SDK and device: the JNI binding to the chip on the card in the
 * SIM slot. The slot holds the id of the card that is in it, or null when none is; the chip keeps
 * its SM4 keys and PINs per card.
 */
public class JNIAPI {

    /** The device is offline: no card in the slot or the SE service is closed. */
    public static final int DEV_OFFLINE = -100;
    /** A parameter the chip can't take, such as data that isn't whole SM4 blocks. */
    public static final int PARAM_ERROR = -2;
    /** The USN given is not the card's. */
    public static final int USN_ERROR = -15;

    /** The id of the card in the SIM slot; null when it is pulled. */
    public static volatile String cardInSlot;

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, byte[]> keys = new HashMap<>();
    private static final Map<String, byte[]> pins = new HashMap<>();

    private final TMCAPI se;

    protected JNIAPI(TMCAPI se) {
        this.se = se;
    }

    /** The card in the slot, null while none is in or the SE service is closed. */
    private String card() {
        return se.open ? cardInSlot : null;
    }

    public int GetDevInfoPri(long handle, XDJA_DEVINFO info) {
        String card = card();
        if (card == null) {
            return DEV_OFFLINE;
        }
        info.cardid = card.getBytes(StandardCharsets.US_ASCII);
        info.cardtype = 8;
        info.cosver = "COS 1.0".getBytes(StandardCharsets.US_ASCII);
        info.reserve = 0;
        return 0;
    }

    /**
     * SM4 of the first dataLen bytes with the card's key kID: flag 0 encrypts, any other flag
     * decrypts; CBC with the IV given, ECB when it is null.
     */
    public int SM4(byte[] dataIn, int dataLen, int flag, byte[] dataOut, int[] dataOutLen, byte kID, byte[] IV) {
        String card = card();
        if (card == null) {
            return DEV_OFFLINE;
        }
        if (dataLen % 16 != 0) {
            return PARAM_ERROR;
        }
        byte[] key;
        synchronized (keys) {
            key = keys.computeIfAbsent(card + "/" + kID, k -> {
                byte[] newKey = new byte[16];
                random.nextBytes(newKey);
                return newKey;
            });
        }
        CipherParameters params = new KeyParameter(key);
        BlockCipher cipher = new SM4Engine();
        if (IV != null) {
            cipher = CBCBlockCipher.newInstance(cipher);
            params = new ParametersWithIV(params, IV);
        }
        cipher.init(flag == 0, params);
        for (int off = 0; off < dataLen; off += 16) {
            cipher.processBlock(dataIn, off, dataOut, off);
        }
        dataOutLen[0] = dataLen;
        return 0;
    }

    /** Sets the role's PIN when usn is the card's serial number, its card id. */
    public int UnlockPinUseUsn(int role, byte[] usn, int usnLen, byte[] newPin, int newPinLen) {
        String card = card();
        if (card == null) {
            return DEV_OFFLINE;
        }
        if (!Arrays.equals(Arrays.copyOf(usn, usnLen), card.getBytes(StandardCharsets.US_ASCII))) {
            return USN_ERROR;
        }
        synchronized (pins) {
            pins.put(card + "/" + role, Arrays.copyOf(newPin, newPinLen));
        }
        return 0;
    }
}
