/*
 * Shows a draggable floating ball as an application panel window over the current activity and
 * moves it between activities: lifecycle callbacks attach it on resume and detach it on pause, and
 * an orientation listener re-attaches it when the display rotation changes. Attaching runs in two
 * steps. attach claims the ATTACHING state and records the target in destActivityReference, then a
 * runnable posted to the decor view adds the view and moves the activity into
 * currentActivityReference. Drag callbacks from DraggableHelper move the window through
 * updatePositionTo, which clamps every move. On release the ball snaps to the nearer side edge
 * clear of any notch, stays expanded for two seconds, then slides half off screen at half alpha. A
 * click opens TapConnectDialog and hides the ball; onDismiss shows it again and reports how long
 * the panel was open.
 */
package com.tapsdk.tapconnect.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tapsdk.tapconnect.R;
import com.tapsdk.tapconnect.TapConnectCore;
import com.tapsdk.tapconnect.entity.TapConnectConfig;
import com.tapsdk.tapconnect.track.TapConnectTrack;
import com.tapsdk.tapconnect.utils.LogUtil;
import com.taptap.sdk.Profile;
import com.tds.common.notch.NotchTools;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.image.TdsImage;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * Single process-wide instance, obtained through getInstance. DraggableHelper drives it through
 * getContentView and the onDrag* callbacks, and TapConnectDialog calls onDismiss when the panel
 * closes.
 */
public class FloatingWindow implements DraggableHelper.TouchEventContainer, TapConnectDialog.ShowStateListener {
    /**
     * Bottom margins in dp for the default position, scaled by ScreenHelper.getScaleY in
     * setInitPosition. The landscape value is used for the 90 and 270 rotations.
     */
    private final int ORIGIN_LANDSCAPE_BOTTOM_MARGIN = 40; // dp
    private final int ORIGIN_PORTRATE_BOTTOM_MARGIN = 90; // dp
    /**
     * Window size in dp, multiplied by ScreenHelper.getMinScale once, when the layout params are
     * first built.
     */
    private final int FLOAT_BALL_WINDOW_HEIGHT = 64; // dp
    private final int FLOAT_BALL_WINDOW_WIDTH = 62; // dp
    /**
     * Gap in dp kept between the snapped ball and the top and bottom screen edges.
     */
    private final int EDGE_DISTANCE = 15; // dp
    /**
     * COLLAPSED means half off screen at reduced alpha, ANIMATING covers dragging and sliding, and
     * EXPANDED means snapped fully on screen while the collapse runnable waits. These states are
     * only compared for equality.
     */
    private final int FLOAT_BALL_STATE_COLLAPSED = 1;
    private final int FLOAT_BALL_STATE_ANIMATING = 2;
    private final int FLOAT_BALL_STATE_EXPANDED = 3;
    /**
     * The attach states are ordered, so "> DETACHED" means attaching or attached and "< ATTACHING"
     * means detached.
     */
    private final int ATTACH_STATE_DETACHED = -1;
    private final int ATTACH_STATE_ATTACHING = 0;
    private final int ATTACH_STATE_ATTACHED = 1;


    /**
     * Posted on the decor view 2000 ms after the ball expands. cancelCollapsedRunnable removes it
     * when a drag starts or the dialog opens.
     */
    private Runnable collapsedRunnable;
    /**
     * Kept so that detachWindow can remove a posted attach that has not run yet.
     */
    private Runnable attachRunnable;

    /**
     * The activity whose WindowManager currently holds the ball. It is non-null only between a
     * completed attach and the matching detach.
     */
    private WeakReference<Activity> currentActivityReference;
    /**
     * The activity a pending attach targets. It is set while ATTACHING and cleared once the attach
     * finishes or is cancelled.
     */
    private WeakReference<Activity> destActivityReference;
    private View floatingBall;
    private ImageView floatingBallIcon;
    /**
     * Built once and reused across activities, so the x and y of the last position carry over. y =
     * -1 tells setInitPosition to use the default spot.
     */
    private WindowManager.LayoutParams windowLayoutParams;
    private volatile int floatBallState = FLOAT_BALL_STATE_COLLAPSED;
    private volatile int attachState = ATTACH_STATE_DETACHED;
    /**
     * Display rotation recorded at the last attach. The orientation listener and setInitPosition
     * compare it with the current rotation.
     */
    private int currentAngle = 0;
    DraggableHelper draggableHelper;
    TapConnectDialog tapConnectDialog;

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    /**
     * While true, setInitPosition animates a snap with full alpha instead of placing the ball
     * collapsed. It is set by show and by a rotation reattach, and cleared by the first collapse.
     */
    private volatile boolean isFirstShow = true;
    /**
     * Time in whole seconds when the panel opened; sendPanelDurationEvent subtracts it.
     */
    private volatile long connectDialogShowTimestamp = 0;

    /**
     * The last collapse animator, cancelled by doAdsorptionAnimation while it runs so that two
     * animations don't both write x.
     */
    private ValueAnimator collapsedAnimator = null;

    private OrientationEventListener orientationEventListener;

