/*
 * Lists every stored game from StatisticsDbAdapter.getTestResults through a cursor adapter whose
 * binder formats the lesson with its tense, the date, and the steps, mistakes and time. Touching a
 * row with mistakes starts GameActivity in fixing mode for that result and lesson. The cursor and
 * the database stay open while the activity lives and are closed in onDestroy.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The stored results, newest first. Touching one with mistakes replays them in fixing mode.
 */
public class StatListActivity extends Activity {

	private StatisticsDbAdapter mDb;
	private Cursor mResults;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stat_list);

		mDb = new StatisticsDbAdapter(this);
		mResults = mDb.getTestResults();
		// The from-columns only decide which views are bound; the binder reads the fixed positions
		// of getTestResults: 1 lesson_id, 2 past_tense, 3 failures, 4 total_time, 5 date, 6 steps.
		// A CursorAdapter needs the _id column, which that query selects first.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.li_stat, mResults,
				new String[] { "lesson_id", "date", "steps" },
				new int[] { R.id.stat_lesson, R.id.stat_date, R.id.stat_result }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor c, int column) {
				String text;
				if (view.getId() == R.id.stat_lesson) {
					String lesson;
					try {
						// A stored lesson id that the loaded definition doesn't have is shown as
						// the bare number.
						lesson = GameDefinition.getInstance().getLessonById(c.getInt(1)).description;
					} catch (IllegalArgumentException e) {
						lesson = String.valueOf(c.getInt(1));
					}
					text = getString(R.string.stat_lesson, lesson,
							getString(c.getInt(2) == 1 ? R.string.tense_past : R.string.tense_present));
				} else if (view.getId() == R.id.stat_date) {
					// date holds System.currentTimeMillis, shown in the default locale's date and
					// time format.
					text = DateFormat.getDateTimeInstance().format(new Date(c.getLong(5)));
				} else {
					int seconds = c.getInt(4) / 1000;
					// For example, steps 8, failures 1 and 125400 ms give 8, 1, 2 and 5.
					text = getString(R.string.stat_result, c.getInt(6), c.getInt(3), seconds / 60, seconds % 60);
				}
				((TextView) view).setText(text);
				// Returning true marks the view as bound, so the adapter skips its default text
				// binding.
				return true;
			}
		});

		ListView list = findViewById(R.id.list_stats);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item at a position is the adapter's cursor, moved to that row.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				// A game without mistakes has nothing to fix, so touching it does nothing.
				if (c.getInt(3) > 0) {
					Intent i = new Intent(StatListActivity.this, GameActivity.class);
					i.putExtra("fixing_mode", true);
					// For a CursorAdapter, id is the row's _id, which is the tests row's id.
					i.putExtra("test_id", id);
					i.putExtra("lesson_id", c.getInt(1));
					startActivity(i);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the database that it reads.
		mResults.close();
		mDb.close();
		super.onDestroy();
	}
}
