// Stand-in for the Flutter engine's PluginRegistry, which is not served: only the listener that
// BlePlugin implements.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