    /**
     * Read from the activity's decor view when the ball is inflated. When false, setAlpha switches
     * to visibility changes and drawable alpha.
     */
    private boolean isHardwareAccelerated = true;

    /**
     * Private; only the Single enum constructs it.
     */
    private FloatingWindow() {
        draggableHelper = new DraggableHelper();
    }

    public static FloatingWindow getInstance() {
        return Single.INSTANCE.floatingWindow;
    }


    /**
     * Proceeds only for a live activity while nothing is attached or attaching. A repeated call
     * while the ball is shown returns before touching the callbacks or the listener.
     */
    public void show(Activity activity) {
        if (activity != null && !activity.isDestroyed() && attachState <= ATTACH_STATE_DETACHED) {
            isFirstShow = true;
            attach(activity);
        } else {
            return;
        }

        // The callbacks object is created once and reused, so the unregister below can find the
        // same instance.
        if (activityLifecycleCallbacks == null) {
            activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Each resumed activity is offered to attach, which ignores it while another
                    // attach is pending or the ball is attached.
                    attach(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Pausing removes the ball, which frees attachState for the next activity's
                    // resume.
                    detachWindow(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
        }

        // Unregistering first keeps the callbacks from being registered twice when show runs again
        // after dismiss.
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);

        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        initOrientationListener(activity);
    }

    /**
     * Does nothing unless an activity currently holds the ball. Otherwise it stops lifecycle
     * tracking, removes the window, closes an open panel and resets state.
     */
    public void dismiss() {
        if (currentActivityReference == null || currentActivityReference.get() == null) return;

        if (activityLifecycleCallbacks != null) {
            currentActivityReference.get().getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }

        detachWindow(currentActivityReference.get());

        if (tapConnectDialog != null && tapConnectDialog.getDialog() != null && tapConnectDialog.getDialog().isShowing()) {
            tapConnectDialog.dismiss();
        }

        // y = -1 makes the next attach recompute the default position instead of reusing the old
        // one.
        floatBallState = FLOAT_BALL_STATE_COLLAPSED;
        if (windowLayoutParams != null) {
            windowLayoutParams.y = -1;
        }
    }

    /**
     * The view that DraggableHelper listens to; it is null while detached because detachWindow
     * drops it.
     */
    @Override
    public View getContentView() {
        return floatingBall;
    }

    /**
     * Claims the ATTACHING state synchronously, then does the real work in a runnable posted to
     * the decor view. The runnable rechecks everything, because detachWindow or a newer attach may
     * change the state between the post and the run.
     */
    private void attach(final Activity activity) {
        if (activity == null || attachState > ATTACH_STATE_DETACHED) return;

        if (currentActivityReference != null && currentActivityReference.get() != null && currentActivityReference.get() == activity) {
            //已经绑定此Activity 不处理
            return;
        }

        if (attachState > ATTACH_STATE_DETACHED) {
            //在还没attach 或者detach 之前点击了另外一个Activity，不处理
            return;
        }

        // Set before posting so that further attach calls are refused and detachWindow can find
        // the pending attach through destActivityReference.
        attachState = ATTACH_STATE_ATTACHING;

        destActivityReference = new WeakReference<>(activity);

        // Re-enabled here because detachWindow disables the listener.
        if (orientationEventListener != null) {
            orientationEventListener.enable();
        }

        attachRunnable = new Runnable() {
            @Override
            public void run() {
                // A detach that ran after the post has reset the state, so this run is stale.
                if (attachState != ATTACH_STATE_ATTACHING) {
                    return;
                }

                if (currentActivityReference != null && currentActivityReference.get() != null && currentActivityReference.get() == activity) {
                    //已经绑定此Activity 不处理
                    return;
                }

                if (destActivityReference != null && destActivityReference.get() != null && destActivityReference.get() != activity) {
                    //回调时activity 已经发生了变化
                    return;
                }

                // The activity ended before the runnable ran, so the claim is rolled back to
                // DETACHED and the next resumed activity can attach.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    attachState = ATTACH_STATE_DETACHED;
                    destActivityReference = null;
                    attachRunnable = null;
                    return;
                }

                if (windowLayoutParams == null) {
                    int ballHeight = UIUtils.dp2px(activity, FLOAT_BALL_WINDOW_HEIGHT * ScreenHelper.getMinScale());
                    int ballWidth = UIUtils.dp2px(activity, FLOAT_BALL_WINDOW_WIDTH * ScreenHelper.getMinScale());
                    windowLayoutParams = new WindowManager.LayoutParams();
                    // NOT_FOCUSABLE keeps key input with the activity, NOT_TOUCH_MODAL passes
                    // touches outside the ball to the windows behind, and LAYOUT_NO_LIMITS lets
                    // the window sit partly off screen, which the collapsed position and negative
                    // x need. DIM_BEHIND has no visible effect because dimAmount is 0.
                    windowLayoutParams.flags =
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;


                    // TOP|START makes x and y offsets of the ball's top-left corner from the
                    // screen's top-left, which all the position arithmetic assumes.
                    windowLayoutParams.gravity = Gravity.TOP | Gravity.START;

                    windowLayoutParams.dimAmount = 0.0f;

                    // A negative y marks the params as unpositioned, so setInitPosition picks the
                    // default spot on the first attach.
                    windowLayoutParams.x = -ballWidth;
                    windowLayoutParams.y = -1;

                    windowLayoutParams.width = ballWidth;
                    windowLayoutParams.height = ballHeight;

                    windowLayoutParams.format = PixelFormat.TRANSPARENT;
                    // A panel window is tied to the activity window through the token set below.
                    windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

                }

                // Replaced on every attach, because the reused params must point at the window of
                // the activity being attached.
                windowLayoutParams.token = activity.getWindow().getDecorView().getWindowToken();

                // detachWindow sets floatingBall to null, so after a detach the next attach
                // inflates a fresh view.
                if (floatingBall == null) {
                    floatingBall = LayoutInflater.from(
                            activity.getApplicationContext()).inflate(R.layout.tapconnect_float_ball, null);

                    // Captured from the activity window, since the ball is inflated without a
                    // parent and with the application context.
                    isHardwareAccelerated = activity.getWindow().getDecorView().isHardwareAccelerated();

                    floatingBallIcon = floatingBall.findViewById(R.id.iv_floatBall);

                    TapConnectConfig config = TapConnectCore.getInstance().getTapConnectConfig();

                    // "playerIcon" loads the current profile's avatar and "custom" loads
                    // customUrl, each with 100 dp rounded corners. Any other style, or a missing
                    // URL, keeps the icon from the layout.
                    TapConnectConfig.UIStyle uiStyle = config.entryStyle;
                    if (uiStyle != null && uiStyle.type != null) {
                        if (uiStyle.type.equals("playerIcon")) {
                            Profile profile = Profile.getCurrentProfile();
                            if (profile != null && !TextUtils.isEmpty(profile.getAvatar())) {
                                TdsImage.get(activity).load(profile.getAvatar()).roundCornerDp(100.0F).into(floatingBallIcon);
                            }
                        } else if (uiStyle.type.equals("custom") && !TextUtils.isEmpty(uiStyle.customUrl)) {
                            TdsImage.get(activity).load(uiStyle.customUrl).roundCornerDp(100.0F).into(floatingBallIcon);
                        }
                    }


                } else {
                    TapConnectConfig config = TapConnectCore.getInstance().getTapConnectConfig();

                    TapConnectConfig.UIStyle uiStyle = config.entryStyle;
                    if (uiStyle != null && uiStyle.type != null) {
                        if (uiStyle.type.equals("playerIcon")) {
                            Profile profile = Profile.getCurrentProfile();
                            if (profile != null && !TextUtils.isEmpty(profile.getAvatar())) {
                                TdsImage.get(activity).load(profile.getAvatar()).roundCornerDp(100.0F).into(floatingBallIcon);
                            }
                        }
                    }
                }

                // Set before setInitPosition because that method and getAdsorptionPosition return
                // early without a current activity.
                currentActivityReference = new WeakReference<>(activity);
                floatBallState = FLOAT_BALL_STATE_COLLAPSED;
                setInitPosition();
                currentAngle = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                // updatePositionTo ignores calls until attachState becomes ATTACHED two lines
                // below, so the position chosen above reaches the window through addView itself.
                activity.getWindowManager().addView(floatingBall, windowLayoutParams);
                destActivityReference = null;
                attachState = ATTACH_STATE_ATTACHED;

                // Binding comes after addView because DraggableHelper works on getContentView.
                draggableHelper.bindWindow(FloatingWindow.this);

            }
        };
        // Posting with a zero delay queues the attach behind work already posted to the decor
        // view, instead of running it inside attach.
        activity.getWindow().getDecorView().postDelayed(attachRunnable, 0);
    }

