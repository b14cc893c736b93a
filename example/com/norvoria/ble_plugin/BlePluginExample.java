// The start: does the Flutter engine's part and no more. Robolectric plays Android; it turns
// Bluetooth on, attaches BlePlugin as the engine would and sends a few calls on "ble_plugin" as the
// app would, printing each reply and the service UUIDs that the advertiser sends.
// Run: mvn -q test -Dtest=BlePluginExample
package com.norvoria.ble_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric supplies the Android classes and their shadows, so the adapter, the advertiser and
 * the main looper run on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePluginExample {

    @Test
    public void run() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on through its shadow before the plugin is attached, so every
        // call below meets an enabled adapter.
        shadowOf(adapter).setEnabled(true);
        // setup() takes the activity through create, start and resume, so it is live when the
        // binding hands it over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BinaryMessenger messenger = new BinaryMessenger();
        BlePlugin plugin = new BlePlugin();
        // Attaching to the engine must come first, because the handler looked up below exists only
        // if the plugin registered one on "ble_plugin" here; a null handler would make send throw
        // NullPointerException.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        // The permission listener is dropped, so no permission result ever reaches the plugin.
        plugin.onAttachedToActivity(new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            }
        });
        MethodChannel.MethodCallHandler handler = messenger.getMessageHandler("ble_plugin");

        send(handler, "isAvailable", null);
        send(handler, "isOn", null);

        // Keys are read back by name through Map.get, so a key left out arrives as null. If these
        // go to Tool1.encode, they fill 12 of its 26 bytes (1+1+1+4+1+2+1+1) and the last 14 stay
        // zero.
        Map<String, Object> lamp = new HashMap<>();
        lamp.put("type", 1);
        // This is a long because Tool takes var1 as one, and Tool.blevbCommon writes it low byte
        // first, as 78 56 34 12.
        lamp.put("var1", 0x12345678L);
        lamp.put("var2", 2);
        lamp.put("flag", true);
        lamp.put("duration", 1000);
        lamp.put("count", 1);
        lamp.put("opcode", 0x20);
        lamp.put("uk2", 0);
        lamp.put("address", new byte[]{0x11, 0x22, 0x33, 0x44});
        lamp.put("groupIndex", 1);
        lamp.put("payloadlength2", new byte[]{0x0A, 0x0B});
        lamp.put("payloadlength1", 2);
        lamp.put("src", 5);
        send(handler, "blevbLampOnOff", lamp);

        // Watch about two rounds of the burst, running the main looper as the host does, and print
        // each packet that the advertiser sends.
        Set<AdvertiseData> shown = new HashSet<>();
        // Fifty rounds with a 10 ms sleep each take at least 500 ms of real time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest data is kept, so a packet that is replaced between two polls is
            // missed.
            AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
            // The set compares AdvertiseData by equals, so a packet repeated in the burst is
            // printed once.
            if (data != null && shown.add(data)) {
                System.out.println("advertising: " + data.getServiceUuids());
            }
            Thread.sleep(10);
        }

        send(handler, "blevbGetLibVersion", null);
        send(handler, "stopAdvertising", null);
    }

    /**
     * Calls the handler directly with no codec. Each reply is printed under the method's name
     * whenever the handler answers, and nothing is printed if it never does.
     */
    private static void send(MethodChannel.MethodCallHandler handler, String method, Map<String, Object> arguments) {
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        });
    }
}
