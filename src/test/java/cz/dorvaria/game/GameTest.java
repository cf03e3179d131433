/*
 * Robolectric tests that drive the app through Host as a user would: from the menu to a game and
 * its score, wrong answers and giving up, the star thresholds and the kept score, past-tense and
 * identify labels, and the shape of the card grid. Apart from the inline identify definition, they
 * use the bundled game definition, so counts such as seven steps and six cards come from its
 * lessons. Each test starts a menu through Host.startMenu, which also clears tvLayout.
 */
package cz.dorvaria.game;

import static cz.dorvaria.game.Host.card;
import static cz.dorvaria.game.Host.idle;
import static cz.dorvaria.game.Host.launch;
import static cz.dorvaria.game.Host.word;
import static cz.dorvaria.game.Host.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Test
	public void playsTheWordLessonToTheScoreAndTheMenuShowsItsStars() throws Exception {
		ActivityController<MainMenuActivity> menu = Host.startMenu(MainMenuActivity.class);
		GameActivity game = Host.openGame(menu.get(), 0, R.id.btn_play).get();
		TableLayout table = game.findViewById(R.id.tbl_cards);
		// In portrait the six cards stand in three rows of two.
		assertEquals(3, table.getChildCount());
		assertEquals(2, ((TableRow) table.getChildAt(0)).getChildCount());
		Card asked = (Card) card(game, true).getTag();
		// Word and transcript are shown apart; joined by a space they give name_en in its "word
		// [transcript]" form.
		assertEquals(asked.name_en, word(game) + " " + ((TextView) game.findViewById(R.id.lbl_transcript)).getText());
		idle(700); // the invitation, then the card's sound
		// registerMedia records the last source given to MediaPlayer, and sound builds the same
		// source from the asset's offset, so this checks that the asked card's present-tense sound
		// played.
		assertEquals(Host.sound(game, asked.getSound(false, false)), Host.lastSound);

		ImageView meter = game.findViewById(R.id.progress_meter);
		card(game, true).performClick();
		idle(600);
		// The meter's left padding grows once a step is answered right.
		assertTrue(meter.getPaddingLeft() > 0);
		assertNotEquals(asked.name_en, ((Card) card(game, true).getTag()).name_en);

		Intent score = Host.play(game, 0);
		// Seven steps in all, each right at the first try, give a ratio of 1.0.
		assertEquals(7, score.getIntExtra("total_steps", 0));
		assertEquals(1.0, score.getDoubleExtra("success_ratio", 0), 1e-9);
		launch(ScoreActivity.class, score);
		// The menu must show the new best score as 3 stars in its first row after it comes back.
		menu.pause().stop().restart().resume();
		ListView list = menu.get().findViewById(R.id.list_lessons);
		assertEquals("3 stars", Host.status(menu.get(), list.getAdapter().getView(0, null, list)));
	}

	@Test
	public void aWrongAnswerBringsTheCardBackAndLowersTheRatio() throws Exception {
		GameActivity game = Host.openGame(Host.startMenu(MainMenuActivity.class).get(), 0, R.id.btn_play).get();
		String first = word(game);
		ImageView wrong = card(game, false);
		wrong.performClick();
		// A wrong card can't be touched again in the same step.
		assertFalse(wrong.isClickable());
		card(game, true).performClick();
		idle(600);
		// A step answered wrongly first doesn't move the meter.
		assertEquals(0, ((ImageView) game.findViewById(R.id.progress_meter)).getPaddingLeft());
		boolean cameBack = false;
		// The missed word must be asked again before the game ends.
		for (int step = 0; step < 7; step++) {
			cameBack |= word(game).equals(first);
			card(game, true).performClick();
			idle(600);
		}
		assertTrue(cameBack);
		Intent score = next(game);
		assertEquals(1, score.getIntExtra("failures_count", 0));
		// Eight answers, one of them wrong, give 7 of 8: 0.875.
		assertEquals(7.0 / 8, score.getDoubleExtra("success_ratio", 0), 1e-9);
	}

	@Test
	public void theQuestionMarkGivesUpAndShowsTheRightCard() throws Exception {
		GameActivity game = Host.openGame(Host.startMenu(MainMenuActivity.class).get(), 0, R.id.btn_play).get();
		String first = word(game);
		game.findViewById(R.id.speak_questionmark).performClick();
		assertFalse(card(game, true).isClickable());
		// Giving up animates the right card and makes it untouchable.
		assertTrue(card(game, true).getAnimation() != null);
		idle(1100);
		assertNotEquals(first, word(game));
		Intent score = Host.play(game, 0);
		// Giving up counts as one miss: seven right of eight again give 0.875.
		assertEquals(7.0 / 8, score.getDoubleExtra("success_ratio", 0), 1e-9);

		game.onBackPressed();
		Intent back = next(game);
		assertEquals(GameSelectionActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(0, back.getIntExtra("lesson_idx", -1));
	}

	@Test
	public void starsFollowTheRatioAndOnlyABetterScoreIsKept() throws Exception {
		Host.startMenu(MainMenuActivity.class);
		// Traced: 0.4 gives 0 stars, 0.5 gives 1, 1.0 gives 3 and 0.8 gives 2, while the kept
		// score only rises: 0, 1, 3, 3.
		double[] ratios = { 0.4, 0.5, 1.0, 0.8 };
		int[] icons = { R.drawable.status_0star, R.drawable.status_1star, R.drawable.status_3star, R.drawable.status_2star };
		int[] kept = { 0, 1, 3, 3 };
		for (int i = 0; i < ratios.length; i++) {
			// No fixing_mode extra, so each result is saved through MainMenuActivity.
			Intent score = new Intent().putExtra("success_ratio", ratios[i]).putExtra("lesson_idx", 1);
			ScoreActivity activity = launch(ScoreActivity.class, score);
			ImageView stars = activity.findViewById(R.id.score_stars);
			assertEquals(icons[i], shadowOf(stars.getDrawable()).getCreatedFromResId());
			assertEquals(kept[i], GameDefinition.getInstance().getLesson(1).score);
		}
		Host.startMenu(MainMenuActivity.class);
		// A new menu still reads 3 stars from its preferences.
		assertEquals(3, GameDefinition.getInstance().getLesson(1).score);
	}

	@Test
	public void labelsFollowTheTenseAndTheIdentifyMode() throws Exception {
		MainMenuActivity menu = Host.startMenu(MainMenuActivity.class).get();
		GameActivity past = Host.openGame(menu, 1, R.id.btn_play_past).get();
		Card asked = (Card) card(past, true).getTag();
		// The past-tense label is the word of name_en_past, with its transcript shown apart.
		assertTrue(asked.name_en_past.startsWith(word(past) + " ["));
		assertEquals(View.VISIBLE, past.findViewById(R.id.tense_indicator).getVisibility());

		// An identify game whose six cards have only Czech names; loading replaces the bundled
		// lessons, so index 0 is lesson 5.
		String xml = "<game id='2' identify='true'><lesson id='5' name='Zvířata' description='' picture='' sound=''>"
				+ "<card cs='pes' picture='p' sound_identify='sounds/dog.wav'/><card cs='kočka' picture='p'/>"
				+ "<card cs='kůň' picture='p'/>"
				+ "<card cs='kráva' picture='p'/><card cs='ryba' picture='p'/><card cs='pták' picture='p'/></lesson></game>";
		GameDefinition.getInstance().loadFromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), p -> { });
		GameActivity game = Host.startGame(new Intent().putExtra("lesson_idx", 0)).get();
		asked = (Card) card(game, true).getTag();
		assertEquals(asked.name_cs, word(game));
		// Identify mode hides the transcript, so Host.card matches the word alone against name_cs.
		assertEquals(View.GONE, game.findViewById(R.id.lbl_transcript).getVisibility());
	}

	@Test
	public void theGridIsTwoRowsOfThreeOnALandscapeScreen() throws Exception {
		Host.startMenu(MainMenuActivity.class);
		// The landscape qualifier is set before the game is built, so its grid is two rows of
		// three.
		RuntimeEnvironment.setQualifiers("+land");
		GameActivity game = Host.startGame(new Intent().putExtra("lesson_idx", 0)).get();
		TableLayout table = game.findViewById(R.id.tbl_cards);
		assertEquals(2, table.getChildCount());
		assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
	}
}
