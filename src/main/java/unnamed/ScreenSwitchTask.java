/*
 * Runnable that switches screens. It detaches and disposes the old screen, then initializes the
 * new one with the owner's display, attaches it, sets its view as the activity content and gives
 * that view focus. Either screen may be null, and without a new view the activity content is left
 * unchanged.
 */
package unnamed;

import android.view.View;

class ScreenSwitchTask
    implements Runnable
{

    ScreenSwitchTask(DisplayManager canvaslayer, Event screenobject, Event screenobject1)
    {
        owner = canvaslayer;
        oldScreen = screenobject;
        newScreen = screenobject1;
    }

    @Override
    public void run()
    {
        View view = null;
        if(oldScreen != null)
        {
            oldScreen.setOwner(null);
            oldScreen.dispose();
        }
        if(newScreen != null)
        {
            newScreen.initDisplay(owner.display);
            newScreen.setOwner(owner);
            view = newScreen.getView();
        }
        if(view != null)
            Display.getActivity().setContentView(view);
        if(view != null)
        {
            view.requestFocus();
            newScreen.focusFirst();
        }
    }

    final DisplayManager owner;
    private final Event oldScreen;
    private final Event newScreen;
}
