/*
 * Configures an app-wide SDK instance against the Pelleren backend, then offers crash reporting, a
 * feedback dialog and an update check. Construction validates the context, the INTERNET permission
 * and the key, and initsdk compares the stored version code and key to choose between a full
 * "init" request and reusing the stored key. pellerenSecretKey is set when configuration succeeds,
 * or at once on the reuse path. The feedback dialog, the update check and the crash callback do
 * nothing while it is empty. Network work runs in AsyncTasks, and a crash that fails to upload is
 * kept in the private file pelleren.trace and sent on the next configuration.
 */
package com.pelleren;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelleren.interfaces.PellerenCallback;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenCrashReporter;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenId;
import com.pelleren.utils.PellerenNetworkUtils;
import com.pelleren.utils.PellerenUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * main class for pelleren sdk
 */
public class PellerenSDK {

	/**
	 * Activity that hosts the update dialog; set by registerUpdateReceiver and cleared by
	 * unRegisterUpdateReceiver, and checked again before a late update result is shown.
	 */
	Activity receiverActivity;
	/**
	 * Update alert currently built on the UI thread, kept so unRegisterUpdateReceiver can dismiss
	 * it.
	 */
	AlertDialog dialog = null;
	/**
	 * Running update check, kept so unRegisterUpdateReceiver can cancel it.
	 */
	AsyncTask<Void, Void, JSONObject> updateTask = null;

	/**
	 * Developer data sent as "devuuid" in init, crash and feedback payloads, but only when
	 * non-empty.
	 */
	private String meta_data = "";
	/**
	 * Key placed in every request; unset until configuration, and reset to "" when a network init
	 * fails.
	 */
	private String pellerenSecretKey;

	/**
	 * Created once by getPellerenSDKInstance; every later call returns this object whatever
	 * arguments it passes.
	 */
	private static PellerenSDK sInstance;
	/**
	 * Read only when the private enableCrashReporting runs during configuration; changing it after
	 * the handler is installed does not remove the handler.
	 */
	private boolean enableCrash = true;
	/**
	 * -1 means not measured yet; initWindow fills both values once.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	PellerenFeedbackCategory defaultfeedbackCategory = PellerenFeedbackCategory.FEEDBACK;
	/**
	 * Used both as the preference key for the stored key and as the JSON field name for it.
	 */
	static final String PELLEREN_APP_ID = "secret_key";
	static final String PELLEREN_VERSION_CODE = "version_code";
	/**
	 * Preference key under which the generated device id is saved and read back into each
	 * payload's "uuid".
	 */
	private String PELLEREN_DEVICE_ID = "uuid";
	static final String NETWORK_ERROR = "Error occured, please check network connection";
	static final String INVALID_INPUT_DESC = "Please enter valid feedback";
	static final String DEVICEINFO="device_info";
	static final String NETWORKINFO="network_state";
	PellerenCrashReporter exceptionHandler;
	private Context context;
	/**
	 * DEFAULT hands the crash to the previous handler after reporting; SILENT logs the trace and
	 * kills the process.
	 */
	private CrashReportingMode defaultReportingMode = CrashReportingMode.DEFAULT;
	static final String SDK_VERSION = "PellerenAndroidSDK 1.0";
	static final String SDK_VERSION_CODE = "1.0";

	/**
	 * Constructor to Initialize the SDK
	 * 
	 */
	PellerenSDK(Context ctx, String app_secret_key, String developer_data) {

		// Each failed check logs and returns, leaving pellerenSecretKey unset so the public
		// features stay inactive; the singleton getter keeps this object either way.
		if (ctx != null) {
			context = ctx;
			if (!PellerenUtils.permissionLookup(context,
					Manifest.permission.INTERNET)) {
				PellerenUtils
						.writelog("please add android.permission.INTERNET"
								+ " in manifest file, failed to get PellerenSDK instance");
				return;
			}

			if (TextUtils.isEmpty(app_secret_key)) {
				PellerenUtils
						.writelog("invalid secret_key,failed to get PellerenSDK instance");

				return;
			}

			// Unlike the two-argument constructor, this one requires developer data and refuses to
			// configure without it.
			if (TextUtils.isEmpty(developer_data)) {
				PellerenUtils
						.writelog("invalid developer data,failed to get PellerenSDK instance");

				return;
			} else {
				meta_data = developer_data;
			}
			PellerenUtils.writelog("initializing " + SDK_VERSION);
			initsdk(app_secret_key);
		} else {
			PellerenUtils
					.writelog("invalid parameters, failed to get PellerenSDK instance");
		}
	}