    /**
     * Handles two cases. If this activity holds the ball, the view is removed and the state reset.
     * If this activity is the target of a pending attach, the posted runnable is cancelled. Any
     * other activity, or a destroyed one, is ignored.
     */
    private void detachWindow(Activity activity) {
        LogUtil.logd("detachWindow activity = " + activity + " attachState = " + attachState + " activityState is destroy = " + (activity != null ? activity.isDestroyed() : null));
        if (activity == null || attachState < ATTACH_STATE_ATTACHING || activity.isDestroyed()) {
            LogUtil.logd("not detach correct");
            return;
        }
        if (currentActivityReference != null && currentActivityReference.get() != null && currentActivityReference.get() == activity) {
            //当前恰好存在此Activity, 移除window
            LogUtil.logd("do remove attached window");
            cancelCollapsedRunnable();
            if (null != floatingBall) {
                // removeViewImmediate removes the view synchronously, so a following attach to
                // another activity starts from a detached view.
                activity.getWindowManager().removeViewImmediate(floatingBall);
            }
            currentActivityReference = null;
            attachState = ATTACH_STATE_DETACHED;
            if (orientationEventListener != null) {
                orientationEventListener.disable();
            }
            attachRunnable = null;
            // Dropping the view and icon forces the next attach to inflate a new ball for the new
            // activity.
            floatingBall = null;
            floatingBallIcon = null;
        } else if (destActivityReference != null && destActivityReference.get() != null && destActivityReference.get() == activity) {
            //即将绑定的activity 为该activity
            LogUtil.logd("do remove attaching window");
            // Removing the callback keeps the pending attach from running on an activity that is
            // pausing.
            if (attachRunnable != null) {
                activity.getWindow().getDecorView().removeCallbacks(attachRunnable);
            }
            destActivityReference = null;
            attachState = ATTACH_STATE_DETACHED;
            attachRunnable = null;
        }
    }

