package com.example.tv_king;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import com.renrelix.native_video_player.FramedSurfaceView;
import com.renrelix.native_video_player.Media;
import com.renrelix.zuno_voice.VoiceRelayActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The app's start: launches MainActivity under Robolectric through the stand-in Flutter host and,
 * as the Dart side, calls a few methods of each registered plug-in's channel and prints the answers.
 * It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FramedSurfaceView.class)
public class StartApp {
    private BinaryMessenger messenger;

    private void say(String channel, String method, Object args) {
        System.out.println(channel + " " + method + " " + args + " -> " + messenger.call(channel, method, args));
    }

    private static void run(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        messenger = engine.getDartExecutor().getBinaryMessenger();

        say("com.sevenmotion.zuno/field_keys", "setEnabled", true);
        say("com.sevenmotion.zuno/pip", "isPipSupported", null);
        say("com.sevenmotion.zuno/pip", "getPipState", null);
        Map<String, Object> ratio = new HashMap<>();
        ratio.put("num", 21);
        ratio.put("den", 9);
        say("com.sevenmotion.zuno/pip", "setAspectRatio", ratio);
        say("com.sevenmotion.zuno/cast-capability", "isMobile", null);
        say("com.renrelix.tvking/multicast", "acquire", null);
        say("com.renrelix.tvking/multicast", "release", null);
        say("tvking_device", "getHardwareInfo", null);

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "journal de 20h");
        Robolectric.buildActivity(VoiceRelayActivity.class, search).setup();
        System.out.println("zuno_voice <- " + messenger.invoked("zuno_voice"));

        engine.getPlatformViewRegistry().create("native_video_player/view", 1, null);
        String view = "native_video_player/1";
        Map<String, Object> open = new HashMap<>();
        open.put("url", Media.INSTANCE.wav(2));
        open.put("epoch", 1);
        open.put("vod", true);
        open.put("startMs", 0);
        say(view, "setUrl", open);
        run(1500);
        say(view, "play", null);
        run(500);
        say(view, "pause", null);
        BinaryMessenger.Reply disposed = messenger.call(view, "dispose", null);
        run(500);
        System.out.println(view + " dispose -> " + disposed);
        for (MethodCall event : messenger.invoked(view)) {
            System.out.println(view + " <- " + String.valueOf(event).replace('\n', ' '));
        }
    }
}
