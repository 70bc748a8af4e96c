/*
 * Activity lifecycle callbacks put the floating ball on each activity as it resumes and take it
 * off as it pauses. Seven screen types are skipped in both callbacks. When any other activity
 * resumes, the ball is attached, and any bitmap held in FloatBallManager.lastScreenshot is
 * recycled and cleared. The remaining callbacks do nothing.
 */
package driver.sdklibrary.adapters;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import driver.sdklibrary.floatball.FloatBallManager;
import driver.sdklibrary.ui.personal.ContactAcitvity;
import driver.sdklibrary.ui.personal.NoticeDetailDialog;
import driver.sdklibrary.ui.personal.NoticeListDialog;
import driver.sdklibrary.ui.personal.PersonCenterAcitvity;
import driver.sdklibrary.ui.personal.RechargeRecordsActivity;
import driver.sdklibrary.ui.personal.SettingsActivity;
import driver.sdklibrary.ui.personal.UpgradeDialog;

/**
 * @class describe  监听Activity的生命周期，确保在合适的地方进行悬浮球默认显示和隐藏
 */

public class FloatBallLifecycle implements Application.ActivityLifecycleCallbacks {
    private String logTag = "ActivityLifecycle";
    /**
     * Passed to FloatBallManager.getInstance on each call.
     */
    private Application application;

    public FloatBallLifecycle(Application application) {
        this.application = application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

        Log.d(logTag, "onActivityResumed--------" + activity);
        // The activity being left has already removed the ball in onActivityPaused, so skipping
        // the attach here leaves these screens without it.
        if ((activity instanceof PersonCenterAcitvity)
                || (activity instanceof NoticeListDialog)
                || (activity instanceof NoticeDetailDialog)
                || (activity instanceof UpgradeDialog)
                || (activity instanceof RechargeRecordsActivity)
                || (activity instanceof SettingsActivity)
                || (activity instanceof ContactAcitvity)) {
            // 这些界面出现的时候，不显示浮动球

        } else {
            FloatBallManager.getInstance(application).attachToActivity(activity);
            // recycle frees the pixel memory, and the field is nulled so the freed bitmap is not
            // drawn or recycled again.
            if (FloatBallManager.lastScreenshot != null) {
                FloatBallManager.lastScreenshot.recycle();
                FloatBallManager.lastScreenshot = null;
            }

            Log.d(logTag, "onActivityResumed+++++++" + activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(logTag, "onActivityPaused--------" + activity);
        // Keep this type list the same as the one in onActivityResumed so both callbacks treat the
        // same screens alike.
        if ((activity instanceof PersonCenterAcitvity)
                || (activity instanceof NoticeListDialog)
                || (activity instanceof NoticeDetailDialog)
                || (activity instanceof UpgradeDialog)
                || (activity instanceof RechargeRecordsActivity)
                || (activity instanceof SettingsActivity)
                || (activity instanceof ContactAcitvity)) {
            // 这些界面出现的时候，无视即可
        } else {
            // Paired with the attach on resume, so the ball leaves each ordinary activity as it
            // goes out of the foreground.
            FloatBallManager.getInstance(application).removeFloatBall();
            Log.d(logTag, "onActivityPaused+++++++" + activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
