/*
 * A plain mutable holder with two public fields and no checks.
 */
package unnamed;

/**
 * How a task stands: state 0 running, 1 failed or cancelled, 2 done; value is what it gave.
 */
public class TaskStatus {
	public int state;
	public int value;
}
