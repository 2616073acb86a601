/*
 * An error carrying a message, an optional type string and a numeric code. When a constructor
 * omits them, the code stays 0 and the type stays null.
 */
package com.pelleren.utils;

public class PellerenError extends Throwable {
	
	private static final long serialVersionUID = 1L;
	private String mErrorType;
	private int mErrorCode=0;

	public PellerenError(String message) {
		super(message);
	}
	
	public PellerenError(String message,String errorType, int errorCode) {
		super(message);
		this.mErrorType = errorType;
		this.mErrorCode = errorCode;
	}
	
	public PellerenError(String message,int errorCode) {
		super(message);
		this.mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorType() {
		return mErrorType;
	}
}
