/*
 * Checks whether a package runs in the foreground by scanning the running app processes that
 * ActivityManager reports, reached through the application context from UnityApplication.
 */
package com.ixtenix.unity.popup;

import android.app.ActivityManager;
import android.content.Context;

import com.ixtenix.unity.UnityApplication;

import java.util.Arrays;
import java.util.List;

public class ProcessUtils
{
    /**
     * Whether a running process of the given package is in the foreground, as ActivityManager
     * reports it.
     */
    public static boolean isHomePackageForegroundProcess(String packageName)
    {
        Context context = UnityApplication.getAppContext();
        // With no application context or no package name there is nothing to look up, so the
        // answer is false.
        if(context == null || packageName == null)
        {
            return false;
        }
        // getRunningAppProcesses may return null, which the check below handles.
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if(processes != null)
        {
            for(ActivityManager.RunningAppProcessInfo process : processes)
            {
                // A process matches when it is at foreground importance and either its process
                // name equals the package or the package is in its pkgList, so a process named
                // "com.a:remote" still matches "com.a" through pkgList.
                if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && (packageName.equals(process.processName) || (process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName))))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
