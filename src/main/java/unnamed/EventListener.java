package unnamed;

/**
 * Callback receiving an ItemFactory.
 */
public interface EventListener {
	void onEvent(ItemFactory item);

}
