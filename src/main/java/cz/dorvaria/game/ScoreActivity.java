/*
 * Reads a finished game's figures from the intent extras and shows the stars, steps, mistakes and
 * the time as minutes and seconds. Outside fixing mode it saves the stars through the menu class
 * that matches the current layout. Its buttons replay the same game, replay the mistakes of this
 * result in fixing mode, or return to the menu. The back key goes to the menu after fixing and to
 * the lesson's selection otherwise.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The result of a finished game: stars, steps, mistakes and time. Outside fixing mode the stars
 * are kept as the lesson's score when they beat it.
 */
public class ScoreActivity extends Activity {

	/**
	 * Indexed by getStars, which answers 0 to 3, so there are four entries.
	 */
	private static final int[] STAR_ICONS = { R.drawable.status_0star, R.drawable.status_1star,
			R.drawable.status_2star, R.drawable.status_3star };

	private boolean mFixingMode;
	private long mTestId;
	private int mLessonId;
	private int mLessonIdx;
	private boolean mUsePastTense;

	/** 3 stars for a ratio of 1.0, 2 from 0.75, 1 from 0.5, else 0. */
	static int getStars(double ratio) {
		// For example, 7 of 8 right gives 0.875, which is 2 stars; a ratio above 1.0 still gives 3
		// and a negative one gives 0.
		return ratio >= 1.0 ? 3 : ratio >= 0.75 ? 2 : ratio >= 0.5 ? 1 : 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score);

		Intent in = getIntent();
		mFixingMode = in.getBooleanExtra("fixing_mode", false);
		mTestId = in.getLongExtra("test_id", 0);
		mLessonId = in.getIntExtra("lesson_id", 0);
		mLessonIdx = in.getIntExtra(MainMenuActivity.LESSON_IDX, 0);
		mUsePastTense = in.getBooleanExtra("USE_PAST_TENSE", false);
		int failures = in.getIntExtra("failures_count", 0);
		// total_time is in milliseconds and integer division drops the rest: 125400 becomes 125 s,
		// which is shown as 2 minutes 5 seconds.
		int seconds = in.getIntExtra("total_time", 0) / 1000;
		// The game activity that sent this result; play again starts it anew.
		final Class<?> gameType = (Class<?>) in.getSerializableExtra("game_type");

		int stars = getStars(in.getDoubleExtra("success_ratio", 0));
		((ImageView) findViewById(R.id.score_stars)).setImageResource(STAR_ICONS[stars]);
		((TextView) findViewById(R.id.lbl_steps)).setText(getString(R.string.score_steps, in.getIntExtra("total_steps", 0)));
		((TextView) findViewById(R.id.lbl_failures)).setText(getString(R.string.score_failures, failures));
		((TextView) findViewById(R.id.lbl_time)).setText(getString(R.string.score_time, seconds / 60, seconds % 60));

		// A fixing game replays only the mistakes, so its stars don't count towards the lesson's
		// score.
		if (!mFixingMode) {
			if (GameDefinition.getInstance().tvLayout)
				TvMenuActivity.saveScoreIfBetterThanCurrent(mLessonIdx, stars);
			else
				MainMenuActivity.saveScoreIfBetterThanCurrent(mLessonIdx, stars);
		}

		findViewById(R.id.btn_play_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ScoreActivity.this, gameType);
				// A fixing replay keeps the test and lesson ids so that the same mistakes are
				// asked again; a normal one keeps the lesson index and tense.
				if (mFixingMode) {
					i.putExtra("fixing_mode", true);
					i.putExtra("test_id", mTestId);
					i.putExtra("lesson_id", mLessonId);
				} else {
					i.putExtra(MainMenuActivity.LESSON_IDX, mLessonIdx);
					i.putExtra("USE_PAST_TENSE", mUsePastTense);
				}
				startActivity(i);
				// Finishing drops this score screen, so back from the new game doesn't return to
				// an old result.
				finish();
			}
		});

		View fix = findViewById(R.id.btn_fix);
		// Shown only where there were mistakes and statistics are on; it passes the test id but no
		// lesson id.
		fix.setVisibility(failures > 0 && GameDefinition.getInstance().statisticsEnabled ? View.VISIBLE : View.GONE);
		fix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ScoreActivity.this, GameActivity.class);
				i.putExtra("fixing_mode", true);
				i.putExtra("test_id", mTestId);
				startActivity(i);
				finish();
			}
		});

		findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ScoreActivity.this, getMenuClass());
				// CLEAR_TOP brings back an existing menu and removes the activities above it.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
	}

	private static Class<?> getMenuClass() {
		// tvLayout is set by TvMenuActivity, so results return to the menu that started the game.
		return GameDefinition.getInstance().tvLayout ? TvMenuActivity.class : MainMenuActivity.class;
	}

	/** Goes where the game's back key goes: the menu after fixing, else the lesson's selection. */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, mFixingMode ? getMenuClass() : GameSelectionActivity.class);
		i.putExtra(MainMenuActivity.LESSON_IDX, mLessonIdx);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
}
