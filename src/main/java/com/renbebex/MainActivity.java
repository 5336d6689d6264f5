/*
 * Runs a MIDlet-style Display inside an Android activity. onCreate maps the screen onto static
 * MainCanvas fields, reads the bundled config and starts a login request. An onResume that finds
 * no Display shows a splash view and starts a startup thread; once setMidlet stores a Display, the
 * lifecycle calls pause, resume and destroy it. As ViewHost it resolves resource names against R
 * by reflection, inflates layouts and runs work on the UI thread, with callers from other threads
 * waiting on a shared lock. The back key goes to a button on the current screen instead of closing
 * the activity.
 */
package com.renbebex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.android.sdk.OpenApiSdk;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;

import unnamed.Camera;
import unnamed.Display;
import unnamed.DisplayManager;
import unnamed.Event;
import unnamed.LogOutputStream;
import unnamed.LoginHandler;
import unnamed.MainActivityHandler;
import unnamed.MainCanvas;
import unnamed.MenuButton;
import unnamed.StartupThread;
import unnamed.SyncRunnable;
import unnamed.Tools;
import unnamed.ViewHost;

public class MainActivity extends Activity implements ViewHost
{   
    /**
     * Set by onResume while no Display exists and shown as the content view; other classes can
     * read it through getSplashView.
     */
    private View splashView;
    
    /**
     * Captured in onCreate. Until then it is null, so post always takes the handler path.
     */
    private Thread uiThread;
    
    /**
     * Every SyncRunnable that post sends is delivered through this handler, and getHandler hands
     * the same instance out.
     */
    private final Handler handler = new Handler(new MainActivityHandler(this));
    
    /**
     * Null until setMidlet assigns it and again after onDestroy; onResume, onPause, onDestroy and
     * onKeyDown all branch on it.
     */
    private Display midlet;
    
    /**
     * Monitor that post waits on; getLock exposes this same object.
     */
    private Object lock = new Object();

    /**
     * Overwritten by each constructed activity, so it always refers to the most recent one;
     * loadConfig reads the package manager through it.
     */
    public static MainActivity instance;

    /**
     * Created once per activity instance; onResume starts it only while no Display exists and the
     * thread is not alive.
     */
    Thread midletThread = new StartupThread(this);

    public MainActivity()
    {
        instance = this;
    }
    
    public static MainActivity getInstance()
    {
    	return instance;
    }
    
    /**
     * Reads the Display class name from the classpath resource jad.properties and instantiates it
     * by its no-arg constructor. A missing file or a missing "midlet" key ends in a
     * RuntimeException, because Class.forName(null) throws and that is caught and wrapped.
     */
    private Display createMidlet()
    {
        Properties properties = new Properties();
        
        try
        {
            properties.load(this.getClass().getResourceAsStream(
                    "/jad.properties"));
        } catch (Exception ex)
        {
            throw new RuntimeException("error loading jad.properties", ex);
        }
        
        String midletClassName = properties.getProperty("midlet");
        Camera.setMidletClass(midletClassName);
        
        getClassLoader();
        
        // These static hooks are set before newInstance, so the Display constructor can already
        // use the activity and view host.
        Display.setActivity(this);
        Display.setViewHost(this);
        
        try
        {
            Class<?> midletClass = Class.forName(midletClassName);
            Display display = (Display) midletClass.newInstance();
            return display;
        } catch (Exception ex)
        {
            throw new RuntimeException("unable to load class "
                    + midletClassName, ex);
        }
    }
    