	/**
	 * Constructor to Initialize the SDK without developer data
	 */
	PellerenSDK(Context ctx, String app_secret_key) {
		// Same checks as the three-argument constructor without developer data; meta_data stays ""
		// until addMetaData sets it.
		if (ctx != null) {
			context = ctx;
			if (!PellerenUtils.permissionLookup(context,
					Manifest.permission.INTERNET)) {
				PellerenUtils
						.writelog("please add android.permission.INTERNET"
								+ " in manifest file, failed to get PellerenSDK instance");
				return;
			}

			if (TextUtils.isEmpty(app_secret_key)) {
				PellerenUtils
						.writelog("invalid secret_key, failed to get PellerenSDK instance");

				return;
			}
			PellerenUtils.writelog("initializing " + SDK_VERSION);
			initsdk(app_secret_key);
		} else {
			PellerenUtils
					.writelog("invalid parameters,  failed to get PellerenSDK instance");
		}
	}

	/**
	 * Synchronized so two threads cannot build two instances; the first caller's context, key and
	 * developer data win.
	 */
	public static synchronized PellerenSDK getPellerenSDKInstance(Context context,
			String app_secret_key, String developer_data) {

		if (sInstance == null) {
			sInstance = new PellerenSDK(context, app_secret_key, developer_data);
		}

		return sInstance;
	}

	/**
	 * Shares sInstance with the three-argument getter, so whichever is called first decides
	 * whether developer data was given.
	 */
	public static synchronized PellerenSDK getPellerenSDKInstance(Context context,
			String app_secret_key) {

		if (sInstance == null) {
			sInstance = new PellerenSDK(context, app_secret_key);
		}
		return sInstance;
	}

	/**
	 * The id is generated once and then reused from preferences on later launches. If PellerenId
	 * yields an empty id, nothing is stored and the next call tries again.
	 */
	private void initDeviceId() {

		// Runs on background threads from both the init task and the offline-crash task.
		String deviceId = PellerenUtils.readPreference(context,
				PELLEREN_DEVICE_ID);

			if (TextUtils.isEmpty(deviceId)) {
				/*
				 * check device id and if its not there create on and save in
				 * preference.
				 */
				PellerenId pellerenId = new PellerenId(context);
				if (pellerenId != null) {
					String id = pellerenId.get();
					if (!TextUtils.isEmpty(id)) {
						PellerenUtils.writePreference(context, PELLEREN_DEVICE_ID,
								id);
					}
				}
			}
	}

	/**
	 * Chooses the configuration path. Example: stored version code "12", current "12", stored key
	 * equal to the given one gives initConfig(false, ...) with no network init; current "13", or
	 * no stored version, gives a full init with new_install true.
	 */
	private void initsdk(String app_secret_key) {

		if (context == null || TextUtils.isEmpty(app_secret_key)) {
			PellerenUtils
					.writelog("invalid parameters, failed to confiure sdk");
			return;
		}

		String versionCode = PellerenUtils.getAppVersionCode(context);

		if (!TextUtils.isEmpty(versionCode)) {
			// Check if version code is stored in preference
			String prevVersionCode = PellerenUtils.readPreference(context,
					PELLEREN_VERSION_CODE);

			if (!TextUtils.isEmpty(prevVersionCode)
					&& prevVersionCode.equalsIgnoreCase(versionCode)) {
				String prevAppKey = PellerenUtils.readPreference(context,
						PELLEREN_APP_ID);

				// Keys are compared ignoring case, so two keys differing only in letter case count
				// as unchanged.
				if (!prevAppKey.equalsIgnoreCase(app_secret_key)) {
					/* app key is changed, re-init SDK */
					PellerenUtils.clearPreference(context, PELLEREN_APP_ID);

					// A changed key is treated like a fresh install: the stored key is cleared and
					// new_install is sent as true.
					initConfig(true, true, versionCode, app_secret_key);
				} else {
					/* call initConfig again without init (only crash reports) */
					initConfig(false, false, versionCode, prevAppKey);
				}
			} else {
				// First launch or a new app version: full network init.
				initConfig(true, true, versionCode, app_secret_key);
			}
		} else {
			PellerenUtils
					.writelog("invalid versionCode, failed to confiure sdk.");
		}
	}

