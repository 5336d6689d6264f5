/*
 * Declares one callback that receives a menu button and an event.
 */
package unnamed;

public interface SkillEventListener {
    void onSkillEvent(MenuButton button, Event event);
}
