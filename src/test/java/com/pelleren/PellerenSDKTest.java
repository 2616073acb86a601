/*
 * Tests the SDK end to end under Robolectric, with every request going over HTTP to a ReportServer
 * on a loopback port whose address is put into the pelleren.server property. forget clears the
 * SDK's static instance and crash reporter by reflection, so the next getPellerenSDKInstance
 * starts as if in a new process while preferences and the server's files stay. settle waits until
 * all queued AsyncTask work has run and its main-thread results have arrived. holdBackgroundTasks
 * lets a test act before queued work starts.
 */
package com.pelleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelleren.interfaces.PellerenListener;
import com.pelleren.stubs.ReportServer;
import com.pelleren.utils.PellerenCrashReporter;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PellerenSDKTest {

	static final String KEY = "app-key-1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Context context;
	ReportServer server;
	/**
	 * The SDK replaces the default uncaught-exception handler, so the handler found before each
	 * test is kept and restored in tearDown, which keeps the tests apart.
	 */
	Thread.UncaughtExceptionHandler handlerBefore;

	@Before
	public void setUp() throws Exception {
		handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
		context = RuntimeEnvironment.getApplication();
		// A fresh temporary folder per test means server.stored starts empty; the server accepts
		// only KEY.
		server = new ReportServer(folder.getRoot(), KEY);
		System.setProperty("pelleren.server", server.url());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		forget();
		Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
	}

	/** The app's process ends: the SDK's static instance and crash reporter go with it. */
	static void forget() throws Exception {
		Field instance = PellerenSDK.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field reporter = PellerenCrashReporter.class.getDeclaredField("reporter");
		reporter.setAccessible(true);
		reporter.set(null, null);
	}

	/** Waits until the SDK's background tasks, which run one after another, are done. */
	public static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs one task at a time, in order, so this countdown runs only after
		// every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		for (int wait = 0; !done.await(20, TimeUnit.MILLISECONDS); wait++) {
			// Idling the main looper while waiting lets onPostExecute callbacks and other posted
			// work run; at 20 ms per try, 500 tries give up after about 10 seconds.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("background tasks timed out", wait < 500);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Keeps the SDK's background tasks waiting until the returned latch is counted down. */
	static CountDownLatch holdBackgroundTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		// Occupies the single serial slot, so SDK tasks queued after this one wait until the test
		// counts the latch down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	PellerenSDK start(String key) throws Exception {
		// The third argument is developer-1, which init sends as devuuid; settle makes sure the
		// start's requests have finished before the test checks them.
		PellerenSDK sdk = PellerenSDK.getPellerenSDKInstance(context, key, "developer-1");
		settle();
		return sdk;
	}

	@Test
	public void startSendsInitOnceAndARefusedKeyLeavesTheSdkUnconfigured() throws Exception {
		start(KEY);
		assertEquals(1, server.stored("init").size());
		JSONObject init = server.stored("init").get(0);
		assertEquals(KEY, init.getString("secret_key"));
		assertEquals("1", init.getString("app_version_code"));
		assertTrue(init.getBoolean("new_install"));
		JSONObject details = init.getJSONObject("init");
		// 32 characters is the length of getHash's MD5 hex, and the value matches the one kept in
		// the uuid preference.
		assertEquals(32, details.getString("uuid").length());
		assertEquals(PellerenUtils.readPreference(context, "uuid"), details.getString("uuid"));
		assertEquals("developer-1", details.getString("devuuid"));
		assertTrue(details.getJSONObject("device_state").has("device_info"));

		// A restart with the preferences kept posts no second init, so the count stays 1.
		forget();
		PellerenSDK.getPellerenSDKInstance(context, KEY);
		settle();
		assertEquals(1, server.stored("init").size());

		forget();
		// With the stored version_code removed and a key the server answers with 403, this
		// instance is expected to be refused, and a refused SDK shows no feedback dialog.
		PellerenUtils.clearPreference(context, "version_code");
		PellerenSDK refused = start("wrong-key");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		refused.openFeedbackDialog(activity);
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Records what the SDK reports back to the app. */
	static class Listener implements PellerenListener {
		/**
		 * A thread-safe list, because a callback on a background thread could add to it while the
		 * test reads it.
		 */
		final List<String> errors = new CopyOnWriteArrayList<>();
		int completed;

		@Override
		public void onPellerenError(PellerenError error) {
			boolean onMain = Looper.myLooper() == Looper.getMainLooper();
			// Errors reported off the main looper get a prefix, so the exact-list assertions also
			// check that callbacks arrive on the main thread.
			errors.add((onMain ? "" : "off the main thread: ") + error.getMessage());
		}

		@Override
		public void onPellerenActionCompleted() {
			completed++;
		}
	}

	/** Records the crashes handed on to the handler that was there before the SDK's. */
	static class PreviousHandler implements Thread.UncaughtExceptionHandler {
		final List<Throwable> crashes = new CopyOnWriteArrayList<>();

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			crashes.add(e);
		}
	}

	static JSONObject last(List<JSONObject> reports, String part) throws Exception {
		// The server stores each request body whole, with the report nested under a key such as
		// init, feedback or crash; this returns that nested object from the newest report.
		return reports.get(reports.size() - 1).getJSONObject(part);
	}

	@Test
	public void startRefusesAnEmptyKeyEmptyDeveloperDataOrNoInternetPermission() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PellerenSDK.getPellerenSDKInstance(context, "", "developer-1").openFeedbackDialog(activity);
		forget();
		PellerenSDK.getPellerenSDKInstance(context, KEY, "").openFeedbackDialog(activity);
		forget();
		// With no requested permissions, the internet permission check fails, so this start is
		// refused even though the key and the developer data are set.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.requestedPermissions = new String[0];
		PellerenSDK.getPellerenSDKInstance(context, KEY, "developer-1").openFeedbackDialog(activity);
		settle();
		assertTrue(server.stored("init").isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void feedbackDialogSendsTheFormAndRefusesEmptyFeedback() throws Exception {
		PellerenSDK sdk = start(KEY);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Listener listener = new Listener();
		sdk.openFeedbackDialog(activity, null);
		assertNull(ShadowDialog.getLatestDialog());
		sdk.openFeedbackDialog(activity, listener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View form = dialog.getWindow().getDecorView();
		assertEquals("Submit Feedback ( version-1.0 )",
				((TextView) form.findViewWithTag("form_title")).getText().toString());

		EditText feedback = form.findViewWithTag("pelleren_feedback");
		// Sending empty feedback marks the field, reports the message to the listener on the main
		// thread and leaves the dialog open.
		form.findViewWithTag("pelleren_send").performClick();
		settle();
		assertNotNull(feedback.getError());
		assertEquals(List.of("Please enter valid feedback."), listener.errors);
		assertTrue(dialog.isShowing());

		EditText email = form.findViewWithTag("pelleren_email");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				email.getInputType());
		// An address without a top-level domain is still sent as typed, though the field is left
		// with an error, as checked below.
		email.setText("me@example");
		feedback.setText("The app is slow");
		Spinner category = form.findViewWithTag("pelleren_feedback_category");
		assertNotEquals(email.getId(), category.getId());
		// Picks the entry by its label; the server receives its tag, bug.
		for (int i = 0; i < category.getCount(); i++) {
			if (category.getItemAtPosition(i).equals("Report a bug")) {
				category.setSelection(i);
			}
		}
		((CheckBox) form.findViewWithTag("pelleren_addinfo_checkbox")).setChecked(false);
		form.findViewWithTag("pelleren_send").performClick();
		settle();
		assertFalse(dialog.isShowing());
		assertEquals(1, listener.completed);
		JSONObject sent = last(server.stored("feedback"), "feedback");
		assertEquals("The app is slow", sent.getString("text"));
		assertEquals("me@example", sent.getString("email"));
		assertNotNull(email.getError());
		assertEquals("bug", sent.getString("tag"));
		assertFalse(sent.has("device_state"));

		sdk.openFeedbackDialog(activity);
		dialog = ShadowDialog.getLatestDialog();
		dialog.getWindow().getDecorView().findViewWithTag("pelleren_cancel").performClick();
		assertFalse(dialog.isShowing());

		// A PellerenView built from code, with null attributes and style 0, carries the same form
		// with its Send button.
		View placed = new PellerenView(activity, null, 0);
		assertEquals("Send", ((Button) placed.findViewWithTag("pelleren_send")).getText().toString());
	}

	@Test
	public void feedbackByCallReportsSuccessInvalidInputAndNetworkErrors() throws Exception {
		PellerenSDK sdk = start(KEY);
		Listener listener = new Listener();
		sdk.submitFeedback(listener, "me@example.com", "Add dark mode",
				PellerenSDK.PellerenFeedbackCategory.FEATURE_REQUEST, true);
		// The overload without a listener still posts; with an empty email, the server receives
		// unknown.
		sdk.submitFeedback("", "No listener", PellerenSDK.PellerenFeedbackCategory.OTHER, false);
		settle();
		assertEquals(1, listener.completed);
		List<JSONObject> stored = server.stored("feedback");
		// Requests run in call order on the serial executor, so the first stored report is the one
		// sent with the listener.
		JSONObject sent = stored.get(0).getJSONObject("feedback");
		assertEquals("Add dark mode", sent.getString("text"));
		assertEquals("feature", sent.getString("tag"));
		assertTrue(sent.getJSONObject("device_state").has("device_info"));
		assertEquals(last(server.stored("init"), "init").getString("uuid"), sent.getString("uuid"));
		assertEquals("unknown", last(stored, "feedback").getString("email"));

		sdk.submitFeedback(listener, "me@example.com", "", PellerenSDK.PellerenFeedbackCategory.BUG, false);
		settle();
		assertEquals(List.of(PellerenSDK.INVALID_INPUT_DESC), listener.errors);

		server.stop();
		// With the server stopped, the connection fails, and PellerenNetworkUtils puts the action
		// name before the IOException, hence the feedback: prefix; completed stays 1.
		sdk.submitFeedback(listener, "me@example.com", "Lost", PellerenSDK.PellerenFeedbackCategory.BUG, false);
		settle();
		assertEquals(2, listener.errors.size());
		assertTrue(listener.errors.get(1).startsWith("feedback: "));
		assertEquals(1, listener.completed);
	}

	@Test
	public void metaDataIsSentWithLaterReportsAndEmptyTextKeepsIt() throws Exception {
		PellerenSDK sdk = start(KEY);
		sdk.addMetaData("tester-7");
		// The empty text does not replace the earlier metadata, which is then sent as devuuid in
		// place of developer-1.
		sdk.addMetaData("");
		sdk.submitFeedback("", "Hello", PellerenSDK.PellerenFeedbackCategory.FEEDBACK, false);
		settle();
		assertEquals("tester-7", last(server.stored("feedback"), "feedback").getString("devuuid"));
	}

	@Test
	public void crashIsReportedOrKeptOfflineUntilTheNextStart() throws Exception {
		PreviousHandler previous = new PreviousHandler();
		// Installed before the start, so the SDK's handler finds it and passes each crash on to
		// it.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		start(KEY);
		IllegalStateException boom = new IllegalStateException("boom");
		// Calling the handler directly instead of throwing keeps the test thread alive; the
		// exception's first stack frame lies in this test method, which the report names as class,
		// method and lineno.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		settle();
		JSONObject crash = last(server.stored("crash"), "crash");
		assertEquals(PellerenSDKTest.class.getName(), crash.getString("class"));
		assertEquals("crashIsReportedOrKeptOfflineUntilTheNextStart", crash.getString("method"));
		assertEquals(Integer.toString(boom.getStackTrace()[0].getLineNumber()), crash.getString("lineno"));
		assertTrue(crash.getString("full_exception").contains("boom"));
		assertEquals("developer-1", crash.getString("devuuid"));
		assertEquals(List.of(boom), previous.crashes);

		server.stop();
		// With the server stopped, the report is kept on the device, and the crash still reaches
		// the previous handler.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalArgumentException("offline"));
		settle();
		assertEquals(2, previous.crashes.size());
		assertTrue(PellerenSDK.checkOfflineCrash(context).contains("offline"));

		forget();
		start(KEY);
		assertTrue(PellerenSDK.checkOfflineCrash(context).contains("offline"));

		// The new server uses the same folder and keeps init.jsonl, so the later count of 1 shows
		// that the restart posted no new init; the kept crash is sent on start and then cleared.
		server = new ReportServer(folder.getRoot(), KEY);
		System.setProperty("pelleren.server", server.url());
		forget();
		start(KEY);
		assertTrue(last(server.stored("crash"), "crash").getString("full_exception").contains("offline"));
		assertEquals("", PellerenSDK.checkOfflineCrash(context));
		assertEquals(1, server.stored("init").size());
	}

	@Test
	public void crashReportingDisabledBeforeTheStartInstallsNoHandler() throws Exception {
		PreviousHandler previous = new PreviousHandler();
		Thread.setDefaultUncaughtExceptionHandler(previous);
		// Holding the executor makes enableCrashReporting(false) happen before the start's queued
		// work runs; init is still sent, but the previous handler stays the default.
		CountDownLatch hold = holdBackgroundTasks();
		PellerenSDK sdk = PellerenSDK.getPellerenSDKInstance(context, KEY, "developer-1");
		sdk.enableCrashReporting(false);
		hold.countDown();
		settle();
		assertEquals(1, server.stored("init").size());
		assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void updateNoticeOffersTheServersUpdate() throws Exception {
		// The app's version code 1 is below 2, so config offers this update; forced is false, so
		// the negative button is shown.
		server.offerUpdate(2, "New version", "Please update", "https://example.com/app", false);
		PellerenSDK sdk = start(KEY);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.registerUpdateReceiver(activity);
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version", shadowOf(dialog).getTitle().toString());
		assertEquals("Please update", shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// The positive button opens the target URL in an ACTION_VIEW intent and, because this
		// update is not forced, leaves the activity running.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/app", opened.getDataString());
		assertFalse(activity.isFinishing());

		sdk.registerUpdateReceiver(activity);
		settle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		sdk.unRegisterUpdateReceiver();
		assertFalse(dialog.isShowing());

		CountDownLatch hold = holdBackgroundTasks();
		// Registering and then unregistering before the held config task runs means no new dialog
		// appears once the task completes.
		sdk.registerUpdateReceiver(activity);
		sdk.unRegisterUpdateReceiver();
		hold.countDown();
		settle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		server.offerUpdate(2, "Required", "Update now", "https://example.com/app", true);
		sdk.registerUpdateReceiver(activity);
		settle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// A forced update hides the negative button, can't be cancelled, and finishes the activity
		// when the positive button is clicked.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// Version code 1 is not below 1, so the server answers show_update false and no new dialog
		// appears.
		server.offerUpdate(1, "Old", "Nothing new", "https://example.com/app", false);
		sdk.registerUpdateReceiver(activity);
		settle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