    @Override
    public int findResourceId(String name)
    {
        // A dotted name walks R's nested classes; for example "layout.splash" finds the nested
        // class ending in "$layout", then reads its static int field "splash". A one-part name
        // reads a field of R itself.
        String[] parts = name.split("\\.");
        Class<?> container = R.class;
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            if (i < parts.length - 1)
            {
                Class<?> nested = null;
                // The first declared class whose name ends with "$" plus the part wins.
                for (Class<?> clz : container.getDeclaredClasses())
                {
                    if (clz.getName().endsWith("$" + part))
                    {
                        nested = clz;
                        break;
                    }
                }
                if (nested == null)
                {
                    throw new RuntimeException("no class " + name + "(" + part
                            + ") in " + container.getName());
                }
                container = nested;
            } else
            {
                try
                {
                    Field field = container.getField(part);
                    return field.getInt(null);
                } catch (Exception e)
                {
                    throw new RuntimeException("no field " + part + " in "
                            + container.getName());
                }
            }
        }
        // Reached only when split yields no parts, as for "." or "..". Every non-empty part list
        // returns or throws inside the loop.
        throw new RuntimeException("no resource " + name);
    }

    @Override
    public View inflateView(int layoutId)
    {
        View view = getLayoutInflater().inflate(layoutId, null, false);
        return view;
    }
    
    @Override
    public void post(Runnable paramRunnable)
    {
        // On the UI thread the runnable runs at once, which also avoids waiting on a thread that
        // would have to run it.
        if (Thread.currentThread() == uiThread)
            paramRunnable.run();
        else
        {
            SyncRunnable syncRunnable = new SyncRunnable(this, paramRunnable);
            // The post happens while holding the lock, so any notify made under the same lock
            // cannot run until wait has released it.
            synchronized (lock)
            {
                handler.post(syncRunnable);
                try
                {
                    lock.wait();
                } catch (InterruptedException exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }
    
    @Override
    public Handler getHandler()
    {
        return handler;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tools.logDebug("activity onCreate!!!");
        // Window flags and requestWindowFeature must come before any content view; setContentView
        // happens later, in onResume.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        initScreenSize();
        loadConfig();
        // Sets the Dalvik heap's target utilization to 0.75 and its minimum size to 6 MiB.
        VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
        VMRuntime.getRuntime().setMinimumHeapSize(
                (long) (6 * 1024 * 1024));
        
        uiThread = Thread.currentThread();
        // From here on, System.out output goes to a LogOutputStream tagged "System.out".
        System.setOut(new PrintStream(new LogOutputStream("System.out")));
        
        requestLogin();
    }
    
    /**
     * 计算并保存手机分辨率大小信息
     */
    private void initScreenSize() {
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	MainCanvas.screenWidth = dm.widthPixels;
    	MainCanvas.screenHeight = dm.heightPixels;
    	Tools.logDebug("MainActivity SCREEN_WIDTH = " + MainCanvas.screenWidth);
    	Tools.logDebug("MainActivity SCREEN_HEIGHT = " + MainCanvas.screenHeight);
    	// Normalizes to landscape: width becomes the longer side and height the shorter. For
    	// example, a 480x800 portrait reading becomes 800x480.
    	int width = MainCanvas.screenWidth >= MainCanvas.screenHeight? MainCanvas.screenWidth:MainCanvas.screenHeight;
    	int height = MainCanvas.screenWidth <= MainCanvas.screenHeight? MainCanvas.screenWidth:MainCanvas.screenHeight;
    	Tools.logDebug("MainActivity width = " + width);
    	MainCanvas.screenWidth = width;
    	MainCanvas.screenHeight = height;
    	// Exactly 800x480 uses layout 0 without scaling. Any other 800-wide size is fitted by
    	// aspect ratio; for example, 800x600 (ratio 1.333) is nearest 3:2, giving a 960x640 base
    	// and scales of 0.833 and 0.9375.
    	if( MainCanvas.screenWidth == 800)
    	{
    		if ( MainCanvas.screenHeight == 480)
    			MainCanvas.layoutMode = 0;
    		else
    		{
    			setScaleInfoByRatio( width, height);
    		}
    	}
    	else if ( MainCanvas.screenWidth == 480)
    	{
    		if ( MainCanvas.screenHeight == 320)
    			MainCanvas.layoutMode = 1;
    		else
    		{
    			MainCanvas.layoutMode = 1;
    			setScaleInfo( width, height);
    		}
    	}
    	else
    	{
    		// Three exact sizes keep their real dimensions and are centred around an 800x480 area;
    		// for example, 854x480 gives offsetX 27 and offsetY 0, and 960x640 gives 80 and 80.
    		if(width > 800) {
    			if(width == 854 && height == 480){
    				MainCanvas.phaseByte = 0;
    				MainCanvas.isWideScreen = true;
    				MainCanvas.offsetX =  (MainCanvas.screenWidth-800)>>1;
    				MainCanvas.offsetY = (MainCanvas.screenHeight-480)>>1;
    			}else if(width == 960 && height == 540){
    				MainCanvas.phaseByte = 1;
    				MainCanvas.isWideScreen = true;
    				MainCanvas.offsetX =  (MainCanvas.screenWidth-800)>>1;
    				MainCanvas.offsetY = (MainCanvas.screenHeight-480)>>1;
    			}else if(width == 960 && height == 640){
    				MainCanvas.phaseByte = 2;
    				MainCanvas.isWideScreen = true;
    				MainCanvas.offsetX =  (MainCanvas.screenWidth-800)>>1;
    				MainCanvas.offsetY = (MainCanvas.screenHeight-480)>>1;
    			}else{
    				Tools.logDebug("width = " + width + ", height = " + height);
    				setScaleInfoByRatio( width, height);
    			}
    			
    			MainCanvas.layoutMode = 0;
    			Tools.logDebug("get screen , width = " + width + ", height = " + height);
    		} else {
    			// Every width below 800 except 480 is drawn on a 480x320 logical screen; for
    			// example, 640x360 scales by 1.333 and 1.125.
    			MainCanvas.layoutMode = 1;
    			setScaleInfo( width, height);
    		}
    	}
    }
    /**
     * Fixes the logical size at 480x320 and keeps the real size in cursorX/cursorY. For
     * example, 320x240 gives backgroundScaleX = 320/480 ≈ 0.667 and backgroundScaleY = 240/320 = 0.75.
     */
    private void setScaleInfo(int width, int height) 
    {
    	MainCanvas.screenWidth = 480;
		MainCanvas.screenHeight = 320;
		MainCanvas.cursorX = width;
		MainCanvas.cursorY = height;
		MainCanvas.useScaledBackground = true;
		MainCanvas.backgroundScaleX = (float)MainCanvas.cursorX / (float)MainCanvas.screenWidth;
		MainCanvas.backgroundScaleY = (float)MainCanvas.cursorY / (float)MainCanvas.screenHeight;
		Tools.logDebug("scale_x = " + MainCanvas.backgroundScaleX + ", MainCanvas.backgroundScaleY = " + MainCanvas.backgroundScaleY);
	}

    // picks the base layout whose aspect ratio is closest to the screen's, then scales to it
    private void setScaleInfoByRatio(int width, int height) 
    {
    	// Worked example: 1280x720 gives ratio 1.7778. That exactly matches 16:9, so the base
    	// becomes 960x540 with backgroundScaleX = 1280/960 ≈ 1.333 and offsets 80 and 30.
    	float ratio = (float)width / height;
    	// Distances from the ratio to four base layouts: 800x480 (5:3), 854x480, 960x540 (16:9)
    	// and 960x640 (3:2).
    	float diff5x3 = Math.abs(ratio - 1.6666666F);
    	float diff854x480 = Math.abs(ratio - 1.7791667F);
    	float diff16x9 = Math.abs(ratio - 1.7777778F);
    	float diff3x2 = Math.abs(ratio - 1.5F);
    	float min = Math.min(Math.min(diff5x3, diff854x480), Math.min(diff16x9, diff3x2));
    	// min equals one of the four distances, so at least one branch matches. Because of the
    	// 0.0001 tolerance, candidates are tested in this order and the first one that is close
    	// enough wins.
    	if (equals2(min, diff5x3)) {
    		MainCanvas.screenWidth = 800;
    		MainCanvas.screenHeight = 480;
    		MainCanvas.isWideScreen = false;
    	} else if (equals2(min, diff854x480)) {
    		MainCanvas.phaseByte = 0;
    		MainCanvas.screenWidth = 854;
    		MainCanvas.screenHeight = 480;
    		MainCanvas.isWideScreen = true;
    		MainCanvas.offsetX = (MainCanvas.screenWidth-800)>>1;
    		MainCanvas.offsetY = (MainCanvas.screenHeight-480)>>1;
    	} else if (equals2(min, diff16x9)) {
    		MainCanvas.phaseByte = 1;
    		MainCanvas.screenWidth = 960;
    		MainCanvas.screenHeight = 540;
    		MainCanvas.isWideScreen = true;
    		MainCanvas.offsetX = (MainCanvas.screenWidth-800)>>1;
    		MainCanvas.offsetY = (MainCanvas.screenHeight-480)>>1;
    	} else if (equals2(min, diff3x2)) {
    		MainCanvas.phaseByte = 2;
    		MainCanvas.screenWidth = 960;
    		MainCanvas.screenHeight = 640;
    		MainCanvas.isWideScreen = true;
    		MainCanvas.offsetX = (MainCanvas.screenWidth-800)>>1;
    		MainCanvas.offsetY = (MainCanvas.screenHeight-480)>>1;
    	}
		MainCanvas.cursorX = width;
		MainCanvas.cursorY = height;
		MainCanvas.useScaledBackground = true;
		MainCanvas.backgroundScaleX = (float)MainCanvas.cursorX / (float)MainCanvas.screenWidth;
		MainCanvas.backgroundScaleY = (float)MainCanvas.cursorY / (float)MainCanvas.screenHeight;
		Tools.logDebug("scale_x = " + MainCanvas.backgroundScaleX + ", MainCanvas.backgroundScaleY = " + MainCanvas.backgroundScaleY);
	}

	/**
	 * Float comparison with an absolute tolerance of 0.0001.
	 */
	private static boolean equals2(float a, float b){
    	return Math.abs( a - b ) <= 0.0001;
    }
    
    private void requestLogin() 
    {
    	OpenApiSdk.setmContext(this);
        // The LoginHandler wraps this activity and gets the SDK's login result; onDestroy
        // unregisters the SDK's result receiver.
        OpenApiSdk.getInstance().doRequestLogin(new LoginHandler(this), 1);
    }

    @Override
    protected void onResume()
    {
        Tools.logDebug("activity omResume!!!");
        // Forces landscape orientation on every resume, which matches the landscape sizes computed
        // in initScreenSize.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();
        
        if (midlet == null)
        {
            splashView = getLayoutInflater().inflate(R.layout.splash, null,
                    false);
            setContentView(splashView);
            
            Tools.logDebug("----- will create midlet!");
            
            // The isAlive check keeps a running startup thread from being started a second time
            // when the activity resumes during loading.
            if (!midletThread.isAlive())
            {
                midletThread.start();
            }
        } else
        {
            try
            {
                // A failure here becomes a RuntimeException without the original cause; only the
                // stack trace print keeps it.
                midlet.resume();
            } catch (Exception ex)
            {
                ex.printStackTrace();
                throw new RuntimeException("couldn't start MIDlet");
            }
        }
    }
    
    @Override
    protected void onPause()
    {
        try
        {
            if (midlet != null)
            {
                // The Display is paused before super.onPause. A failure is rethrown with its
                // cause.
                midlet.pause();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("unable to freeze app", ex);
        }
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
    	// Unregisters the SDK's result receiver before the Display is destroyed.
    	OpenApiSdk.getInstance().unregisterResultReceiver();
        try
        {
            if (midlet != null)
            {
                midlet.destroy(true);
                // Cleared so the Display cannot be used again after destroy.
                midlet = null;
            }
        } catch (Exception ex)
        {
            throw new RuntimeException("unable to destroy", ex);
        }
        
        super.onDestroy();
    }
    

    /**
     * Static accessors reach this activity's private fields and createMidlet from code outside the
     * class.
     */
    public static Display getMidlet(MainActivity midlet2)
    {
        return midlet2. midlet;
    }

    public static void setMidlet(MainActivity midlet2, Display midlet)
    {
        midlet2. midlet = midlet;
    }

    public static Object getLock(MainActivity dataBlock)
    {
        return dataBlock. lock;
    }

    public static Display loadMidlet(MainActivity dataBlock)
    {
        return dataBlock. createMidlet();
    }

    public static View getSplashView(MainActivity dataBlock)
    {
        return dataBlock. splashView;
    }
    
    /**
     * The two values are crossed over: getWidth returns the shorter side (the real cursorY when
     * scaled, otherwise the logical screenHeight), and getHeight returns the longer one.
     */
    @Override
    public int getWidth()
    {
        return MainCanvas.useScaledBackground ? MainCanvas.cursorY
                : MainCanvas.screenHeight;
    }
    
    @Override
    public int getHeight()
    {
        return MainCanvas.useScaledBackground ? MainCanvas.cursorX
                : MainCanvas.screenWidth;
    }

    /**
     * Left empty, so the default finish is never reached through this method; back handling lives
     * in onKeyDown.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// With no Display yet, the back key is consumed and nothing happens.
        	if ( midlet == null )
        		return true;
        	
        	// the back key triggers the current screen's button of kind 1, if any
        	Event screen = DisplayManager.getInstance(midlet).getCurrent();
            // Every item must be a MenuButton, or the cast throws. The first button with kind 1
            // gets the event.
            for (Object item : screen.getButtons())
            {
                MenuButton button = (MenuButton) item;
                if (button.getKind() == 1)
                {
                    screen.getController().onSkillEvent(button, screen);
                    return true;
                }
            }
        }
        
        // Reached for other keys, and for back when the screen has no kind-1 button.
        return super.onKeyDown(keyCode, event);
    }
    
    void loadConfig()
    {
    	// Reads key/value settings from the common asset modao.txt. Only an IOException is caught:
    	// a missing or non-numeric ip_index, ad_code or res_type makes Integer.valueOf throw, and
    	// that exception leaves onCreate.
    	InputStream is = Tools.openCommonAsset("/modao.txt");
    	
    	Properties p = new Properties();
        try
        {
            p.load(is);
            MainCanvas.serverNames = new String[2];
            MainCanvas.serverNames[0] = p.getProperty("w_ip");
            MainCanvas.serverNames[1] = p.getProperty("n_ip");
            // byteValue keeps only the low 8 bits, so a value of 300 becomes 44.
            MainCanvas.accountType = Integer.valueOf( p.getProperty( "ip_index" ) ).byteValue();
            MainCanvas.channelId = Integer.valueOf( p.getProperty( "ad_code" ) ).byteValue();
            
            MainCanvas.accountEnabled = MainCanvas.channelId == 62;            
            MainCanvas.isQQHall = MainCanvas.channelId == 49 || MainCanvas.channelId == 48;
            MainCanvas.isQQHallLogo = MainCanvas.channelId == 48;
            MainCanvas.IS_AS_PAD_ALREADY = MainCanvas.channelId == 61;
            // A missing "debug" key yields false.
            Tools.debugEnabled = Boolean.valueOf(p.getProperty("debug"));
            Tools.variantFlag = Integer.valueOf( p.getProperty( "res_type" ) ).byteValue();
            // Keeps the current updateUrl when the key is absent.
            util.MainMidlet.updateUrl = p.getProperty("update_url", util.MainMidlet.updateUrl);
            
            PackageManager pm = MainActivity.getInstance().getPackageManager();
    		String appVersion = "1.0";
    		try {
    			// Falls back to "1.0" when the package is not found.
    			appVersion = pm.getPackageInfo(MainActivity.getInstance().getPackageName(), 0).versionName;
    			Tools.logDebug("MainActivity , read appVersion =  " + appVersion);
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    		
    		MainCanvas.clientVersion = appVersion;
    		
    		// Version times 100, truncated: "1.0" gives "100" and "1.25" gives "125". A
    		// versionName that is not a plain float, such as "1.2.3", throws
    		// NumberFormatException. A "version" property replaces this key.
    		String versionKey = new StringBuilder().append("" + (int)( 100 * Float.valueOf(MainCanvas.clientVersion) )).toString();
    		versionKey = p.getProperty("version", versionKey );
    		
    		// Appended, so calling loadConfig again extends channelCode rather than replacing it.
    		MainCanvas.channelCode += versionKey;
    		Tools.logDebug("MainCanvas.channelCode= " + MainCanvas.channelCode);
    		//通过Build类获取相应的字段.字符串
    		String phoneInfo = Build.MANUFACTURER.toUpperCase();
    		phoneInfo += "-" + Build.MODEL.toUpperCase();
    		
    		// Stores the upper-cased "MANUFACTURER-MODEL" string, for example "ACME-X1".
    		MainCanvas.lastMessage2 = phoneInfo;
    		
    		// This longer device description is only logged.
    		phoneInfo = "Product: " + Build.PRODUCT;
    		phoneInfo += "\n, CPU_ABI: " + Build.CPU_ABI;
    		phoneInfo += "\n, TAGS: " + Build.TAGS;
    		phoneInfo += "\n, VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE;
    		phoneInfo += "\n, MODEL: " + Build.MODEL;
    		phoneInfo += "\n, SDK: " + Build.VERSION.SDK;
    		phoneInfo += "\n, VERSION.RELEASE: " + Build.VERSION.RELEASE;
    		phoneInfo += "\n, DEVICE: " + Build.DEVICE;
    		phoneInfo += "\n, DISPLAY: " + Build.DISPLAY;
    		phoneInfo += "\n, BRAND: " + Build.BRAND;
    		phoneInfo += "\n, BOARD: " + Build.BOARD;
    		phoneInfo += "\n, FINGERPRINT: " + Build.FINGERPRINT;
    		phoneInfo += "\n, ID: " + Build.ID;
    		phoneInfo += "\n, MANUFACTURER: " + Build.MANUFACTURER;
    		phoneInfo += "\n, USER: " + Build.USER;
    		
    		Tools.logDebug("phoneInfo : " + phoneInfo);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
