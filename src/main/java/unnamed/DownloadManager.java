/*
 * Hands out singleton-managed download tasks for missing resources. Each task is bound to a free
 * MainCanvas.resourceSlots entry, and that entry's receiver sets the task's TaskStatus to state 2
 * with the received length. fetch appends the prefixed name to pendingResources. getStatus is
 * polled by callers and is where the 10-second timeout takes effect. Three parallel 40-entry
 * arrays hold each task's status, name and start time by slot id.
 */
package unnamed;

import java.util.Vector;

/**
 * Resources that the client lacks, asked for over the game connection (149, "res/n5800" and the
 * path). Each task waits in MainCanvas.resourceSlots for its bytes, which onResourceReceived
 * stores and writes to it; its id is its slot. A task with no answer in 10 s has failed, and its
 * resource is not asked for again.
 */
public class DownloadManager {
	private static DownloadManager instance;
	private final TaskStatus[] tasks = new TaskStatus[40];
	private final String[] names = new String[40];
	private final long[] startTimes = new long[40];
	private final Vector failed = new Vector();

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/** Gives the new task's id, or -1 when the resource failed before or every slot is taken. */
	public int fetch(final String path) {
		MainCanvas canvas = MainCanvas.getInstance();
		// A path that timed out once is refused at once, so a missing resource costs the 10 s wait
		// only once.
		if (failed.contains(path)) {
			return -1;
		}
		// Takes the same lock as getStatus, so claiming a slot and timing one out never
		// interleave.
		synchronized (RmsStore.buffer) {
			for (int i = 0; i < canvas.resourceSlots.length; i++) {
				if (canvas.resourceSlots[i] == null) {
					final TaskStatus status = new TaskStatus();
					canvas.resourceSlots[i] = new ResourceReceiver() {
						public void write(byte[] data, int offset, int length) {
							status.value = length;
							status.state = 2;
						}

						public String getName() {
							return path;
						}
					};
					canvas.pendingCount++;
					tasks[i] = status;
					names[i] = "res/n5800" + path;
					startTimes[i] = System.currentTimeMillis();
					canvas.pendingResources.addElement(names[i]);
					// Only the head of the queue is requested; later names wait until the head is
					// removed from the queue.
					if (canvas.pendingResources.size() == 1) {
						canvas.requestResource(names[i]);
					}
					return i;
				}
			}
		}
		return -1;
	}

	public TaskStatus getStatus(int id) {
		MainCanvas canvas = MainCanvas.getInstance();
		synchronized (RmsStore.buffer) {
			// Example: a task started at t=0 and still in state 0 at t=10001 is marked failed
			// (state 1). Its slot is freed, its name leaves the queue and the new head is
			// requested.
			if (tasks[id].state == 0 && System.currentTimeMillis() - startTimes[id] > 10000) {
				tasks[id].state = 1;
				failed.addElement(canvas.resourceSlots[id].getName());
				canvas.resourceSlots[id] = null;
				canvas.pendingCount--;
				canvas.pendingResources.removeElement(names[id]);
				if (canvas.pendingResources.size() >= 1) {
					canvas.requestResource((String) canvas.pendingResources.elementAt(0));
				}
			}
		}
		return tasks[id];
	}
}
