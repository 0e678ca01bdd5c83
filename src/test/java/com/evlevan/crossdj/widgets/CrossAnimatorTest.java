/*
 * Tests a view switcher that knows which player it belongs to and which child is the vinyl view.
 * Switches are ignored until the switcher is marked initialized. An ordinary switch fades in both
 * directions. Entering the vinyl child slides it in from the player's side while the old child
 * fades. Leaving the vinyl child slides it out to that side with no in-animation. The unanimated
 * switch clears both animations. slide reads an animation's horizontal translation at its start
 * and end.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrossAnimatorTest {

    /**
     * The horizontal shift of a 100 px child at the start and at the end of the animation.
     */
    private static float[] slide(Animation animation) {
        // The animation is initialized for a 100 px child in a 100 px parent, started at time 0,
        // and sampled at 0 and at its duration. The x translation is read from the transformation
        // matrix.
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        float[] shifts = new float[2];
        for (int i = 0; i < 2; i++) {
            Transformation transformation = new Transformation();
            animation.getTransformation(i * animation.getDuration(), transformation);
            float[] values = new float[9];
            transformation.getMatrix().getValues(values);
            shifts[i] = values[Matrix.MTRANS_X];
        }
        return shifts;
    }

    @Test
    public void switchesRunTheVinylAnimationsOfThePlayerOrTheFades() {
        for (int player = 0; player < 2; player++) {
            // Player 0's vinyl enters from and leaves to the left (-100 px). Player 1's uses the
            // right (+100 px).
            float side = player == 0 ? -100 : 100;
            CrossAnimator animator = new CrossAnimator(RuntimeEnvironment.getApplication());
            for (int i = 0; i < 3; i++) {
                animator.addView(new View(RuntimeEnvironment.getApplication()));
            }
            animator.setPlayerIdx(player);
            animator.setVinylViewIndex(2);
            // This switch comes before initialization, so it is ignored and child 0 stays
            // displayed.
            animator.setDisplayedChild(1);
            assertEquals(0, animator.getDisplayedChild());
            animator.setIsInitialized(true);

            animator.setDisplayedChild(1);
            assertEquals(1, animator.getDisplayedChild());
            assertTrue(animator.getInAnimation() instanceof AlphaAnimation);
            assertTrue(animator.getOutAnimation() instanceof AlphaAnimation);

            animator.setDisplayedChild(2);
            assertEquals(2, animator.getDisplayedChild());
            // The slide in starts a full child width off to the player's side and ends at 0.
            assertEquals(side, slide(animator.getInAnimation())[0], 0.01);
            assertEquals(0, slide(animator.getInAnimation())[1], 0.01);
            assertTrue(animator.getOutAnimation() instanceof AlphaAnimation);

            animator.setDisplayedChild(0);
            assertEquals(0, animator.getDisplayedChild());
            assertNull(animator.getInAnimation());
            // When leaving the vinyl child, only the outgoing view moves, ending a full width off
            // to the player's side.
            assertEquals(side, slide(animator.getOutAnimation())[1], 0.01);

            animator.setDisplayedChildWithoutAnimation(2);
            assertEquals(2, animator.getDisplayedChild());
            assertNull(animator.getInAnimation());
            assertNull(animator.getOutAnimation());
        }
    }
}
