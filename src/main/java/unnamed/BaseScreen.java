/*
 * Abstract Event subclass whose handleMessage override ignores every FormItem message it receives.
 */
package unnamed;

public abstract class BaseScreen extends Event {

    @Override
    protected void handleMessage(FormItem msg) {
    }

}
