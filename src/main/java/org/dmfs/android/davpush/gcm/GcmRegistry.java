package org.dmfs.android.davpush.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dmfs.android.davpush.Checkable;

/**
 * The {@link GcmRegistry} provides access to the GCM registration string.
 * 
 * The caller of {@link #getInstance(Context)} needs to register at least once a sender id by calling {@link #addSenderId(String)}. The sender id can be
 * removed with {@link #removeSenderId(String)}.
 * 
 */
public class GcmRegistry implements Checkable
{
    /**
     * Our single instance of GcmRegistry.
     */
    private static GcmRegistry instance;

    private final Context context;
    private final SharedPreferences preferences;


    /**
     * Returns a preferences object used for storing the registration data.
     * 
     * @param context
     *            A {@link Context}.
     * 
     * @return The preferences object.
     */
    private static SharedPreferences getPreferences(Context context)
    {
        // One private file per package. For example, package a.b uses a.b_gcm_push_preferences.
        return context.getSharedPreferences(context.getPackageName() + "_gcm_push_preferences", Context.MODE_PRIVATE);
    }


    /**
     * Generate a new registration id and store it.
     * 
     * @param senderId
     *            The senderId for which we need the registrationId.
     * @return The new registration id. If an error occurred, this returns <code>null</code>.
     */
    private static String fetchRegistrationId(Context context, SharedPreferences preferences, String senderId)
    {
        try
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // register blocks on network I/O, so getRegistrationId must not be called on the main
            // thread.
            String gcmRegId = gcm.register(senderId);

            if (gcmRegId != null)
            {
                // we got a registration, store it
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("gcm_registration_id", gcmRegId);
                // The app version is stored with the id, so loadRegistrationId can discard the id
                // after an app update.
                edit.putInt("gcm_registration_id_app_version", getAppVersion(context));
                // commit writes synchronously, so the id is persisted before it is returned.
                edit.commit();
            }

            return gcmRegId;
        }
        catch (IOException e)
        {
            // Nothing is stored on failure, so the next getRegistrationId call tries again.
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Retrieve the app version from the {@link PackageManager}.
     * 
     * @param context
     *            A {@link Context}
     * @return The version code of the current app.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Falls back to 0 if the package can't be found.
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // should never happen, however...
            return 0;
        }
    }


    /**
     * Check for a registration id and if there isn't any start a request to the server.
     * 
     * @param preferences
     *            Our preferences.
     * @return The registration id. This is either a previously stored ID or the result of the request we perform to the server.
     */
    private static String loadRegistrationId(Context context, SharedPreferences preferences, String senderIds)
    {
        // When nothing is stored, -1 is read, which forces a fetch below.
        int registeredVersion = preferences.getInt("gcm_registration_id_app_version", -1);
        // After an app update the version no longer matches and a new id is requested, even if one
        // is stored.
        if (registeredVersion == getAppVersion(context))
        {
            String gcmRegId = preferences.getString("gcm_registration_id", null);
            if (gcmRegId != null)
            {
                // we have one
                return gcmRegId;
            }
        }

        // fetch a new registration id
        return fetchRegistrationId(context, preferences, senderIds);
    }


    /**
     * Convert a collection of sender id strings to a single comma separated string. Any of the given string must not be <code>null</code>.
     * 
     * @param senderIds
     *            Collection of sender id strings.
     * @return Single comma separated string of sender ids.
     */
    private static String joinSenderIds(List<String> senderIds)
    {
        // Sorts the given list in place. This makes the stored string independent of insertion
        // order: [b, a] is stored as "a,b".
        Collections.sort(senderIds);
        // Capacity assumes about 16 characters per id.
        final StringBuilder sb = new StringBuilder(senderIds.size() * 16);

        boolean first = true;
        for (String senderId : senderIds)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(',');
            }

            sb.append(senderId);
        }

        return sb.toString();
    }


    /**
     * Split a single comma separated list of sender id strings into multiple strings.
     * 
     * @param senderIds
     *            The list of sender id strings joined by comma.
     * @return A {@link List} of sender ids.
     */
    private static List<String> splitSenderIds(String senderIds)
    {
        // "".split(",") would yield [""], so empty input is handled here to avoid an empty sender
        // id.
        if (senderIds == null || senderIds.length() == 0)
        {
            return new ArrayList<String>(8);
        }

        // Sender ids must not contain commas, or they would be split apart when read back.
        String[] ids = senderIds.split(",");
        List<String> senderIdList = new ArrayList<String>(ids.length);
        for (String id : ids)
        {
            senderIdList.add(id);
        }
        return senderIdList;
    }


    /**
     * Returns the only instance of {@link GcmRegistry}.
     * 
     * @param context
     *            Used to initialize the single instance.
     * @return The only instance of {@link GcmRegistry}.
     */
    public static synchronized GcmRegistry getInstance(Context context)
    {
        // Lazy creation under the class lock. Only the first caller's context is kept; contexts
        // passed later are ignored.
        if (instance == null)
        {
            instance = new GcmRegistry(context);
        }
        return instance;
    }


    /**
     * Further instances can be created directly. They all read and write the same preferences
     * file.
     */
    public GcmRegistry(Context context)
    {
        this.context = context;
        preferences = getPreferences(context);
    }


    /**
     * The GCM library can't be used on devices with outdated or unsupported play services versions. Callers can use this method to check if it is available.
     * 
     * @return <code>true</code> if Play Services are available and GCM can be used.
     */
    @Override
    public boolean isEnabled()
    {
        // Only a status of 0 counts as available; any other result disables GCM.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;
    }


    /**
     * Register a new sender id. The respective registration id can be accessed via {@link #getRegistrationId()}.
     * 
     * @param senderId
     *            The sender id. This shouldn't be <code>null</code> or empty.
     * @return Returns <code>true</code> if the registration id was invalidated.
     */
    public boolean addSenderId(String senderId)
    {
        if (TextUtils.isEmpty(senderId))
        {
            return false;
        }

        String senderIds = preferences.getString("gcm_sender_ids", null);
        List<String> senderIdList = splitSenderIds(senderIds);
        // The id is appended even if present, so the list keeps one entry per add. For example,
        // adding "x" twice stores "x,x", which removeSenderId relies on.
        boolean add = !senderIdList.contains(senderId);

        senderIdList.add(senderId);
        String joinedSenderIds = joinSenderIds(senderIdList);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("gcm_sender_ids", joinedSenderIds);
        // Only a sender not seen before drops the stored registration id.
        if (add)
        {
            // invalidate registration id
            edit.remove("gcm_registration_id");
        }
        // apply writes asynchronously; commit blocks until the write is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            edit.apply();
        }
        else
        {
            edit.commit();
        }
        return add;
    }


    /**
     * Retrieve the GCM registration id for the registered sender ids. If there are multiple sender ids it will return the registration id for all sender ids
     * combined. If no registration id is stored, a new one is requested.
     * 
     * @return The registration id or <code>null</code>.
     */
    public String getRegistrationId()
    {
        String senderIds = preferences.getString("gcm_sender_ids", null);
        // With no sender ids, null is returned without contacting GCM.
        if (TextUtils.isEmpty(senderIds))
        {
            return null;
        }
        // The joined, sorted string (for example "a,b") is passed to GCM as the sender list.
        return loadRegistrationId(context, preferences, senderIds);
    }


    /**
     * Remove the given sender id. If no other entry of this sender id remains, the existing registration id is invalidated.
     * 
     * @param senderId
     *            The sender id to remove.
     * @return Returns <code>true</code> if the sender was removed and the registration id was invalidated.
     */
    public boolean removeSenderId(String senderId)
    {
        if (TextUtils.isEmpty(senderId))
        {
            return false;
        }

        String senderIds = preferences.getString("gcm_sender_ids", null);
        List<String> senderIdList = splitSenderIds(senderIds);
        // List.remove drops only the first occurrence. With "x,x", removing "x" leaves "x",
        // returns false and keeps the registration id.
        boolean invalidated = senderIdList.remove(senderId) && !senderIdList.contains(senderId);

        // An empty list joins to "", which getRegistrationId treats as having no senders.
        String joinedSenderIds = joinSenderIds(senderIdList);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("gcm_sender_ids", joinedSenderIds);
        if (invalidated)
        {
            edit.remove("gcm_registration_id");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            edit.apply();
        }
        else
        {
            edit.commit();
        }
        return invalidated;
    }
}
