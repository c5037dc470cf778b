/*
 * Boots a game activity under Robolectric that shows the floating ball from onCreate. It then
 * advances the main looper past the collapse delay and prints the ball's window position, size and
 * alpha. Last it prints every tracked event, read back from the captured log. Events reach the
 * console only because TapConnectTrack writes each one as a LogUtil debug line, which ShadowLog
 * records.
 */
package com.tapsdk.tapconnect.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.tapsdk.tapconnect.ui.FloatingWindow;
import com.tapsdk.tapconnect.utils.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The example: a game's activity shows the floating ball. Run under Robolectric with
 * mvn -B -Pexample test; it prints where the ball sits, its alpha and the tracked events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ExampleGame {

    /**
     * Robolectric creates the activity by reflection, so it has to be a public static nested class
     * with the default constructor.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FloatingWindow.getInstance().show(this);
        }
    }

    @Test
    public void play() {
        // setup() takes the activity through create, start and resume, so show has already run
        // once this returns.
        Robolectric.buildActivity(GameActivity.class).setup();
        // The ball shows expanded, then collapses half off the edge after 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));

        View ball = FloatingWindow.getInstance().getContentView();
        // The cast holds because the ball's layout params are the WindowManager params of its own
        // window. FloatingWindowTest reads them the same way.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        System.out.println("ball at x = " + params.x + ", y = " + params.y + " (" + params.width + " x "
                + params.height + " px on a 1080 x 2400 px screen), alpha = " + ball.getAlpha());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogUtil.TAG)) {
            // Only messages with the "track " prefix come from TapConnectTrack.sendEvent, so any
            // other LogUtil output is skipped.
            if (item.msg.startsWith("track ")) {
                System.out.println(item.msg);
            }
        }
    }
}