    /**
     * Built once with the application context. It re-attaches the ball when the display rotation
     * differs from currentAngle, with y = -1 so the default position and snap animation apply
     * again.
     */
    private void initOrientationListener(Context context) {
        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(context.getApplicationContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Reacts only when attached and the sensor angle is within 30 degrees of 0, 90
                    // or 270, or above 320. For example, 85 passes because |85-90| = 5, while 180
                    // and 200 fail every test.
                    if (attachState == ATTACH_STATE_ATTACHED && (Math.abs(orientation - 270) < 30 || Math.abs(orientation - 90) < 30 || orientation > 320 || Math.abs(orientation) < 30)) {
                        if (currentActivityReference != null && currentActivityReference.get() != null) {
                            Activity activity = currentActivityReference.get();
                            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                            int angle = wm.getDefaultDisplay().getRotation();
                            if (angle != currentAngle) {
                                LogUtil.logd("reattach");
                                windowLayoutParams.y = -1;
                                detachWindow(activity);
                                isFirstShow = true;
                                attach(activity);
                            }
                        }
                    }
                }
            };
        }
        // Enabled on every show, including when the listener already exists.
        orientationEventListener.enable();
    }

    /**
     * Adds the drag delta to the stored position, then lets updatePositionTo clamp and apply it.
     */
    public void onUpdatePosition(int dx, int dy) {
        if (windowLayoutParams != null) {
            windowLayoutParams.x += dx;
            windowLayoutParams.y += dy;
            updatePositionTo(windowLayoutParams.x, windowLayoutParams.y);
        }
    }


    /**
     * Writes x and y into the params, clamps them and pushes them to the window. It ignores calls
     * unless attached, and failures from the window manager are caught and printed.
     */
    private void updatePositionTo(int x, int y) {
        if (currentActivityReference == null || currentActivityReference.get() == null) return;

        if (attachState != ATTACH_STATE_ATTACHED) return;

        try {
            Point point = UIUtils.getRealScreenSize(currentActivityReference.get());
            int height = point.y;
            int width = point.x;
            if (windowLayoutParams != null) {
                windowLayoutParams.x = x;
                windowLayoutParams.y = y;

                // At most half the ball may leave the left or right edge. With a width of 124 px
                // on a 1080 px screen, x stays within -62..1018.
                if (windowLayoutParams.x < -windowLayoutParams.width / 2) {
                    windowLayoutParams.x = -windowLayoutParams.width / 2;
                }

                if (windowLayoutParams.x > width - windowLayoutParams.width / 2) {
                    windowLayoutParams.x = width - windowLayoutParams.width / 2;
                }

                if (windowLayoutParams.y < 0) {
                    windowLayoutParams.y = 0;
                }

                // y is kept between 0 and the full screen height. The tighter limits with edge
                // gaps come only from getAdsorptionPosition.
                if (windowLayoutParams.y > height) {
                    windowLayoutParams.y = height;
                }

                if (currentActivityReference != null && currentActivityReference.get() != null && !currentActivityReference.get().isDestroyed() && getContentView() != null) {
                    currentActivityReference.get().getWindowManager().updateViewLayout(getContentView(), windowLayoutParams);
                }

            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores full opacity and cancels a pending collapse, so a collapse scheduled earlier can't
     * slide the ball away during the drag.
     */
    @Override
    public void onDragStart() {
        setAlpha(1);
        cancelCollapsedRunnable();
    }

    /**
     * Marks the ball ANIMATING so a release counts as a click on an expanded ball, not on a
     * collapsed one.
     */
    @Override
    public void onDragging(int dX, int dY) {
        floatBallState = FLOAT_BALL_STATE_ANIMATING;
        onUpdatePosition(dX, dY);
    }

    /**
     * A click on a collapsed ball drops it to half alpha before the panel opens. A click in any
     * other state snaps the ball first. A plain release only snaps.
     */
    @Override
    public void onDragEnd(boolean isClick) {
        if (isClick) {
            if (floatBallState == FLOAT_BALL_STATE_COLLAPSED) {
                setAlpha(0.5f);
                TapConnectTrack.sendEvent(TapConnectTrack.TrackEvent.ENTRY_COLLAPSED_CLICK);
            } else {
                TapConnectTrack.sendEvent(TapConnectTrack.TrackEvent.ENTRY_EXPANDED_CLICK);
                doAdsorptionAnimation(getAdsorptionPosition());
            }
            showConnectDialog();
        } else {
            doAdsorptionAnimation(getAdsorptionPosition());
        }
    }


    /**
     * Returns the snapped top-left corner, or null without a current activity. x goes to the side
     * holding the ball's centre, and y starts from the current y and is moved clear of the notch
     * or screen edges.
     */
    private PointF getAdsorptionPosition() {
        if (currentActivityReference == null || currentActivityReference.get() == null) {
            return null;
        }

        PointF pointF = new PointF(0, windowLayoutParams.y);

        int centerBallX = windowLayoutParams.x + windowLayoutParams.width / 2;
        int centerBallY = windowLayoutParams.y + windowLayoutParams.height / 2;

        Point point = UIUtils.getRealScreenSize(currentActivityReference.get());

        int centerScreenX = point.x / 2;
        WindowManager wm = (WindowManager) currentActivityReference.get().getSystemService(Context.WINDOW_SERVICE);

        //0 = Surface.ROTATION_0, 1 = Surface.ROTATION_90, 2 = Surface.ROTATION_180, 3 = Surface.ROTATION_270;
        int angle = wm.getDefaultDisplay().getRotation();

        // Example: on a 1080 px screen with a 124 px ball at x = 700, the centre 762 is right of
        // 540, so x becomes 1080 - 124 = 956.
        if (centerBallX > centerScreenX) {
            pointF.x = centerScreenX * 2 - windowLayoutParams.width;
        } else {
            pointF.x = 0;
        }
        int distance = UIUtils.dp2px(currentActivityReference.get(), EDGE_DISTANCE);

        int screenHeight = point.y;
        Rect notchRect = getNotchRect();
        // Without a notch, and in the notch case where no conflict is found, y is only kept at
        // least `distance` from the top and bottom edges.
        if (notchRect != null) {

            LogUtil.logd(" find notch = " + notchRect.toString());

            // A conflict exists when, at rotation 90, a left-side ball overlaps the notch
            // vertically, or when, at rotation 270, a right-side ball does.
            if ((angle == Surface.ROTATION_90 && pointF.x <= notchRect.right && pointF.y + windowLayoutParams.height >= notchRect.top && pointF.y <= notchRect.bottom)
                    ||
                    angle == Surface.ROTATION_270 && pointF.x + windowLayoutParams.width >= notchRect.left && pointF.y + windowLayoutParams.height >= notchRect.top && pointF.y <= notchRect.bottom) {

                LogUtil.logd(" find conflict in landscape");

                // The ball goes to the side of the notch nearer its centre, if that side leaves
                // room plus the edge gap. Example: with notch top 400, bottom 600 and centre 550,
                // the bottom is nearer, so y = 600 when the space below allows it.
                if (Math.abs(centerBallY - notchRect.top) > Math.abs(centerBallY - notchRect.bottom)) {
                    if ((notchRect.bottom + windowLayoutParams.height + distance) < screenHeight) {
                        pointF.y = notchRect.bottom;
                    } else {
                        pointF.y = notchRect.top - windowLayoutParams.height;
                    }
                } else {

                    if (notchRect.top - windowLayoutParams.height - distance > 0) {
                        pointF.y = notchRect.top - windowLayoutParams.height;
                    } else {
                        pointF.y = notchRect.bottom;
                    }

                }

                // At rotation 270 getNotchRect sets the notch's right to the longer screen side,
                // so this puts the ball flush against the right edge.
                if (angle == Surface.ROTATION_270) {
                    pointF.x = notchRect.right - windowLayoutParams.width;
                }
            } else if (angle == Surface.ROTATION_0 && pointF.y < notchRect.bottom && pointF.x + windowLayoutParams.width >= notchRect.left && pointF.x < notchRect.right) {
                pointF.y = notchRect.bottom;
            } else {
                // Example: with a 2400 px screen height, a 128 px ball and a 45 px gap, y is kept
                // within 45..2227.
                if (pointF.y < distance) {
                    pointF.y = distance;
                }

                if ((pointF.y + windowLayoutParams.height + distance) > screenHeight) {
                    pointF.y = screenHeight - distance - windowLayoutParams.height;
                }
            }
        } else {
            if (pointF.y < distance) {
                pointF.y = distance;
            }

            if ((pointF.y + windowLayoutParams.height + distance) > screenHeight) {
                pointF.y = screenHeight - distance - windowLayoutParams.height;
            }
        }

        return pointF;
    }


    /**
     * Slides the ball to pointF over 300 ms, then marks it EXPANDED and schedules the collapse. A
     * running collapse is cancelled first so only one animation moves the ball.
     */
    private void doAdsorptionAnimation(PointF pointF) {
        if (pointF == null || currentActivityReference == null || currentActivityReference.get() == null) {
            return;
        }


        if (collapsedAnimator != null && collapsedAnimator.isRunning()) {
            collapsedAnimator.cancel();
            LogUtil.logd("doAdsorptionAnimation cancel collapsed");
        }

        // Already at the snap x means no slide: move to the snap y at once, mark it expanded and
        // still schedule the 2s collapse.
        if (windowLayoutParams.x == pointF.x) {
            updatePositionTo(windowLayoutParams.x, (int) pointF.y);
            floatBallState = FLOAT_BALL_STATE_EXPANDED;

            TapConnectTrack.sendEvent(TapConnectTrack.TrackEvent.ENTRY_EXPANDED);

            collapsedRunnable = new Runnable() {
                @Override
                public void run() {
                    doCollapsedAnimation();
                }
            };

            currentActivityReference.get().getWindow().getDecorView().postDelayed(collapsedRunnable, 2000);

            return;
        }

        // Only x is animated. The early return above ensures pointF.x differs from the start, so
        // the ratio computed below never divides by zero.
        ValueAnimator animator = ValueAnimator.ofFloat(windowLayoutParams.x * 1.0f, pointF.x);

        animator.setDuration(300);

        final int originX = windowLayoutParams.x;
        final int originY = windowLayoutParams.y;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float x = (float) (valueAnimator.getAnimatedValue());
                // y follows x in proportion. From (700, 300) to (956, 500), at x = 828 the ratio
                // is 0.5, so y = 400.
                final float animatePercent = (x - originX) / (pointF.x - originX);
                float y = originY + (pointF.y - originY) * animatePercent;
                updatePositionTo((int) x, (int) y);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Same ending as the jump case above: EXPANDED, a tracking event, and a collapse
                // in 2000 ms if an activity is still current.
                floatBallState = FLOAT_BALL_STATE_EXPANDED;


                TapConnectTrack.sendEvent(TapConnectTrack.TrackEvent.ENTRY_EXPANDED);


                collapsedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        doCollapsedAnimation();
                    }
                };
                if (currentActivityReference != null && currentActivityReference.get() != null) {
                    currentActivityReference.get().getWindow().getDecorView().postDelayed(collapsedRunnable, 2000);
                }

            }
        });

        animator.start();
        floatBallState = FLOAT_BALL_STATE_ANIMATING;
    }

    /**
     * Runs only from EXPANDED. It slides the ball half a width outward over 500 ms, fading it from
     * 1 to 0.5, and ends COLLAPSED.
     */
    private void doCollapsedAnimation() {


        LogUtil.logd("doCollapsedAnimation");
        if (currentActivityReference == null || currentActivityReference.get() == null) {
            return;
        }

        if (floatBallState != FLOAT_BALL_STATE_EXPANDED) {
            return;
        }

        // Once the ball has collapsed, later attaches place it collapsed instead of animating a
        // snap.
        isFirstShow = false;

        int destX;

        // x == 0 means snapped left, so the ball moves to -width/2. Any other x is taken as the
        // right snap and moves right by half a width. With a width of 124 px, 0 goes to -62 and
        // 956 goes to 1018.
        if (windowLayoutParams.x == 0) {
            destX = -windowLayoutParams.width / 2;
        } else {
            destX = windowLayoutParams.x + windowLayoutParams.width / 2;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(windowLayoutParams.x * 1.0f, destX);

        animator.setDuration(500);

        final int originX = windowLayoutParams.x;
        final int targetX = destX;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float x = (float) (valueAnimator.getAnimatedValue());
                // Alpha goes linearly from 1 at the start to 0.5 at the target, for example 0.75
                // halfway.
                final float percent = (x - originX) / (targetX - originX);
                final float alpha = 1.0f - 0.5f * percent;

                // The view's own alpha is checked, so a ball set to 0 by setAlpha in
                // hardware-accelerated mode stays hidden while it slides.
                if (floatingBall != null && floatingBall.getAlpha() > 0) {
                    setAlpha(alpha);
                }

                updatePositionTo((int) x, windowLayoutParams.y);

            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                floatBallState = FLOAT_BALL_STATE_COLLAPSED;
                TapConnectTrack.sendEvent(TapConnectTrack.TrackEvent.ENTRY_COLLAPSED);
            }
        });

        animator.start();
        floatBallState = FLOAT_BALL_STATE_ANIMATING;
        // Stored so that a snap started during the slide can cancel it.
        collapsedAnimator = animator;
    }


    /**
     * Removes the pending collapse from the current decor view when one is available, and clears
     * the field in every case.
     */
    private void cancelCollapsedRunnable() {
        if (collapsedRunnable != null && currentActivityReference != null && currentActivityReference.get() != null && !currentActivityReference.get().isDestroyed()) {
            currentActivityReference.get().getWindow().getDecorView().removeCallbacks(collapsedRunnable);
        }
        collapsedRunnable = null;
    }

    /**
     * Opens at most one panel, through the current activity's fragment manager, records the open
     * time and hides the ball. onDismiss undoes the hiding.
     */
    private void showConnectDialog() {
        if (currentActivityReference == null || currentActivityReference.get() == null) {
            return;
        }

        if (tapConnectDialog != null && tapConnectDialog.getDialog() != null && tapConnectDialog.getDialog().isShowing()) {
            //void show again;
            return;
        }

        tapConnectDialog = new TapConnectDialog();
        tapConnectDialog.setShowStateListener(this);
        tapConnectDialog.show(currentActivityReference.get().getFragmentManager(), "TapConnectDialog");

        TapConnectTrack.sendEvent(TapConnectTrack.TrackEvent.PANEL_SHOW);
        connectDialogShowTimestamp = System.currentTimeMillis() / 1000;

        // A pending collapse is cancelled so it can't move the hidden ball while the panel is
        // open.
        if (floatingBall != null && floatingBall.getVisibility() == View.VISIBLE) {
            if (floatBallState == FLOAT_BALL_STATE_EXPANDED) {
                cancelCollapsedRunnable();
            }
            setAlpha(0.0F);
        }

    }


    /**
     * Returns the first notch rectangle in the current display's coordinates, or builds a centred
     * one from the notch width and height. It returns null when there is no notch.
     */
    private Rect getNotchRect() {
        if (currentActivityReference == null || currentActivityReference.get() == null) {
            return null;
        }

        WindowManager wm = (WindowManager) currentActivityReference.get().getSystemService(Context.WINDOW_SERVICE);

        // 0 = Surface.ROTATION_0, 1 = Surface.ROTATION_90, 2 = Surface.ROTATION_180, 3 = Surface.ROTATION_270;
        int angle = wm.getDefaultDisplay().getRotation();

        Point point = UIUtils.getRealScreenSize(currentActivityReference.get());

        Window window = currentActivityReference.get().getWindow();

        // The first reported rectangle is rewritten in place when its shape suggests it was
        // measured for another orientation; each branch maps it onto the current rotation.
        List<Rect> rects = NotchTools.getFullScreenTools().getNotchRectList(window);
        if (rects != null && rects.size() > 0) {
            Rect rect = rects.get(0);
            // Moves a notch measured on the left edge to the top. Right is saved before bottom is
            // overwritten. Example with a short side of 1080: (50,400,130,680) becomes
            // (400,0,680,130).
            if (angle == Surface.ROTATION_0 && rect.top > rect.left) {
                int temp = rect.right;
                rect.right = Math.min(point.x, point.y) - rect.top;
                rect.left = Math.min(point.x, point.y) - rect.bottom;
                rect.bottom = temp;
                rect.top = 0;

            } else if (angle == Surface.ROTATION_90 && rect.left >= rect.top) {
                // Moves a top notch to the left edge. Example with a short side of 1080:
                // (400,0,680,130) becomes (0,400,130,680).
                int tempLeft = rect.left;
                rect.left = rect.top;
                rect.top = Math.min(point.x, point.y) - rect.right;
                rect.right = rect.bottom;
                rect.bottom = Math.min(point.x, point.y) - tempLeft;

            } else if (angle == Surface.ROTATION_270 && rect.left >= rect.top) {
                // Moves a top notch to the right edge. left reads the old bottom before bottom is
                // reassigned. With a 1080x2400 screen, (400,0,680,130) becomes
                // (2270,400,2400,680).
                int tempLeft = rect.left;
                rect.top = Math.min(point.x, point.y) - rect.right;
                rect.right = Math.max(point.x, point.y);
                rect.left = rect.right - rect.bottom;
                rect.bottom = Math.min(point.x, point.y) - tempLeft;
            }
            return rect;
        }

        // The fallback centres the notch on the top edge in portrait, on the left edge at 90 and
        // on the right edge at 270. Example: w = 1080, notch width 200 and height 80 give
        // (440,0,640,80) in portrait.
        int width = NotchTools.getFullScreenTools().getNotchWidth(window);
        int height = NotchTools.getFullScreenTools().getNotchHeight(window);

        if (NotchTools.getFullScreenTools().isNotchScreen(window)) {

            int w = point.x;
            int h = point.y;

            int left = (w - width) / 2, right = left + width, top = 0, bottom = height;

            if (angle == Surface.ROTATION_90) {
                left = 0;
                right = height;
                top = (h - width) / 2;
                bottom = top + width;
            } else if (angle == Surface.ROTATION_270) {
                top = (h - width) / 2;
                bottom = top + width;
                left = w - height;
                right = w;
            }

            return new Rect(left, top, right, bottom);
        }

        return null;
    }

    /**
     * Chooses the starting position, reusing the stored one when it is still valid. It then either
     * animates a snap for a first show or places the ball directly in its collapsed spot.
     */
    private void setInitPosition() {
        if (windowLayoutParams == null || floatingBall == null || currentActivityReference == null || currentActivityReference.get() == null) {
            return;
        }

        Point point = UIUtils.getRealScreenSize(currentActivityReference.get());

        int height = point.y;

        WindowManager wm = (WindowManager) currentActivityReference.get().getSystemService(Context.WINDOW_SERVICE);
        int angle = wm.getDefaultDisplay().getRotation();


        LogUtil.logd("setInitPosition y = " + windowLayoutParams.y + " isFirstShow = " + isFirstShow);


        // The field currentAngle still holds the rotation from the previous attach here, because
        // attach updates it only after this method returns. A rotation change since then, or y < 0
        // (the -1 set on first creation, on dismiss and on reattach), resets to the default spot.
        if ((windowLayoutParams.y < 0) || (angle != currentAngle)) {

            // The default is the left edge, a margin above the bottom. Example: with a height of
            // 2400, a 128 px ball and a margin that scales to 270 px, y = 2002.
            windowLayoutParams.x = 0;

            int marginBottom = ORIGIN_PORTRATE_BOTTOM_MARGIN;

            if (angle == Surface.ROTATION_270 || angle == Surface.ROTATION_90) {
                marginBottom = ORIGIN_LANDSCAPE_BOTTOM_MARGIN;
            }

            windowLayoutParams.y = (height - windowLayoutParams.height - UIUtils.dp2px(currentActivityReference.get(), marginBottom * ScreenHelper.getScaleY()));
        }

        //调整吸附之后的高度
        PointF pointF = getAdsorptionPosition();

        // Only y is taken from the snap position here; x is decided by the branch below.
        if (pointF != null) {
            windowLayoutParams.y = (int) pointF.y;
        }

        boolean isShowDialog = (tapConnectDialog != null && tapConnectDialog.getDialog() != null && tapConnectDialog.getDialog().isShowing());
        // On a first show with no panel open, the ball becomes fully opaque and snaps, which
        // schedules the usual collapse.
        if (isFirstShow && !isShowDialog) {
            if (floatingBall != null) {
                setAlpha(1f);
            }
            doAdsorptionAnimation(pointF);
        } else {
            // Otherwise the ball goes straight to the collapsed spot on its side: half off the
            // edge, hidden if the panel is open and at half alpha if not. With a 1080 px screen
            // and a 124 px ball, the right side gives x = 1018.
            int center = point.x / 2;
            if (windowLayoutParams.x > center) {
                windowLayoutParams.x = (center * 2) - (windowLayoutParams.width / 2);
            } else {
                windowLayoutParams.x = -(windowLayoutParams.width / 2);
            }
            setAlpha(isShowDialog ? 0.0F : 0.5F);
        }
    }

    /**
     * With hardware acceleration, alpha is set on the whole view. Without it, 0 makes the view
     * invisible and other values scale the icon's background and image alpha to 0..255, so 0.5
     * gives 127.
     */
    private void setAlpha(float alpha) {
        if (floatingBall == null || currentActivityReference == null || currentActivityReference.get() == null) {
            return;
        }
        if (isHardwareAccelerated) {
            floatingBall.setAlpha(alpha);
        } else {
            if (alpha == 0.0F) {
                floatingBall.setVisibility(View.INVISIBLE);
            } else {
                if (floatingBall.getVisibility() == View.INVISIBLE) {
                    floatingBall.setVisibility(View.VISIBLE);
                }
                if (alpha < 1f) {
                    floatingBallIcon.getBackground().setAlpha((int) (alpha * 255));
                    floatingBallIcon.getDrawable().setAlpha((int) (alpha * 255));
                } else {
                    floatingBallIcon.getBackground().setAlpha(255);
                    floatingBallIcon.getDrawable().setAlpha(255);
                }
            }
        }


    }


    private void log(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.i("FloatingWindow", msg);
        }
    }

    /**
     * Reports the panel closing and how long it was open. If the ball is still attached, it is
     * shown at full alpha and snapped, and the dialog reference is dropped so the next click
     * creates a new panel.
     */
    @Override
    public void onDismiss() {
        TapConnectTrack.sendEvent(TapConnectTrack.TrackEvent.PANEL_DISMISS);
        sendPanelDurationEvent();

        if (floatingBall != null && attachState == ATTACH_STATE_ATTACHED) {
            setAlpha(1.0F);
            doAdsorptionAnimation(getAdsorptionPosition());
        }
        tapConnectDialog = null;
    }

    private void sendPanelDurationEvent() {
        try {
            final TapConnectTrack.TrackEvent trackEvent = TapConnectTrack.TrackEvent.ENTRY_SHOW_DURATION;
            // Both times are whole seconds, so the duration is truncated. An open at second 1000
            // and a close at 1042.9 give 42.
            final int duration = (int) (System.currentTimeMillis() / 1000 - connectDialogShowTimestamp);
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("time", duration);

            LogUtil.logd("panel show : " + duration);

            // The duration goes into the shared event's extra as {"time": n}. Any failure is
            // printed and no event is sent.
            trackEvent.behaviorModel.setEventExtra(jsonObject.toString());
            TapConnectTrack.sendEvent(trackEvent);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Also true while an attach is pending and has not yet added the view.
     */
    public boolean isShowing() {
        return attachState > ATTACH_STATE_DETACHED;
    }

    /**
     * Enum singleton: the instance is created when Single is first initialised, and class
     * initialisation runs only once.
     */
    enum Single {
        INSTANCE;
        final FloatingWindow floatingWindow;

        Single() {
            floatingWindow = new FloatingWindow();
        }
    }
}
