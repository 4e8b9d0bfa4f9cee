/*
 * Wraps a native voice engine for Android. Public calls such as joinChannel, setParameters or
 * leaveChannel become Runnables that are posted to one shared background HandlerThread, so every
 * native call runs in call order on that thread. The headset, Bluetooth and connectivity receivers
 * are created in the constructor. They are registered only when a session starts (joinChannel,
 * connectAudioServers, startEchoTest) and are unregistered by leaveChannel or stopEchoTest.
 * onEvent turns numeric event ids and their marshalled payloads into IAudioEventHandler callbacks,
 * updating the synchronized session statistics and the audio routing along the way. Routing is a
 * small state machine in which Bluetooth outranks a wired headset, which in turn outranks the
 * speaker or earpiece choice.
 */
package io.galtalio.voiceengine;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import io.galtalio.voiceengine.IAudioEventHandler.SessionStats;
import io.galtalio.voiceengine.IAudioEventHandler.SpeakerInfo;
import io.galtalio.voiceengine.MediaNativeReq.MediaAppContext;
import io.galtalio.voiceengine.MediaNativeReq.MediaCallParameters;
import io.galtalio.voiceengine.MediaNativeReq.MediaNetworkInfo;
import io.galtalio.voiceengine.MediaNativeReq.MediaResSetupTime;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResAudioQuality;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResJoinMedia;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResNetworkQuality;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResSpeakersReport;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResUpdateSessionStats;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResUserOffline;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.conn.util.InetAddressUtils;

@SuppressWarnings("deprecation")
public final class AgoraAudio {
    static {
        // Both libraries load once, when the class is initialised, so every native method below is
        // bound before any instance exists; a library that cannot be loaded makes class
        // initialisation fail with UnsatisfiedLinkError.
        System.loadLibrary("HDACEngine");
        System.loadLibrary("audiojni");
    }

    /**
     * sendStats appends the current vendor key right after the trailing '=' and the engine's
     * report after an '&'.
     */
    static final private String STAT_URI = "http://report.vendor.example:8080/service/service_call.php?VENDOR=";

    public static String getSdkVersion() {
        return "0.8.4.16";
    }

    /**
     * Receives every callback from onEvent, which drops events while this is null.
     */
    private IAudioEventHandler mHandler = null;
    /**
     * Accumulator written only by the synchronized update methods as engine events arrive;
     * getVoipStats copies it out for the app.
     */
    private SessionStats mVoipStats = new SessionStats();

    /**
     * Snapshot filled by getVoipStats and handed to the app. The same object is reused on every
     * call, so a caller that keeps it sees its fields overwritten by the next snapshot.
     */
    private SessionStats mVoipStatsForApp = new SessionStats();

    /**
     * Route codes accepted by setAudioOutputRouting and forwarded as the engine's
     * audioOutputRouting value. HeadsetBluetooth and Default are never sent as such: Bluetooth is
     * sent as Headset, and Default sends the remembered speaker or earpiece route.
     */
    public static class AudioOutputRouting {
        public static final int Default = -1;
        public static final int Headset = 0;
        public static final int Earpiece = 1;
        public static final int HeadsetOnly = 2;
        public static final int Speakerphone = 3;
        public static final int Loudspeaker = 4;
        public static final int HeadsetBluetooth = 5;
    }

    /**
     * Level codes passed as the first argument of nativeLog by the log helpers below.
     */
    public static class Log {
        public static final int Debug = 2048;
        public static final int Info = 1;
        public static final int Warning = 2;
        public static final int Error = 4;
        public static final int Assert = 8;
        public static final int Timer = 512;
    }

    private HeadsetBroadcastReceiver mHeadsetBroadcastReceiver = null;
    private BluetoothHeadsetBroadcastReceiver mBluetoothHeadsetBroadcastListener;
    private ConnectionChangeBroadcastReceiver mConnectionBroadcastReceiver = null;
    private Context mContext;
    /**
     * Last speaker, loudspeaker or earpiece choice, starting at Earpiece; Default and
     * setupAudioOutput fall back to it when no headset route is active.
     */
    private int mAudioOutputRouting = AudioOutputRouting.Earpiece;
    /**
     * Current wired headset route (Headset or HeadsetOnly), or -1 when none is set. While it is
     * not -1, speaker and earpiece requests are only remembered, not applied.
     */
    private int mHeadsetRouting = -1;

    private BluetoothAdapter mBtAdapter;
    /**
     * Headset profile proxy delivered by the service listener; it stays null until
     * onServiceConnected reports the HEADSET profile, and notifyBluetoothDeviceEvent fails while
     * it is null.
     */
    private BluetoothHeadset mBluetoothProfile;
    /**
     * True while audio goes to Bluetooth. The HeadsetBluetooth route sets it; Default, disconnect
     * events and stopping monitoring clear it. While it is set, wired and speaker requests cannot
     * change the active route.
     */
    private boolean mIsBluetoothHeadsetPluggedIn = false;

    /**
     * Static flag read only by the audio quality event: when it is true, delays of 130 or more are
     * reduced by 130 before they are reported.
     */
    private static boolean mXiaomiSdk = false;

    /**
     * Created by enableHighPerfWifiMode but acquired only by doMonitorSystemEvent when a session
     * starts on Wi-Fi, so enabling it during a session has no effect until the next session
     * starts.
     */
    private WifiManager.WifiLock mWifiLock = null;

    /**
     * Registered for signal-strength updates in the constructor; doGetNetworkInfo reads the
     * cellular values from it.
     */
    private AgoraPhoneStateListener mPhoneStateListener = new AgoraPhoneStateListener();
    /**
     * Cell type cached by getSignalStrength after a successful cast, so later calls try that type
     * first; a failed cast resets it to Unknown.
     */
    private int mMobileType = MobileType.Unknown;

