// Stand-in for the Flutter engine's ActivityPluginBinding, which is not served: only the members
// that BlePlugin calls. The host (the engine, here the example or a test) implements it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    Activity getActivity();

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
