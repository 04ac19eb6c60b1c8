/*
 * Runs a card-flip transition between two views. flipView picks a pair of animator resources by
 * direction, and playAnimators inflates each into its own AnimatorSet and targets one at each
 * view. It then starts both inside a parent set, so the incoming and outgoing halves run in step.
 */
package app.animation;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import app.util.AppLog;

import com.tallero.main.R;

public class CardFlip {

	private static String TAG = "FlipAnimator";

    private static void playAnimators(final Context context, final View viewFront, int resFront, final View viewBack, int resBack) {

		AnimatorSet animSetFront = (AnimatorSet) AnimatorInflater.loadAnimator(context, resFront);
		AnimatorSet animSetBack = (AnimatorSet) AnimatorInflater.loadAnimator(context, resBack);

		animSetFront.setTarget(viewFront);
		animSetBack.setTarget(viewBack);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(animSetFront, animSetBack);
		animSet.start();
	}

    public static void flipView(Context context, View viewFront, View viewBack, boolean showFront) {

        AppLog.warning(TAG, String.format("flipView, showFront(%b)", showFront));
		if (showFront) {
			// Showing the front animates the front in from the left and the back out to the right;
			// the other branch swaps the views' roles and the sides.
			playAnimators(context, viewFront, R.animator.card_flip_left_in, viewBack, R.animator.card_flip_right_out);
		} else {
			playAnimators(context, viewBack, R.animator.card_flip_right_in, viewFront, R.animator.card_flip_left_out);
		}
	}
}
