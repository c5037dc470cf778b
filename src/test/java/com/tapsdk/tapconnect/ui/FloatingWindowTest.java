/*
 * Exercises the FloatingWindow singleton end to end under Robolectric. It covers showing on an
 * activity's window, collapsing after the idle delay, following the resumed activity, dragging and
 * edge snapping, and margins from the top and bottom. It also covers avoiding the display cutout,
 * opening the panel on a tap, rotation and dismissal. Touches go straight to the ball view as raw
 * MotionEvents, time moves only by idling the main looper, and tracked events are read back from
 * the log.
 */
package com.tapsdk.tapconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tapsdk.tapconnect.R;
import com.tapsdk.tapconnect.utils.LogUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the ball as a game does, on a 1080 x 2400 px screen at 3x: the ball is 186 x 192 px, the
 * portrait default spot is y = 2400 - 192 - 270 = 1938, and 15 dp is 45 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class FloatingWindowTest {
    private final FloatingWindow floatingWindow = FloatingWindow.getInstance();

    @After
    public void tearDown() {
        // The FloatingWindow singleton outlives each test.
        floatingWindow.dismiss();
        // Idling a second runs anything the dismissal left on the main looper before the next
        // test.
        idle(1000);
        // The cutout is set on the shared shadow display, so it is cleared here for the tests that
        // follow.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(null);
    }

    @Test
    public void showAddsExpandedBallAtDefaultSpotThenCollapses() {
        Activity activity = showOnNewActivity();

        assertTrue(floatingWindow.isShowing());
        WindowManager.LayoutParams params = params();
        // The test expects a panel window attached to the activity's own window token, so the ball
        // belongs to that activity's window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, params.type);
        assertSame(activity.getWindow().getDecorView().getWindowToken(), params.token);
        assertTrue(floatingWindow.getContentView().isAttachedToWindow());
        assertEquals(0, params.x);
        assertEquals(1938, params.y);
        // 255 means fully opaque, the expanded state.
        assertEquals(255, alpha());
        assertEquals(Arrays.asList("track ENTRY_EXPANDED"), trackedEvents());

        // 2600 ms passes the 2 s collapse delay, with room left for the collapse itself.
        idle(2600);
        // When collapsed, half of the 186 px width hangs off the left edge, so x is -186 / 2 =
        // -93. The opacity falls to 127, about half.
        assertEquals(-93, params.x);
        assertEquals(1938, params.y);
        assertEquals(127, alpha());
        assertEquals(Arrays.asList("track ENTRY_EXPANDED", "track ENTRY_COLLAPSED"), trackedEvents());
    }

    @Test
    public void showIsIgnoredWithoutLiveActivityOrWhileShowing() {
        // Neither null nor a destroyed activity is expected to show the ball.
        floatingWindow.show(null);
        ActivityController<Activity> destroyed = Robolectric.buildActivity(Activity.class).setup();
        destroyed.pause().stop().destroy();
        floatingWindow.show(destroyed.get());
        idle(0);
        assertFalse(floatingWindow.isShowing());

        Activity first = showOnNewActivity();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // A second show while the ball is showing must change nothing. The window stays on the
        // first activity's token, and ENTRY_EXPANDED is logged only once.
        floatingWindow.show(second);
        idle(0);
        assertSame(first.getWindow().getDecorView().getWindowToken(), params().token);
        assertEquals(1, trackedEvents().size());
    }

    @Test
    public void ballFollowsResumedActivityAtSameHeight() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        floatingWindow.show(first.get());
        idle(2600);
        View firstBall = floatingWindow.getContentView();
        // Down at y 1900 and a move to 1500 pass the slop, so the ball rises 400 px from 1938 to
        // 1538 and then collapses again.
        drag(0, 1900, 0, 1500);
        idle(2600);
        int y = params().y;

        // Pausing the first activity takes the ball off its window. No second show is called, yet
        // the ball is expected on the next resumed activity.
        first.pause();
        assertFalse(firstBall.isAttachedToWindow());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        idle(0);

        assertTrue(floatingWindow.isShowing());
        assertSame(second.getWindow().getDecorView().getWindowToken(), params().token);
        assertTrue(floatingWindow.getContentView().isAttachedToWindow());
        assertEquals(y, params().y);
        // It returns at the same height and still collapsed, half off the left edge.
        assertEquals(-93, params().x);
    }

    @Test
    public void dragCarriesBallAndSnapsToNearerEdgeThenCollapses() {
        showOnNewActivity();
        View ball = floatingWindow.getContentView();
        long time = 0;
        ball.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, 50, 2000, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, time += 16, MotionEvent.ACTION_MOVE, 700, 1900, 0));
        // The move from (50, 2000) to (700, 1900) gives dX 650 and dY -100. The ball goes from (0,
        // 1938) to (650, 1838).
        assertEquals(650, params().x);
        assertEquals(1838, params().y);
        ball.dispatchTouchEvent(MotionEvent.obtain(0, time += 16, MotionEvent.ACTION_MOVE, 2000, 1900, 0));
        // Another 1300 px to the right would put x at 1950, but while dragging the ball is held to
        // no more than half off the right edge: 1080 - 93 = 987.
        assertEquals(1080 - 93, params().x);
        ball.dispatchTouchEvent(MotionEvent.obtain(0, time + 16, MotionEvent.ACTION_UP, 2000, 1900, 0));

        idle(400);
        // After the up, the ball snaps to the nearer right edge and sits fully on screen at 1080 -
        // 186 = 894. It keeps its y and stays expanded until the collapse delay runs out.
        assertEquals(1080 - 186, params().x);
        assertEquals(1838, params().y);
        assertEquals(255, alpha());
        idle(2600);
        assertEquals(1080 - 93, params().x);
        assertEquals(127, alpha());
    }

    @Test
    public void releasedBallKeeps15dpFromTopAndBottom() {
        showOnNewActivity();
        // Dragging 2500 px up would pass the top, so the released ball stops at 15 dp, which is 45
        // px.
        drag(50, 2000, 50, -500);
        idle(400);
        assertEquals(45, params().y);

        drag(50, 100, 50, 3000);
        idle(400);
        // Dragging 2900 px down stops the ball 45 px above the bottom, counting its 192 px height:
        // 2400 - 45 - 192 = 2163.
        assertEquals(2400 - 45 - 192, params().y);
    }

    @Test
    public void snappedBallMovesBesideNotch() {
        // A top cutout 80 px high spans x 0 to 300, and the ball at the left edge, x 0 to 186,
        // overlaps it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(0, 0, 300, 80), null, null));
        showOnNewActivity();
        drag(50, 2000, 50, 0);
        idle(400);
        assertEquals(0, params().x);
        // Dragged toward the top, the ball would rest at 45, inside the notch. It is expected just
        // below it at 80.
        assertEquals(80, params().y);
        floatingWindow.dismiss();

        // Landscape, ROTATION_90: the notch sits on the left edge between y = 400 and 680.
        RuntimeEnvironment.setQualifiers("+land");
        // +land gives a 2400 x 1080 px display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(80, 0, 0, 0), new Rect(0, 400, 80, 680), null, null, null));
        showOnNewActivity();
        // From the landscape default y 768, a drag of 300 px up gives 468. Spanning 468 to 660
        // overlaps the notch's 400 to 680, so the ball is expected just below it at 680.
        drag(50, 800, 50, 500);
        idle(400);
        assertEquals(0, params().x);
        assertEquals(680, params().y);
        floatingWindow.dismiss();

        // ROTATION_270: the notch, given along the top edge, maps to the right edge between y = 400
        // and 680. A ball on the left stays there; one on the right moves beside the notch.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 0, 80, 0), null, null, new Rect(400, 0, 680, 80), null));
        showOnNewActivity();
        drag(50, 800, 50, 500);
        idle(400);
        assertEquals(0, params().x);
        // The ball stays at 468 because the notch is now on the right, away from the ball on the
        // left edge.
        assertEquals(468, params().y);
        drag(50, 500, 2300, 500);
        idle(400);
        // Dragged far right, the ball snaps fully on screen at 2400 - 186 = 2214. Its span of 468
        // to 660 now overlaps the right-edge notch, so y moves to 680.
        assertEquals(2400 - 186, params().x);
        assertEquals(680, params().y);
    }

    @Test
    public void tapOpensOnePanelAndClosingItBringsBallBack() {
        Activity activity = showOnNewActivity();
        idle(2600);
        // Clearing the log leaves only the events that the tap causes.
        ShadowLog.clear();

        tap();
        TapConnectDialog panel = (TapConnectDialog) activity.getFragmentManager().findFragmentByTag("TapConnectDialog");
        assertTrue(panel.getDialog().isShowing());
        // While the panel is open, the ball counts as hidden.
        assertEquals(0, alpha());
        assertEquals(Arrays.asList("track ENTRY_COLLAPSED_CLICK", "track PANEL_SHOW"), trackedEvents());

        tap();
        // A tap while the panel is open must not add a second panel or log PANEL_SHOW again.
        assertSame(panel, activity.getFragmentManager().findFragmentByTag("TapConnectDialog"));
        assertEquals(1, trackedEvents().stream().filter("track PANEL_SHOW"::equals).count());

        ShadowLog.clear();
        panel.getDialog().cancel();
        idle(400);
        // getDialog() may already be null after the dismissal, so both states count as closed.
        assertFalse(panel.getDialog() != null && panel.getDialog().isShowing());
        List<String> events = trackedEvents();
        assertEquals("track PANEL_DISMISS", events.get(0));
        // The duration's value varies, so only the message's shape is matched. The message itself
        // is the failure text.
        assertTrue(events.get(1), events.get(1).matches("track ENTRY_SHOW_DURATION \\{\"time\":\\d+\\}"));
        assertEquals("track ENTRY_EXPANDED", events.get(2));
        // The ball comes back expanded at the left edge, even though it was collapsed when tapped.
        assertEquals(0, params().x);
        assertEquals(255, alpha());
    }

    @Test
    public void tapOnExpandedBallOpensPanelThatDismissCloses() {
        Activity activity = showOnNewActivity();
        ShadowLog.clear();

        tap();
        // A tap on the expanded ball logs the click and ENTRY_EXPANDED before PANEL_SHOW, in this
        // order.
        assertEquals(Arrays.asList("track ENTRY_EXPANDED_CLICK", "track ENTRY_EXPANDED", "track PANEL_SHOW"), trackedEvents());
        TapConnectDialog panel = (TapConnectDialog) activity.getFragmentManager().findFragmentByTag("TapConnectDialog");
        assertTrue(panel.getDialog().isShowing());

        floatingWindow.dismiss();
        idle(0);
        // Dismissing the ball is expected to close the open panel too, leaving the fragment
        // without a dialog.
        assertNull(panel.getDialog());
        assertFalse(floatingWindow.isShowing());
    }

    @Test
    public void rotationPlacesBallAtLandscapeDefault() throws Exception {
        showOnNewActivity();
        // The drag moves the ball from 1938 to 938 before the rotation.
        drag(50, 2000, 50, 1000);
        idle(2600);

        RuntimeEnvironment.setQualifiers("+land");
        // The orientation callback is called directly on the field read by reflection. +land is
        // set first, so that the ball is laid out again on a 2400 x 1080 px display.
        orientationListener().onOrientationChanged(90);
        idle(0);
        // 1080 - 192 - 40 dp
        assertEquals(0, params().x);
        // The dragged y of 938 is not kept. The ball returns to the landscape default, expanded at
        // x 0.
        assertEquals(768, params().y);
        assertTrue(floatingWindow.getContentView().isAttachedToWindow());
    }

    @Test
    public void dismissRemovesBallAndStopsFollowing() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        floatingWindow.show(first.get());
        idle(0);
        View ball = floatingWindow.getContentView();
        drag(50, 2000, 50, 1000);
        idle(400);

        floatingWindow.dismiss();
        assertFalse(floatingWindow.isShowing());
        // Dismissal takes the ball off its window at once, without idling.
        assertFalse(ball.isAttachedToWindow());
        first.pause();
        Robolectric.buildActivity(Activity.class).setup();
        idle(0);
        // After a dismissal, a newly resumed activity must not bring the ball back.
        assertFalse(floatingWindow.isShowing());

        showOnNewActivity();
        // Showing again starts at the default spot, not at the dragged y of 938.
        assertEquals(1938, params().y);
    }

    private Activity showOnNewActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        floatingWindow.show(activity);
        // idle(0) runs only the main-looper tasks already due, so callers see the ball expanded,
        // before the 2 s collapse.
        idle(0);
        return activity;
    }

    /**
     * Sends one move straight to the target. Past the slop this is a drag that moves the ball by
     * the whole offset, and within the slop the up counts as a click. The event times are fixed,
     * so the helper can be reused any number of times.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        View ball = floatingWindow.getContentView();
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 16, MotionEvent.ACTION_MOVE, toX, toY, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 32, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** A touch that moves less than the touch slop (24 px at 3x). */
    private void tap() {
        // The finger moves 10 px right and 5 px down, about 11 px in all, which is under the slop,
        // so the up counts as a click.
        drag(50, 2000, 60, 2005);
        idle(0);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) floatingWindow.getContentView().getLayoutParams();
    }

    /** The ball's opacity out of 255, faded on the view or, without hardware acceleration, on the icon. */
    private int alpha() {
        View ball = floatingWindow.getContentView();
        ImageView icon = ball.findViewById(R.id.iv_floatBall);
        // A hidden ball counts as 0. Otherwise the value is the view alpha times the icon alpha,
        // e.g. a view alpha of 0.5 over an opaque icon gives (int) 127.5 = 127.
        return ball.getVisibility() == View.VISIBLE ? (int) (ball.getAlpha() * icon.getDrawable().getAlpha()) : 0;
    }

    private OrientationEventListener orientationListener() throws Exception {
        // The private field is read by name, so renaming it in FloatingWindow breaks the rotation
        // test.
        Field field = FloatingWindow.class.getDeclaredField("orientationEventListener");
        field.setAccessible(true);
        return (OrientationEventListener) field.get(floatingWindow);
    }

    /**
     * Returns the full "track " messages in logged order. An event's extra stays part of its
     * string.
     */
    static List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogUtil.TAG)) {
            if (item.msg.startsWith("track ")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task due by then.
     * EntryStyleTest uses it too.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
