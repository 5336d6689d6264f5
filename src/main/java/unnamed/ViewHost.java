/*
 * Host surface the game needs: resource lookup, view inflation, task posting, Handler access and
 * dimensions.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

public interface ViewHost {
    int findResourceId(String tag);
    <T extends View> T findViewById(int id);
    View inflateView(int layoutId);
    void post(Runnable task);
    Handler getHandler();
    int getWidth();
    int getHeight();
}
