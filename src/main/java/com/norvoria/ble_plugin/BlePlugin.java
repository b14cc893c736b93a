/*
 * Exposes Bluetooth LE advertising to Flutter over a method channel: the advertising commands turn
 * their arguments into one or two AdvertiseData packets and hand them to a background sender. Each
 * packet carries its payload as 16-bit service UUIDs. startAdv stores the packets in two shared
 * slots, resets sendCount to 0 and wakes SendThread, which then runs 20 rounds of about 200 ms
 * each, alternating the slots and stopping both advertising sets at the end. Each round starts a
 * set through BleAdvertiseCallback, whose start callback launches a second set on
 * BleAdvertiseCallback2. The advertiser is created on engine attach and again on demand by
 * initConfig, but only while Bluetooth is on. Permission requests park the Flutter result until
 * onRequestPermissionsResult reports the user's choice.
 */
package com.norvoria.ble_plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alllink.encodelib.Tool;
import com.alllink.encodelib.Tool1;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.List;

/**
 * BlePlugin
 * 通过 BLE 广播发送控制数据的 Flutter 插件
 */
public class BlePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Name of the method channel registered in onAttachedToEngine; the Dart side must use the same
     * string.
     */
    private final static String CHANNEL = "ble_plugin";
    private final static String TAG = "BlePlugin";
    private final static String BLE_OPEN_ERROR_CODE = "81";
    /**
     * Request code sent with the enable-Bluetooth activity that open starts.
     */
    private final static int BLE_REQUEST_CODE = 80;
    private final static int REQUEST_COARSE_LOCATION_PERMISSIONS = 60;

    /**
     * Current host activity, set and cleared by the ActivityAware callbacks; open, launch and the
     * permission request use it.
     */
    private Activity activity;
    private MethodChannel methodChannel;
    /**
     * Default adapter, taken once on engine attach; null means the device has no Bluetooth, and
     * onMethodCall then refuses every method except isAvailable.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until initBleController runs while Bluetooth is enabled; initConfig retries creating it
     * before each advertising command.
     */
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    /**
     * Starts the first advertising set of each round; its start callback then starts the second
     * set on advertiseCallback2.
     */
    private BleAdvertiseCallback advertiseCallback;
    private int sendCount = 20; // 两个数据包交替开广播, 10个为一轮转
    /**
     * Single background sender; startAdv replaces it only when none exists or the previous one is
     * no longer alive.
     */
    private SendThread sendThread;
    private BleAdvertiseCallback2 advertiseCallback2;
    /**
     * Monitor that SendThread waits on while idle and that startAdv notifies to begin a burst.
     */
    private final Object lock = new Object();
    /**
     * Read by SendThread and both callbacks for every start; startAdvertising, blevbAudio and
     * buildTool1AdvertiseData replace it, and otherwise the last one built stays in use.
     */
    private AdvertiseSettings advertiseSettings;
    /**
     * Two packet slots that startAdv rewrites element by element but never reassigns, so
     * SendThread's loop condition stays true; round n sends slot n % 2.
     */
    private AdvertiseData[] advertiseData = new AdvertiseData[2];
    /**
     * Flutter reply held while a permission dialog is open, answered later in
     * onRequestPermissionsResult.
     */
    private MethodChannel.Result permissionResult;
    /**
     * Permission set requested below Android 12 (API 31).
     */
    private final String[] PERMISSION11 = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Runtime Bluetooth permissions requested from Android 12 (API 31) on.
     */
    private final String[] PERMISSION12 = new String[]{Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * One request code for both permission sets; onRequestPermissionsResult answers
     * permissionResult only for this code.
     */
    private final int REQUEST_CODE = 9;



    /**
     * Dispatches on call.method and answers result once per call; for requestLocationPermission
     * that answer may come later, from the permission callback.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The guard runs before the switch so later branches can use bluetoothAdapter directly;
        // isAvailable is exempt because it reports that very null.
        if (bluetoothAdapter == null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }

        switch (call.method) {
            case "isAvailable":
                // Answers without touching the adapter, so it works on devices with no Bluetooth.
                result.success(bluetoothAdapter != null);
                break;
            case "isOn":
                result.success(bluetoothAdapter.isEnabled());
                break;
            case "open":
                // Only asks the system to show the enable-Bluetooth prompt; the reply is sent at
                // once with null and does not wait for the user's choice.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (activity != null) {
                    activity.startActivityForResult(intent, BLE_REQUEST_CODE);
                }
                Log.i(TAG, "onMethodCall: startActivityForResult下一行");
                result.success(null);
                break;
            case "startAdvertising": {
                // Creates the advertiser if it does not exist yet; if Bluetooth is still off it
                // stays null, and the settings below are built anyway.
                initConfig(result);
                // Timeout in milliseconds for each advertising set; AdvertiseSettings rejects
                // values above 180000.
                Integer duration = call.argument("duration");
                advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTimeout(duration)
                        .setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
                // Built from the caller's list of hex strings, each becoming one 16-bit service
                // UUID.
                AdvertiseData advertiseData = getAdvertiseDataFromCall(call);
                // The same packet in both slots, so every round of the burst sends it alone.
                startAdv(advertiseData,advertiseData);
                result.success(null);
                break;
            }
            // This method does not rebuild the settings: it uses those of an earlier call, or the
            // defaults that initConfig makes with the advertiser if none came before.
            case "startAdvertisingV3": {
                initConfig(result);
                AdvertiseData advertiseData = getAdvertiseDataFromCall(call);
                startAdv(advertiseData,advertiseData);
                result.success(null);
                break;
            }
            case "stopAdvertising": {
                if (bluetoothLeAdvertiser != null) {
                    // Setting sendCount to 20 makes SendThread end the current burst at its next
                    // check and go back to waiting.
                    sendCount = 20;
                    // Both sets are stopped because a round can have two running, one per
                    // callback.
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                }
                // Replies true even when no advertiser exists and nothing was stopped.
                result.success(true);
                break;
            }
            case "blevbDimming": {
                initConfig(result);
                // Read as Number because the Flutter codec delivers a Dart int as Integer or Long
                // depending on its size; longValue() accepts either.
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");
                int var3 = call.argument("var3");
                int var4 = call.argument("var4");

                // Tool builds the raw command bytes; the type argument is unboxed straight from
                // the call.
                byte []bluetoothData = Tool.blevbDimming((int) call.argument("type"),var1.longValue(),var2,var3,var4);
                // Keeps the 26 bytes at indices 5 to 30, which bytes2List packs into 13 two-byte
                // service UUIDs.
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                //配置广播相关参数
                AdvertiseData advertiseData = buildTool1AdvertiseData(call, data);
                // The rounds alternate the Tool1 packet (advertiseData) and this command (data).
                // Building advertiseData also replaces advertiseSettings with the call's duration.
                startAdv(advertiseData,data);
                result.success(null);
                break;
            }
            case "blevbRgbSwitch": {
                initConfig(result);
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");
                int var3 = call.argument("var3");
                int var4 = call.argument("var4");
                int var5 = call.argument("var5");

                // Same pipeline as blevbDimming, with a fifth int argument passed to Tool.
                byte []bluetoothData = Tool.blevbRgbSwitch((int) call.argument("type"),var1.longValue(),var2,var3,var4,var5);
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                //配置广播相关参数
                AdvertiseData advertiseData = buildTool1AdvertiseData(call, data);
                startAdv(advertiseData,data);
                result.success(null);
                break;
            }
            case "blevbRgbAuto": {
                initConfig(result);
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");
                boolean flag = call.argument("flag");

                // Same pipeline, with a boolean flag in place of further int arguments.
                byte []bluetoothData = Tool.blevbRgbAuto((int) call.argument("type"),var1.longValue(),var2,flag);
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                //配置广播相关参数
                AdvertiseData advertiseData = buildTool1AdvertiseData(call, data);
                startAdv(advertiseData,data);
                result.success(null);
                break;
            }
            case "blevbAidOnOff": {
                initConfig(result);
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");
                boolean flag = call.argument("flag");

                byte []bluetoothData = Tool.blevbAidOnOff((int) call.argument("type"),var1.longValue(),var2,flag);
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                //配置广播相关参数
                AdvertiseData advertiseData = buildTool1AdvertiseData(call, data);
                startAdv(advertiseData,data);
                result.success(null);
                break;
            }
            case "blevbDimmingNight": {
                initConfig(result);
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");

                byte []bluetoothData = Tool.blevbDimmingNight((int) call.argument("type"),var1.longValue(),var2);
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                //配置广播相关参数
                AdvertiseData advertiseData = buildTool1AdvertiseData(call, data);
                startAdv(advertiseData,data);
                result.success(null);
                break;
            }
            case "blevbLampOnOff": {
                initConfig(result);
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");
                boolean flag = call.argument("flag");

                byte []bluetoothData = Tool.blevbLampOnOff((int) call.argument("type"),var1.longValue(),var2,flag);
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                //配置广播相关参数
                AdvertiseData advertiseData = buildTool1AdvertiseData(call, data);
                startAdv(advertiseData,data);
                result.success(null);
                break;
            }
            case "blevbTimingClose": {
                initConfig(result);
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");
                int var3 = call.argument("var3");

                // Same pipeline as the other blevb commands: Tool bytes, a 26-byte slice, and a
                // Tool1 packet sent in alternation with the command.
                byte []bluetoothData = Tool.blevbTimingClose((int) call.argument("type"),var1.longValue(),var2,var3);
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                //配置广播相关参数
                AdvertiseData advertiseData = buildTool1AdvertiseData(call, data);
                startAdv(advertiseData,data);
                result.success(null);
                break;
            }
            case "blevbAudio": {
                initConfig(result);
                // Ignores any duration argument and uses a fixed 150 ms timeout for each set.
                advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTimeout(150)
                        .setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");
                int opCode = call.argument("opCode");
                int p0 = call.argument("p0");
                int p1 = call.argument("p1");
                int p2 = call.argument("p2");
                int p3 = call.argument("p3");
                int p4 = call.argument("p4");
                int p5 = call.argument("p5");
                int p6 = call.argument("p6");

                // Encoded with the same Tool.blevbCommon call that blevbCommon makes.
                byte []bluetoothData = Tool.blevbCommon((int) call.argument("type"),var1.longValue(),var2,opCode,p0,p1,p2,p3,p4,p5,p6);
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                // Only the command packet is sent, in both slots, so all 20 rounds carry it and no
                // Tool1 packet is built.
                startAdv(data,data);
                result.success(null);
                break;
            }
            case "blevbCommon": {
                initConfig(result);
                Number var1 = call.argument("var1");
                int var2 = call.argument("var2");
                int opCode = call.argument("opCode");
                int p0 = call.argument("p0");
                int p1 = call.argument("p1");
                int p2 = call.argument("p2");
                int p3 = call.argument("p3");
                int p4 = call.argument("p4");
                int p5 = call.argument("p5");
                int p6 = call.argument("p6");

                // opCode and p0 to p6 are passed to Tool unchanged; their byte layout is decided
                // there.
                byte []bluetoothData = Tool.blevbCommon((int) call.argument("type"),var1.longValue(),var2,opCode,p0,p1,p2,p3,p4,p5,p6);
                bluetoothData= Arrays.copyOfRange(bluetoothData,5,31);
                //重新构建BLE配置内容
                AdvertiseData data = getAdvertiseDataFromBytes(bluetoothData);

                //配置广播相关参数
                AdvertiseData advertiseData = buildTool1AdvertiseData(call, data);
                startAdv(advertiseData,data);
                result.success(null);
                break;
            }
            case "blevbGetLibVersion": {
                // Needs no advertiser, so it skips initConfig.
                result.success(Tool.blevbGetLibVersion());
                break;
            }

            case "requestLocationPermission":
                // Stored before the request so onRequestPermissionsResult can answer it once the
                // dialog closes.
                permissionResult = result;
                requestLocationPermission();
                break;
            case "launch":// 跳转到商店更新app
                String androidID = call.argument("android_id");
                // Without an android_id argument, the Play Store page of this host app is opened.
                if (androidID == null && activity != null) {
                    androidID = activity.getPackageName();
                }
                // With no attached activity nothing is opened, but the call still succeeds.
                if (activity != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + androidID)));
                }
                result.success(null);
                break;

            default:
                // Unknown method names get notImplemented, which the Dart side sees as a
                // MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    //创建权限请求
    private void requestLocationPermission() {
        Log.i(TAG, "requestLocationPermission: 版本：" + Build.VERSION.SDK_INT);
        // From Android 12 (API 31) the three Bluetooth permissions replace the location check; all
        // three must already be granted to answer true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //12
            int bluetoothScanPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN);
            int bluetoothAdvertisePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE);
            int bluetoothConnectPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT);
            if (bluetoothScanPermission == PackageManager.PERMISSION_GRANTED &&
                    bluetoothAdvertisePermission == PackageManager.PERMISSION_GRANTED &&
                    bluetoothConnectPermission == PackageManager.PERMISSION_GRANTED) {
                permissionResult.success(true);

            } else {
                // The answer is left to onRequestPermissionsResult; nothing is sent here.
                ActivityCompat.requestPermissions(activity, PERMISSION12, REQUEST_CODE);
            }
            // Keeps the Android 12 branch from falling through to the location check below.
            return;
        }
        //android 12 以下检查定位权限
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSION11, REQUEST_CODE);

            return;
        }
        // Reached only below Android 12 when fine location is already granted.
        permissionResult.success(true);
    }

    //广播设置
    private void startAdv(AdvertiseData advertiseData,AdvertiseData advertiseData1) {
        // 两个数据包交替广播: even rounds send the first, odd rounds the second
        this.advertiseData[0] = advertiseData;
        this.advertiseData[1] = advertiseData1;
        // A dead or never-started thread is replaced; a live one is reused and only woken.
        if (sendThread == null || !sendThread.isAlive()) {
            sendThread = new SendThread();
            sendThread.start();
        }
        // Resetting the counter after filling the slots starts a fresh burst of 20 rounds, about 4
        // s at 200 ms each; a burst already running restarts its count with the new packets.
        sendCount = 0;
        // Wakes the sender if it is waiting in threadLock; if it is mid-burst there is no waiter,
        // and the loop sees the new sendCount directly.
        threadNotify();//唤醒线程
    }

    //写入参数
    private AdvertiseData buildTool1AdvertiseData(@NonNull MethodCall call , AdvertiseData data ) {

        // Replaces the shared advertiseSettings with this call's duration, which every following
        // round of the burst uses.
        Integer duration = call.argument("duration");
        advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(duration)
                .setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
        // Each value is read in its boxed form and passed to Tool1.encode as it comes; address and
        // payloadlength2 arrive as byte arrays.
        Integer count = call.argument("count");
        Integer opcode = call.argument("opcode");
        Integer uk2 = call.argument("uk2");
        byte[] address =  call.argument("address");
        Integer groupIndex = call.argument("groupIndex");
        byte[] payloadlength2 = call.argument("payloadlength2");
        Integer payloadlength1 = call.argument("payloadlength1");
        Integer src = call.argument("src");
        byte []bluetoothData = Tool1.encode(count,opcode,uk2,address,groupIndex,payloadlength2,payloadlength1,src);

        //重新构建BLE配置内容
        return getAdvertiseDataFromBytes(bluetoothData);
    }

    //未初始化时初始化广播控制器
    private void initConfig(MethodChannel.Result result) {
        // Creation is retried on every command while the advertiser is null, so turning Bluetooth
        // on after attach still lets advertising start.
        if (bluetoothLeAdvertiser == null) {
            initBleController();
        }
    }

    //生成写入设备的数据
    private AdvertiseData getAdvertiseDataFromBytes(byte[] data) {
        // Each four-digit string goes into the 16-bit slot of the Bluetooth base UUID; for
        // example, "3412" gives 00003412-0000-1000-8000-00805f9b34fb.
        String[] strings = bytes2List(data);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (String s : strings) {
            builder.addServiceUuid(ParcelUuid.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb"));
        }
        return builder.build();
    }

    /**
     * Turns at most 26 bytes into 13 four-hex-digit strings, two bytes each with the second byte
     * first; bytes 0x12 and 0x34 give "3412".
     */
    private String[] bytes2List(byte[] data) {
        String[] uuids = new String[13];
        String[] hexBytes = new String[26];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff keeps negative bytes in 0..255; (byte)0xAB becomes 171, giving
            // digits 10 and 11, so "AB".
            hexBytes[i] = to16String((data[i] & 0xff) / 16) + to16String((data[i] & 0xff) % 16);
        }
        for (int i = 0; i < 26; i += 2) {
            // Swapping the pair puts the second byte in the high half of the 16-bit UUID.
            uuids[i / 2] = hexBytes[i + 1] + hexBytes[i];
        }
        return uuids;
    }

    /**
     * Maps 0..15 to one hex digit, with 10..15 becoming A..F through digit - 9; callers pass only
     * a quotient or a remainder by 16, so the input stays in that range.
     */
    private String to16String(int digit) {
        String str = null;
        if (digit > 9) {
            switch (digit - 9) {
                case 1:
                    str = "A";
                    break;
                case 2:
                    str = "B";
                    break;
                case 3:
                    str = "C";
                    break;
                case 4:
                    str = "D";
                    break;
                case 5:
                    str = "E";
                    break;
                case 6:
                    str = "F";
                    break;
                default:
                    str = String.valueOf(digit);
                    break;
            }
        } else {
            str = String.valueOf(digit);
        }
        return str;
    }

    /**
     * Each list element is expected to be four hex digits and is placed in the base UUID in the
     * same way as in getAdvertiseDataFromBytes.
     */
    private AdvertiseData getAdvertiseDataFromCall(@NonNull MethodCall call) {
        final List<String> bytes = call.argument("data");
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (int i = 0; i < bytes.size(); i++) {
            builder.addServiceUuid(ParcelUuid.fromString("0000" + bytes.get(i) + "-0000-1000-8000-00805f9b34fb"));
        }
        return builder.build();
    }

    private void initBleController() {
        // Advertiser, callbacks and default settings are set up only while Bluetooth is enabled,
        // never without an adapter. getBluetoothLeAdvertiser gives no advertiser when it is off.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            advertiseCallback = new BleAdvertiseCallback();
            advertiseCallback2 = new BleAdvertiseCallback2();
            // Default settings are low latency, high power, connectable and a 150 ms timeout per
            // set; they stay until a command builds its own.
            advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTimeout(150)
                    .setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
        }
    }

    /**
     * Blocks the sender thread until threadNotify. The run loop's condition is checked again under
     * the lock, so a burst that startAdv asked for since the loop's check is not missed.
     */
    private void threadLock() {
        //线程由于缺少数据而阻塞
        synchronized (lock) {
            try {
                // Same condition as SendThread's else branch; turning Bluetooth on later sends no
                // notify, so the thread sleeps until the next startAdv.
                if (sendCount >= 20 || !bluetoothAdapter.isEnabled()) {
                    lock.wait(); //当前线程放弃锁并阻塞，直到被唤醒
                }
            } catch (InterruptedException e) {
                // An interrupt just returns to the run loop, which checks the condition again.
                e.printStackTrace();
            }
        }
    }

    private void threadNotify() {
        synchronized (lock) {
            // notify wakes one waiter, which is enough because SendThread is the only thread that
            // waits on lock.
            lock.notify();//唤醒线程
        }
    }

    /**
     * Callback of the first set of each round; whether that start succeeds or fails, it starts the
     * second set with the same settings and packet.
     */
    class BleAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            // The second set sends the packet of the current round, the same one as the first.
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback2);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // A failed first start still leads to the second set, so the round still tries to put
            // its packet on air.
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback2);
        }
    }

    /**
     * Callback of the second set; it only passes events to the base class, so nothing further
     * starts from here.
     */
    class BleAdvertiseCallback2 extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
        }
    }

    /**
     * Burst sender started by startAdv; its loop runs for the life of the process because
     * advertiseData is never null or empty.
     */
    class SendThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (advertiseData != null && advertiseData.length > 0) {
                // Each round stops both sets from the previous round, then starts slot sendCount %
                // 2; counts 0, 2, … 18 send slot 0 and counts 1, 3, … 19 send slot 1, ten times
                // each.
                if (sendCount < 20 && bluetoothAdapter.isEnabled()) {
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                    bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback);
                    try {
                        // The 200 ms pause is how long each round's packet stays on air before the
                        // next round restarts advertising.
                        sleep(200);
                        sendCount++;
                    } catch (InterruptedException e) {
                        // An interrupted sleep skips the increment, so the same round is repeated.
                        e.printStackTrace();
                    }
                    // After the twentieth round both sets are stopped, so nothing keeps
                    // advertising while the thread waits.
                    if (sendCount >= 20) {
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                    }
                } else {
                    threadLock();
                }

            }
        }
    }


    /**
     * Passes the activity field, which is null unless an activity attached first; the overload
     * keeps the current value in that case.
     */
    @Override
    public void onAttachedToEngine( @NonNull FlutterPlugin.FlutterPluginBinding binding) {

        final BinaryMessenger messenger = binding.getBinaryMessenger();
        onAttachedToEngine(messenger, activity);
    }
    private void onAttachedToEngine(BinaryMessenger messenger,  Activity activity) {
        if(activity!=null){
            this.activity = activity;
        }
        methodChannel = new MethodChannel(messenger, CHANNEL);
        methodChannel.setMethodCallHandler(this);

        // getDefaultAdapter returns null on devices without Bluetooth, which onMethodCall checks.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Creates the advertiser now if Bluetooth is already on; otherwise initConfig retries
        // later.
        initBleController();
    }

    /**
     * Clearing the handler stops dispatch of further channel calls to this plugin.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {

        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    /**
     * Registering the listener lets the permission dialog's outcome reach
     * onRequestPermissionsResult.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // While activity is null, open and launch do nothing but still reply.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // The new binding needs its own listener registration after a configuration change.
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    // 结果回调
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: 权限：" + Arrays.toString(permissions));
        // An empty grantResults array, as when the request is cancelled, answers false.
        if (requestCode == REQUEST_CODE) {
            // A single denied permission makes the answer false; true requires every entry to be
            // granted.
            boolean isGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isGranted = false;
                }
            }
            permissionResult.success(isGranted);
        }
        // Returns true for every request code, including codes this plugin never sent.
        return true;
    }
}
