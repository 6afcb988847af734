/*
 * Robolectric tests of the covered-card binder, run against the fake slot in JNIAPI. Each test
 * puts CARD-A in the slot, drops the cached CCJniApi and binds CCProcessService. It then drives
 * the binder mostly through callMethod, with Bundles built by the helpers at the end. Tests change
 * the card with JNIAPI.cardInSlot and drain the main looper, so that broadcasts and listener
 * messages arrive before the asserts.
 */
package com.ralvalor.multichip.process.coveredcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.param.JniApiParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CCJniApiBinderTest {

    /**
     * The binder must register a receiver for this action while a card is in; tests both look for
     * that receiver and send this broadcast to it.
     */
    private static final Intent SIM_STATE_CHANGED = new Intent("android.intent.action.SIM_STATE_CHANGED");

    private final Application app = RuntimeEnvironment.getApplication();
    private CCJniApiBinder binder;

    @Before
    public void startService() {
        // Resetting the static slot and the cache means no test inherits a pulled card or an api
        // whose SE an earlier test closed.
        JNIAPI.cardInSlot = "CARD-A";
        CCCacheManager.getInstance().clear();
        binder = (CCJniApiBinder) Robolectric.buildService(CCProcessService.class).create().get()
                .onBind(new Intent());
        // The binder is a singleton kept between tests: let each test open the card at once.
        binder.openAllowed = true;
    }

    @Test
    public void serviceHandsOutTheChipType8Binder() {
        assertEquals(8, binder.getChipType());
        // A null context must give no binder rather than one built without a context.
        assertNull(CCJniApiBinder.getInstance(null));
    }

    @Test
    public void jniApiParamOnlyWithTheCardIn() {
        // With a card in, the param must carry the very CCJniApi the cache holds, and the call
        // must register the SIM-state receiver.
        JniApiParam param = binder.getJniApiParam();
        assertEquals(8, param.chipType);
        assertSame(CCCacheManager.getInstance().getCCJniApi(app), param.jniApi);
        assertTrue(shadowOf(app).hasReceiverForIntent(SIM_STATE_CHANGED));

        // Receivers are cleared first, so the check below shows that a call made with no card
        // registers none anew.
        shadowOf(app).clearRegisteredReceivers();
        JNIAPI.cardInSlot = null;
        assertNull(binder.getJniApiParam());
        assertFalse(shadowOf(app).hasReceiverForIntent(SIM_STATE_CHANGED));
    }

    @Test
    public void listenersHearOfAnotherCard() throws Exception {
        List<Message> received = new ArrayList<>();
        // Message.obtain copies each message, since the looper recycles the original after
        // handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        };
        // A binder that reports itself dead; the binder must drop it from messengerList instead of
        // keeping it.
        Binder dead = new Binder() {
            @Override
            public boolean isBinderAlive() {
                return false;
            }
        };
        binder.callMethod(listener(new Messenger(handler).getBinder()));
        binder.callMethod(listener(dead));

        // The first open reads CARD-A; whatever it sends is drained and discarded, so only the
        // change to CARD-B is counted.
        binder.selfOpenDev();
        shadowOf(Looper.getMainLooper()).idle();
        received.clear();
        JNIAPI.cardInSlot = "CARD-B";
        binder.openAllowed = true;
        // Two opens with CARD-B: the first sees a new card id and the second the same one, so
        // exactly one message is expected.
        binder.selfOpenDev();
        binder.openAllowed = true;
        binder.selfOpenDev();
        shadowOf(Looper.getMainLooper()).idle();

        // The dead listener adds nothing, so one live delivery gives size 1, and its payload is
        // the XDJA_DEVINFO read at the CARD-B open.
        assertEquals(1, received.size());
        assertEquals(1, received.get(0).what);
        assertArrayEquals(bytes("CARD-B"), ((XDJA_DEVINFO) received.get(0).obj).cardid);
        for (Messenger messenger : binder.messengerList) {
            assertNotSame(dead, messenger.getBinder());
        }
    }

    @Test
    public void sm4EncryptsAndDecrypts() throws Exception {
        // 32 ASCII bytes make two whole SM4 blocks; a non-null IV makes JNIAPI use CBC.
        byte[] data = bytes("thirty-two bytes of plain text!!");
        byte[] iv = new byte[16];
        Bundle encrypted = binder.callMethod(sm4(data, data.length, 0, iv));
        assertEquals(0, encrypted.getInt("ret"));
        // Flag 1 with the same kID reuses the key that the first call created for CARD-A and key
        // 1, so the plain text comes back.
        Bundle decrypted = binder.callMethod(sm4(encrypted.getByteArray("dataOut"), data.length, 1, iv));
        assertEquals(0, decrypted.getInt("ret"));
        assertArrayEquals(data, decrypted.getByteArray("dataOut"));

        // A dataLen of 33 is more than the 32 bytes given; the binder must answer -10001 here, not
        // JNIAPI's PARAM_ERROR of -2.
        assertEquals(-10001, binder.callMethod(sm4(data, data.length + 1, 0, iv)).getInt("ret"));
    }

    @Test
    public void sm4ReopensTheClosedSeAndDropsTheApiWithoutCard() throws Exception {
        byte[] data = new byte[16];
        CCJniApi api = CCCacheManager.getInstance().getCCJniApi(app);
        // A closed SE makes the chip report DEV_OFFLINE, so a result of 0 shows that the binder
        // reopened the SE and retried.
        api.getTMCAPI().CloseSEService();
        assertEquals(0, binder.callMethod(sm4(data, 16, 0, null)).getInt("ret"));

        JNIAPI.cardInSlot = null;
        binder.openAllowed = true;
        // With the slot empty the reopen fails and the call ends with -100. The cache must then
        // build a new CCJniApi, which shows the old one was cleared.
        assertEquals(-100, binder.callMethod(sm4(data, 16, 0, null)).getInt("ret"));
        assertNotSame(api, CCCacheManager.getInstance().getCCJniApi(app));
    }

    @Test
    public void unlockPinNeedsTheCardsUsn() throws Exception {
        // JNIAPI accepts a USN equal to the card id, so CARD-A unlocks and CARD-B gets USN_ERROR
        // (-15).
        assertEquals(0, binder.callMethod(unlock("CARD-A")).getInt("ret"));
        assertEquals(JNIAPI.USN_ERROR, binder.callMethod(unlock("CARD-B")).getInt("ret"));
    }

    @Test
    public void callMethodAnswersNullWithoutAKnownMethod() throws Exception {
        // A null Bundle, one with no method and one naming an unknown method must all get null
        // back, not an error code.
        assertNull(binder.callMethod(null));
        assertNull(binder.callMethod(new Bundle()));
        Bundle bundle = new Bundle();
        bundle.putString("method", "Unknown");
        assertNull(binder.callMethod(bundle));
    }

    @Test
    public void simAbsentOrNotReadyEndsTheProcess() {
        // Registers the SIM-state receiver while CARD-A is in.
        binder.getJniApiParam();
        CCJniApi api = CCCacheManager.getInstance().getCCJniApi(app);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Every permission is allowed, but System.exit throws instead, so an exit call during the
        // test cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // SIM_STATE_READY must leave the service running and the SE open, so the device info
            // still reads with 0.
            shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
            app.sendBroadcast(SIM_STATE_CHANGED);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStoppedService());
            assertEquals(0, api.GetDevInfoPri(0L, new XDJA_DEVINFO()));

            for (int state : new int[] {TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_NOT_READY}) {
                // The previous pass is expected to close the SE, so it is reopened here; otherwise
                // the -100 below would not show that this state closed it.
                api.getTMCAPI().OpenSEService();
                // Forgets earlier kills, so wasKilled reflects only this pass.
                ShadowProcess.clearKilledProcesses();
                shadowOf(tm).setSimState(state);
                app.sendBroadcast(SIM_STATE_CHANGED);
                shadowOf(Looper.getMainLooper()).idle();
                // Absent or not ready must stop CCProcessService, kill this process and close the
                // SE. With CARD-A still in the slot, -100 can only come from a closed SE.
                assertEquals(CCProcessService.class.getName(),
                        shadowOf(app).getNextStoppedService().getComponent().getClassName());
                assertTrue(ShadowProcess.wasKilled(Process.myPid()));
                assertEquals(-100, api.GetDevInfoPri(0L, new XDJA_DEVINFO()));
            }
        } finally {
            // Runs in finally, so normal exit is restored even when an assert fails.
            System.setSecurityManager(null);
        }
    }

    /**
     * ASCII gives one byte per character, which unlock relies on for usnLen.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static Bundle listener(android.os.IBinder binder) {
        Bundle bundle = new Bundle();
        bundle.putString("method", "SetCardChangeListener");
        bundle.putBinder("Binder", binder);
        return bundle;
    }

    /**
     * Always uses key id 1, so every SM4 call on one card shares one key.
     */
    private static Bundle sm4(byte[] dataIn, int dataLen, int flag, byte[] iv) {
        Bundle bundle = new Bundle();
        bundle.putString("method", "SM4");
        bundle.putByteArray("dataIn", dataIn);
        bundle.putInt("dataLen", dataLen);
        bundle.putInt("flag", flag);
        bundle.putByte("kID", (byte) 1);
        bundle.putByteArray("IV", iv);
        return bundle;
    }

    /**
     * usnLen is the string length, equal to its byte count in ASCII. Role 1 gets the new PIN
     * 123456, of length 6.
     */
    private static Bundle unlock(String usn) {
        Bundle bundle = new Bundle();
        bundle.putString("method", "UnlockPinUseUsn");
        bundle.putInt("role", 1);
        bundle.putByteArray("usn", bytes(usn));
        bundle.putInt("usnLen", usn.length());
        bundle.putByteArray("newPin", bytes("123456"));
        bundle.putInt("newPinLen", 6);
        return bundle;
    }
}