	/**
	 * Measured once and reused; the values feed device_info and the feedback dialog width.
	 */
	private void initWindow() {

		/*
		 * init windows
		 */
		if (screenWidth == -1 || screenHeight == -1) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(displaymetrics);
			screenWidth = displaymetrics.widthPixels;
			screenHeight = displaymetrics.heightPixels;
		}
	}

	/*
	 * prepares json object for common json details.
	 */
	private JSONObject getDevicePostData(String requestType)
			throws JSONException {

		// Base body shared by the "init", "crash", "feedback" and "config" requests; request_type
		// tells them apart.
		JSONObject object = new JSONObject();
		object.put("pelleren_sdk", SDK_VERSION_CODE);
		object.put("request_type", requestType);
		// Epoch milliseconds at the moment the body is built.
		object.put("date", System.currentTimeMillis());
		object.put(PELLEREN_APP_ID, pellerenSecretKey);
		object.put("app_version", PellerenUtils.getAppVersion(context));
		object.put("app_version_code", PellerenUtils.getAppVersionCode(context));
		if (context != null) {
			object.put("app_package", context.getPackageName());
		}
		return object;
	}

	/*
	 * common parameters for every request.
	 */
	private JSONObject getParameters() throws JSONException {

		// Small parameter object passed as the first argument to each PellerenNetworkUtils call,
		// separate from the request body.
		JSONObject object = new JSONObject();
		object.put(PELLEREN_APP_ID, pellerenSecretKey);
		object.put("pelleren_sdk", SDK_VERSION_CODE);
		return object;
	}


	/*
	 * fetches device details and network details
	 */
	private JSONObject getDeviceState()
			throws JSONException {

		// Uses the measured screen size, so if initWindow has not run yet both dimensions are sent
		// as -1.
		JSONObject device_state = new JSONObject();
		device_state.put(DEVICEINFO,
				PellerenUtils.getDeviceInfo(screenWidth, screenHeight));

		JSONObject network = PellerenUtils.getNetworkState(context);

		// The network entry is left out rather than sent as null when no state is available.
		if (network != null) {
			device_state.put(NETWORKINFO, network);
		}

		return device_state;
	}

	/**
	 * initialize crash reporting (optional) default implementation is enabled
	 * pass boolean false to disable reporting
	 */
	public void enableCrashReporting(boolean enable) {

		enableCrash = enable;
	}

	/*
	 * configure crash reporting with callback.
	 */
	private void enableCrashReporting() {

		// Installs PellerenCrashReporter with the callback below; an uncaught exception then
		// arrives in callback.submitLogs.
		if (enableCrash) {

			PellerenUtils.writelog("configuring crash reporting");
			exceptionHandler = PellerenCrashReporter.getInstance();
			exceptionHandler.init(context, callback);
		}
	}

	/*
	 * handle callback here.
	 */
	PellerenCallback callback = new PellerenCallback() {

		@Override
		public void submitLogs(
				final Thread.UncaughtExceptionHandler exceptionHandler,
				final Thread t, final Throwable e) {

			// A crash before configuration has finished is passed straight to the previous
			// handler, with no upload and no file written.
			if (!TextUtils.isEmpty(pellerenSecretKey)) {

				reportLogs(exceptionHandler, t, e);
			} else {
				PellerenUtils
						.writelog("failed to report crash, due to invalid secret key.");
				exceptionHandler.uncaughtException(t, e);
			}
		}
	};

	/*
	 * fetches offline crash reports and submits to pelleren.
	 */
	private synchronized void sendOfflineCrash() {

		// Does what the full init does minus the network init: installs the crash handler, ensures
		// the device id and screen size, then uploads any stored crash.
		if (context != null) {
			new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {

					enableCrashReporting();
					initDeviceId();
					initWindow();
					return submitCrashes();
				}
			}.execute();
		} else {
			PellerenUtils.writelog("crashreport:" + NETWORK_ERROR);
		}
	}

	/*
	 * submit crash logs to pelleren
	 */
	protected String submitCrashes() {

		try {

			// An empty string means no pelleren.trace file, so nothing is sent.
			String oldStackTrace = checkOfflineCrash(context);

			if (!TextUtils.isEmpty(oldStackTrace)) {

				JSONObject postParams = getParameters();

				// The stored text is sent as the body as it is; the file is deleted only when
				// submitLogs returns a result, so a failed upload keeps it for the next launch.
				clearCrashReports(PellerenNetworkUtils.submitLogs(
						postParams.toString(), oldStackTrace));
				PellerenUtils
						.writelog("crashreport:offline crash report submitted successfully");
			}
		} catch (PellerenError e) {
			PellerenUtils.writelog("crashreport:" + e.getMessage());
		} catch (JSONException e) {
			PellerenUtils.writelog("crashreport:JSONException");
		}
		return "";
	}

	/*
	 * clear crash reports after submission
	 */
	private void clearCrashReports(JSONObject result) {

		// A null result keeps pelleren.trace on disk.
		if (result != null) {

			if (context != null) {

				context.deleteFile("pelleren.trace");

			}
		}
	}

	/*
	 * initConfig to pelleren
	 */
	private synchronized void initConfig(final boolean init,
			final boolean new_install, final String version_code,
			final String secret_key) {

		// With init true the key is checked through a network init; with init false the stored key
		// is accepted without contacting the server.
		if (context != null) {
			if (init) {
				new AsyncTask<String, Void, String>() {

					@Override
					protected String doInBackground(String... params) {

						try {

							// The device id and screen size must be ready before the payload is
							// built, because uuid and device_info are read from them below.
							initDeviceId();
							initWindow();

							JSONObject object = getDevicePostData("init");

							// pellerenSecretKey is still unset while init runs, so the key put by
							// getDevicePostData is overwritten with the key being configured.
							// getParameters is handled the same way below.
							object.put(PELLEREN_APP_ID, secret_key);
							object.put("new_install", new_install);
							object.put("app_version_code", version_code);

							JSONObject initObject = new JSONObject();
							JSONObject device_state = getDeviceState();
							initObject.put("device_state", device_state);
							// The default locale is sent as part of the init block alongside
							// device state and uuid.
							initObject.put("locale", Locale.getDefault());
							initObject.put("uuid", PellerenUtils
									.readPreference(context, PELLEREN_DEVICE_ID));

							if (!TextUtils.isEmpty(meta_data)) {
								initObject.put("devuuid", meta_data);
							}

							object.put("init", initObject);

							JSONObject postParams = getParameters();
							postParams.put(PELLEREN_APP_ID, secret_key);

							JSONObject init_result = PellerenNetworkUtils
									.initConfig(postParams.toString(),
											object.toString());

							// A null activity means any server message is only logged, never shown
							// as a toast.
							parseResult(null, init_result);

							// Key and version code are stored only after the network call returned
							// without throwing, so the next launch takes the reuse path only after
							// a successful init.
							pellerenSecretKey = secret_key;
							PellerenUtils.writePreference(context,
									PELLEREN_APP_ID, pellerenSecretKey);
							PellerenUtils.writePreference(context,
									PELLEREN_VERSION_CODE, version_code);

							PellerenUtils.writelog("confiured "+ SDK_VERSION + " successfully");
							// The handler is installed after pellerenSecretKey is set, so the
							// crash callback sees a non-empty key and uploads.
							enableCrashReporting();
							// Sends any crash saved to pelleren.trace by an earlier run.
							submitCrashes();

						} catch (PellerenError e) {
							// On failure the key is cleared so the features stay off, and neither
							// the key nor the version code preference is written.
							pellerenSecretKey = "";
							PellerenUtils.writePreference(context, "init", false);
							PellerenUtils.writelog("failed to configure " + SDK_VERSION +" "
									+ e.getMessage());

						} catch (JSONException e) {
							pellerenSecretKey = "";
							PellerenUtils.writePreference(context, "init", false);
							PellerenUtils.writelog("failed to configure " + SDK_VERSION +" "
									+ e.getMessage());
						}
						return "";
					}
				}.execute();
			} else {
				// The stored key is trusted here with no network check, then stored crashes are
				// sent.
				pellerenSecretKey = secret_key;
				PellerenUtils.writelog("confiured " + SDK_VERSION +" successfully");
				sendOfflineCrash();
			}
		}
	}

	/*
	 * report logs to server
	 */
	synchronized void reportLogs(final Thread.UncaughtExceptionHandler ehandler,
			final Thread t, final Throwable e) {

		// Runs in the background: takes file, class, method and line from the top stack frame,
		// falling back to "unknown" and 0 when no frame exists.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				String className = "unknown", fileName = "unknown", methodName = "unknown";
				int lineNo = 0;
				/*
				 * get last file trace and capture details.
				 */
				if (e != null) {

					StackTraceElement[] elements = e.getStackTrace();

					if (elements != null && elements.length > 0) {

						StackTraceElement topElement = elements[0];
						if (topElement != null) {

							className = topElement.getClassName();
							// StackTraceElement returns null for the file name and a negative line
							// number when that information is not available.
							fileName = topElement.getFileName();
							lineNo = topElement.getLineNumber();
							methodName = topElement.getMethodName();
						}
					}
				}

				// The full trace is rendered as text; consoleStacktrace keeps this raw text
				// because stacktrace is replaced by the JSON report below.
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);

				String stacktrace = result.toString();
				String consoleStacktrace = stacktrace;
				printWriter.close();

				try {

					PellerenUtils.writelog("crashreport:found new problem");
					JSONObject postParams = getParameters();

					stacktrace = getCrashReportJSON(stacktrace, fileName,
							className, methodName, lineNo);

					JSONObject call_result = PellerenNetworkUtils.submitLogs(
							postParams.toString(), stacktrace);
					parseResult(null, call_result);

					PellerenUtils
							.writelog("crashreport:crash report submitted successfully");
				} catch (PellerenError e1) {
					// Saves whatever stacktrace holds: the JSON report when the upload failed, or
					// still the raw trace when building the JSON threw.
					writeToOfflineCrash(stacktrace);
					PellerenUtils.writelog("crashreport:" + e1.getMessage());

				} catch (JSONException e1) {
					writeToOfflineCrash(stacktrace);
					PellerenUtils.writelog("crashreport:" + e1.getMessage());

				}

				// After reporting, DEFAULT lets the previously installed handler process the
				// crash; SILENT logs the raw trace and ends the process with exit code 10.
				if (defaultReportingMode == CrashReportingMode.DEFAULT) {

					ehandler.uncaughtException(t, e);
				} else {
					PellerenUtils.writelog("Error occured : " + consoleStacktrace);
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				}
				return true;
			}
		}.execute();
	}

	/*
	 * write crash log to local file
	 */
	synchronized void writeToOfflineCrash(String newCrash) {

		// Keeps a single report. With no file, the new crash is written; with a different stored
		// crash, the file is overwritten with the new crash plus a line separator, replacing the
		// old one; with identical text, ignoring case, nothing is written.
		if (context != null && !TextUtils.isEmpty(newCrash)) {

			try {

				StringBuilder builder = new StringBuilder();

				String oldCrash = checkOfflineCrash(context);

				PellerenUtils.writelog("crashreport:analysing new problem");

				if (TextUtils.isEmpty(oldCrash)
						|| !oldCrash.equalsIgnoreCase(newCrash)) {

					if (!TextUtils.isEmpty(oldCrash)
							&& !oldCrash.equalsIgnoreCase(newCrash)) {

						String separator = System
								.getProperty("line.separator");
						builder.append(newCrash + separator);

						newCrash = builder.toString();

						PellerenUtils.writelog("crashreport:analysed as new problem");
					}

					// MODE_PRIVATE replaces the file's content instead of appending.
					try (FileOutputStream trace = context.openFileOutput(
							"pelleren.trace", Context.MODE_PRIVATE)) {
						trace.write(newCrash.getBytes());
					}
				} else {
					PellerenUtils.writelog("crashreport:analysed as old problem");
				}
			} catch (IOException ioe) {

				PellerenUtils.writelog("crashreport:failed to save new problem");
			}
		} else {
			PellerenUtils.writelog("crashreport:failed to analyse new problem");
		}
	}

	/*
	 * check offline crash and read into memory.
	 */
	public static String checkOfflineCrash(Context context) {

		// Returns "" when there is no context or no file; otherwise every line gets the line
		// separator appended, so non-empty content ends with one. On any other read error, the
		// lines read so far are returned.
		StringBuffer sb = new StringBuffer();

		if (context != null) {

			try {

				String lineSep = System.getProperty("line.separator");
				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(context.openFileInput("pelleren.trace")))) {
					String nextLine = "";
					while ((nextLine = br.readLine()) != null) {

						sb.append(nextLine);
						sb.append(lineSep);
					}
				}
			} catch (FileNotFoundException e) {
				PellerenUtils.writelog("crashreport:not found any crash");
			} catch (IOException e) {

			}
		}
		return sb.toString();
	}

