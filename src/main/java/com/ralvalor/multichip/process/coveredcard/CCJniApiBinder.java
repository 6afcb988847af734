/*
 * Serves JNI API calls for chip type 8 through a CCJniApi taken from CCCacheManager, on top of
 * SupperJniApiBinder. getJniApiParam first opens the card and then registers a SIM-state receiver;
 * when the SIM becomes absent or not ready, the receiver closes the SE service and ends the
 * process. selfOpenDev may run at most once per two seconds, as gated by canUse. It reopens the
 * card, and when the card id differs from lastDevInfo it copies the new info and messages every
 * listener added through callMethod("SetCardChangeListener"). isDevOnline turns error -100 into a
 * reopen and a probe, so callers such as SM4 can retry once.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.SupperJniApiBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CCJniApiBinder extends SupperJniApiBinder {

    public static final String TAG = "CCJniApiBinderTag";
    private Context context;

    /**
     * A null context gives null; otherwise the first non-null context builds the single instance
     * and later contexts are ignored.
     */
    public static CCJniApiBinder getInstance(Context context) {

        //如果context为空的话，直接返回null.
        if (context == null)
        {
            return null;
        }

        if (instance == null) {
            synchronized (CCJniApiBinder.class) {
                if (instance == null) {
                    instance = new CCJniApiBinder(context);
                }
            }

        }

        return instance;
    }

    /**
     * Overwritten on every getCCJniApi call with whatever CCCacheManager returns.
     */
    private CCJniApi ccJniApi = null;
    private static CCJniApiBinder instance;

    /**
     * 构造方法
     */
    private CCJniApiBinder(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 获取api
     */
    @Override
    protected JNIAPI getApi() {
        return getCCJniApi();
    }

    /**
     * 获取ccjniapi
     */
    private CCJniApi getCCJniApi() {

        // The API is fetched from the cache on each call instead of being reused, so a clear() in
        // isDevOnline takes effect on the next call.
        ccJniApi = CCCacheManager.getInstance().getCCJniApi(context);

        return ccJniApi;
    }

    /**
     * 获取一个包含有所有jniapi方法的param对象.cc模式在返回前还应该注册一个监听.
     */
    @Override
    public JniApiParam getJniApiParam() {

        // The card must open before the param is handed out; a nonzero result returns null and
        // registers no receiver.
        int ret = CCHandleInit.getInstance(context).openCard(getCCJniApi());
        if (ret != 0) {
            //如果出错了，返回null
            return null;
        }

        //当卡不存在时，退出子进程
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        // Registration happens again on every successful call.
        context.registerReceiver(receiver, filter);

        Log.w(TAG, "Sim ------registerReceiver--------!");
        return super.getJniApiParam();
    }

    /**
     * Holds the last card seen and is the baseline for change detection; it is also the object
     * sent to listeners, and its fields are overwritten in place.
     */
    XDJA_DEVINFO lastDevInfo = new XDJA_DEVINFO();
    /**
     * 重写selfOpenDev方法，进行cc处理，在获取到设备信息后判断卡号是否变化，变化时通知监听者
     */
    @Override
    protected int selfOpenDev() throws RemoteException {

        // devInfo is cleared on every call and set again only when the card id changed; the method
        // returns 0 whether or not the open succeeded or was throttled.
        devInfo = null;

        if (canUse()) {
            int ret = CCHandleInit.getInstance(context).openCard(getCCJniApi());
            if (ret == 0){
                XDJA_DEVINFO ccDevInfo = CCHandleInit.getInstance(context).mDevInfo;
                if (!Arrays.equals(lastDevInfo.cardid, ccDevInfo.cardid)) {

                    // Arrays are copied so the baseline does not share arrays with CCHandleInit's
                    // mDevInfo.
                    lastDevInfo.cardid = Arrays.copyOf(ccDevInfo.cardid, ccDevInfo.cardid.length);
                    lastDevInfo.cardtype = ccDevInfo.cardtype;
                    lastDevInfo.cosver = Arrays.copyOf(ccDevInfo.cosver, ccDevInfo.cosver.length);
                    lastDevInfo.reserve = ccDevInfo.reserve;

                    devInfo = lastDevInfo;
                    notifyListenerChange();
                }
            }
        }
        return 0;
    }

    /**
     * 重写devOnline方法，至设备可用的时候，进行判断同时初始化cc类
     */
    @Override
    protected boolean isDevOnline(int errorcode) throws RemoteException {
        // Only -100 leads to a reopen and a probe; any other code returns false, so the caller
        // does not retry.
        if (errorcode == -100) {
            selfOpenDev();

            CCJniApi ccJniApi = (CCJniApi) getApi();
            if (ccJniApi != null) {
                XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
                //设备不在线时也需要进行判断，如果设备在线了也直接进行调用
                if (ccJniApi.GetDevInfoPri(0L, devInfo) == 0){
                    return true;
                }
            }

            // Reached when the API was null or the probe failed.
            CCCacheManager.getInstance().clear();
        }
        return false;
    }

    /**
     * 获取chiptype，表示属于哪种类型
     */
    @Override
    protected int getChipType() {
        return 8;
    }

    /**
     * 单独添加的一个方法，表示这个类独有的方法功能
     */
    public Bundle callMethod(Bundle bundle) throws RemoteException {
        // A null bundle, a missing "method" key or an unknown method name all give null.
        if (bundle == null) {
            return null;
        }
        if (bundle.containsKey("method")) {
            String method = bundle.getString("method");
            if ("UnlockPinUseUsn".equals(method)) {
                return UnlockPinUseUsn(bundle);
            } else if ("SM4".equals(method)) {
                return SM4(bundle);
            } else if ("SetCardChangeListener".equals(method)) {
                return setCardChangeListener(bundle);
            }
        }
        return null;
    }
    private Bundle SM4(Bundle bundle) {
        Bundle result = new Bundle();
        byte dataIn[] = bundle.getByteArray("dataIn");
        int dataLen = bundle.getInt("dataLen");
        int flag = bundle.getInt("flag");
        byte kID = bundle.getByte("kID");
        byte IV[] = bundle.getByteArray("IV");

        // Example: a 32-byte dataIn with dataLen 16 passes and gets a 16-byte output buffer;
        // dataLen 40 returns ret -10001 without calling the API.
        if (dataIn == null || dataLen < 0 || dataLen > dataIn.length) {
            result.putInt("ret", -10001);
            return result;
        }

        byte[] bDataOut = new byte[dataLen];
        // Passed to SM4 as an out parameter for the output length.
        int[] iDataOutLen = new int[2];
        int ret = -10001;

        try {
            ret = getCCJniApi().SM4(dataIn, dataLen, flag, bDataOut, iDataOutLen,kID, IV);
            // If the first call fails with -100 and the device then answers, the same call is
            // repeated once with the same buffers.
            if (isDevOnline(ret)) {
                ret = getCCJniApi().SM4(dataIn, dataLen, flag, bDataOut, iDataOutLen,kID, IV);
            }
        } catch (Exception e) {
            // Any exception, including one from the retry, gives -10001; dataOut and IV are still
            // put in the result.
            e.printStackTrace();
            ret = -10001;
        }

        result.putInt("ret", ret);
        result.putByteArray("dataOut", bDataOut);
        result.putByteArray("IV", IV);

        return result;
    }

    /**
     * Listener list, touched only inside synchronized methods; entries with dead binders are
     * dropped when notifyListenerChange runs.
     */
    ArrayList<Messenger> messengerList = new ArrayList<Messenger>();
    private synchronized Bundle setCardChangeListener (Bundle bundle) {
        Bundle result = new Bundle();
        // A missing binder is ignored and an empty bundle is still returned; sending the same
        // binder twice adds two entries.
        IBinder binder = bundle.getBinder("Binder");
        if (binder != null) {
            Messenger messenger = new Messenger(binder);
            messengerList.add(messenger);
        }
        return result;
    }

    /**
     * Cleared by canUse and set back to true by a background thread two seconds later.
     */
    volatile Boolean openAllowed = true;

    /**
     * 两秒内只允许调用一次
     */
    synchronized boolean canUse() {
        // Example: calls at 0 s, 1 s and 2.5 s return true, false, true. openAllowed resets after
        // 2 s whether the open succeeded or not.
        if (openAllowed ) {
            openAllowed = false;
            //不管是否调取成功，让其在两秒后再次调取
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(2000);
                    openAllowed = true;
                }
            }).start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 通过messenger对有监听的进程发送变化消息通知
     */
    private synchronized void notifyListenerChange() {
        // An explicit iterator lets dead entries be removed during the loop; an entry whose send
        // throws RemoteException is kept.
        Iterator<Messenger> iterator = messengerList.iterator();
        while (iterator.hasNext()) {
            Messenger messenger = iterator.next();
            if (messenger.getBinder().isBinderAlive()) {
                Message msg = new Message();
                // Message code 1, carrying the shared lastDevInfo object itself.
                msg.what = 1;
                msg.obj = lastDevInfo;
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                iterator.remove();
            }
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_SIM_STATE_CHANGED)) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                int SimState = tm.getSimState();
                Log.w(TAG,"Sim state :"+SimState);
                // Only ABSENT and NOT_READY fall through to handleSimAbsent; every other state
                // returns without action.
                switch (SimState) {
                    case TelephonyManager.SIM_STATE_ABSENT:
                        break;
                    case TelephonyManager.SIM_STATE_NOT_READY:
                        Log.w(TAG,"Sim state change to absent! 6666");
                        break;
                    default:
                        return;
                }
                handleSimAbsent();
            }
        }
    };

    /**
     * 手动断开。
     */
    private void handleSimAbsent(){

        try {
            devInfo = null;
            // If closing the SE service throws, exitProcess is skipped and the process keeps
            // running.
            this.getCCJniApi().getTMCAPI().CloseSEService();
            Log.w(TAG,"Sim state change to absent!Process exit!!!!");
            exitProcess();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    class SimChangeDefaultOnlineListener extends SubscriptionManager.OnSubscriptionsChangedListener {

        public SimChangeDefaultOnlineListener() {
        }

        @Override
        public void onSubscriptionsChanged() {
            // Any subscription change ends the process.
            Log.w(TAG, "Sim Change Default Online!Process exit!");
            super.onSubscriptionsChanged();
            exitProcess();
        }
    }

    private void exitProcess(){
        // The service is stopped first, then the process kills its own pid, with System.exit as
        // the last step.
        Intent intent = new Intent(context, CCProcessService.class);
        context.stopService(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
