/*
 * Runnable that calls step and then refresh on its Event each run.
 */
package unnamed;

/** 运行时依次调用所属对象的两个处理方法。 */
class OwnerTask implements Runnable {

	/** 所属对象 */
	final Event owner;

	OwnerTask(Event owner) {
		this.owner = owner;
	}

	/**
	 * 依次调用所属对象的处理方法。
	 */
	@Override
	public void run() {
		owner.step();
		this.owner.refresh();
	}
}
