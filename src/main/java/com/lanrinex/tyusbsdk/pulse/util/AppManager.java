/*
 * Keeps one process-wide stack of activities that BaseActivity pushes and pops over their
 * lifecycles. currentActivity reads the top of that stack, and finishAllActivity closes every
 * screen at once. All callers share the single INSTANCE, so this stack is the one record of which
 * screens are alive.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The stack of open screens. BaseActivity adds each activity in onCreate and removes it in
 * onDestroy, so the top is the screen most recently opened.
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();

    private final Stack<Activity> activityStack = new Stack<>();

    public static AppManager getAppManager() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The screen most recently opened, or null when none is open.
     */
    public Activity currentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * Finishes every tracked screen and empties the stack.
     */
    public void finishAllActivity() {
        // Iterates a copy, so a removeActivity reached while screens are finishing cannot disturb
        // the loop; screens already finishing are not finished again.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
