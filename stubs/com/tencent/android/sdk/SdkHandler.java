/*
 * Stand-in for the platform SDK's result callback (com.tencent.android.sdk.SdkHandler), an outside
 * party's library that is not part of this project. Only the members the program calls.
 */
package com.tencent.android.sdk;

public interface SdkHandler {

	void onSuccess(String data, int code);

	void onFailure(SdkCallException e);
}
