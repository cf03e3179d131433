package cz.dorvaria.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The device's part, shared by the start and the tests. */
final class Host {

	private Host() {
	}

	private static final int[] STATUS_ICONS = { R.drawable.status_locked, R.drawable.status_0star,
			R.drawable.status_1star, R.drawable.status_2star, R.drawable.status_3star };
	private static final String[] STATUS_NAMES = { "locked", "0 stars", "1 star", "2 stars", "3 stars" };

	/** The sound that a MediaPlayer was last given. */
	static DataSource lastSound;

	/**
	 * Media info for every sound, so that MediaPlayer plays it for 300 ms. A sound is known by its
	 * offset in the resource package, which aapt wrote the assets into.
	 */
	static void registerMedia() {
		DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			lastSound = source;
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
	}

	/** The data source of a sound in assets, as registerMedia knows it. */
	static DataSource sound(Context c, String asset) throws IOException {
		return DataSource.toDataSource(String.valueOf(c.getAssets().openFd(asset).getStartOffset()));
	}

	/** Idles the main looper for the given time, in short steps so that animations and sounds end. */
	static void idle(long millis) {
		for (long t = 0; t < millis; t += 50)
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Launches a menu and idles the main looper until the game definition has loaded. */
	static <T extends Activity> ActivityController<T> startMenu(Class<T> menu) throws InterruptedException {
		registerMedia();
		// a new process: the shared definition isn't left in the TV layout by an earlier test
		GameDefinition.getInstance().tvLayout = false;
		ActivityController<T> controller = Robolectric.buildActivity(menu).setup();
		ListView list = controller.get().findViewById(R.id.list_lessons);
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return controller;
	}

	/** What a menu row's status icon shows. */
	static String status(Activity menu, View row) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.lesson_status)).getDrawable()).getBitmap();
		for (int i = 0; i < STATUS_ICONS.length; i++) {
			if (shown.sameAs(BitmapFactory.decodeResource(menu.getResources(), STATUS_ICONS[i])))
				return STATUS_NAMES[i];
		}
		return "?";
	}

	/** The intent that the activity started last, or null. */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T launch(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Starts a game once its window is laid out and has focus, as the device does. */
	static ActivityController<GameActivity> startGame(Intent intent) {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		idle(100);
		game.windowFocusChanged(true);
		return game;
	}

	/** From a menu's row to the game of that lesson, through the game selection's button. */
	static ActivityController<GameActivity> openGame(Activity menu, int row, int button) {
		ListView list = menu.findViewById(R.id.list_lessons);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		GameSelectionActivity selection = launch(GameSelectionActivity.class, next(menu));
		selection.findViewById(button).performClick();
		return startGame(next(selection));
	}

	static String word(Activity game) {
		return ((TextView) game.findViewById(R.id.lbl_word)).getText().toString();
	}

	/** The card that the game asks for, or another one where right is false. */
	static ImageView card(Activity game, boolean right) {
		String transcript = ((TextView) game.findViewById(R.id.lbl_transcript)).getText().toString();
		String asked = transcript.isEmpty() ? word(game) : word(game) + " " + transcript;
		TableLayout table = game.findViewById(R.id.tbl_cards);
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				Card c = (Card) row.getChildAt(i).getTag();
				boolean isAsked = asked.equals(c.name_en) || asked.equals(c.name_en_past) || asked.equals(c.name_cs);
				if (isAsked == right)
					return (ImageView) row.getChildAt(i);
			}
		}
		throw new AssertionError("no card for " + asked);
	}

	/** Plays to the end, answering wrongly first in the first steps; answers the score screen's intent. */
	static Intent play(Activity game, int mistakes) {
		for (int step = 0; step < 50; step++) {
			Intent score = next(game);
			if (score != null)
				return score;
			if (step < mistakes) {
				card(game, false).performClick();
				idle(600);
			}
			card(game, true).performClick();
			idle(600);
		}
		throw new AssertionError("the game didn't end");
	}
}
