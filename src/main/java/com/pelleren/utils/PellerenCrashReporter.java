/*
 * A lazily created singleton that installs itself as the default uncaught-exception handler. init
 * stores the context and callback and saves the earlier default handler only on its first call;
 * later calls do nothing.
 */
package com.pelleren.utils;

import android.content.Context;

import com.pelleren.interfaces.PellerenCallback;

public class PellerenCrashReporter implements Thread.UncaughtExceptionHandler 
{

	static Context context;
	private Thread.UncaughtExceptionHandler exceptionHandler;
	static PellerenCrashReporter reporter;
	PellerenCallback errorCallback;
	public static PellerenCrashReporter getInstance()
	{
		if (reporter == null) {
			reporter = new PellerenCrashReporter();
		}
		return reporter;
	}
	
	public void init(Context context_,PellerenCallback callback)
	{
		if(exceptionHandler==null){
			context=context_;
			errorCallback = callback;
			exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		    Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) 
	{
		// The callback receives the earlier handler; this class never calls it itself.
		errorCallback.submitLogs(exceptionHandler, t, e);
	}
	
}
