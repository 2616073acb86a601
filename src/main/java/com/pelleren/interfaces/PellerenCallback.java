/*
 * Receives an uncaught exception together with the previous default handler.
 */
package com.pelleren.interfaces;

public interface PellerenCallback {	
	
	public void submitLogs( Thread.UncaughtExceptionHandler exceptionHandler, Thread t, Throwable e);

}
