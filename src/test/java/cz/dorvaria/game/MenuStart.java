package cz.dorvaria.game;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on Robolectric, left out of the normal test run: mvn -B -q test -Dtest=MenuStart
 * (add -Dtv=true for the TV menu). It prints what the menu shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuStart {

	@Test
	public void start() throws Exception {
		Class<? extends Activity> launcher = Boolean.getBoolean("tv") ? TvMenuActivity.class : MainMenuActivity.class;
		Activity menu = Host.startMenu(launcher).get();
		System.out.println("== " + menu.getClass().getSimpleName());
		ListView list = menu.findViewById(R.id.list_lessons);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.lesson_name)).getText() + " | " + Host.status(menu, row));
		}
		System.out.println("fixing button: " + shown(menu, R.id.btn_fixing) + ", statistics button: " + shown(menu, R.id.btn_stat_list));
	}

	private static String shown(Activity menu, int id) {
		return menu.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
