/*
 * Animates a view's height between zero and its measured size by rewriting its layout params on
 * every animation frame, so sections can collapse or expand smoothly. With no duration given, both
 * animations run at one dp per millisecond of height.
 */
package app.shoplist.text;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class AnimationUtils2 {

    /**
     * Collapses an given view.
     *
     * @param v Target view.
     * @param duration Length for the animation in Milliseconds.
     */
    public static void collapse(final View v, Integer duration) {
        // Read once before the animation starts; every frame shrinks the view from this fixed
        // height rather than from its current one.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is set to GONE rather than kept at height 0, so it no
                // longer takes space in the layout.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        if (duration != null) {
            a.setDuration(duration);
        } else {
            // Height in pixels divided by density gives dp, used as milliseconds: for example 300
            // px at density 2.0 gives a 150 ms animation.
            a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        }

        v.startAnimation(a);
    }

    /**
     * Expands the given view.
     *
     * @param v Target view.
     * @param duration Length for the animation in Milliseconds.
     */
    public static void expand(final View v, Integer duration) {
        // Measures with the parent's exact width and unlimited height to find the full content
        // height the view will expand to.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int initialHeight = v.getMeasuredHeight();

        // Height is forced to 0 before the view becomes visible, so it does not appear at full
        // size before the first frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame switches to WRAP_CONTENT so later content changes can still
                // resize the view, instead of leaving it fixed at the measured pixel height.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (initialHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        if (duration != null) {
            a.setDuration(duration);
        } else {
            a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        }
        v.startAnimation(a);
    }
}
