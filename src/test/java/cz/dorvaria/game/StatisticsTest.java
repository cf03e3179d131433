/*
 * Robolectric tests of game statistics. Playing a game from the main menu stores a result in
 * StatisticsDbAdapter and shows the statistics button, and also the fixing button if the game had
 * a mistake. The fixing button and StatListActivity start fixing-mode games that replay missed
 * questions. One test calls the adapter directly, and one checks that fixing mode closes with a
 * toast when a stored question can't be found. The helpers answers and rows build the adapter's
 * input and flatten its query results into strings.
 */
package cz.dorvaria.game;

import static cz.dorvaria.game.Host.launch;
import static cz.dorvaria.game.Host.next;
import static cz.dorvaria.game.Host.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	/**
	 * The adapter opened on this context reads the same data that the activities write.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Answers given as question, result pairs. */
	private static List<UserAnswer> answers(Object... pairs) {
		List<UserAnswer> answers = new ArrayList<UserAnswer>();
		// Steps two at a time, so an odd count throws at pairs[i + 1]; the word "x" and the 100
		// are the same for every answer. Only answers with result 1 come back from
		// getQuestionsForFixingMode below.
		for (int i = 0; i < pairs.length; i += 2) {
			UserAnswer ua = new UserAnswer((String) pairs[i], "x", 100);
			ua.result = (Integer) pairs[i + 1];
			answers.add(ua);
		}
		return answers;
	}

	private static String rows(Cursor c) {
		StringBuilder s = new StringBuilder();
		// Joins columns 0, 1 and 2 with '/': "went/2/1" is the question stored with lesson 2 and a
		// last argument of true. An empty cursor gives "".
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			s.append(c.getString(0)).append('/').append(c.getInt(1)).append('/').append(c.getInt(2)).append(' ');
		return s.toString().trim();
	}

	private static int visibility(ActivityController<?> menu, int id) {
		return menu.get().findViewById(id).getVisibility();
	}

	@Test
	public void theFixingButtonReplaysTheMistakesOfEveryGame() throws Exception {
		ActivityController<MainMenuActivity> menu = Host.startMenu(MainMenuActivity.class);
		GameActivity game = Host.openGame(menu.get(), 0, R.id.btn_play).get();
		String missed = word(game);
		// The game has one mistake, so the menu should offer fixing after it is resumed.
		launch(ScoreActivity.class, Host.play(game, 1));
		// Runs the menu through a full stop and resume so that it reads the stored results again
		// before the buttons are checked.
		menu.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, visibility(menu, R.id.btn_fixing));
		assertEquals(View.VISIBLE, visibility(menu, R.id.btn_stat_list));

		menu.get().findViewById(R.id.btn_fixing).performClick();
		GameActivity fixing = Host.startGame(next(menu.get())).get();
		assertEquals(View.INVISIBLE, fixing.findViewById(R.id.speak_questionmark).getVisibility());
		assertEquals(missed, word(fixing));
		Intent score = Host.play(fixing, 0);
		assertTrue(score.getBooleanExtra("fixing_mode", false));
		// The fixing game has no mistakes, so its success ratio is exactly 1.
		assertEquals(1.0, score.getDoubleExtra("success_ratio", 0), 1e-9);
		StatisticsDbAdapter db = new StatisticsDbAdapter(context);
		// After the first game and the fixing game, only one result is stored, so a fixing game is
		// not recorded.
		assertEquals(1, db.getTestResults().getCount());
		db.close();
	}

	@Test
	public void theListShowsEachGameAndReplaysTheMistakesOfOne() throws Exception {
		ActivityController<MainMenuActivity> menu = Host.startMenu(MainMenuActivity.class);
		Host.play(Host.openGame(menu.get(), 0, R.id.btn_play).get(), 0);
		menu.pause().stop().restart().resume();
		// This game had no mistakes, so only the statistics button appears.
		assertEquals(View.INVISIBLE, visibility(menu, R.id.btn_fixing));
		assertEquals(View.VISIBLE, visibility(menu, R.id.btn_stat_list));
		Host.play(Host.openGame(menu.get(), 1, R.id.btn_play_past).get(), 1);

		menu.get().findViewById(R.id.btn_stat_list).performClick();
		StatListActivity stats = launch(StatListActivity.class, next(menu.get()));
		ListView list = stats.findViewById(R.id.list_stats);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Irregular verbs (past)", ((TextView) newest.findViewById(R.id.stat_lesson)).getText());
		// Row 0 is the newest game, the past-tense game that had one mistake.
		assertTrue(((TextView) newest.findViewById(R.id.stat_result)).getText().toString().startsWith("7 steps, 1 mistakes, 0:0"));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		// The older game had no mistakes, so touching its row starts nothing.
		assertNull(next(stats));
		list.performItemClick(newest, 0, list.getAdapter().getItemId(0));
		Intent fixing = next(stats);
		assertTrue(fixing.getBooleanExtra("fixing_mode", false));
		assertEquals(list.getAdapter().getItemId(0), fixing.getLongExtra("test_id", 0));
		// The fixing intent names the touched row's id as test_id and lesson_id 2 for this game.
		assertEquals(2, fixing.getIntExtra("lesson_id", 0));
	}

	@Test
	public void theAdapterStoresGamesAndFiltersTheQuestionsToFix() {
		StatisticsDbAdapter db = new StatisticsDbAdapter(context);
		assertFalse(db.haveSomeTestResults());
		long first = db.storeTestResults(answers("red", 0, "blue", 1, "green", 1), 1, 2, 5000, false);
		db.storeTestResults(answers("went", 1), 2, 1, 3000, true);
		db.storeTestResults(answers("blue", 1, "red", 0), 1, 1, 900, false);
		assertTrue(db.haveSomeTestResults());
		assertTrue(db.haveFailedAnswers());

		Cursor results = db.getTestResults();
		// Position 1 is the middle of the three stored games whichever way they are sorted, so it
		// is the "went" game: lesson 2, then 1, 1, the time 3000 and 1 for true.
		results.moveToPosition(1);
		assertEquals("2 1 1 3000 1", results.getInt(1) + " " + results.getInt(2) + " " + results.getInt(3) + " "
				+ results.getInt(4) + " " + results.getInt(6));
		results.close();

		// Lesson 0 and test 0 apply no filter. "red" is left out because its result is 0, and
		// "blue", missed in two games, comes back only once.
		assertEquals("blue/1/0 went/2/1 green/1/0", rows(db.getQuestionsForFixingMode(15, 0, 0)));
		// Filtering by the first game's id leaves only that game's misses.
		assertEquals("green/1/0 blue/1/0", rows(db.getQuestionsForFixingMode(15, first, 0)));
		assertEquals("went/2/1", rows(db.getQuestionsForFixingMode(15, 0, 2)));
		Cursor limited = db.getQuestionsForFixingMode(1, 0, 0);
		db.close();
		// The cursor is read after db.close(), so its rows must stay readable once the adapter is
		// closed.
		assertEquals("blue/1/0", rows(limited));
	}

	@Test
	public void aQuestionThatTheDefinitionLacksClosesTheGameWithAToast() throws Exception {
		// Starts the menu first so that the lessons are loaded before the fixing games look
		// questions up.
		Host.startMenu(MainMenuActivity.class);
		StatisticsDbAdapter db = new StatisticsDbAdapter(context);
		long gone = db.storeTestResults(answers("unicorn", 1), 1, 1, 100, false);
		// One game holds a question that no lesson has, and the other names lesson 99, which does
		// not exist.
		long noLesson = db.storeTestResults(answers("red [red]", 1), 99, 1, 100, false);
		db.close();
		for (long test : new long[] { gone, noLesson }) {
			// Clears earlier toasts so that each round checks only its own game's toast.
			ShadowToast.reset();
			GameActivity game = Host.startGame(new Intent().putExtra("fixing_mode", true).putExtra("test_id", test)).get();
			assertEquals(context.getString(R.string.lesson_not_exist), ShadowToast.getTextOfLatestToast());
			assertTrue(game.isFinishing());
		}
	}
}