/*
 * prepares json details of captured crash.
 */
	private String getCrashReportJSON(String stacktrace, String fileName,
			String className, String methodName, int lineNo)
			throws JSONException, PellerenError {

		// Nests the crash details under "crash" in the common body; the line number is sent as
		// text, e.g. 42 becomes "42".
		JSONObject values = getDevicePostData("crash");

		JSONObject crashData = new JSONObject();
		crashData.put("full_exception", stacktrace);
		crashData.put("file", fileName);
		crashData.put("class", className);
		crashData.put("method", methodName);
		// Logcat and memory snapshots are taken now, at report time, not at the moment of the
		// crash.
		crashData.put("logcat", PellerenUtils.getLogSnapshot(context, ""));
		crashData.put("memdump", PellerenUtils.getMemSnapShot());
		crashData.put("lineno", Integer.toString(lineNo));

		JSONObject deviceState = getDeviceState();
		crashData.put("device_state", deviceState);
		crashData.put("uuid",
				PellerenUtils.readPreference(context, PELLEREN_DEVICE_ID));

		values.put("crash", crashData);
		if (!TextUtils.isEmpty(meta_data)) {
			crashData.put("devuuid", meta_data);
		}

		return values.toString();
	}

/*
 * open default feedback dialog with listener
 */
	public void openFeedbackDialog(final Activity activity,
			final PellerenListener actionListener) {

		// This overload also needs a listener; both overloads refuse to open until configuration
		// has set the key.
		if (activity == null || TextUtils.isEmpty(pellerenSecretKey)
				|| actionListener == null) {
			PellerenUtils
					.writelog("feedback:failed to open feedback dialog ,"
							+ " sdk not configured properly");
			return;
		}
		openDefaultDialog(activity, actionListener);
	}

	/*
	 * open default feedback dialog
	 */
	public void openFeedbackDialog(final Activity activity) {

		if (activity == null || TextUtils.isEmpty(pellerenSecretKey)) {
			PellerenUtils
					.writelog("feedback:failed to open feedback dialog , "
							+ "sdk not configured properly");
			return;
		}
		openDefaultDialog(activity, null);
	}

	/**
	 * Builds the dialog from PellerenView and finds its controls by tag; a control whose tag is
	 * not found is simply left unused.
	 */
	private void openDefaultDialog(final Activity activity,
			final PellerenListener actionListener) {

		final LinearLayout v = new PellerenView(activity);

		if (v != null) {

			final Dialog screenDialog = new Dialog(activity,
					android.R.style.Theme_Translucent_NoTitleBar);

			final EditText feedback = v
					.findViewWithTag("pelleren_feedback");

			final EditText email = v.findViewWithTag("pelleren_email");

			final Spinner spinner = v
					.findViewWithTag("pelleren_feedback_category");

			final CheckBox checkbox = v
					.findViewWithTag("pelleren_addinfo_checkbox");

			Button send = v.findViewWithTag("pelleren_send");

			if (send != null) {
				send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// All four input controls must be present, or a click on Send does
						// nothing.
						if (feedback != null && email != null
								&& checkbox != null && spinner != null) {

							String fvalue = feedback.getText().toString();
							String evalue = email.getText().toString();
							// An email that fails the pattern only gets an error marker; whether
							// feedback is sent depends only on the feedback text below.
							if(!TextUtils.isEmpty(evalue)){
								if(!validateEmail(evalue)){
								email.setError("Please enter valid email.");
								}
							}

							int pos = spinner.getSelectedItemPosition();
							// Spinner position maps by ordinal: 0 FEEDBACK, 1 BUG, 2
							// FEATURE_REQUEST, 3 OTHER; -1, when nothing is selected, becomes
							// OTHER. The choice is kept in defaultfeedbackCategory.
							defaultfeedbackCategory = fromInt(pos);

							if (TextUtils.isEmpty(fvalue)) {
								feedback.setError("Please enter valid feedback.");

								reportErrorBack(actionListener,
										new PellerenError(
												"Please enter valid feedback."));
							} else {
								// The dialog closes before the background submission, so its
								// outcome is reported by toast and listener.
								if (screenDialog.isShowing()) {
									screenDialog.dismiss();
								}

								PellerenUtils
										.writelog("feedback:submitting feedback");

								showToastMessage(activity,
										"Please wait, submitting feedback.");

								submitFeedback(activity, actionListener, evalue, fvalue,
										defaultfeedbackCategory,
										checkbox.isChecked());
							}
						}
					}
				});
			}

			Button cancel = v.findViewWithTag("pelleren_cancel");

			if (cancel != null) {

				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						screenDialog.dismiss();
					}
				});
			}

			// Uses the shorter screen side, so for a 1080x1920 screen the dialog is 1080 wide in
			// either orientation; if the screen was never measured (-1), it falls back to
			// MATCH_PARENT.
			int width = Math.min(screenWidth, screenHeight);
			if (width <= 0) {
				width = LayoutParams.MATCH_PARENT;
			}

			// Window features must be requested before content is set, so this comes before
			// setContentView.
			screenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			screenDialog.getWindow().setLayout(width,
					LayoutParams.MATCH_PARENT);
			screenDialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			screenDialog.setContentView(v);
			screenDialog.show();
		}
	}

	protected boolean validateEmail(String evalue) {
		String EMAIL_PATTERN ="^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(evalue);
        return matcher.matches();		
	}

	/**
	 * Without an activity no toasts are shown, but the listener still receives success or the
	 * error.
	 */
	public void submitFeedback(final PellerenListener actionListener,
			final String email, final String message,
			final PellerenFeedbackCategory feedbackCategory,
			final boolean includeSystemDetails) {

		submitFeedback(null, actionListener, email, message, feedbackCategory,
				includeSystemDetails);
	}

	/**
	 * With neither activity nor listener, the outcome is only logged.
	 */
	public void submitFeedback(final String email, final String message,
			final PellerenFeedbackCategory feedbackCategory,
			final boolean includeSystemDetails) {

		submitFeedback(null, null, email, message, feedbackCategory,
				includeSystemDetails);
	}

	private void submitFeedback(final Activity activity,
			final PellerenListener actionListener, final String email,
			final String message, final PellerenFeedbackCategory feedbackCategory,
			final boolean includeSystemDetails) {

		// Unlike the dialog path, this does not check the key; it only needs a context.
		if (context != null) {

			new AsyncTask<Void, Void, Boolean>() {

				PellerenError error;

				@Override
				protected Boolean doInBackground(Void... params) {

					boolean returnValue = false;
					try {
						// An empty message returns false with no network call; onPostExecute then
						// reports INVALID_INPUT_DESC.
						if (TextUtils.isEmpty(message)) {
							return returnValue;
						}

						JSONObject postParams = getParameters();
						JSONObject object = getDevicePostData("feedback");
						JSONObject feedbackObject = new JSONObject();
						feedbackObject.put("text", message);
						// A blank email is sent as "unknown" rather than omitted.
						if (TextUtils.isEmpty(email)) {
							feedbackObject.put("email", "unknown");
						} else {
							feedbackObject.put("email", email);
						}
						feedbackObject.put("uuid", PellerenUtils.readPreference(
								context, PELLEREN_DEVICE_ID));

						String category = getOriginalCategory(feedbackCategory);
						feedbackObject.put("tag", category);

						// Device and network state are attached only when the caller asks for
						// system details.
						if (includeSystemDetails) {
							JSONObject device_state = getDeviceState();
							feedbackObject.put("device_state", device_state);
						}
						
						if (!TextUtils.isEmpty(meta_data)) {
							feedbackObject.put("devuuid", meta_data);
						}
						object.put("feedback", feedbackObject);

						JSONObject result = PellerenNetworkUtils.submitFeedback(
								postParams.toString(), object.toString());
						parseResult(activity, result);
						returnValue = true;

					} catch (JSONException e) {
						error = new PellerenError("feedback-JSONException");
					} catch (PellerenError e) {
						error = e;
					}

					return returnValue;
				}

				@Override
				protected void onPostExecute(Boolean result) {

					// Runs on the UI thread and picks one of three outcomes: success, empty
					// message, or a failed request carrying the captured error.
					if (result) {
						PellerenUtils.writelog("Feedback submitted successfully");
						showToastMessage(activity,
								"Feedback submitted successfully");
						reportSuccessBack(actionListener);
					} else if (TextUtils.isEmpty(message)) {
						showToastMessage(activity, INVALID_INPUT_DESC);
						reportErrorBack(actionListener, new PellerenError(
								INVALID_INPUT_DESC));
					} else {

						showToastMessage(activity, NETWORK_ERROR);
						reportErrorBack(actionListener, error);
					}
					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {

					super.onPreExecute();
				}
			}.execute();
		} else {
			PellerenUtils.writelog("feedback:SDK not configured properly");
		}
	}

	/**
	 * Expects a shape such as {"body":{"message":"Thanks"}}; the message is toasted when an
	 * activity is given and always logged, and a malformed body is ignored.
	 */
	protected void parseResult(final Activity activity, JSONObject result) {

		if (result != null && result.has("body")) {

			try {

				JSONObject body = result.getJSONObject("body");
				if (body != null && body.has("message")) {
					String message = body.getString("message");
					showToastMessage(activity, message);
					PellerenUtils.writelog(message);
				}
			} catch (JSONException e) {
				return;
			}
		}
	}

	protected void reportSuccessBack(PellerenListener actionListener) {

		if (actionListener != null) {
			actionListener.onPellerenActionCompleted();
		}
	}

	/**
	 * Both a null listener and a null error are skipped silently.
	 */
	protected void reportErrorBack(PellerenListener actionListener,
			PellerenError e) {

		if (actionListener != null && e != null) {
			actionListener.onPellerenError(e);
		}
	}

	/**
	 * Posts to the UI thread because most callers run on AsyncTask background threads.
	 */
	private void showToastMessage(final Activity activity, final String text) {

		if (activity != null && !TextUtils.isEmpty(text)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Toast.makeText(activity, text, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	/*
	 * to set crash reporting mode.
	 */
	public void setCrashReportingMode(CrashReportingMode mode) {

		// A null mode is ignored and the current mode stays.
		if (mode != null) {
			defaultReportingMode = mode;
		}
	}

	/*
	 * to add developer defined meta data sent along with reports
	 */
	public void addMetaData(String metaData) {

		// Replaces any earlier value, including one given at construction; an empty value is
		// ignored.
		if (!TextUtils.isEmpty(metaData)) {
			meta_data = metaData;
		} else {
			PellerenUtils.writelog("Invalid identifier");
		}
	}

	/*
	 * to register update receiver to check whether updates are available
	 */
	public void registerUpdateReceiver(final Activity activity) {

		// The activity is stored before the configuration check, and the check only starts when
		// the key is set.
		receiverActivity = activity;

		if (receiverActivity != null && !TextUtils.isEmpty(pellerenSecretKey)) {

			updateTask = new AsyncTask<Void, Void, JSONObject>() {

				@Override
				protected void onCancelled() {
					/*
					 * Cancelled task
					 */
					PellerenUtils.writelog("canceling updates");
				}

				@Override
				protected JSONObject doInBackground(Void... params) {

					try {

						PellerenUtils.writelog("checking updates");
						JSONObject request = getDevicePostData("config");
						// Sends the full device body as the only argument, unlike the other
						// requests which also pass getParameters.
						return PellerenNetworkUtils.config(request.toString());
					} catch (PellerenError e) {
						PellerenUtils.writelog(e.getMessage());
					} catch (JSONException e) {
						PellerenUtils.writelog("JSONException");
					}

					return null;
				}

				@Override
				protected void onPostExecute(JSONObject result) {

					try {

						// Expects show_update true and an "update_msg" object; a missing object
						// makes getJSONObject throw, which is discarded below.
						if (receiverActivity != null
								&& result != null
								&& result.optBoolean("show_update", false)) {

							JSONObject msgObject = result
									.getJSONObject("update_msg");

							if (msgObject != null) {

								PellerenUtils.writelog("New update available");
								final String title = msgObject.optString(
										"message_title", "");

								final String description = msgObject.optString(
										"message", "");

								final String targetUrl = msgObject.optString(
										"target_url", "");

								final boolean forceUpdate = msgObject
										.optBoolean("force_market_open", false);

								final String button1_title = msgObject
										.optString("button1_title", "Update");

								final String button2_title = msgObject
										.optString("button2_title", "Dismiss");

								// Title, message and target URL must all be present or no dialog
								// is shown.
								if (!TextUtils.isEmpty(title)
										&& !TextUtils.isEmpty(description)
										&& !TextUtils.isEmpty(targetUrl)) {

									receiverActivity
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {

													dialog = new AlertDialog.Builder(
															activity).create();

													dialog.setIcon(android.R.drawable.ic_dialog_alert);

													dialog.setTitle(title);

													dialog.setMessage(description);

													dialog.setButton(
															AlertDialog.BUTTON_POSITIVE,
															button1_title,
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	PellerenUtils.launchUrl(
																			activity,
																			targetUrl);

																	// A forced update finishes the activity after
																	// launching the target URL.
																	if (forceUpdate
																			&& activity != null) {

																		activity.finish();
																	}
																}
															});

													// The dismiss button exists only for optional
													// updates.
													if (!forceUpdate) {
														dialog.setButton(
																AlertDialog.BUTTON_NEGATIVE,
																button2_title,
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {

																		if (forceUpdate
																				&& activity != null) {

																			activity.finish();
																		}
																	}
																});
													}

													// A forced update dialog cannot be cancelled with
													// the back button.
													dialog.setCancelable(!forceUpdate);

													dialog.show();
												}
											});
								}
							}
						} else {
							PellerenUtils.writelog("no update available");
						}
					} catch (JSONException e) {
						/*
						 * Discard silently
						 */
					}
					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			}.execute();
		}
	}

	/*
	 * unregister from update receiver.
	 */
	public void unRegisterUpdateReceiver() {

		// Does nothing until configured. Once cancelled, AsyncTask calls onCancelled instead of
		// onPostExecute, and clearing receiverActivity stops a late result from showing a dialog.
		if (!TextUtils.isEmpty(pellerenSecretKey)) {
			PellerenUtils.writelog("unregistred update receiver");
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			if (updateTask != null
					&& updateTask.getStatus() != AsyncTask.Status.FINISHED) {
				updateTask.cancel(true);
				updateTask = null;
			}

			receiverActivity = null;
		}
	}

	
	public class FeedbackBuilder {
	}
	
	/**
	 * Chooses what reportLogs does after reporting; set through setCrashReportingMode.
	 */
	public enum CrashReportingMode {
		DEFAULT, SILENT
	}

	/**
	 * Declaration order matters: fromInt maps spinner positions by ordinal, so reordering changes
	 * which category a spinner row selects.
	 */
	public enum PellerenFeedbackCategory {
		FEEDBACK, BUG, FEATURE_REQUEST, OTHER
	}
	/**
	 * Example: 2 gives FEATURE_REQUEST; any value outside 0 to 3 gives OTHER.
	 */
	static PellerenFeedbackCategory fromInt(int value) {
		for (PellerenFeedbackCategory state : PellerenFeedbackCategory.values()) {
			if (state.ordinal() == value) {
				return state;
			}
		}
		return PellerenFeedbackCategory.OTHER;
	}

	/**
	 * Maps a category to the name sent as "tag"; OTHER and null both give "other".
	 */
	static String getOriginalCategory(PellerenFeedbackCategory category) {
		String result = "other";
		if (PellerenFeedbackCategory.BUG == category) {
			result = "bug";
		} else if (PellerenFeedbackCategory.FEATURE_REQUEST == category) {
			result = "feature";
		} else if (PellerenFeedbackCategory.FEEDBACK == category) {
			result = "feedback";
		}
		return result;
	}
}
