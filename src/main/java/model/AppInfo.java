package model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * An installed app as the listeners and screens show it: its package and its label.
 */
public class AppInfo {
    private final String packageName;
    private final String label;

    public AppInfo(ApplicationInfo applicationInfo, PackageManager packageManager) {
        packageName = applicationInfo.packageName;
        // The label is loaded once, here. loadLabel falls back to the package name when the app
        // has no label.
        label = applicationInfo.loadLabel(packageManager).toString();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }
}
