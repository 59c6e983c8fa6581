/*
 * Gathers a flat string map describing the device: build model, manufacturer, OS release, SDK
 * level, display build string and a coarse device kind. read fills the fixed keys from Build and
 * hands the kind to a private probe. The probe turns package-manager features and the UI mode into
 * booleans and passes them to DeviceHardwareKind.classify.
 */
package com.renrelix.tvking_device;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlin.Pair;

/**
 * Informations matériel de l’appareil.
 */
public final class DeviceHardwareInfo {
    public static final DeviceHardwareInfo INSTANCE = new DeviceHardwareInfo();

    private DeviceHardwareInfo() {
    }

    /**
     * The map has exactly these six keys; sdk is the integer level turned into text, for example
     * "34".
     */
    public final Map<String, String> read(Context ctx) {
        return MapsKt.mapOf(new Pair[]{
                new Pair<>("model", Build.MODEL),
                new Pair<>("manufacturer", Build.MANUFACTURER),
                new Pair<>("release", Build.VERSION.RELEASE),
                new Pair<>("sdk", String.valueOf(Build.VERSION.SDK_INT)),
                new Pair<>("build", Build.DISPLAY),
                new Pair<>("deviceKind", kind(ctx))});
    }

    private final String kind(Context ctx) {
        // A null context gives "unknown", and so does any exception while probing, so the kind
        // lookup does not make read throw.
        if (ctx == null) return "unknown";
        try {
            Context app = ctx.getApplicationContext();
            PackageManager pm = app.getPackageManager();
            Configuration config = app.getResources().getConfiguration();
            UiModeManager uiModeManager = null;
            Object systemService = app.getSystemService(Context.UI_MODE_SERVICE);
            if (systemService instanceof UiModeManager) {
                uiModeManager = (UiModeManager) systemService;
            }
            // The live UiModeManager mode type is preferred; when that service is missing or of
            // another type, the type bits of the configuration's uiMode are masked out instead.
            int uiModeType = uiModeManager != null ? uiModeManager.getCurrentModeType()
                    : (config.uiMode & Configuration.UI_MODE_TYPE_MASK);
            // Television mode or the television feature counts as TV. Watch or car mode, or the
            // watch, automotive or PC features, are folded into the single flag that rules out
            // phone and tablet.
            return DeviceHardwareKind.classify(
                    pm.hasSystemFeature("amazon.hardware.fire_tv"),
                    uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
                            || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION),
                    pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                    pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
                    config.smallestScreenWidthDp,
                    uiModeType == Configuration.UI_MODE_TYPE_WATCH
                            || uiModeType == Configuration.UI_MODE_TYPE_CAR
                            || pm.hasSystemFeature(PackageManager.FEATURE_WATCH)
                            || pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
                            || pm.hasSystemFeature("android.hardware.type.pc"));
        } catch (Exception ignored) {
            return "unknown";
        }
    }
}
