/*
 * Wraps a Context's PackageManager and permission checks for questions about installed packages
 * and about the process calling in through Binder. isCallerInstantApp and checkPackageForUid
 * identify the Binder caller: the first through InstantAppDetector for this process's own uid, the
 * second through AppOpsManager or, when BuildCompat.isAtLeastKitKat is false, the uid's package
 * list.
 */
package app.pkg;


import app.platform.BuildCompat;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.util.Pair;

public class PackageHelper
{
    protected final Context context;

    public PackageHelper(Context context)
    {
        this.context = context;
    }

    public int checkPackagePermission(String permission, String packageName)
    {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    public int checkCallerPermission(String permission)
    {
        return context.checkCallingOrSelfPermission(permission);
    }

    public boolean isCallerInstantApp()
    {
        // Outside a Binder call getCallingUid returns this process's uid, so local calls take this
        // cached path too.
        if (Binder.getCallingUid() == android.os.Process.myUid())
            return InstantAppDetector.isInstantApp(context);

        if (BuildCompat.isAtLeastO())
        {
            final String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());

            if (packageName != null)
                return context.getPackageManager().isInstantApp(packageName);
        }

        // Callers from other uids count as not instant when the platform check is unavailable or
        // the uid has no name.
        return false;
    }

    public CharSequence getAppLabel(String packageName)
            throws PackageManager.NameNotFoundException
    {
        // Throws NameNotFoundException when no package of that name is installed.
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
        return context.getPackageManager().getApplicationLabel(info);
    }

    public Pair<CharSequence, Drawable> getAppLabelAndIcon(String packageName)
            throws PackageManager.NameNotFoundException
    {
        // One lookup serves both the label and the icon.
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);

        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        Drawable icon = context.getPackageManager().getApplicationIcon(info);

        return Pair.create(label, icon);
    }

    public ApplicationInfo getAppInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public final boolean checkPackageForUid(final int uid, final String packageName)
    {
        if (BuildCompat.isAtLeastKitKat())
        {
            try
            {
                final AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

                // A missing AppOpsManager raises NullPointerException, which the SecurityException
                // handler does not catch, so it reaches the caller.
                if (appOpsMgr == null)
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");

                // checkPackage throws SecurityException when the package does not belong to the
                // uid, which maps to false.
                appOpsMgr.checkPackage(uid, packageName);
                return true;
            }
            catch (final SecurityException e)
            {
                return false;
            }
        }

        final String[] packageNames = context.getPackageManager().getPackagesForUid(uid);

        // The fallback needs an exact name match among the uid's packages; a null name or an
        // unknown uid gives false.
        if (packageName == null || packageNames == null)
            return false;

        for (int i = 0; i < packageNames.length; i++)
        {
            if (packageName.equals(packageNames[i]))
                return true;
        }

        return false;
    }
}