    public static class MobileType {
        public static final int Gsm = 0;
        public static final int Cdma = 1;
        public static final int Wcdma = 2;
        public static final int Lte = 3;
        public static final int Unknown = -1;
    }

    /**
     * Keeps the latest SignalStrength pushed through the TelephonyManager registration; the
     * getters read it lazily each time network info is built.
     */
    private class AgoraPhoneStateListener extends PhoneStateListener {
        private SignalStrength mSignalStrength;

        public int getRssi() {
            return invokeMethod("getDbm");
        }

        public int getLevel() {
            return invokeMethod("getLevel");
        }

        public int getAsuLevel() {
            return invokeMethod("getAsuLevel");
        }

        /**
         * getDeclaredMethod finds only methods declared directly on the runtime class of the
         * stored object, not inherited ones. The result is unboxed from Integer, so a missing
         * object, a missing method or any thrown exception all end in the fallback 0.
         */
        private int invokeMethod(String methodName) {
            try {
                // looked up by reflection, returns 0 when unavailable
                if (mSignalStrength != null) {
                    Method method = mSignalStrength.getClass().getDeclaredMethod(methodName);
                    if (method != null) {
                        return (Integer) method.invoke(mSignalStrength);
                    }
                }
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            this.mSignalStrength = signalStrength;
        }
    }

    private String mDeviceId = null;
    private String mVendor = null;
    private BluetoothProfile.ServiceListener mBluetoothHeadsetListener = null;

    /**
     * Swallows any Throwable the task throws, so one failing request cannot stop the shared native
     * thread from running the requests queued after it.
     */
    private static class NativeReq implements Runnable {
        private Runnable mTask;

        public NativeReq(Runnable r) {
            mTask = r;
        }

        @Override
        public void run() {
            try {
                if (mTask != null)
                    mTask.run();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Order matters: the native thread must exist before runInNativeThread is used, and nativeInit
     * is posted at the end so it is queued ahead of any request the caller makes after
     * construction. The receivers created here are not registered until a session starts.
     */
    public AgoraAudio(Context context, IAudioEventHandler handler) {
        mHandler = handler;
        mContext = context;
        createNativeThread();
        mVoipStats.codec = "";

        monitorHeadsetEvent(true);
        monitorBluetoothHeadsetEvent(true);
        monitorConnectionEvent(true);
        
        // Any failure while registering the listener is ignored; the cellular signal values then
        // stay 0.
        try {
            if (mPhoneStateListener != null) {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                telephonyManager.listen(mPhoneStateListener, android.telephony.PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        } catch (Exception e) {
        }

        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the native thread, so getDeviceId and getAppStorageDir are
                        // evaluated there too; a null storage dir (no READ_EXTERNAL_STORAGE) is
                        // passed on unchanged.
                        nativeInit(mContext, getDeviceId(), getAppStorageDir());
                        logInfo("Agora voice engine initialized");
                    }
                });
        runInNativeThread(req);
    }

    public void logDebug(String msg) {
        this.nativeLog(Log.Debug, msg);
    }

    public void logInfo(String msg) {
        this.nativeLog(Log.Info, msg);
    }

    public void logWarning(String msg) {
        this.nativeLog(Log.Warning, msg);
    }

    public void logError(String msg) {
        this.nativeLog(Log.Error, msg);
    }

    /**
     * Only creates or drops the receiver object, since registration happens in
     * doMonitorSystemEvent. Turning monitoring off also forgets the stored wired headset route.
     */
    public void monitorHeadsetEvent(boolean monitor) {
        if (monitor) {
            if (mHeadsetBroadcastReceiver == null) {
                mHeadsetBroadcastReceiver = new HeadsetBroadcastReceiver(this);
            }
        } else {
            mHeadsetBroadcastReceiver = null;
            mHeadsetRouting = -1;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void monitorBluetoothHeadsetEvent(boolean monitor) {
        // Without the BLUETOOTH permission the method returns before doing anything, whether
        // enabling or disabling.
        int btPerm = mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        if (btPerm != PackageManager.PERMISSION_GRANTED)
            return;

        // Disabling clears every Bluetooth field, including the plugged-in flag, so routing stops
        // treating Bluetooth as active.
        if (!monitor) {
            cleanBluetoothHeadsetValues();
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            logWarning("do not support bluetooth monitoring on this device " + Build.VERSION.SDK_INT);
            cleanBluetoothHeadsetValues();
            return;
        }

        // The listener field is the setup-once guard. Calling again while it exists only logs a
        // warning; cleanBluetoothHeadsetValues resets it and allows setup again.
        if (mBluetoothHeadsetListener != null) {
            logWarning("bluetooth listener has already been setup");
            return;
        }

        // doMonitorSystemEvent passes this listener to getProfileProxy. It stores the headset
        // proxy that notifyBluetoothDeviceEvent queries and clears the proxy when the service goes
        // away.
        mBluetoothHeadsetListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile headset) {
                if (profile == BluetoothProfile.HEADSET) {
                    logInfo("onServiceConnected " + profile + " " + headset);
                    mBluetoothProfile = (BluetoothHeadset) headset;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                logInfo("onServiceDisconnected " + profile);
                mBluetoothProfile = null;
            }
        };
        mBluetoothHeadsetBroadcastListener = new BluetoothHeadsetBroadcastReceiver(this);
    }

    public void monitorConnectionEvent(boolean monitor) {
        if (monitor) {
            if (mConnectionBroadcastReceiver == null) {
                mConnectionBroadcastReceiver = new ConnectionChangeBroadcastReceiver(this);
            }
        } else {
            mConnectionBroadcastReceiver = null;
        }
    }

    // mobile performance mode: WIFI_MODE_FULL_HIGH_PERF, effective for Wi-Fi
    public boolean enableHighPerfWifiMode(boolean enable) {
        // Returns false only when enabling without WAKE_LOCK. Otherwise the lock object is created
        // once and reused across sessions. Disabling releases a held lock, forgets the object and
        // returns true.
        if (enable) {
            int wakeLock = mContext.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK);
            if (wakeLock != PackageManager.PERMISSION_GRANTED) {
                mWifiLock = null;
                return false;
            }

            if (mWifiLock == null) {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "agora.voip.lock");
            }
        } else {
            if (mWifiLock != null && mWifiLock.isHeld())
                mWifiLock.release();
            mWifiLock = null;
        }

        return true;
    }

