package com.pelleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelleren.stubs.ReportServer;
import com.pelleren.utils.PellerenUtils;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PellerenSDKTest {

	static final String KEY = "app-key-1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Context context;
	ReportServer server;
	Thread.UncaughtExceptionHandler handlerBefore;

	@Before
	public void setUp() throws Exception {
		handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
		context = RuntimeEnvironment.getApplication();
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
		Field reporter = Class.forName("com.pelleren.utils.PellerenCrashReporter").getDeclaredField("reporter");
		reporter.setAccessible(true);
		reporter.set(null, null);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	/** Waits until the SDK's background tasks, which run one after another, are done. */
	static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	PellerenSDK start(String key) throws Exception {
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
		assertEquals(32, details.getString("uuid").length());
		assertEquals(PellerenUtils.readPreference(context, "uuid"), details.getString("uuid"));
		assertEquals("developer-1", details.getString("devuuid"));
		assertTrue(details.getJSONObject("device_state").has("device_info"));

		forget();
		start(KEY);
		assertEquals(1, server.stored("init").size());

		forget();
		PellerenUtils.clearPreference(context, "version_code");
		PellerenSDK refused = start("wrong-key");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		refused.openFeedbackDialog(activity);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
