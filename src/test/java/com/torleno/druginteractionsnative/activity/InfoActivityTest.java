/*
 * Drives the app's info screens end to end through the shared test host: from search to the info
 * list, into the help and about sub-lists, the privacy and third-party pages, and back to search
 * through the options menu. The static helpers find views in a view tree, read list rows as text
 * and tap rows; later tests reuse find. Each tap is followed by a host step, so the screen it
 * starts is built and on top before the next assertion reads it.
 */
package com.torleno.druginteractionsnative.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torleno.commonandroid.activity.NavContentListActivity;
import com.torleno.commonandroid.activity.NavContentListActivity.ContentItem;
import com.torleno.commonandroid.activity.PrivacyPolicyActivity;
import com.torleno.commonandroid.activity.SupportGuideActivity;
import com.torleno.commonandroid.util.PrefUtil;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
	}

	@After
	public void tearDown() {
		AppHost.tearDown();
	}

	/**
	 * Depth-first search that returns the view itself if it matches, else the first match among
	 * its descendants in child order, or null when nothing in the tree matches.
	 */
	static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		// The instanceof test sits in the loop condition, so a plain view ends the loop at once
		// without a cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Rows read as "left" or "left=right", e.g. "Content version=4.2.0", so one list comparison
	 * checks both labels and values.
	 */
	static List<String> rows(NavContentListActivity a) {
		List<String> rows = new ArrayList<>();
		for (ContentItem item : a.getItems()) {
			rows.add(item.getLeft() + (item.getRight() == null ? "" : "=" + item.getRight()));
		}
		return rows;
	}

	/** Taps row {@code position} and returns the screen then on top. */
	static Activity tap(NavContentListActivity a, int position) {
		((ListView) find(a.getWindow().getDecorView(), ListView.class)).performItemClick(null, position, position);
		// The click only queues the start; this step brings up the new activity before top() is
		// read.
		AppHost.step();
		return AppHost.top().activity();
	}

	/** Taps an asset-page row and returns the page it shows, closing it again. */
	static String page(NavContentListActivity a, int position) {
		Activity html = tap(a, position);
		// An asset page is titled with the row's label, so the title must equal the tapped item's
		// left text.
		assertEquals(a.getItems().get(position).getLeft(), html.getTitle().toString());
		String page = shadowOf((WebView) find(html.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
		// A page that contains a closing html tag was loaded whole; the message shows the page if
		// the check fails.
		assertTrue(page, page.contains("</html>"));
		// Closing the page and stepping returns the list to the top, so the caller can tap the
		// next row.
		html.onBackPressed();
		AppHost.step();
		return page;
	}

	@Test
	public void infoHelpAboutPagesAndBackToSearch() {
		SearchActivity s = SearchActivityTest.search();
		shadowOf(s).clickMenuItem(SearchActivity.MENU_ITEM_ID_INFO);
		InfoActivity info = AppHost.runUntil(InfoActivity.class);
		// The fifth row reports the content state; with no pending update it reads as up to date.
		assertEquals(List.of("Help", "About", "Privacy Policy", "Third Party Notices", "Content is up to date"), rows(info));

		NavContentListActivity help = (NavContentListActivity) tap(info, 0);
		assertEquals(List.of("Navigation Tips", "Frequently Asked Questions", "Contact Support", "Updates and Expiration"), rows(help));
		// Each of the four help rows opens an asset page, and page checks its title and markup
		// before closing it.
		for (int i = 0; i < 4; i++) {
			page(help, i);
		}
		help.onBackPressed();
		AppHost.runUntil(InfoActivity.class);

		NavContentListActivity about = (NavContentListActivity) tap(info, 1);
		// The content the service publishes expires 365 days from now, so the expected row is
		// rebuilt from today's date in the same yyyyMMMdd US format the screen shows.
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DAY_OF_MONTH, 365);
		assertEquals(List.of("Application version=5.2.5 (592)", "Terms and Conditions", "Content version=4.2.0",
				"Content expiration=" + new SimpleDateFormat("yyyyMMMdd", Locale.US).format(expiry.getTime())), rows(about));
		// Resetting the adapter with the items already shown must leave the same four rows, not
		// double them.
		about.resetListAdapter(about.getItems()); // the items it already shows
		assertEquals(4, ((ListView) find(about.getWindow().getDecorView(), ListView.class)).getCount());
		String terms = page(about, 1);
		// The terms page has its current-year placeholder replaced by this year's number, so the
		// raw placeholder must not remain.
		assertTrue(terms.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		assertFalse(terms.contains(",,CURRENT_YEAR,,"));
		about.onBackPressed();
		AppHost.runUntil(InfoActivity.class);

		Activity privacy = tap(info, 2);
		assertTrue(privacy instanceof PrivacyPolicyActivity);
		// The privacy row opens a separate activity that loads a web address instead of inline
		// markup.
		assertEquals("https://www.vendor.example/privacy", shadowOf((WebView) find(privacy.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		privacy.onBackPressed();
		AppHost.runUntil(InfoActivity.class);
		page(info, 3);
		// The status row starts no screen, so after the tap the info list is still on top.
		assertSame(info, tap(info, 4));

		// The options menu is built into a fake menu so its first item can be read and then
		// clicked by id.
		RoboMenu menu = new RoboMenu(info);
		info.onCreateOptionsMenu(menu);
		assertEquals("Interactions", menu.getItem(0).getTitle().toString());
		shadowOf(info).clickMenuItem(menu.getItem(0).getItemId());
		// Going back to interactions returns the existing search screen, not a new one, and the
		// info screen is destroyed on the way.
		assertSame(s, AppHost.runUntil(SearchActivity.class));
		assertTrue(info.isDestroyed());

		// With the update flag set, the status row switches to announcing a new content update.
		PrefUtil.setValue(s, "new_update_available", true);
		shadowOf(s).clickMenuItem(SearchActivity.MENU_ITEM_ID_INFO);
		assertEquals("New content update is available", rows(AppHost.runUntil(InfoActivity.class)).get(4));
	}

	@Test
	public void landingAndSupportPagesOpen() {
		// The landing screen is built directly, without the host, and must show a product name.
		Activity landing = Robolectric.buildActivity(DrugIntLandingActivity.class).setup().get();
		assertTrue(((TextView) landing.findViewById(com.thomson.druginteractions.R.id.txt_product_name)).getText().length() > 0);

		// The support guide takes its address from the url extra and must show it under the title
		// Support.
		Intent intent = new Intent().putExtra("url", "https://support.example/guide");
		Activity support = Robolectric.buildActivity(SupportGuideActivity.class, intent).setup().get();
		assertEquals("Support", support.getTitle().toString());
		assertEquals("https://support.example/guide", shadowOf((WebView) find(support.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

		// A page given as content is shown as it is, '+' signs included.
		Activity html = Robolectric.buildActivity(NavContentListActivity.HtmlActivity.class,
				new Intent().putExtra("content", "<html>C++ 1+1</html>")).setup().get();
		assertEquals("<html>C++ 1+1</html>", shadowOf((WebView) find(html.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data);
	}
}
