/*
 * Uses the SDK across an app's lifecycle: it is started once in onCreate, its feedback dialog
 * opens from a button whose listener toasts the outcome, and update checks run between onResume
 * and onPause.
 */
package com.pelleren.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.pelleren.PellerenSDK;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenError;

/**
 * Example app that embeds the SDK: starts it, opens its feedback dialog from a button, and checks
 * for an update while it is in front.
 */
public class ExampleActivity extends Activity {

	PellerenSDK pelleren;
	Button feedbackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context outlives this activity, which makes it the one to hand to an
		// instance kept statically.
		pelleren = PellerenSDK.getPellerenSDKInstance(getApplicationContext(), "example-key", "example-user");
		feedbackButton = new Button(this);
		feedbackButton.setText("Send feedback");
		feedbackButton.setOnClickListener(v -> pelleren.openFeedbackDialog(this, new PellerenListener() {
			@Override
			public void onPellerenError(PellerenError error) {
				Toast.makeText(ExampleActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPellerenActionCompleted() {
				Toast.makeText(ExampleActivity.this, "Thank you!", Toast.LENGTH_SHORT).show();
			}
		}));
		setContentView(feedbackButton);
	}

	@Override
	protected void onResume() {
		super.onResume();
		pelleren.registerUpdateReceiver(this);
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause dismisses a showing update dialog while the activity
		// is still valid, and matches each registration made in onResume.
		pelleren.unRegisterUpdateReceiver();
		super.onPause();
	}
}
