/*
 * Runs the purchase of the locked third lesson against both menus, with the IabHelper stub set to
 * an unpaid, paying or unreachable store. Each case touches the locked row, answers the purchase
 * dialog and checks the row's status, the toasts or dialogs shown, and whether the unlock survives
 * a restart of the menu.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import cz.tomhol.iabv3.IabHelper;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnlockTest {

	@Parameters(name = "{0}")
	public static List<Object[]> menus() {
		return Arrays.asList(new Object[] { MainMenuActivity.class }, new Object[] { TvMenuActivity.class });
	}

	/**
	 * The locked lesson is the third row, the one MenuTest expects to be shown as locked.
	 */
	private static final int LOCKED = 2;

	private final Class<? extends Activity> menuClass;

	public UnlockTest(Class<? extends Activity> menuClass) {
		this.menuClass = menuClass;
	}

	@Before
	public void unpaidStore() {
		// The stub keeps its store state and purchases in static fields, so each test starts from
		// a reachable, unpaid store with nothing bought.
		IabHelper.setStoreForTesting(true, false);
	}

	private static String status(Activity menu, int row) {
		ListView list = menu.findViewById(R.id.list_lessons);
		// Builds a fresh row from the adapter, so the status reflects the adapter's current data.
		return Host.status(menu, list.getAdapter().getView(row, null, list));
	}

	/** Touches the locked lesson and answers the purchase dialog that it opens. */
	private static AlertDialog touchLockedLesson(Activity menu, int answer) {
		ListView list = menu.findViewById(R.id.list_lessons);
		list.performItemClick(list.getAdapter().getView(LOCKED, null, list), LOCKED, LOCKED);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.buy_lessons_title), shadowOf(dialog).getTitle());
		assertEquals(menu.getString(R.string.buy_lessons), shadowOf(dialog).getMessage());
		// answer is a DialogInterface button constant; the idle lets the work queued by the click
		// finish before the caller checks.
		dialog.getButton(answer).performClick();
		Host.idle(100);
		return dialog;
	}

	@Test
	public void theLockedLessonOffersAPurchaseThatEndsUnpaid() throws Exception {
		Activity menu = Host.startMenu(menuClass).get();
		assertEquals("locked", status(menu, LOCKED));
		assertFalse(touchLockedLesson(menu, DialogInterface.BUTTON_NEGATIVE).isShowing());
		touchLockedLesson(menu, DialogInterface.BUTTON_POSITIVE);
		assertEquals("locked", status(menu, LOCKED));
		// Neither answer may start another activity while the store does not pay.
		assertNull(Host.next(menu));
	}

	@Test
	public void aPaidPurchaseUnlocksForGoodAndTheStoreRestoresIt() throws Exception {
		IabHelper.setStoreForTesting(true, true);
		Activity menu = Host.startMenu(menuClass).get();
		touchLockedLesson(menu, DialogInterface.BUTTON_POSITIVE);
		assertEquals(menu.getString(R.string.lessons_unlocked), ShadowToast.getTextOfLatestToast());
		assertEquals("0 stars", status(menu, LOCKED));

		ShadowToast.reset();
		// A restart keeps the unlock without a new toast, so the menu remembers it itself.
		menu = Host.startMenu(menuClass).get();
		assertEquals("0 stars", status(menu, LOCKED));
		assertEquals(0, ShadowToast.shownToastCount());

		// With the activity's preferences cleared, the unlock must come back from the store's
		// inventory, and the toast shows again.
		menu.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
		menu = Host.startMenu(menuClass).get();
		assertEquals("0 stars", status(menu, LOCKED));
		assertEquals(menu.getString(R.string.lessons_unlocked), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void whereThePurchaseCantStartTheCantBuyDialogShows() throws Exception {
		// An unreachable store fails setup, so the positive answer must lead to the cant_buy
		// dialog and leave the lesson locked.
		IabHelper.setStoreForTesting(false, false);
		Activity menu = Host.startMenu(menuClass).get();
		touchLockedLesson(menu, DialogInterface.BUTTON_POSITIVE);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.cant_buy), shadowOf(dialog).getMessage());
		assertEquals("locked", status(menu, LOCKED));
	}
}
