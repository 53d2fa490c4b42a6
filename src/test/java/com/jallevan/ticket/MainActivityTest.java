/*
 * Drives MainActivity in Robolectric through the same steps a user takes. Each test writes a
 * collection string to shared preferences, builds the activity, taps views by id and lets the
 * paused main looper run one simulated second after each step so that posted work settles.
 * Assertions then read view visibility and text, the stored collection, files in the public
 * Pictures folder and the intents the activity started. Intents are checked for resolution only
 * after a test turns on checkActivities and registers a ResolveInfo with install.
 */
package com.jallevan.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	/**
	 * The collection has to be committed before the activity is built, because setup already reads
	 * it to show the count. commit writes at once, so setup sees the new value.
	 */
	private void launch(String collection) {
		RuntimeEnvironment.getApplication().getSharedPreferences("var_com.jallevan.ticket", Context.MODE_PRIVATE)
				.edit().putString("collection", collection).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	/**
	 * Moves the main looper's clock on by one second and runs every task scheduled within that
	 * time.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * performClick calls the click listener directly, without any touch dispatch.
	 */
	private void tap(int id) {
		view(id).performClick();
		idle();
	}

	/**
	 * Returns an empty string when nothing has been saved yet.
	 */
	private String saved() {
		return activity.getSharedPreferences("var_com.jallevan.ticket", Context.MODE_PRIVATE).getString("collection", "");
	}

	// the number on the ticket at index i of ticketList
	private String ticket(int i) {
		return ((TextView) ((RelativeLayout) ((RelativeLayout) view(R.id.ticketList)).getChildAt(i)).getChildAt(1)).getText().toString();
	}

	// makes the intent resolve once checkActivities is on, as a browser or the system's chooser does
	private void install(Intent intent) {
		// The package and class names are arbitrary, since only a match for the intent is needed.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "app";
		info.activityInfo.name = "App";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launchLoadsCollectionSkippingBadEntriesAndCountsLeadingZerosRight() {
		// 123321 and 001001 are lucky; 001230 is not, though "12" and "30" would be.
		launch("123321;x;;1230;1001");
		// "x" and the empty entry are skipped. 1230 counts as 001230, where 0+0+1 is not 2+3+0,
		// and 1001 counts as 001001, where 1 equals 1, so two tickets are lucky.
		assertEquals("Lucky tickets in your collection: 2", text(R.id.col_res));
		assertEquals(View.VISIBLE, view(R.id.menu_screen).getVisibility());
		tap(R.id.coll_btn);
		// Only the three valid entries appear as pieces in the collection pane.
		assertEquals(3, ((RelativeLayout) view(R.id.collpane)).getChildCount());
	}

	@Test
	public void collectionScattersOnlyTheLatestFifty() {
		// Builds "1;2;...;60", which holds sixty entries.
		StringBuilder col = new StringBuilder("1");
		for (int i = 2; i <= 60; i++)
			col.append(';').append(i);
		launch(col.toString());
		tap(R.id.coll_btn);
		RelativeLayout collpane = (RelativeLayout) view(R.id.collpane);
		assertEquals(50, collpane.getChildCount());
		// The latest fifty entries are 11 to 60, so the first piece shows 11 padded to six digits.
		assertEquals("000011", ((TextView) ((RelativeLayout) collpane.getChildAt(0)).getChildAt(1)).getText().toString());
		tap(R.id.coll_btn_back);
		assertEquals(View.INVISIBLE, view(R.id.coll_screen).getVisibility());
	}

	@Test
	public void startDrawsTwoDistinctTicketsAndOffersTheFirst() {
		launch("");
		tap(R.id.btn_start);
		assertEquals(View.INVISIBLE, view(R.id.menu_screen).getVisibility());
		tap(R.id.get_btn);
		assertEquals(2, ((RelativeLayout) view(R.id.ticketList)).getChildCount());
		assertTrue(ticket(0).matches("\\d{6}") && ticket(1).matches("\\d{6}"));
		assertNotEquals(ticket(0), ticket(1));
		assertEquals(View.VISIBLE, view(R.id.ok_btn).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.trash_btn).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.get_btn).getVisibility());
	}

	@Test
	public void keepSavesTheOfferedTicket() {
		launch("5");
		tap(R.id.btn_start);
		// Taps the list itself instead of get_btn and still expects a ticket to be offered at
		// index 0.
		tap(R.id.ticketList);
		String offered = ticket(0);
		((TextView) view(R.id.col_res)).setText("");
		tap(R.id.ok_btn);
		// The number is stored as an int without leading zeros, after a ';' separator.
		assertEquals("5;" + Integer.parseInt(offered), saved());
		assertTrue(text(R.id.col_res).startsWith("Lucky tickets in your collection: "));
		assertEquals(View.VISIBLE, view(R.id.get_btn).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.ok_btn).getVisibility());
	}

	@Test
	public void trashSavesNothingAndBackShowsTheMenu() {
		launch("");
		tap(R.id.btn_start);
		tap(R.id.get_btn);
		tap(R.id.trash_btn);
		assertEquals("", saved());
		assertEquals(View.VISIBLE, view(R.id.get_btn).getVisibility());
		tap(R.id.back_btn);
		assertEquals(View.VISIBLE, view(R.id.menu_screen).getVisibility());
	}

	@Test
	public void rollKeepsFiveTicketsAlignedWithTheirNumbers() {
		launch("");
		tap(R.id.btn_start);
		// After six draw-and-discard rounds and one more draw, the list has stopped growing at
		// five tickets, and the offered one sits at index 3.
		for (int i = 0; i < 6; i++) {
			tap(R.id.get_btn);
			tap(R.id.trash_btn);
		}
		tap(R.id.get_btn);
		RelativeLayout list = (RelativeLayout) view(R.id.ticketList);
		assertEquals(5, list.getChildCount());
		String offered = ticket(3);
		tap(R.id.ok_btn);
		assertEquals("" + Integer.parseInt(offered), saved());
	}

	@Test
	public void luckyTicketIsOfferedForSharingAndSaved() {
		launch("");
		tap(R.id.btn_start);
		tap(R.id.get_btn);
		// Keeps drawing, up to 300 times, until a lucky ticket brings up the share panel.
		for (int i = 0; i < 300 && view(R.id.share).getVisibility() != View.VISIBLE; i++) {
			tap(R.id.trash_btn);
			tap(R.id.get_btn);
		}
		String number = text(R.id.share_text);
		// Adding chars gives the sum of their codes, and each side adds three times '0', so equal
		// sums mean equal digit sums: '1'+'2'+'3' and '3'+'2'+'1' are both 150.
		assertEquals(number.charAt(0) + number.charAt(1) + number.charAt(2), number.charAt(3) + number.charAt(4) + number.charAt(5));
		assertEquals(View.VISIBLE, view(R.id.lucky).getVisibility());
		tap(R.id.btn_save);
		// The picture is saved as a PNG into the LuckyTicket folder under the public Pictures
		// directory.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LuckyTicket").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
	}

	@Test
	public void collectionPictureIsSharedThroughAChooser() {
		launch("123321");
		tap(R.id.coll_btn);
		tap(R.id.btn_share1);
		// Without checkActivities the started intent is recorded as it is: a chooser that wraps
		// the ACTION_SEND in EXTRA_INTENT.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("#luckyticket"));
	}

	@Test
	public void shareToAMissingAppFallsBackToTheChooser() {
		launch("123321");
		// With checks on, the VK package has no registered match, so starting it throws
		// ActivityNotFoundException and share falls back to the chooser, which install makes
		// resolvable.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		install(new Intent(Intent.ACTION_CHOOSER));
		tap(R.id.coll_btn);
		tap(R.id.btn_vk1);
		assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
	}

	@Test
	public void moreAppsOpensTheMarketOrElseTheWeb() {
		launch("");
		tap(R.id.btn_more);
		// The first tap runs without checks, so the market intent counts as started.
		assertEquals("market", nextStarted().getData().getScheme());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checks on, the market intent no longer resolves, and the registered web intent must
		// match exactly what the activity builds.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio"));
		install(web);
		tap(R.id.btn_more);
		assertEquals(web.getData(), nextStarted().getData());
	}

	@Test
	public void menuKeyIsConsumed() {
		launch("");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void destroyedActivityLeavesNoMoverOrAdRetryRunning() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AdmobLoader loader = new AdmobLoader(controller.get(), R.id.adViewLayout, true);
		// no network: the interstitial never loads
		loader.interstitial = new com.google.android.gms.ads.InterstitialAd(controller.get()) {
			@Override
			public boolean isLoaded() {
				return false;
			}
		};
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// A next scheduled time of zero after ten idle seconds means nothing is left queued on the
		// main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void launchSendsThePackageNameToTheStatServer() throws Exception {
		final String[] query = new String[1];
		final CountDownLatch received = new CountDownLatch(1);
		// The server listens on the port taken from stat_url; a backlog of 0 leaves the queue
		// length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stat_url)).getPort()), 0);
		server.createContext("/", exchange -> {
			query[0] = exchange.getRequestURI().getQuery();
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			received.countDown();
		});
		server.start();
		try {
			launch("");
			// SendStat runs on its own thread, so the test waits up to ten seconds for the
			// request.
			assertTrue(received.await(10, TimeUnit.SECONDS));
			assertTrue(query[0].contains("com.jallevan.ticket"));
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