    /**
     * Called for each audio quality event. It is synchronized with the other updaters and with
     * getVoipStats, so a snapshot never catches half of one update.
     */
    public synchronized void updateRealtimeStats(int delay, int jitter, int lost) {
        mVoipStats.rtDelay = delay;
        mVoipStats.rtJitter = jitter;
        mVoipStats.rtLost = lost;
    }

    private void cleanBluetoothHeadsetValues() {
        mBluetoothProfile = null;
        mBluetoothHeadsetBroadcastListener = null;
        mBluetoothHeadsetListener = null;
        mBtAdapter = null;
        mIsBluetoothHeadsetPluggedIn = false;
    }

    /**
     * Folds per-direction counters into totals. Bytes and bit rate are tx plus rx, so txKBitRate
     * 1200 and rxKBitRate 800 give KBitRate 2000. The CPU fields are divided by 100.0, so a raw
     * 2550 becomes 25.5.
     */
    public synchronized void udpateSessionStats(PMediaResUpdateSessionStats stats) {
        mVoipStats.totalDuration = stats.totalDuration;
        mVoipStats.totalBytes = stats.totalTxBytes + stats.totalRxBytes;
        mVoipStats.KBitRate = stats.txKBitRate + stats.rxKBitRate;

        mVoipStats.networkQuality = stats.networkQuality;
        mVoipStats.avgDelay = stats.avgDelay;
        mVoipStats.avgLost = stats.avgLost;

        mVoipStats.cpuTotalUsage = stats.cpuTotalUsage / 100.0;
        mVoipStats.cpuAppUsage = stats.cpuAppUsage / 100.0;
    }

    public synchronized void udpateCallParameters(MediaCallParameters param) {
        mVoipStats.codec = param.codec;
    }

    public synchronized void updateCallSetupTime(int callSetupTime) {
        mVoipStats.callSetupTime = callSetupTime;
    }

    /**
     * Copies every field under the same lock the updaters use, so the returned object is
     * consistent as of this call.
     */
    public synchronized SessionStats getVoipStats() {
        mVoipStatsForApp.codec = mVoipStats.codec;

        mVoipStatsForApp.rtDelay = mVoipStats.rtDelay;
        mVoipStatsForApp.rtJitter = mVoipStats.rtJitter;
        mVoipStatsForApp.rtLost = mVoipStats.rtLost;

        mVoipStatsForApp.avgDelay = mVoipStats.avgDelay;
        mVoipStatsForApp.avgLost = mVoipStats.avgLost;

        mVoipStatsForApp.totalDuration = mVoipStats.totalDuration;
        mVoipStatsForApp.totalBytes = mVoipStats.totalBytes;
        mVoipStatsForApp.KBitRate = mVoipStats.KBitRate;

        mVoipStatsForApp.cpuAppUsage = mVoipStats.cpuAppUsage;
        mVoipStatsForApp.cpuTotalUsage = mVoipStats.cpuTotalUsage;

        mVoipStatsForApp.networkQuality = mVoipStats.networkQuality;

        mVoipStatsForApp.callSetupTime = mVoipStats.callSetupTime;

        return mVoipStatsForApp;
    }

    /**
     * Built on the caller's thread before a session starts. networkInfo is null when
     * ACCESS_NETWORK_STATE is not granted, and doMonitorSystemEvent checks for that.
     */
    private MediaAppContext createAppContext() {
        MediaAppContext ctx = new MediaAppContext();
        ctx.networkInfo = doGetNetworkInfo();

        return ctx;
    }

    /**
     * On network type 2 (Wi-Fi) the fields come from WifiManager; for any other type they come
     * from the cellular signal.
     */
    private MediaNetworkInfo doGetNetworkInfo() {
        MediaNetworkInfo ni = null;

        if (!checkAccessNetworkState()) {
            return null;
        }

        ni = new MediaNetworkInfo();
        NetworkInfo networkInfo = Connectivity.getNetworkInfo(mContext);
        ni.networkType = Connectivity.getNetworkType(networkInfo);

        if (networkInfo != null) {
            ni.networkSubtype = networkInfo.getSubtype();
        }

        // Wi-Fi
        if (ni.networkType == 2) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                // Android reports the SSID of UTF-8 networks wrapped in double quotes, so the
                // quotes are stripped; the RSSI is then bucketed by calculateSignalLevel into
                // levels 0 to 4.
                ni.ssid = wifiInfo.getSSID().replace("\"", "");
                ni.bssid = wifiInfo.getBSSID().replace("\"", "");
                ni.rssi = wifiInfo.getRssi();
                ni.signalLevel = WifiManager.calculateSignalLevel(ni.rssi, 5);
            }
        } else // mobile network
        {
            // The listener is created together with this object, so this branch is taken; its
            // values stay 0 until the first onSignalStrengthsChanged callback.
            if (mPhoneStateListener != null) {
                ni.rssi = mPhoneStateListener.getRssi();
                ni.signalLevel = mPhoneStateListener.getLevel();
                ni.asu = mPhoneStateListener.getAsuLevel();
            } else if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                CellSignalStrength signalStrength = getSignalStrength();

                if (signalStrength != null) {
                    ni.rssi = signalStrength.getDbm();
                    ni.signalLevel = signalStrength.getLevel();
                    ni.asu = signalStrength.getAsuLevel();
                }
            }
        }

