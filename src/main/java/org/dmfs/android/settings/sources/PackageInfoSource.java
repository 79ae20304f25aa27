package org.dmfs.android.settings.sources;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import settings.framework.core.api.SettingsSource;

/**
 * A source of information about the own package, based on its {@link PackageInfo}.
 * <p>
 * Supported keys are:
 * </p>
 * <table>
 *
 *
 * <tr>
 * <td>{@code version}</td>
 * <td>versionName</td>
 * </tr>
 * <tr>
 * <td>{@code package}</td>
 * <td>package</td>
 * </tr>
 * <tr>
 * <td>{@code version_code}</td>
 * <td>versionCode</td>
 * </tr>
 * <tr>
 * <td>{@code title}</td>
 * <td>title of the application</td>
 * </tr>
 * </table>
 */
public final class PackageInfoSource implements SettingsSource
{
    private final Context context;


    public PackageInfoSource(Context context)
    {
        this.context = context;
    }


    @Override
    public Object get(String pKey)
    {
        final PackageManager pm = context.getPackageManager();
        final String pkg = context.getPackageName();
        try
        {
            // Flags 0 fetch only the basic fields, which already include versionName and
            // versionCode.
            PackageInfo info = pm.getPackageInfo(pkg, 0);
            // pKey must be non-null, because a switch on a null string throws
            // NullPointerException.
            switch (pKey)
            {
                case "title":
                    CharSequence label = pm.getApplicationLabel(context.getApplicationInfo());
                    // Falls back to the package name when the label is null, so "title" always
                    // yields a value.
                    return (label != null) ? label.toString() : pkg;

                case "version":
                    return info.versionName;

                case "version_code":
                    return info.versionCode;

                case "package":
                    return context.getPackageName();

            }
            // An unknown key yields null instead of an exception.
            return null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The package looked up is the running one, so this case is treated as impossible and
            // is not declared to callers.
            throw new RuntimeException("Own package not found!? o_O");
        }
    }


    @Override
    public boolean isEmpty()
    {
        return false;
    }
}
