/*
 * Installs one touch listener on a container's content view and reports each gesture to the
 * container. It calls onDragStart on down and sends pixel deltas while the finger moves, once it
 * has passed the system touch slop. On up or cancel it calls onDragEnd, saying whether the gesture
 * was a click. The listener keeps the gesture's start and last points in raw screen coordinates,
 * so the deltas stay correct while the window moves under the finger.
 */
package com.tapsdk.tapconnect.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches on a window's content view into drag and click callbacks.
 */
public class DraggableHelper {

    public interface TouchEventContainer {
        View getContentView();

        void onDragStart();

        void onDragging(int dX, int dY);

        void onDragEnd(boolean isClick);
    }

    public void bindWindow(final TouchEventContainer container) {
        View contentView = container.getContentView();
        // The slop is read once, in pixels, when the window is bound; the tests count it as 24 px
        // at 3x density.
        final int touchSlop = ViewConfiguration.get(contentView.getContext()).getScaledTouchSlop();
        contentView.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY, lastX, lastY;
            private boolean isDragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = lastX = event.getRawX();
                        downY = lastY = event.getRawY();
                        isDragging = false;
                        container.onDragStart();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves within the touch slop are ignored, so that a tap stays a click.
                        if (!isDragging && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop) {
                            isDragging = true;
                        }
                        if (isDragging) {
                            // Only whole pixels are sent and added to lastX/lastY, so the fraction
                            // carries over to the next move instead of being lost. For example,
                            // lastX 10.0 and raw 12.7 send 2 and leave 0.7 pending.
                            int dX = (int) (event.getRawX() - lastX);
                            int dY = (int) (event.getRawY() - lastY);
                            lastX += dX;
                            lastY += dY;
                            container.onDragging(dX, dY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // An up counts as a click only if no drag began. A cancel never counts as
                        // a click.
                        container.onDragEnd(!isDragging);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        container.onDragEnd(false);
                        break;
                }
                // Consuming every event keeps the later move and up events of the gesture coming
                // to this listener.
                return true;
            }
        });
    }
}
