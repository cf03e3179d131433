package cz.dorvaria.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored results: one row in "tests" per finished game, one row in "answers" per recorded
 * answer of it.
 */
public class StatisticsDbAdapter {

	private static final String DATABASE_NAME = "statistics.db";
	private static final int DATABASE_VERSION = 1;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE tests (_id INTEGER PRIMARY KEY AUTOINCREMENT, lesson_id INTEGER NOT NULL,"
					+ " past_tense INTEGER NOT NULL, failures INTEGER NOT NULL, total_time INTEGER NOT NULL, date INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE answers (_id INTEGER PRIMARY KEY AUTOINCREMENT, test_id INTEGER NOT NULL,"
					+ " question TEXT NOT NULL, answer TEXT, time INTEGER NOT NULL, result INTEGER NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final DatabaseHelper mHelper;
	private final SQLiteDatabase mDb;

	public StatisticsDbAdapter(Context context) {
		mHelper = new DatabaseHelper(context);
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	/** Stores a finished game and its answers; answers the new result's id. */
	public long storeTestResults(List<UserAnswer> answers, int lessonId, int failuresCount, int totalTime, boolean usePastTense) {
		mDb.beginTransaction();
		try {
			ContentValues test = new ContentValues();
			test.put("lesson_id", lessonId);
			test.put("past_tense", usePastTense ? 1 : 0);
			test.put("failures", failuresCount);
			test.put("total_time", totalTime);
			test.put("date", System.currentTimeMillis());
			long testId = mDb.insertOrThrow("tests", null, test);
			for (UserAnswer ua : answers) {
				ContentValues answer = new ContentValues();
				answer.put("test_id", testId);
				answer.put("question", ua.question);
				answer.put("answer", ua.answer);
				answer.put("time", ua.time);
				answer.put("result", ua.result);
				mDb.insertOrThrow("answers", null, answer);
			}
			mDb.setTransactionSuccessful();
			return testId;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * The questions answered wrongly, each once, newest first, at most limit: columns 0 the
	 * question text, 1 the lesson id, 2 the tense flag (1 for past). A testId or lessonId of 0
	 * means all. The rows are read before this answers, so the cursor outlives close().
	 */
	public Cursor getQuestionsForFixingMode(int limit, long testId, int lessonId) {
		StringBuilder sql = new StringBuilder("SELECT a.question, t.lesson_id, t.past_tense FROM answers a"
				+ " JOIN tests t ON a.test_id = t._id WHERE a.result = 1");
		List<String> args = new ArrayList<String>();
		if (testId != 0) {
			sql.append(" AND t._id = ?");
			args.add(String.valueOf(testId));
		}
		if (lessonId != 0) {
			sql.append(" AND t.lesson_id = ?");
			args.add(String.valueOf(lessonId));
		}
		sql.append(" GROUP BY a.question, t.lesson_id, t.past_tense ORDER BY MAX(a._id) DESC LIMIT ?");
		args.add(String.valueOf(limit));
		Cursor c = mDb.rawQuery(sql.toString(), args.toArray(new String[0]));
		c.getCount();
		return c;
	}

	/**
	 * Every stored game, newest first: _id, lesson_id, past_tense, failures, total_time, date and
	 * steps, the count of its answers.
	 */
	public Cursor getTestResults() {
		return mDb.rawQuery("SELECT t._id, t.lesson_id, t.past_tense, t.failures, t.total_time, t.date,"
				+ " COUNT(a._id) AS steps FROM tests t LEFT JOIN answers a ON a.test_id = t._id"
				+ " GROUP BY t._id ORDER BY t._id DESC", null);
	}

	public boolean haveFailedAnswers() {
		return DatabaseUtils.queryNumEntries(mDb, "answers", "result = 1") > 0;
	}

	public boolean haveSomeTestResults() {
		return DatabaseUtils.queryNumEntries(mDb, "tests") > 0;
	}
}
