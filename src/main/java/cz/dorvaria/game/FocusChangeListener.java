/*
 * Dims a view to half opacity when it loses focus, and plays the focus_on animation and restores
 * full opacity when it gains focus.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class FocusChangeListener implements View.OnFocusChangeListener {

	private Context ctx;
	
	public FocusChangeListener(Context ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.focus_on);
			v.startAnimation(anim);
			v.setAlpha(1);
		} else {
			v.setAlpha(0.5f);
		}				
	}

}
