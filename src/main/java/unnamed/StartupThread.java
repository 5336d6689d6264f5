/*
 * Polls every 500 ms until the activity's splash view has a nonzero width, then loads the midlet,
 * stores it on the activity, initializes it and starts the game. Exceptions from startGame are
 * printed, not rethrown.
 */
package unnamed;

import com.renbebex.MainActivity;

public class StartupThread extends Thread {
     final MainActivity activity;
    public StartupThread(MainActivity activity) {
        super();
      this.activity =activity;
    }

    

    @Override
    public void run() {
         while(MainActivity.getSplashView(activity).getWidth()==0){
              try {
                     Thread.sleep(500);
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
         }
        Display midlet = MainActivity.loadMidlet(activity);
        MainActivity.setMidlet(activity, midlet);
        midlet.init();
        try {
            midlet.startGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
