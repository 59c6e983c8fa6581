package com.renrelix.zuno_voice;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Activité relais : transmet l’intent reçu à ZunoVoicePlugin, relance l’app puis se termine
 * immédiatement.
 */
public final class VoiceRelayActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The intent is handed over before the app is brought forward.
            ZunoVoicePlugin.Companion.deliverFromIntent(getIntent());
            // Relance l’activité de lancement standard de l’app.
            android.content.pm.PackageManager pm = getPackageManager();
            android.content.Intent launch = pm.getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a running launcher activity instead of stacking
                // a new one.
                launch.addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                startActivity(launch);
            }
        } catch (Throwable t) {
            Log.w("ZunoVoice", "relais micro : " + t);
        } finally {
            // Se termine dans tous les cas.
            finish();
        }
    }
}
