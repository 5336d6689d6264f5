/*
 * Bridges the Android activity to a midlet-style lifecycle. The activity and view host are stored
 * statically before the subclass is built, and each construction records itself as the shared
 * instance. Lifecycle calls map to abstract hooks: init runs initEngine, startGame and resume run
 * onResume, pause runs onPause, and destroy runs onFlagChanged. post and getHandler go through the
 * stored view host, so setViewHost has to run first.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * The midlet base over the Android activity: MainActivity hands it the activity and the view
 * host before creating the midlet, then drives it through init, startGame, resume, pause and
 * destroy, which call the hooks the midlet implements.
 */
public abstract class Display {
	private static Activity activity;
	private static ViewHost host;
	private static Display instance;

	protected Display() {
		// Every new subclass replaces the shared instance, so static callers always reach the
		// newest one.
		instance = this;
	}

	public static void setActivity(Activity a) {
		activity = a;
	}

	public static void setViewHost(ViewHost h) {
		host = h;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static ViewHost getHost() {
		return host;
	}

	public static Context getContext() {
		return activity;
	}

	/** The midlet last created. */
	public static Display getInstance() {
		return instance;
	}

	/** Creates the engine; runs on the startup thread. */
	public void init() {
		initEngine();
	}

	/** Shows the game the first time. */
	public void startGame() throws Exception {
		// The first show and every later resume run the same onResume hook.
		onResume();
	}

	public void resume() {
		onResume();
	}

	public void pause() {
		onPause();
	}

	public void destroy(boolean unconditional) {
		onFlagChanged(unconditional);
	}

	/** Ends the program once the midlet has let go of its engine. */
	public void exitApp() {
		// This only finishes the activity; any engine teardown has to be done before calling it.
		activity.finish();
	}

	/** Runs the task on the UI thread, waiting until it has run. */
	public void post(Runnable task) {
		host.post(task);
	}

	public Handler getHandler() {
		return host.getHandler();
	}

	/** Messages sent to the activity's handler arrive here. */
	public void handleMessage(Message msg) {
	}

	protected abstract void onResume();

	protected abstract void onPause();

	/** Called on destroy with the unconditional flag. */
	protected abstract void onFlagChanged(boolean unconditional);

	public abstract void initEngine();

	/** Text size in pixels for the default font. */
	public abstract float getTextSize();
}
