/*
 * Application subclass that installs MultiDex when its base context is attached, then on create
 * initialises the SDK manager and sets its language to 1.
 */
package driver.sdklibrary;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import driver.sdklibrary.sdkmanager.SDKManager;
import driver.sdklibrary.util.EmptyLogger;

/**
 * @Description: 请在AndroidManifest.xml中增加name字段
 */

public class MyApp  extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        SDKManager.getInstance().init(this);
        SDKManager.getInstance().setLanguage(this, 1);
        EmptyLogger.logMessage("MyApp onCreate");
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so classes in secondary dex files can load by the time the
        // SDK starts.
        MultiDex.install(this);
        EmptyLogger.logMessage("MyApp attachBaseContext");
    }
}
