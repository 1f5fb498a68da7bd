/*
 * Robolectric shadow of VpnService.Builder that replaces two methods. addDisallowedApplication
 * checks the package through the package manager, then appends it to the builder's own config;
 * establish stores that config in ultimaConfig for tests to inspect and returns a descriptor on a
 * temporary file.
 */
package com.seltatix;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// The host's part of VpnService.Builder: Robolectric has no VPN manager nor its package check, so the test does them
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Written on the service's connect thread and read by the test thread, hence volatile.
     */
    static volatile VpnConfig ultimaConfig;

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pacote) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package that is not installed, so the service skips
        // it just as on a device.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pacote, 0);
        VpnConfig config = ReflectionHelpers.getField(real, "mConfig");
        // The list starts null in a fresh config, so it is created on first use.
        if (config.disallowedApplications == null) config.disallowedApplications = new ArrayList<>();
        config.disallowedApplications.add(pacote);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ultimaConfig = ReflectionHelpers.getField(real, "mConfig");
        // A temporary file rather than a tun device; being non-null, it lets the service treat the
        // VPN as granted.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
