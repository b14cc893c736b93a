/*
 * Drives BlePlugin under Robolectric as the Flutter engine and app would. attach() binds the
 * plugin to a fresh messenger and activity, send() looks up the handler stored under "ble_plugin"
 * and calls it, and the shared Result writes whatever the plugin answers into reply. Advertising
 * is checked by idling the main looper and sampling the shadow advertiser's last data until the
 * expected service-UUID lists appear. The expected lists are worked out by hand from the encoders'
 * byte layout, two bytes per 16-bit UUID, so they must change with lampArguments or the encoders.
 * Every test calls attach first, and @After stops advertising so no burst runs into the next test.
 */
package com.norvoria.ble_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alllink.encodelib.Tool;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * No answer can equal this sentinel, so a call that never replied, such as a pending
     * permission request, can be told apart from one that answered null.
     */
    private static final Object NO_REPLY = new Object();

    private final BinaryMessenger messenger = new BinaryMessenger();
    private final BlePlugin plugin = new BlePlugin();
    private BluetoothAdapter adapter;
    private Activity activity;
    /**
     * Set when the plugin registers for permission results; tests call it directly to play the
     * system's answer.
     */
    private PluginRegistry.RequestPermissionsResultListener listener;
    /**
     * send resets this before each call, but the Result may write it later, as the permission test
     * shows when the listener's answer lands here after send has returned.
     */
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
            // Only the code is kept, so tests compare against strings such as "error
            // bluetooth_unavailable".
            reply = "error " + errorCode;
        }

        @Override
        public void notImplemented() {
            reply = "notImplemented";
        }
    };

    /** Attaches the plugin as the engine does, with Bluetooth on or off. */
    private void attach(boolean bluetoothOn) {
        // With Bluetooth marked unsupported this is null, so setEnabled is skipped and the plugin
        // sees no adapter.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            shadowOf(adapter).setEnabled(bluetoothOn);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Engine first, then activity, as the engine orders them; JUnit makes a new instance per
        // test, so each test has its own messenger and handlers.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(binding);
    }

    /** Sends a call as the app does, through the handler registered on "ble_plugin". */
    private Object send(String method, Map<String, Object> arguments) {
        reply = NO_REPLY;
        // Throws NullPointerException if no handler is registered, for example after
        // onDetachedFromEngine.
        messenger.getMessageHandler("ble_plugin").onMethodCall(new MethodCall(method, arguments), result);
        return reply;
    }

    /** The arguments of every blevb command and of its Tool1 packet. */
    private static Map<String, Object> lampArguments() {
        // One map carries the keys of every command, so each command can be sent with it
        // unchanged.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("type", 1);
        arguments.put("var1", 0x12345678L);
        arguments.put("var2", 2);
        arguments.put("var3", 3);
        arguments.put("var4", 4);
        arguments.put("var5", 5);
        arguments.put("flag", true);
        // opCode with a capital C goes to blevbCommon and opcode below to Tool1; they are two
        // separate keys.
        arguments.put("opCode", 9);
        for (int i = 0; i < 7; i++) {
            // p0 to p6 get 1 to 7, which with opCode 9 give blevbCommon's UUIDs 0109, 0302, 0504
            // and 0706.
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
        // Places a 16-bit value in the Bluetooth base UUID; hex must be four hex digits.
        return ParcelUuid.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb");
    }

    /** A packet of 13 service UUIDs: the given ones, then zeros. */
    private static List<ParcelUuid> packet(String... hex) {
        List<ParcelUuid> uuids = new ArrayList<>();
        // 13 UUIDs of two bytes each make the 26 command bytes; unused slots are 0000, matching
        // the encoders' zero fill.
        for (int i = 0; i < 13; i++) {
            uuids.add(uuid(i < hex.length ? hex[i] : "0000"));
        }
        return uuids;
    }

    /** The Tool1 packet of lampArguments(). */
    private static final List<ParcelUuid> TOOL1_PACKET = packet("2001", "1100", "3322", "0144", "0B0A", "0502");

    /** The Tool packet of a command of lampArguments(), from its opCode on. */
    private static List<ParcelUuid> toolPacket(String... fromOpCode) {
        // The expected list starts at type, after the flags and list header: type 1 and var1
        // 0x12345678 low byte first give 7801 and 3456, and var1's top byte 12 with var2 2 gives
        // 0212.
        List<String> hex = new ArrayList<>(Arrays.asList("7801", "3456", "0212"));
        hex.addAll(Arrays.asList(fromOpCode));
        return packet(hex.toArray(new String[0]));
    }

    /**
     * Runs the main looper, as the host does, and collects the packets advertised until all the
     * expected ones have gone out or 3 s have passed.
     */
    private Set<List<ParcelUuid>> advertisedUntil(List<?>... expected) throws InterruptedException {
        // A set, so only which distinct lists went out is checked, not their order or how often
        // each repeated.
        Set<List<ParcelUuid>> seen = new HashSet<>();
        for (long end = System.currentTimeMillis() + 3000;
             System.currentTimeMillis() < end && !seen.containsAll(Arrays.asList(expected)); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest data is visible, so a packet that is advertised and replaced within
            // one 10 ms round is not recorded.
            AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
            if (data != null) {
                seen.add(data.getServiceUuids());
            }
        }
        return seen;
    }

    @After
    public void stopAdvertising() {
        // Called on the plugin directly rather than through the messenger, so it still works after
        // a test has detached from the engine.
        plugin.onMethodCall(new MethodCall("stopAdvertising", null), result);
    }

    @Test
    public void attachRegistersTheHandlerAndKeepsTheActivityAndListenerUntilDetached() {
        attach(true);
        assertSame(plugin, messenger.getMessageHandler("ble_plugin"));
        assertSame(plugin, listener);

        // After a config-change detach the plugin is expected to drop the activity, so open starts
        // nothing.
        plugin.onDetachedFromActivityForConfigChanges();
        send("open", null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Cleared so the next check proves that reattaching registers the listener again.
        listener = null;
        plugin.onReattachedToActivityForConfigChanges(binding);
        assertSame(plugin, listener);
        send("open", null);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        plugin.onDetachedFromActivity();
        send("open", null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The messenger removes a channel's entry when given a null handler, so the lookup below
        // is expected to return null.
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        assertNull(messenger.getMessageHandler("ble_plugin"));
    }

    @Test
    public void isAvailableAndIsOnAnswerTrueWithBluetoothOn() {
        attach(true);
        assertEquals(true, send("isAvailable", null));
        assertEquals(true, send("isOn", null));
    }

    @Test
    public void withoutAnAdapterIsAvailableIsFalseAndOtherCallsAnswerUnavailable() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        attach(false);
        assertEquals(false, send("isAvailable", null));
        assertEquals("error bluetooth_unavailable", send("isOn", null));
    }

    @Test
    public void withBluetoothOffIsOnIsFalseAndNothingIsAdvertised() throws InterruptedException {
        attach(false);
        assertEquals(false, send("isOn", null));
        send("blevbLampOnOff", lampArguments());
        // Waits and then runs the main-looper tasks that are due before checking, so a delayed
        // advertisement would also be caught.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
    }

    @Test
    public void openStartsTheEnableBluetoothScreenForResult() {
        attach(true);
        assertNull(send("open", null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(80, started.requestCode);
    }

    @Test
    public void startAdvertisingAdvertisesTheGivenServiceUuids() throws InterruptedException {
        attach(true);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("data", Arrays.asList("1234", "ABCD"));
        arguments.put("duration", 1000);
        assertNull(send("startAdvertising", arguments));
        List<ParcelUuid> expected = Arrays.asList(uuid("1234"), uuid("ABCD"));
        // Exactly one distinct list is expected: the given strings in order, each as a 16-bit
        // UUID.
        assertEquals(Collections.singleton(expected), advertisedUntil(expected));
    }

    @Test
    public void startAdvertisingV3AdvertisesWithTheSettingsAlreadyMade() throws InterruptedException {
        attach(true);
        // No duration is sent; the V3 call is expected to reuse settings the plugin already holds.
        assertNull(send("startAdvertisingV3", Collections.singletonMap("data", Collections.singletonList("5678"))));
        List<ParcelUuid> expected = Collections.singletonList(uuid("5678"));
        assertEquals(Collections.singleton(expected), advertisedUntil(expected));
    }

    @Test
    public void startAdvertisingV3FirstAfterBluetoothIsTurnedOnMakesTheAdvertiser() throws InterruptedException {
        attach(false);
        // Bluetooth is turned on only after attach, so whatever the plugin set up at attach time
        // saw it off.
        shadowOf(adapter).setEnabled(true);
        send("startAdvertisingV3", Collections.singletonMap("data", Collections.singletonList("5678")));
        List<ParcelUuid> expected = Collections.singletonList(uuid("5678"));
        assertEquals(Collections.singleton(expected), advertisedUntil(expected));
    }

    @Test
    public void stopAdvertisingStopsBothSetsAndEndsTheBurst() throws InterruptedException {
        attach(true);
        send("blevbLampOnOff", lampArguments());
        // Waits until the burst is running, so the stop is tested on an active advertiser.
        advertisedUntil(TOOL1_PACKET);
        assertEquals(true, send("stopAdvertising", null));
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // Checked again after 300 ms, so a burst step already scheduled before the stop must not
        // start a new advertisement.
        Thread.sleep(300);
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void blevbCommandsAdvertiseTheirToolPacketInTurnWithTheTool1Packet() throws InterruptedException {
        attach(true);
        Map<String, List<ParcelUuid>> commands = new LinkedHashMap<>();
        commands.put("blevbDimming", toolPacket("0301", "0004"));
        commands.put("blevbRgbSwitch", toolPacket("0302", "0504"));
        commands.put("blevbRgbAuto", toolPacket("0103"));
        commands.put("blevbAidOnOff", toolPacket("0104"));
        commands.put("blevbDimmingNight", toolPacket("0005"));
        commands.put("blevbLampOnOff", toolPacket("0106"));
        commands.put("blevbTimingClose", toolPacket("0307"));
        commands.put("blevbCommon", toolPacket("0109", "0302", "0504", "0706"));
        // Each send replaces the previous burst, and the check only needs both of this command's
        // packets among those seen, so a leftover packet from the previous command does not fail
        // it.
        for (Map.Entry<String, List<ParcelUuid>> command : commands.entrySet()) {
            assertNull(command.getKey(), send(command.getKey(), lampArguments()));
            List<List<ParcelUuid>> expected = Arrays.asList(TOOL1_PACKET, command.getValue());
            assertTrue(command.getKey(), advertisedUntil(TOOL1_PACKET, command.getValue()).containsAll(expected));
        }
    }

    @Test
    public void blevbAudioAdvertisesTheCommonPacketAlone() throws InterruptedException {
        attach(true);
        assertNull(send("blevbAudio", lampArguments()));
        List<ParcelUuid> audio = toolPacket("0109", "0302", "0504", "0706");
        assertEquals(Collections.singleton(audio), advertisedUntil(audio));
        // The second check, after 200 ms, shows that no Tool1 packet joins the audio packet later.
        Thread.sleep(200);
        assertEquals(Collections.singleton(audio), advertisedUntil(audio));
    }

    @Test
    public void blevbGetLibVersionAnswersTheEncodersVersion() {
        attach(true);
        assertEquals(Tool.blevbGetLibVersion(), send("blevbGetLibVersion", null));
    }

    @Test
    public void requestLocationPermissionAnswersTrueAtOnceWhenGranted() {
        attach(true);
        // With all three permissions granted up front, the plugin is expected to answer true
        // without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(true, send("requestLocationPermission", null));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestLocationPermissionRequestsThemAndAnswersFromTheResult() {
        attach(true);
        // No reply yet: the answer comes only when the permission result arrives.
        assertSame(NO_REPLY, send("requestLocationPermission", null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9, request.requestCode);
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        assertArrayEquals(permissions, request.requestedPermissions);

        // An empty result array answers false.
        listener.onRequestPermissionsResult(9, permissions, new int[0]);
        assertEquals(false, reply);
        int granted = PackageManager.PERMISSION_GRANTED;
        // All three granted answers true, while one denial among three answers false; each answer
        // goes through the Result passed with the original call.
        listener.onRequestPermissionsResult(9, permissions, new int[]{granted, granted, granted});
        assertEquals(true, reply);
        listener.onRequestPermissionsResult(9, permissions, new int[]{granted, PackageManager.PERMISSION_DENIED, granted});
        assertEquals(false, reply);
    }

    @Test
    public void launchOpensTheStorePageOfTheGivenIdOrOfTheAppItself() {
        attach(true);
        // android_id names the store page; without arguments the activity's own package is used.
        assertNull(send("launch", Collections.singletonMap("android_id", "com.example.lamp")));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.lamp",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(send("launch", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        attach(true);
        // Any method name the plugin does not handle must reach notImplemented.
        assertEquals("notImplemented", send("reboot", null));
    }
}