        return ni;
    }
    
    /**
     * Casts the first reported CellInfo to GSM, CDMA, WCDMA and LTE in turn. A failed cast resets
     * mMobileType to Unknown so that later casts are tried; a successful cast caches the type.
     * Example: if Lte is cached and a GSM cell is now reported, the first three blocks are
     * skipped, the LTE cast fails, the type becomes Unknown and null is returned; the next call
     * starts again from GSM.
     */
    private CellSignalStrength getSignalStrength() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
        if (cellInfoList == null) return null;
        
        CellInfo cellInfo = cellInfoList.get(0);
        if (cellInfo == null) return null;
        
        // determine the mobile type by rotation inspecting
        try {
            if (mMobileType == MobileType.Unknown || mMobileType == MobileType.Gsm) {
                CellSignalStrength signalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                if (signalStrength != null) {
                    mMobileType = MobileType.Gsm;
                    return signalStrength;
                }
            }
        } catch (Exception e) {
            mMobileType = MobileType.Unknown;
        }
        
        try {
            if (mMobileType == MobileType.Unknown || mMobileType == MobileType.Cdma) {
                CellSignalStrength signalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                if (signalStrength != null) {
                    mMobileType = MobileType.Cdma;
                    return signalStrength;
                }
            }
        } catch (Exception e) {
            mMobileType = MobileType.Unknown;
        }
        
        try {
            if (mMobileType == MobileType.Unknown || mMobileType == MobileType.Wcdma) {
                CellSignalStrength signalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                if (signalStrength != null) {
                    mMobileType = MobileType.Wcdma;
                    return signalStrength;
                }
            }
        } catch (Exception e) {
            mMobileType = MobileType.Unknown;
        }
        
        try {
            if (mMobileType == MobileType.Unknown || mMobileType == MobileType.Lte) {
                CellSignalStrength signalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();
                if (signalStrength != null) {
                    mMobileType = MobileType.Lte;
                    return signalStrength;
                }
            }
        } catch (Exception e) {
            mMobileType = MobileType.Unknown;
        }
        
        return null;
    }

    /**
     * Returns a path under /sdcard named after the package when READ_EXTERNAL_STORAGE is granted,
     * otherwise null. The directory itself is not created here.
     */
    private String getAppStorageDir() {
        if (mContext != null) {
            int res = mContext.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (res == PackageManager.PERMISSION_GRANTED) {
                return "/sdcard/" + mContext.getApplicationInfo().packageName;
            } else
                logDebug("read external storage is not granted");
        }

        return null;
    }

    /**
     * Builds once and then caches a lower-cased, slash-joined string of manufacturer, model,
     * product, device, SDK level and kernel version. determineCallMode matches prefixes of this
     * string, which is why the lower-casing matters.
     */
    public String getDeviceId() {
        if (mDeviceId != null) {
            return mDeviceId;
        }

        String deviceId = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/"
                + Build.VERSION.SDK_INT + "/" + System.getProperty("os.version");
        if (deviceId != null) {
            mDeviceId = deviceId.toLowerCase();
        }

        return mDeviceId;
    }

    /**
     * A 32-character hex string: the 36-character UUID text without its four dashes.
     */
    public String getRandomUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Registers whichever receivers exist at this moment, opens the Bluetooth headset proxy and
     * takes the Wi-Fi lock; doStopMonitorSystemEvent undoes each of these steps.
     */
    private void doMonitorSystemEvent(MediaAppContext ctx) {
        if (mHeadsetBroadcastReceiver != null) {
            mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        }

        if (mConnectionBroadcastReceiver != null) {
            mContext.registerReceiver(mConnectionBroadcastReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (mBluetoothHeadsetBroadcastListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mBtAdapter = BluetoothAdapter.getDefaultAdapter();

                // null on a device without Bluetooth
                if (mBtAdapter != null)
                    mBtAdapter.getProfileProxy(mContext, mBluetoothHeadsetListener, BluetoothProfile.HEADSET);

                // Connection changes, Bluetooth audio state changes and SCO state updates all go
                // to the one Bluetooth receiver.
                IntentFilter bt = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                bt.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                bt.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

                mContext.registerReceiver(mBluetoothHeadsetBroadcastListener, bt);
            }
        }

        // Wi-Fi
        if (ctx.networkInfo != null && ctx.networkInfo.networkType == 2) {
            int accessWifiState = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
            if (accessWifiState == PackageManager.PERMISSION_GRANTED && mWifiLock != null) {
                mWifiLock.acquire();

                logInfo("hp connection mode detected");
            }
        }
    }

    /**
     * Nothing is sent when the engine supplies no report. The URL is the fixed prefix, then the
     * current vendor key, then '&' and the report.
     */
    private void sendStats(String report) {
        if (report != null) {
            String url = STAT_URI + mVendor + "&" + report;
            HttpUtil.sendStatsRequest(url);
        }
    }

    private void sendLog(byte[] logFile) {
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without loss;
     * the message always reaches the handler with level 0.
     */
    private void sendLogEvent(byte[] evt) {
        try {
            String msg = new String(evt, "ISO-8859-1");
            mHandler.onLogEvent(0, msg);
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Building the app context and registering the receivers happen synchronously on the caller's
     * thread. Only nativeJoinChannel is queued, and ctx is marshalled later on the native thread.
     */
    public void joinChannel(final String vendorKey, final String channelName, final String optionalInfo, final int optionalUid) {
        this.mVendor = vendorKey;

        final MediaAppContext ctx = createAppContext();
        doMonitorSystemEvent(ctx);

        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeJoinChannel(ctx.marshall(), vendorKey, channelName, optionalInfo, optionalUid);
                    }
                });
        runInNativeThread(req);
    }

    /**
     * Does the same setup as joinChannel, but gives the engine an explicit server list instead of
     * a channel name.
     */
    public void connectAudioServers(final String vendorKey, final String servers) {
        this.mVendor = vendorKey;

        final MediaAppContext ctx = createAppContext();
        doMonitorSystemEvent(ctx);

        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeConnectAudioServers(ctx.marshall(), vendorKey, servers);
                    }
                });
        runInNativeThread(req);
    }

    /**
     * Each unregister is guarded separately because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, such as when leaving without
     * a join. The receiver objects are kept so the next session can register them again.
     */
    private void doStopMonitorSystemEvent() {
        // remove persistent receivers

        try {
            mHeadsetRouting = -1;

            if (mHeadsetBroadcastReceiver != null) {
                mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
            }
        } catch (IllegalArgumentException iae) {
        }

        try {
            mIsBluetoothHeadsetPluggedIn = false;

            if (mBluetoothHeadsetBroadcastListener != null) {
                // no adapter before a join, or on a device without Bluetooth
                if (mBtAdapter != null)
                    mBtAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothProfile);
                mContext.unregisterReceiver(mBluetoothHeadsetBroadcastListener);
            }

        } catch (IllegalArgumentException iae) {
        }

        try {
            if (mConnectionBroadcastReceiver != null) {
                mContext.unregisterReceiver(mConnectionBroadcastReceiver);
            }
        } catch (IllegalArgumentException iae) {
        }

        // The lock object is kept, so the next session on Wi-Fi can acquire it again.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
            logInfo("hp connection mode ended");
        }
    }

    /**
     * Receivers are unregistered at once, while nativeLeave runs only after every request queued
     * before it has finished.
     */
    public void leaveChannel() {
        doStopMonitorSystemEvent();

        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeLeave();
                    }
                });
        runInNativeThread(req);

        mVendor = null;
    }

    public void startEchoTest(final String vendorKey) {
        this.mVendor = vendorKey;

        final MediaAppContext ctx = createAppContext();
        doMonitorSystemEvent(ctx);

        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeStartEchoTest(ctx.marshall(), vendorKey);
                    }
                });
        runInNativeThread(req);
    }

    /**
     * Unlike leaveChannel, this leaves mVendor unchanged.
     */
    public void stopEchoTest() {
        doStopMonitorSystemEvent();

        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeStopEchoTest();
                    }
                });
        runInNativeThread(req);
    }

    /**
     * Unlike the session starters, this builds no app context and registers no receivers; it only
     * records the vendor key and queues the native call.
     */
    public void enableNetworkTest(final String vendorKey) {
        this.mVendor = vendorKey;

        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeEnableNetworkTest(vendorKey);
                    }
                });
        runInNativeThread(req);
    }

    public void disableNetworkTest() {
        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeDisableNetworkTest();
                    }
                });
        runInNativeThread(req);
    }

    /**
     * Sent as a parameters JSON string like the other engine switches, so it takes effect only
     * after the requests already queued.
     */
    public void mute(boolean on) {
        if (on) {
            setParameters("{\"mediaSdk\":{\"mute\":true}}");
        } else {
            setParameters("{\"mediaSdk\":{\"mute\":false}}");
        }
    }

    public void enableLogCallback() {
        setProfile("{\"mediaSdk\":{\"logCallback\":true}}", true);
    }

    /**
     * Goes through the routing state machine: while a wired or Bluetooth headset is active, the
     * choice is only remembered and is applied when that headset goes away.
     */
    public void setSpeaker(boolean speakerOn) {
        if (speakerOn) {
            setAudioOutputRouting(AudioOutputRouting.Speakerphone);
        } else {
            setAudioOutputRouting(AudioOutputRouting.Earpiece);
        }
    }

    /**
     * Examples: with nothing plugged in, Speakerphone (3) turns the speaker on and sends
     * audioOutputRouting 3. With a wired Headset route stored, Earpiece only updates
     * mAudioOutputRouting. HeadsetBluetooth marks Bluetooth active and sends Headset (0). Default
     * clears both headset states and reapplies the remembered route. Unknown codes are ignored.
     */
    public void setAudioOutputRouting(int route) {
        logInfo(String.format("setAudioOutputRouting to %d headset %s bt %s", route,
                mHeadsetRouting != -1 ? "ON" : "OFF", mIsBluetoothHeadsetPluggedIn ? "ON" : "OFF"));

        switch (route) {
        // Wired routes are stored even while Bluetooth is active, so they can be restored when
        // Bluetooth disconnects.
        case AudioOutputRouting.Headset:
        case AudioOutputRouting.HeadsetOnly:
            mHeadsetRouting = route;
            if (!mIsBluetoothHeadsetPluggedIn) {
                doSetAudioOutputRouting(route);

                setParameters(String.format("{\"audioEngine\":{\"audioOutputRouting\":%d}}", route));
            }

            break;

        case AudioOutputRouting.Loudspeaker:
        case AudioOutputRouting.Speakerphone:
        case AudioOutputRouting.Earpiece:
            mAudioOutputRouting = route;

            // Applies only with no Bluetooth and no wired route; otherwise the choice waits until
            // Default reapplies it.
            if (!mIsBluetoothHeadsetPluggedIn && mHeadsetRouting == -1) {
                doSetAudioOutputRouting(route);

                setParameters(String.format("{\"audioEngine\":{\"audioOutputRouting\":%d}}", route));
            }

            break;

        // Bluetooth is always applied, whatever wired or speaker route is stored.
        case AudioOutputRouting.HeadsetBluetooth:
            mIsBluetoothHeadsetPluggedIn = true;

            doSetAudioOutputRouting(route);

            setParameters(String.format("{\"audioEngine\":{\"audioOutputRouting\":%d}}",
                    AudioOutputRouting.Headset));
            break;

        case AudioOutputRouting.Default:
            mIsBluetoothHeadsetPluggedIn = false;
            mHeadsetRouting = -1;

            doSetAudioOutputRouting(mAudioOutputRouting);

            setParameters(String.format("{\"audioEngine\":{\"audioOutputRouting\":%d}}",
                    mAudioOutputRouting));
            break;

        default:
            break;
        }
    }

    /**
     * For Bluetooth: speaker off, voice stream muted, and SCO started if it is not already on. For
     * any other route: SCO stopped if it is on, speaker on only for Speakerphone, and the voice
     * stream unmuted.
     */
    private void doSetAudioOutputRouting(int route) {
        AudioManager audioManager = getAudioManager();

        if (route == AudioOutputRouting.HeadsetBluetooth) {
            logInfo("BLUETOOTH " + audioManager.isBluetoothScoOn());

            audioManager.setSpeakerphoneOn(false);
            audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);

            if (!audioManager.isBluetoothScoOn()) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
        } else {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }

            audioManager.setSpeakerphoneOn(route == AudioOutputRouting.Speakerphone);
            audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
        }
    }

    /**
     * While Bluetooth carries the audio, a wired plug change is only recorded, so it takes effect
     * after Bluetooth disconnects.
     */
    public void notifyHeadsetEvent(int route) {
        if (mIsBluetoothHeadsetPluggedIn) {
            mHeadsetRouting = route;
        } else {
            setAudioOutputRouting(route);
        }
    }

    /**
     * Returns false only when connecting fails, either because there is no headset proxy yet or
     * because no device was given and none is connected. On disconnect the stored wired route is
     * restored; if it is -1, the Default case clears both headset states and reapplies the speaker
     * or earpiece choice.
     */
    public boolean notifyBluetoothDeviceEvent(boolean connected, BluetoothDevice device) {
        boolean setSuccessfully = true;

        if (!connected) {
            mIsBluetoothHeadsetPluggedIn = false;
            setAudioOutputRouting(mHeadsetRouting); // restore to its original
                                                    // value
        } else if (mBluetoothProfile == null) {
            mIsBluetoothHeadsetPluggedIn = false;
            setSuccessfully = false;
        } else {
            // With no device given, the first connected headset is used.
            if (device == null) {
                List<BluetoothDevice> devices = mBluetoothProfile.getConnectedDevices();
                if (devices == null || devices.size() == 0) {
                    mIsBluetoothHeadsetPluggedIn = false;
                    return false;
                }

                device = devices.get(0);
            }

            logInfo("setAudioOutputRouting to Bluetooth " + device + " "
                    + mBluetoothProfile.isAudioConnected(device));

            setAudioOutputRouting(AudioOutputRouting.HeadsetBluetooth);
        }

        return setSuccessfully;
    }

    /**
     * setupAudioOutput applies the returned mode. The prefix test runs on the lower-cased device
     * ID, so the casing of the build fields does not matter.
     */
    private int determineCallMode() {
        String deviceId = getDeviceId();
        int mode;

        // these Xiaomi models use normal mode instead of in-communication mode
        if (deviceId.startsWith("xiaomi/201") && !deviceId.startsWith("xiaomi/20148")) {
            mode = AudioManager.MODE_NORMAL;
            logInfo("call mode: NORMAL");
        } else {
            mode = AudioManager.MODE_IN_COMMUNICATION;
            logInfo("call mode: COMMUNICATION");
        }

        return mode;
    }

    /**
     * Runs when the engine reports it has loaded. It sets the call mode first, then tries
     * Bluetooth; if that fails it falls back to the stored wired route, or to the speaker or
     * earpiece choice when none is stored.
     */
    private void setupAudioOutput() {
        int callMode = determineCallMode();

        AudioManager audioManager = getAudioManager();
        audioManager.setMode(callMode);

        
        if (!notifyBluetoothDeviceEvent(true, null)) {
            if (mHeadsetRouting == -1) {
                setAudioOutputRouting(mAudioOutputRouting);
            } else {
                setAudioOutputRouting(mHeadsetRouting);
            }
        }
    }

    /**
     * A negative interval is clamped to 0, while smoothFactor is passed through unchecked.
     * Example: (-5, 3) sends enableVolumeReport 0 and volumeSmoothFactor 3.
     */
    public void enableSpeakersReport(int interval, int smoothFactor) {
        if (interval < 0) {
            interval = 0;
        }

        setParameters(String.format(
                "{\"audioEngine\":{\"enableVolumeReport\":%d, \"volumeSmoothFactor\":%d}}", interval,
                smoothFactor));
    }

    // It sets that the engine should play a recorded fragment
    public void startRecapPlay() {
        setParameters("{\"audioEngine\":{\"startRecapPlay\":true}}");
    }
    
    // It enables the recap function (see startRecapPlay)
    // negative values are treated as 0
    public void enableRecap(int intervalSeconds) {
        if (intervalSeconds < 0) {
            intervalSeconds = 0;
        }

        setParameters(String.format("{\"audioEngine\":{\"enableRecapFunction\":%d}}", intervalSeconds));
    }
    
    // It records the call to the given file
    public void startRecording(String path) {
        // escape the path so it stays a single JSON string value
        String escapedPath = path == null ? null : path.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped; doing it the other way round would
        // double the backslash just added in front of each quote. Example: C:\a"b becomes
        // C:\\a\"b.
        setParameters(String.format("{\"audioEngine\":{\"callRecordingFile\":\"%s\"}}", escapedPath));
    }
    
    // It finishes the recording of the call
    public void stopRecording() {
        setParameters("{\"audioEngine\":{\"stopCallRecording\":true}}");
    }

    // =================================
    // audio engine administrative code
    // =================================

    public void setProfile(final String profile, final boolean merge) {
        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeSetProfile(profile, merge);
                    }
                });
        runInNativeThread(req);
    }

    public interface IGetStringCB {
        public void OnComplete(String result);
    }

    /**
     * The callback runs on the native thread, not the caller's, after all earlier queued requests
     * have run.
     */
    public void getProfile(IGetStringCB cb) {
        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        cb.OnComplete(nativeGetProfile());
                    }
                });
        runInNativeThread(req);
    }

    /**
     * Shared entry point for the JSON switches above: the string is captured and handed to the
     * engine on the native thread, in call order.
     */
    public void setParameters(final String parameters) {
        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeSetParameters(parameters);
                    }
                });
        runInNativeThread(req);
    }

    public void getParameters(final String parameters, final IGetStringCB cb) {
        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        cb.OnComplete(nativeGetParameters(parameters));
                    }
                });
        runInNativeThread(req);
    }

    /**
     * Static, so every instance shares one native thread and one queue.
     */
    private static HandlerThread mNativeThread = null;
    private static AtomicReference<Handler> mNativeThreadHandler = new AtomicReference<Handler>();

    private void asyncRun(Runnable r) {
        if (mNativeThread != null) {
        }
    }

    /**
     * Double-checked creation: the unlocked read skips the lock once a handler exists, and the
     * re-check inside the lock stops two constructors from starting two threads. getLooper waits
     * until the thread's looper is ready, so the handler is published only once it can run tasks.
     */
    private static void createNativeThread() {
        if (mNativeThreadHandler.get() == null) {
            synchronized (mNativeThreadHandler) {
                if (mNativeThreadHandler.get() == null) {
                    mNativeThread = new HandlerThread("media native");
                    mNativeThread.start();

                    Handler handler = new Handler(mNativeThread.getLooper());
                    mNativeThreadHandler.set(handler);
                }
            }
        }
    }

    /**
     * Assumes createNativeThread has already run, which each constructor does first. The task is
     * wrapped in NativeReq again, so exceptions are swallowed even when a caller passes a bare
     * Runnable.
     */
    private static void runInNativeThread(Runnable r) {
        mNativeThreadHandler.get().post(new NativeReq(r));
    }

    /**
     * destroy runs on the native thread like every other native call, after all requests queued
     * before it.
     */
    private void destroyInstance() {
        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        destroy();
                    }
                });
        runInNativeThread(req);
    }

    private native void nativeInit(Object context, String deviceId, String applicationStorageDir);

    private native void destroy();

    private native void nativeJoinChannel(byte[] ctx, String vendorKey, String channelName, String optionalInfo, int optionalUid);

    private native void nativeConnectAudioServers(byte[] ctx, String vendorKey, String servers);

    private native void nativeLeave();

    private native byte[] sendRequest(int request, byte[] data);

    private native void nativeSetProfile(String profile, boolean merge);

    private native String nativeGetProfile();

    private native void nativeSetParameters(String parameters);

    private native String nativeGetParameters(String parameters);

    private native void nativeStartEchoTest(byte[] ctx, String vendorKey);

    private native void nativeStopEchoTest();

    private native void nativeEnableNetworkTest(String vendorKey);

    private native void nativeDisableNetworkTest();

    private native void nativeLog(int level, String message);

    private native void nativeNotifyNetworkChange(int networkType);

    public interface IGetIntCB {
        public void OnComplete(int result);
    }

    /**
     * Forwards native log lines to the handler with their level unchanged.
     */
    private void onLogEvent(int level, String message) {
        mHandler.onLogEvent(level, message);
    }

    /**
     * Dispatches by event id. Ids that carry a payload unmarshal evt into the matching message
     * before calling the handler, and only some ids forward the engine's report string to
     * sendStats. Ids not listed are ignored.
     */
    private void onEvent(int eventId, byte[] evt, String report) {
        if (mHandler == null) {
            // No valid handler to handle the event!
            return;
        }

        switch (eventId) {
        case 100:
            sendLogEvent(evt);
            break;

        case 1001:
        case 1003:
            mHandler.onError(eventId);
            break;

        case 1002:
            // The audio route is set before the handler hears that the engine has loaded, so the
            // app sees routing already in place.
            setupAudioOutput();

            MediaCallParameters mcp = new MediaCallParameters();
            mcp.unmarshall(evt);
            udpateCallParameters(mcp);

            mHandler.onLoadAudioEngineSuccess();
            break;

        case 1102:
            PMediaResAudioQuality aq = new PMediaResAudioQuality();
            aq.unmarshall(evt);
            // Example: with the flag set, a delay of 150 is reported as 20, while 100 stays 100;
            // the realtime stats receive the adjusted value.
            if (mXiaomiSdk && aq.delay >= 130) {
                aq.delay -= 130;
            }
            mHandler.onAudioQuality(aq.peer_uid, aq.quality, aq.delay, aq.jitter, aq.lost, aq.lost2);
            updateRealtimeStats(aq.delay, aq.jitter, aq.lost);
            break;

        case 10002:
        case 10003:
            mHandler.onError(eventId);
            break;

        case 11001:
            MediaResSetupTime mrst00 = new MediaResSetupTime();
            mrst00.unmarshall(evt);
            mHandler.onLogEvent(0, "Create channel success, elapsed " + mrst00.elapsed + " ms");
            sendStats(report);
            break;

        case 11002:
            mHandler.onError(eventId);
            sendStats(report);
            break;

        case 11003:
        case 11004:
            mHandler.onError(eventId);
            sendStats(report);
            break;

        case 12002:
        case 12003:
            mHandler.onError(eventId);
            break;

        case 13001:
            PMediaResJoinMedia pmjm = new PMediaResJoinMedia();
            pmjm.unmarshall(evt);
            mHandler.onJoinSuccess(pmjm.sid, pmjm.uid, pmjm.elapsed);
            sendStats(report);
            break;

        case 13002:
            mHandler.onError(eventId);
            break;

        case 13003:
            mHandler.onError(eventId);
            sendStats(report);
            break;

        case 13004:
            mHandler.onError(eventId);
            sendStats(report);
            break;

        case 13005:
            mHandler.onError(eventId);
            break;

        case 13006:
            // Leaving returns the audio mode to normal before the final stats are folded in; the
            // handler receives the shared snapshot from getVoipStats.
            getAudioManager().setMode(AudioManager.MODE_NORMAL);
            PMediaResUpdateSessionStats sessionStats2 = new PMediaResUpdateSessionStats();
            sessionStats2.unmarshall(evt);
            udpateSessionStats(sessionStats2);
            mHandler.onLeaveChannel(getVoipStats());
            break;

        case 13007:
            PMediaResNetworkQuality nq = new PMediaResNetworkQuality();
            nq.unmarshall(evt);
            mHandler.onNetworkQuality(nq.quality);
            break;

        case 13008:
            PMediaResUserOffline userOfflineData = new PMediaResUserOffline();
            userOfflineData.unmarshall(evt);
            mHandler.onUserOffline(userOfflineData.uid);
            break;

        case 13010:
            PMediaResUpdateSessionStats sessionStats = new PMediaResUpdateSessionStats();
            sessionStats.unmarshall(evt);
            udpateSessionStats(sessionStats);
            // Periodic stats: the handler gets the snapshot and, as a separate call, the network
            // quality from the same message.
            mHandler.onUpdateSessionStats(getVoipStats());
            mHandler.onNetworkQuality(sessionStats.networkQuality);
            break;

        case 13011:
            sendLog(evt);
            break;

        case 13012:
            MediaResSetupTime mrst1 = new MediaResSetupTime();
            mrst1.unmarshall(evt);
            // The setup time is stored, so later snapshots carry it, before it is passed to the
            // handler.
            updateCallSetupTime(mrst1.elapsed);
            mHandler.onPeerConnected(mrst1.elapsed);
            break;

        case 14000:
            mHandler.onRecapStat(evt);
            break;

        case 14001:
            onSpeakersReport(evt);
            break;

        default:
            break;
        }
    }

    /**
     * A null payload produces no callback. An empty or missing speaker list produces a callback
     * with a null array and only the mix volume.
     */
    private void onSpeakersReport(byte[] reportData) {
        if (reportData != null) {
            PMediaResSpeakersReport report = new PMediaResSpeakersReport();
            report.unmarshall(reportData);
            
            if (report.speakers != null && report.speakers.length > 0) {
                SpeakerInfo[] speakers = new SpeakerInfo[report.speakers.length];
                
                for (int i = 0; i < report.speakers.length; i++) {
                    speakers[i] = new SpeakerInfo();
                    
                    speakers[i].uid = report.speakers[i].uid;
                    speakers[i].volume = report.speakers[i].volume;
                }
                
                mHandler.onSpeakersReport(speakers, report.mixVolume);
            } else {
                mHandler.onSpeakersReport(null, report.mixVolume);
            }
        }
    }

    private AudioManager getAudioManager() {
        AudioManager audioMgr = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        return audioMgr;
    }

    /**
     * Gate for every network query here: without ACCESS_NETWORK_STATE, network info is null and
     * getNetworkType returns -1.
     */
    private boolean checkAccessNetworkState() {
        int res = mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public int getNetworkType() {
        if (!checkAccessNetworkState()) {
            return -1;
        }

        return Connectivity.getNetworkType(mContext);
    }

    /**
     * The marshalled form of doGetNetworkInfo, or null when the permission is missing.
     */
    public byte[] getNetworkInfo() {
        MediaNetworkInfo ni = doGetNetworkInfo();
        return ni != null ? ni.marshall() : null;
    }

    public void notifyNetworkChange(final int networkType) {
        NativeReq req = new NativeReq(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeNotifyNetworkChange(networkType);
                    }
                });
        runInNativeThread(req);
    }

    /**
     * Returns the first non-loopback IPv4 address found, skipping interfaces whose names start
     * with usb. It returns 0 when nothing matches or when enumeration throws.
     */
    public int getLocalHost() {
        int localHost = 0;

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                if (intf.getName().startsWith("usb")) {
                    continue;
                }

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        // The textual check keeps only IPv4 addresses, so IPv6 entries on the same
                        // interface are passed over.
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                        if (isIPv4) {
                            byte[] aAddr = addr.getAddress();

                            if (aAddr != null && aAddr.length >= 4) {
                                int d3 = aAddr[0] & 0xFF;
                                int d2 = aAddr[1] & 0xFF;
                                int d1 = aAddr[2] & 0xFF;
                                int d0 = aAddr[3] & 0xFF;

                                localHost = d3 | (d2 << 8) | (d1 << 16) | (d0 << 24);
                                return localHost;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        return localHost;
    }
}
