/*
 * Runs the same menu checks once for MainMenuActivity and once for TvMenuActivity, each started
 * through Host.startMenu. The checks cover the lesson rows and their statuses, the visible panels,
 * reloading the lesson definition, and the speaker button of a row.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuTest {

	/**
	 * The {0} pattern names each run after its menu class, so a failure shows which menu broke.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> menus() {
		return Arrays.asList(new Object[] { MainMenuActivity.class }, new Object[] { TvMenuActivity.class });
	}

	private final Class<? extends Activity> menuClass;

	public MenuTest(Class<? extends Activity> menuClass) {
		this.menuClass = menuClass;
	}

	@Test
	public void listsTheLessonsWithTheirStatus() throws Exception {
		Activity menu = Host.startMenu(menuClass).get();
		ListView list = menu.findViewById(R.id.list_lessons);
		String shown = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown += ((TextView) row.findViewById(R.id.lesson_name)).getText() + ":" + Host.status(menu, row) + ";";
		}
		// With no game stored, both free lessons show 0 stars and the third lesson is locked.
		assertEquals("COLOURS:0 stars;IRREGULAR VERBS:0 stars;ANIMALS:locked;", shown);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.header).getVisibility());
		// With no stored games the fixing and statistics buttons keep their space (INVISIBLE),
		// while the bottom panel takes none (GONE).
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.btn_fixing).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.btn_stat_list).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.bottompanel).getVisibility());
	}

	@Test
	public void aReloadReplacesTheLessons() throws Exception {
		Host.startMenu(menuClass);
		Host.startMenu(menuClass);
		// Two starts must leave 3 lessons, not 6, so a second load of the definition replaces the
		// lessons rather than adding to them.
		assertEquals(3, GameDefinition.getInstance().getLessonCount());
	}

	@Test
	public void theSpeakerPlaysTheLessonsSound() throws Exception {
		Activity menu = Host.startMenu(menuClass).get();
		// Lets pending work run before the list's own child rows are read, since getChildAt finds
		// only rows the list itself holds, unlike the fresh rows from getAdapter().getView.
		Host.idle(100);
		ListView list = menu.findViewById(R.id.list_lessons);
		list.getChildAt(1).findViewById(R.id.lesson_speak).performClick();
		assertEquals(Host.sound(menu, GameDefinition.getInstance().getLesson(1).sound), Host.lastSound);
	}
}
