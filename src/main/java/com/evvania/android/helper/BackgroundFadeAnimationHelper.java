/*
 * Fades a view's background back and forth through the three gray colors in `colors`, shuffled
 * into a random order. The animator is built on the first `startAnimating` call and then reused,
 * so the order and duration picked then stay the same for this helper.
 */
package com.evvania.android.helper;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

public class BackgroundFadeAnimationHelper {

    private View view;

    public BackgroundFadeAnimationHelper(View view) {
        this.view = view;
    }

    private ObjectAnimator backgroundColorAnimator = null;

    private int[] colors = {0xFF2A2A2A, 0xFF3A3A3A, 0xFF5A5A5A};

    public void startAnimating() {
        if (backgroundColorAnimator == null) {
            Random rnd = new Random();

            int range = 300;
            // `nextInt(300)` returns 0 to 299, so the duration is 800 to 1099 ms.
            int duration = 800 + rnd.nextInt(range);
            final int[] randomColors = shuffledColors();
            backgroundColorAnimator = ObjectAnimator.ofInt(view, "backgroundColor", randomColors);
            // Without `ArgbEvaluator` the ints would be blended as plain numbers, so the color
            // channels would mix and the colors in between would come out wrong.
            backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
            backgroundColorAnimator.setDuration(duration);
            backgroundColorAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            backgroundColorAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        }

        // Runs for a newly built animator and also for a reused one.
        backgroundColorAnimator.start();
    }

    public void stopAnimating() {
        // Nothing happens if `startAnimating` was never called.
        if (backgroundColorAnimator != null) {
            backgroundColorAnimator.end();
        }
    }

    // Implementing #Fisher-Yates shuffle
    private static final Random rnd = new Random();

    private int[] shuffledColors() {
        // Works on a copy, so `colors` keeps its order and every call shuffles from the same
        // start.
        int[] shuffled = Arrays.copyOf(colors, colors.length);

        for (int i = shuffled.length - 1; i > 0; i--) {
            // The index can equal `i`, so an element may stay where it is; with three colors this
            // gives 3×2 = 6 equally likely orders.
            int index = rnd.nextInt(i + 1);
            // Simple swap
            int swapped = shuffled[index];
            shuffled[index] = shuffled[i];
            shuffled[i] = swapped;
        }

        return shuffled;
    }
}
