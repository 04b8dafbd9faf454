/*
 * A Robolectric lifecycle plugin that sets external storage to MEDIA_MOUNTED while application
 * state is set up, so code run at application start finds it mounted.
 */
package com.evletro.beaverbrowser;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: external storage is mounted, as on a device, before the application starts.
 */
public class MountedStorage implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
