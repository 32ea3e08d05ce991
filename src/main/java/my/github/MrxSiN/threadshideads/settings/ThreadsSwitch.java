/*
 * Draws an on/off switch as a rounded track with a sliding knob, using the three colors given at
 * construction. A click toggles checked and animates position between 0 and 1, redrawing each
 * frame; only changes made with notify reach the Listener. Accessibility reports it as a checkable
 * Switch with its current state.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

final class ThreadsSwitch extends View {
    interface Listener {
        void onChanged(boolean checked);
    }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final int on;
    private final int off;
    private final int knob;
    private boolean checked;
    /**
     * Knob position from 0 (off) to 1 (on). Drawing reads this rather than checked, so it can lag
     * behind checked while animating.
     */
    private float position;
    private Listener listener;

    ThreadsSwitch(Context context, int on, int off, int knob) {
        super(context);
        this.on = on;
        this.off = off;
        this.knob = knob;
        setClickable(true);
        setOnClickListener(view -> setChecked(!checked, true));
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean isChecked() {
        return checked;
    }

    /**
     * checked is updated at once, before any animation. With notify false, position jumps straight
     * to the end and the listener is never called.
     */
    void setChecked(boolean next, boolean notify) {
        boolean changed = next != checked;
        checked = next;
        float target = next ? 1f : 0f;
        if (notify) {
            // Animates from the current position rather than from 0 or 1, over 150 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(position, target).setDuration(150);
            animator.addUpdateListener(value -> {
                position = (float) value.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            position = target;
            invalidate();
        }
        if (changed && listener != null && notify) {
            listener.onChanged(next);
        }
        // The clicked event is sent on every call, whether or not the state changed and with or
        // without notify.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Fixed 52 by 32 dp regardless of the measure specs; at density 2.0 that is 104 by 64 px.
        setMeasuredDimension(Math.round(52f * density), Math.round(32f * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        track.set(0f, 0f, width, height);
        // Track color flips at the halfway point of the knob's travel.
        paint.setColor(position >= .5f ? on : off);
        canvas.drawRoundRect(track, radius, radius, paint);
        float knobRadius = radius - getResources().getDisplayMetrics().density * 3f;
        // The knob centre moves from radius to width minus radius. With 104 by 64 px, radius is 32
        // and x runs from 32 to 72; the knob itself is 3 dp smaller than half the height.
        float x = radius + position * (width - radius * 2f);
        paint.setColor(knob);
        canvas.drawCircle(x, radius, knobRadius, paint);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.widget.Switch");
        info.setCheckable(true);
        info.setChecked(checked);
    }
}
