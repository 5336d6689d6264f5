/*
 * Handler callback that passes each Message to the activity's midlet, logging it instead when none
 * is loaded; returning false lets the Handler run its own handleMessage too.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.renbebex.MainActivity;

public class MainActivityHandler implements Handler.Callback{
    final MainActivity activity;
    
    public MainActivityHandler(MainActivity activity){
         this.activity =activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
          Tools.logDebug("main activity ---- will call back  " );
          if(MainActivity.getMidlet(activity)!=null){
              MainActivity.getMidlet(activity).handleMessage(msg);
          }else{
               Tools.logDebug("midlet is null , "+ msg );
          }
          return false;
    }
}
