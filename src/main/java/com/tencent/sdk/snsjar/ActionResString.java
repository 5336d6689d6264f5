/*
 * Loads the sdktosnscore native library when the class initializes and caches three strings it
 * returns: the intent action and package that Sdk2OpenSns addresses its requests to, and the
 * format used to build the per-app result action.
 */
package com.tencent.sdk.snsjar;

public class ActionResString {
	static {
		System.loadLibrary("sdktosnscore");
	}

	private static ActionResString instance = null;

	private String openSnsCore_filter_action_name;
	private String openSnsCore_package_name;
	private String opensnsJar_filter_action_format;

	/**
	 * Fills all three values once, on the first call; later calls return the cached strings
	 * without calling native code again.
	 */
	public static ActionResString getInstance() {
		if (instance == null) {
			instance = new ActionResString();
			instance.openSnsCore_filter_action_name = instance
					.getSnsCoreIntenFilterActionNameFromJNI();
			instance.openSnsCore_package_name = instance
					.getSnsCorePackageNameFromJNI();
			instance.opensnsJar_filter_action_format = instance
					.getMiddleLayerIntentFilterActionNameFormatFromJNI();
		}
		return instance;
	}

	public String getOpenSnsCoreIntentFilterName() {
		return openSnsCore_filter_action_name;
	}

	public String getOpenSnsCorePackageName() {
		return openSnsCore_package_name;
	}

	public String getOpenSnsJarIntentFilterFormat() {
		return opensnsJar_filter_action_format;
	}

	private native String getSnsCoreIntenFilterActionNameFromJNI();

	private native String getSnsCorePackageNameFromJNI();

	private native String getMiddleLayerIntentFilterActionNameFormatFromJNI();
}
