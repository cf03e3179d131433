package cz.dorvaria.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.widget.ImageView;

/**
 * Base of the game screens.
 */
public abstract class BaseAbstractActivity extends Activity {

	/** The screen's header image, where the layout has one. */
	protected ImageView mHeaderImage;

	/** Keeps the orientation that the activity started in, so that its layout is not rebuilt. */
	protected void forceKeepScreenOrientation() {
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** The font from assets, or null where it can't be made. */
	protected static Typeface getFont(Context c, String font) {
		try {
			return Typeface.createFromAsset(c.getAssets(), font);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
