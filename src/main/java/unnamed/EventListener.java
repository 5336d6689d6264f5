package unnamed;

/**
 * Callback receiving a FormItem.
 */
public interface EventListener {
	void onEvent(FormItem item);

}
