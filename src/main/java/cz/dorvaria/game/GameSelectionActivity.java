/*
 * Shows the lesson picked by index in the shared GameDefinition, with its description in upper
 * case and its picture from assets, and starts GameActivity with that index and a tense flag. The
 * past-tense button appears only for a lesson of irregular verbs. The definition must already be
 * loaded, because the lesson is fetched by position.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Shows a lesson and starts its game; a lesson of irregular verbs can be played in the past tense
 * too.
 */
public class GameSelectionActivity extends Activity {

	private int mLessonIdx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_selection);

		// A missing extra picks the first lesson; an index past the loaded lessons makes getLesson
		// throw IndexOutOfBoundsException.
		mLessonIdx = getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, 0);
		Lesson lesson = GameDefinition.getInstance().getLesson(mLessonIdx);

		((TextView) findViewById(R.id.lesson_name)).setText(lesson.description.toUpperCase(Locale.getDefault()));
		ImageView image = findViewById(R.id.lesson_image);
		// try-with-resources closes the asset stream; an asset that can't be opened shows
		// missing_square instead.
		try (InputStream in = getAssets().open(lesson.picture)) {
			image.setImageDrawable(new BitmapDrawable(getResources(), in));
		} catch (IOException e) {
			image.setImageResource(R.drawable.missing_square);
		}

		findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame(false);
			}
		});
		View past = findViewById(R.id.btn_play_past);
		// The listener is set even when the button is hidden; a GONE view can't be touched.
		past.setVisibility(lesson.irregular_verbs ? View.VISIBLE : View.GONE);
		past.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame(true);
			}
		});
	}

	private void startGame(boolean usePastTense) {
		Intent i = new Intent(this, GameActivity.class);
		i.putExtra(MainMenuActivity.LESSON_IDX, mLessonIdx);
		// ScoreActivity reads this same key to replay the game in the same tense.
		i.putExtra("USE_PAST_TENSE", usePastTense);
		startActivity(i);
	}
}
