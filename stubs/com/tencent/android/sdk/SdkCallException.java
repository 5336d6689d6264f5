/*
 * Stand-in for the platform SDK's failure report (com.tencent.android.sdk.SdkCallException), an
 * outside party's library that is not part of this project. Only the members the program calls.
 */
package com.tencent.android.sdk;

public class SdkCallException extends Exception {

	private final int internalErrorCode;

	public SdkCallException(String message, int internalErrorCode) {
		super(message);
		this.internalErrorCode = internalErrorCode;
	}

	public int getInternalErrorCode() {
		return internalErrorCode;
	}
}
