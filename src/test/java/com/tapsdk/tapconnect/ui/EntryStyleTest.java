/*
 * Checks how the entry style in the shared config changes the ball's icon. A custom URL, or the
 * signed-in player's avatar, should load in the background and show as a rounded drawable. A style
 * with no usable image should keep the layout's GradientDrawable. The images are real PNG files
 * written to a temporary folder and passed as file URLs. The config, the signed-in profile and the
 * FloatingWindow are all process-wide, so tearDown resets each one to keep the tests from
 * affecting one another.
 */
package com.tapsdk.tapconnect.ui;

import static com.tapsdk.tapconnect.ui.FloatingWindowTest.idle;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tapsdk.tapconnect.R;
import com.tapsdk.tapconnect.TapConnectCore;
import com.tapsdk.tapconnect.entity.TapConnectConfig;
import com.taptap.sdk.Profile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class EntryStyleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This is the single config held by TapConnectCore, so a change made here lasts past the test
     * until tearDown clears it.
     */
    private final TapConnectConfig config = TapConnectCore.getInstance().getTapConnectConfig();

    @After
    public void tearDown() {
        FloatingWindow.getInstance().dismiss();
        // Idling a full second runs whatever the dismissal left on the main looper before the next
        // test starts.
        idle(1000);
        config.entryStyle = null;
        Profile.setCurrentProfile(null);
    }

    @Test
    public void customStyleShowsRoundedImageFromCustomUrl() throws Exception {
        style("custom", png(40));
        Drawable icon = waitForLoadedIcon();
        assertTrue(icon instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void playerIconStyleShowsSignedInPlayersAvatar() throws Exception {
        Profile.setCurrentProfile(new Profile(png(30)));
        style("playerIcon", null);
        Drawable icon = waitForLoadedIcon();
        assertTrue(icon instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void styleWithoutImageKeepsLayoutIcon() {
        // No profile is set, so playerIcon has no avatar to load here.
        style("playerIcon", null);
        assertTrue(show().getDrawable() instanceof GradientDrawable);
        // The ball is dismissed before it is shown again, because FloatingWindowTest shows that
        // show is ignored while the ball is already showing.
        FloatingWindow.getInstance().dismiss();

        style("custom", "");
        assertTrue(show().getDrawable() instanceof GradientDrawable);
    }

    private void style(String type, String customUrl) {
        config.entryStyle = new TapConnectConfig.UIStyle();
        config.entryStyle.type = type;
        config.entryStyle.customUrl = customUrl;
    }

    private String png(int size) throws Exception {
        File file = folder.newFile(size + ".png");
        // A blank ARGB image of the given size is enough, since the tests only check the type of
        // the resulting drawable.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
        return "file://" + file.getAbsolutePath();
    }

    private ImageView show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingWindow.getInstance().show(activity);
        // idle(0) runs only the tasks already due, so the icon is read before any delayed work has
        // run.
        idle(0);
        return FloatingWindow.getInstance().getContentView().findViewById(R.id.iv_floatBall);
    }

    /** The image loads on a background thread and is set on the main looper. */
    private Drawable waitForLoadedIcon() throws InterruptedException {
        ImageView icon = show();
        // Polls at most 250 times 20 ms, about 5 s, while the icon is still the layout
        // placeholder. The sleep gives the loader thread real time to work, and idle then runs
        // what it posted.
        for (int i = 0; i < 250 && icon.getDrawable() instanceof GradientDrawable; i++) {
            Thread.sleep(20);
            idle(20);
        }
        // If the wait runs out, the placeholder is returned and the caller's instanceof assertion
        // fails.
        return icon.getDrawable();
    }
}
