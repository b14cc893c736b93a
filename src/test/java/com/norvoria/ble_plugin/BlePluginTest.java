package com.norvoria.ble_plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.os.Looper;
import android.os.ParcelUuid;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    private static final Object NO_REPLY = new Object();

    private final BinaryMessenger messenger = new BinaryMessenger();
    private final BlePlugin plugin = new BlePlugin();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Activity activity;
    private PluginRegistry.RequestPermissionsResultListener listener;
    private Object reply;

    private final ActivityPluginBinding binding = new ActivityPluginBinding() {
        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener added) {
            listener = added;
        }
    };

    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override
        public void success(Object value) {
            reply = value;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply = "error " + errorCode;
        }

        @Override
        public void notImplemented() {
            reply = "notImplemented";
        }
    };

    /** Attaches the plugin as the engine does, with Bluetooth on or off. */
    private void attach(boolean bluetoothOn) {
        if (adapter != null) {
            shadowOf(adapter).setEnabled(bluetoothOn);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(binding);
    }

    /** Sends a call as the app does, through the handler registered on "ble_plugin". */
    private Object send(String method, Map<String, Object> arguments) {
        reply = NO_REPLY;
        messenger.getMessageHandler("ble_plugin").onMethodCall(new MethodCall(method, arguments), result);
        return reply;
    }

    /** The arguments of every blevb command and of its Tool1 packet. */
    private static Map<String, Object> lampArguments() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("type", 1);
        arguments.put("var1", 0x12345678L);
        arguments.put("var2", 2);
        arguments.put("var3", 3);
        arguments.put("var4", 4);
        arguments.put("var5", 5);
        arguments.put("flag", true);
        arguments.put("opCode", 9);
        for (int i = 0; i < 7; i++) {
            arguments.put("p" + i, i + 1);
        }
        arguments.put("duration", 1000);
        arguments.put("count", 1);
        arguments.put("opcode", 0x20);
        arguments.put("uk2", 0);
        arguments.put("address", new byte[]{0x11, 0x22, 0x33, 0x44});
        arguments.put("groupIndex", 1);
        arguments.put("payloadlength2", new byte[]{0x0A, 0x0B});
        arguments.put("payloadlength1", 2);
        arguments.put("src", 5);
        return arguments;
    }

    private static ParcelUuid uuid(String hex) {
        return ParcelUuid.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb");
    }

    /** A packet of 13 service UUIDs: the given ones, then zeros. */
    private static List<ParcelUuid> packet(String... hex) {
        List<ParcelUuid> uuids = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            uuids.add(uuid(i < hex.length ? hex[i] : "0000"));
        }
        return uuids;
    }

    /** The Tool1 packet of lampArguments(). */
    private static final List<ParcelUuid> TOOL1_PACKET = packet("2001", "1100", "3322", "0144", "0B0A", "0502");

    /** The Tool packet of a command of lampArguments(), from its opCode on. */
    private static List<ParcelUuid> toolPacket(String... fromOpCode) {
        List<String> hex = new ArrayList<>(Arrays.asList("7801", "3456", "0212"));
        hex.addAll(Arrays.asList(fromOpCode));
        return packet(hex.toArray(new String[0]));
    }

    /**
     * Runs the main looper, as the host does, and collects the packets advertised until all the
     * expected ones have gone out or 3 s have passed.
     */
    private Set<List<ParcelUuid>> advertisedUntil(List<?>... expected) throws InterruptedException {
        Set<List<ParcelUuid>> seen = new HashSet<>();
        for (long end = System.currentTimeMillis() + 3000;
             System.currentTimeMillis() < end && !seen.containsAll(Arrays.asList(expected)); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
            if (data != null) {
                seen.add(data.getServiceUuids());
            }
        }
        return seen;
    }

    @After
    public void stopAdvertising() {
        plugin.onMethodCall(new MethodCall("stopAdvertising", null), result);
    }

    @Test
    public void blevbCommandAdvertisesItsToolPacketInTurnWithItsTool1Packet() throws InterruptedException {
        attach(true);
        send("blevbLampOnOff", lampArguments());
        List<ParcelUuid> lamp = toolPacket("0106");
        assertTrue(advertisedUntil(TOOL1_PACKET, lamp).containsAll(Arrays.asList(TOOL1_PACKET, lamp)));
    }
}
