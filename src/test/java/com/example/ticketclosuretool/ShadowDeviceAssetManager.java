/*
 * Robolectric shadow of AssetManager for API 34 and above. It removes one leading '@' from the
 * resource name before the native identifier lookup, so "@drawable/x" resolves as "drawable/x".
 */
package com.example.ticketclosuretool;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Resolves getIdentifier("@drawable/x", ...) as a device does, by dropping the leading '@' that
 * Robolectric's asset manager refuses.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowDeviceAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        // Names without '@' pass through unchanged, and only the first character is ever dropped.
        return ShadowArscAssetManager10.nativeGetResourceIdentifier(
                ptr, name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}
