/*
 * Robolectric tests of the help screen as Main opens it from its options menu. One test checks
 * that each help entry shows only its own panel with its text, and that both cancel labels of that
 * panel bring back the menu panel. The other picks English in Main's language dialog and checks
 * that a help screen opened afterwards shows English labels instead of Russian ones.
 */
package ru.melvono.tiguantp20demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * JUnit makes a new test object for each test method, so each test gets its own Main, already
	 * taken through create, start and resume by setup().
	 */
	private final Main main = Robolectric.buildActivity(Main.class).setup().get();

	private HelpActivity openHelp() {
		shadowOf(main).clickMenuItem(R.id.help);
		// Robolectric records a started activity instead of launching it, so the Intent that Main
		// sent is taken from its shadow and used to build and set up HelpActivity.
		return Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private String text(HelpActivity help, int id) {
		return ((TextView) help.findViewById(id)).getText().toString();
	}

	@Test
	public void eachEntryOpensItsPanelAndCancelGoesBack() {
		HelpActivity help = openHelp();
		// LLmenu and LLsmqt have no row in entries but are still checked each time: they must be
		// GONE whenever another panel is shown.
		int[] panels = {R.id.LLmenu, R.id.LLrun, R.id.LLinit, R.id.LLleakage, R.id.LLlogging, R.id.LLsmqt};
		int[][] entries = {	// entry, its panel, its text view, the text, its two cancel labels
				{R.id.txtView0a, R.id.LLrun, R.id.txtViewRun, R.string.text_run_app, R.id.tvCancel0a, R.id.tvCancel0b},
				{R.id.txtView1, R.id.LLinit, R.id.txtViewInit, R.string.txt_bt_conn, R.id.tvCancel, R.id.tvCancel01},
				{R.id.txtView2, R.id.LLleakage, R.id.txtViewUsb, R.string.txt_usb_conn, R.id.tvCancel2, R.id.tvCancel02},
				{R.id.txtView3, R.id.LLlogging, R.id.txtViewLog, R.string.logging_text, R.id.tvCancel3, R.id.tvCancel03}};
		assertShown(help, panels, R.id.LLmenu);
		for (int[] entry : entries) {
			// cancel takes the values 4 and 5, the two cancel-label columns of a row, so each
			// entry is opened twice and closed once through each label.
			for (int cancel = 4; cancel < 6; cancel++) {
				help.findViewById(entry[0]).performClick();
				assertShown(help, panels, entry[1]);
				assertEquals(help.getString(entry[3]), text(help, entry[2]));
				help.findViewById(entry[cancel]).performClick();
				assertShown(help, panels, R.id.LLmenu);
			}
		}
	}

	/**
	 * Exactly one panel may be VISIBLE; any other value, INVISIBLE included, fails for the shown
	 * panel, and each other panel must be GONE.
	 */
	private void assertShown(HelpActivity help, int[] panels, int shown) {
		for (int panel : panels) {
			assertEquals(panel == shown ? View.VISIBLE : View.GONE, help.findViewById(panel).getVisibility());
		}
	}

	@Test
	public void helpFollowsTheLanguageChosenInMain() {
		HelpActivity help = openHelp();
		// Nothing is stored under "mysettings" yet at this point, so the Russian strings are
		// expected.
		assertEquals("Помощь", text(help, R.id.txtView0));
		assertEquals("Назад", text(help, R.id.tvCancel));

		shadowOf(main).clickMenuItem(R.id.lang);
		// Item 0 is "English", the first of the dialog's items, so "en" is stored under the key
		// "en".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("en", RuntimeEnvironment.getApplication()
				.getSharedPreferences("mysettings", Context.MODE_PRIVATE).getString("en", "ru"));
		// A new help screen is opened, because the check is that a screen opened after the choice
		// follows it.
		help = openHelp();
		assertEquals("Help", text(help, R.id.txtView0));
		assertEquals("Back", text(help, R.id.tvCancel));
	}
}
