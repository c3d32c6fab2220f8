/*
 * Holds a static, ordered list of two Kotlin Pair values, each with a package name first and an
 * activity class name second, built once when the class loads.
 */
package app.ui;

import kotlin.collections.ArraysKt;
import kotlin.Pair;

import java.util.List;

public abstract class StartupAppList {
    // Huawei system manager screens for the app's auto-start setting
    public static final List STARTUP_APPS;

    static {
        STARTUP_APPS = ArraysKt.toList(new Pair[]{new Pair("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), new Pair("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")});
    }
}
