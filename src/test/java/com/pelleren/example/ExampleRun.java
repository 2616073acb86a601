/*
 * Drives ExampleActivity through create, resume, a feedback submission and pause against a
 * ReportServer that offers version 2. It settles after each step, so the SDK's requests and
 * dialogs have finished before anything is printed.
 */
package com.pelleren.example;

import static com.pelleren.PellerenSDKTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.pelleren.stubs.ReportServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the example app under Robolectric against the stand-in report server and prints what the
 * server stored and what the user saw: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ReportServer server = new ReportServer(Files.createTempDirectory("pelleren").toFile(), "example-key");
		server.offerUpdate(2, "Version 2 is out", "Update for the new look.", "https://example.com/app", false);
		System.setProperty("pelleren.server", server.url());
		try {
			ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).create();
			// create starts the SDK, and this settle lets its init request reach the server before
			// the activity resumes.
			settle();
			app.start().resume().visible();
			// Resuming registers for updates; after settling, the config reply has put up the
			// update dialog.
			settle();
			System.out.println("update dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

			app.get().feedbackButton.performClick();
			// The category and the add-info checkbox keep their defaults; only the address and the
			// text are filled in.
			View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			((EditText) form.findViewWithTag("pelleren_email")).setText("user@example.com");
			((EditText) form.findViewWithTag("pelleren_feedback")).setText("Love the app, but it is slow to start.");
			form.findViewWithTag("pelleren_send").performClick();
			settle();
			// The latest toast comes from the listener: either the error message or the thank-you
			// text.
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			System.out.println("server stored init: " + server.stored("init").get(0));
			System.out.println("server stored feedback: " + server.stored("feedback").get(0));
			app.pause();
		} finally {
			// Stopped in finally, so a failed step does not leave the server thread running.
			server.stop();
		}
	}
}
