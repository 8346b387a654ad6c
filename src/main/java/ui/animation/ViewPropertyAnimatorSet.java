/*
 * Collects ViewPropertyAnimatorCompat animators and starts them together, first applying a shared
 * duration, interpolator and listener to each. Once start runs, append and the setters are ignored
 * until started clears, which happens on cancel or when the proxy has counted every animator's
 * end. The proxy turns the per-animator callbacks into one start and one end for the outer
 * listener.
 */
package ui.animation;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.annotation.RestrictTo;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ViewPropertyAnimatorSet {
    private Interpolator interpolator;

    ViewPropertyAnimatorListener listener;
    final ArrayList<ViewPropertyAnimatorCompat> animators;
    private long duration;
    private final ViewPropertyAnimatorListenerAdapter proxyListener;
    private boolean started;

    public ViewPropertyAnimatorSet() {
        this.animators = new ArrayList<>();
        // -1 marks the duration as unset; start applies any value from 0 up, so a duration of 0 is
        // applied too.
        this.duration = -1;
        // Reports a single start and a single end for the whole set to the outer listener
        this.proxyListener = new ViewPropertyAnimatorListenerAdapter() {
            private boolean started;

            // Counts ends against animators.size(). With three animators, the first two ends are
            // swallowed, and the third fires the outer end with a null view and resets both
            // started flags.
            private int endedCount;

            void reset() {
                this.endedCount = 0;
                this.started = false;
                ViewPropertyAnimatorSet.this.reset();
            }

            @Override
            public void onAnimationStart(View view) {
                if (!this.started) {
                    this.started = true;
                    if (ViewPropertyAnimatorSet.this.listener != null) {
                        ViewPropertyAnimatorSet.this.listener.onAnimationStart(null);
                    }
                }
            }

            @Override
            public void onAnimationEnd(View view) {
                if (++this.endedCount == ViewPropertyAnimatorSet.this.animators.size()) {
                    if (ViewPropertyAnimatorSet.this.listener != null) {
                        ViewPropertyAnimatorSet.this.listener.onAnimationEnd(null);
                    }
                    reset();
                }
            }
        };
    }

    public void cancel() {
        // Only a set that has been started cancels its animators.
        if (this.started) {
            Iterator<ViewPropertyAnimatorCompat> it = this.animators.iterator();
            while (it.hasNext()) {
                it.next().cancel();
            }
            this.started = false;
        }
    }

    void reset() {
        this.started = false;
    }

    public ViewPropertyAnimatorSet append(ViewPropertyAnimatorCompat animator) {
        if (!this.started) {
            this.animators.add(animator);
        }
        return this;
    }

    // The second animator is delayed by the first one's duration
    public ViewPropertyAnimatorSet then(ViewPropertyAnimatorCompat one, ViewPropertyAnimatorCompat then) {
        this.animators.add(one);
        then.setStartDelay(one.getDuration());
        this.animators.add(then);
        return this;
    }

    public ViewPropertyAnimatorSet setDuration(long duration) {
        if (!this.started) {
            this.duration = duration;
        }
        return this;
    }

    public ViewPropertyAnimatorSet setInterpolator(Interpolator interpolator) {
        if (!this.started) {
            this.interpolator = interpolator;
        }
        return this;
    }

    public ViewPropertyAnimatorSet setListener(ViewPropertyAnimatorListener listener) {
        if (!this.started) {
            this.listener = listener;
        }
        return this;
    }

    public void start() {
        if (!this.started) {
            Iterator<ViewPropertyAnimatorCompat> it = this.animators.iterator();
            while (it.hasNext()) {
                ViewPropertyAnimatorCompat next = it.next();
                if (this.duration >= 0) {
                    next.setDuration(this.duration);
                }
                if (this.interpolator != null) {
                    next.setInterpolator(this.interpolator);
                }
                // The proxy is attached only when a listener exists. Without one, nothing clears
                // started after the animations finish, so start does nothing again until cancel.
                if (this.listener != null) {
                    next.setListener(this.proxyListener);
                }
                next.start();
            }
            // Set after the loop, so the flag turns true only once every animator has been
            // started.
            this.started = true;
        }
    }
}
