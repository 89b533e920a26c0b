/*
 * Tracks whether the app is in the foreground by counting started activities through lifecycle
 * callbacks registered at application start. Starts and stops of listed activities are ignored.
 * The first counted start marks a return to the foreground, later ones mark plain foreground, and
 * falling back to zero marks background. The result sits in the public foregroundState field for
 * other code to read.
 */
package com.norronia.mdm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class BaseApplication extends Application {
    /**
     * Upper-case simple class names separated by bars. A class is excluded when its upper-cased
     * simple name occurs anywhere in this string; for example, MainActivity gives MAINACTIVITY,
     * found at index 0.
     */
    private String excludedActivities = "MAINACTIVITY|LOGINACTIVITY|";


    static class DebugLog{
        static public void log(String label, String info){
            // Logs at info level with the tag "[mDirect|label]" and the message wrapped as
            // ":[info]".
            Log.i("[mDirect|" + label + "]", ":[" + info + "]");
        }
    }

    
    
    
    /**
     * Non-static inner class, so it reads the outer exclusion list and writes the outer
     * foregroundState.
     */
    public class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        private int startedCount = 0;
        @Override public void onActivityResumed(Activity activity) {
            DebugLog.log("ActivityLifecycleCallbacks", "onActivityResumed ("+ startedCount+ ") > " + activity.getClass().getSimpleName());
        }

        @Override public void onActivityPaused(Activity activity){
            DebugLog.log("ActivityLifecycleCallbacks", "onActivityPaused> " + activity.getClass().getSimpleName());
        }
        @Override public void onActivityStarted (Activity activity) { 
            DebugLog.log("ActivityLifecycleCallbacks", "onActivityStarted> " + activity.getClass().getSimpleName());


            // This exclusion test must match the one in onActivityStopped, or the count drifts.
            if (excludedActivities.indexOf(activity.getClass().getSimpleName().toUpperCase()) > -1) {
                return;
            }
            // Example: A starts (count 1, RETURNED_TO_FOREGROUND); B starts before A stops (2,
            // FOREGROUND); A stops (1, unchanged); B stops (0, BACKGROUND).
            startedCount++;
            if (startedCount == 1) {
                foregroundState = ForegroundState.RETURNED_TO_FOREGROUND;
            } else if (startedCount > 1) {
                foregroundState = ForegroundState.FOREGROUND;
            }
        }
        @Override public void onActivityStopped   (Activity activity) {
            DebugLog.log("ActivityLifecycleCallbacks", "onActivityStopped> " + activity.getClass().getSimpleName());
            if (excludedActivities.indexOf(activity.getClass().getSimpleName().toUpperCase()) > -1) {
                return;
            }
            --startedCount;
            if (startedCount == 0) {
                foregroundState = ForegroundState.BACKGROUND;
            }
        }

        @Override public void onActivityCreated (Activity activity, Bundle savedInstanceState) {
            DebugLog.log("ActivityLifecycleCallbacks", "onActivityCreated> " + activity.getClass().getSimpleName());
        }
        @Override public void onActivityDestroyed(Activity activity){        
        }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState){
        }
    }

    enum ForegroundState { RETURNED_TO_FOREGROUND, FOREGROUND, BACKGROUND }
    /**
     * Null until the first counted activity start.
     */
    public ForegroundState foregroundState;

    @Override public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

    }
}
