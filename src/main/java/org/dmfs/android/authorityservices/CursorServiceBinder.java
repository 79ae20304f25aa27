package org.dmfs.android.authorityservices;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import org.dmfs.android.authorityservices.settings.SyncProperties;
import org.dmfs.android.fields.Field;
import org.dmfs.xml.Encoding;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract {@link Binder} that transparently manages the data handling of a {@code Cursor}. This abstract class is for internal use only.
 */
public abstract class CursorServiceBinder extends Binder implements Loader.OnLoadCompleteListener<Cursor>, SyncServiceBinder
{

	/**
	 * A reference to the parent {@link Service}.
	 */
	protected final WeakReference<Service> serviceRef;

	/**
	 * The {@link Uri} to query the entity.
	 */
	protected Uri baseUri;

	/**
	 * The {@link SyncListener} to notify about the result of the query.
	 */
	private SyncListener listener;

	/**
	 * Loader to query the data.
	 */
	private CursorLoader loader;

	/**
	 * Values that have been loaded from the database.
	 */
	private Map<Encoding<?>, Object> loadedValues = new HashMap<Encoding<?>, Object>(16);

	/**
	 * Pending values that have been set but not yet written to the database.
	 */
	private Map<Encoding<?>, Object> pendingValues = new HashMap<Encoding<?>, Object>(16);

	/**
	 * Whether the data is currently in memory.
	 */
	private boolean dataLoaded = false;

	/**
	 * Create a {@link CursorServiceBinder} for the given {@link Service} and the given {@link Uri}.
	 *
	 * @param service
	 *            The {@link Service} the binder is connected to.
	 * @param uri
	 *            The target {@link Uri} to query the entity.
	 */
	public CursorServiceBinder(Service service, Uri uri)
	{
		// Both arguments are required; nothing here can work without a service or a uri.
		if (service == null)
		{
			throw new IllegalArgumentException("The given service must not be null.");
		}
		if (uri == null)
		{
			throw new IllegalArgumentException("The given uri must not be null.");
		}

		// Held weakly so that a binder still referenced elsewhere does not keep a destroyed
		// service alive.
		serviceRef = new WeakReference<Service>(service);

		baseUri = uri;
	}

	/**
	 * Returns the {@link Drawable} that can be used as the icon for the authority. This icon will be displayed to the user for multi-account synchronization.
	 *
	 * @param context
	 *            A valid {@link Context} to load the resource from.
	 *
	 * @return The icon or <code>null</code> if there's no specific icon.
	 */
	@Override
	public Drawable getIcon(final Context context)
	{
		return null;
	};

	@Override
	public final <V> V getValue(Encoding<V> encoding)
	{
		// Reads before the first successful load throw, because loadedValues would still be empty.
		if (!dataLoaded)
		{
			throw new IllegalStateException("Data is not loaded yet. Register an OnContentLoadedListener to the service to get informed about it.");
		}

		// A pending edit shadows the loaded value until reset() writes it.
		Map<Encoding<?>, Object> values = pendingValues.containsKey(encoding) ? pendingValues : loadedValues;

		@SuppressWarnings("unchecked")
		// the value always has the correct class, otherwise we have a bug in the mapping
		V value = (V) values.get(encoding);

		return value;
	}

	@Override
	public boolean hasValue(Encoding<?> encoding)
	{
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <V> V setValue(Encoding<V> encoding, V value)
	{
		if (!dataLoaded)
		{
			throw new IllegalStateException("Data is not loaded yet. Register an OnContentLoadedListener to the service to get informed about it.");
		}

		// test whether we support this property
		if (!hasValue(encoding))
		{
			return getValue(encoding);
		}

		// The new value is compared with the loaded value, not the pending one, so setting a value
		// back drops the edit. For example, color is loaded as 5 and set to 7, which becomes
		// pending; setting it to 5 again removes the pending entry.
		V current = (V) loadedValues.get(encoding);

		// compare with the loadedValues value

		if (current == null && value == null || current != null && current.equals(value))
		{
			pendingValues.remove(encoding);
			return current;
		}

		// Returns the previous pending value, or null if there was none.
		return (V) pendingValues.put(encoding, value);
	}

	@Override
	public void reset()
	{
		// Nothing pending means no provider write and no sync request.
		if (pendingValues.size() == 0)
		{
			return;
		}

		Service service = serviceRef.get();

		if (service == null)
		{
			throw new IllegalStateException("Not connected to service.");
		}

		ContentValues contentValues = new ContentValues(10);

		// create the map of fields accordingly to used provider
		Map<Encoding<?>, Field<?>> fields = getFieldMappings();

		// Each mapped field is given the whole pending map; encodings without a field are skipped.
		for (Map.Entry<Encoding<?>, Object> entry : pendingValues.entrySet())
		{
			Field<?> field = fields.get(entry.getKey());
			if (field != null)
			{
				field.writeFrom(pendingValues, contentValues);
			}
		}

		// Written separately, even when its own encoding has no pending entry.
		Field<?> pendingOperationsField = fields.get(SyncProperties.pendingOperations);
		if (pendingOperationsField != null)
		{
			pendingOperationsField.writeFrom(pendingValues, contentValues);
		}

		if (contentValues.size() == 0)
		{
			// nothing to do
			return;
		}

		service.getContentResolver().update(buildUri(), contentValues, null, null);

		// sync pending changes
		if (isSyncRequired(contentValues))
		{
			Bundle extras = new Bundle();
			extras.putBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			// getValue throws unless data is loaded, so a sync is requested only for an entity
			// that has been read.
			ContentResolver.requestSync(getValue(SyncProperties.account), baseUri.getAuthority(), extras);
		}

		// commit pending values
		loadedValues.putAll(pendingValues);
		// Pending values become the loaded baseline only after the update call has returned.
		pendingValues.clear();

	}

	@Override
	public final void onLoadComplete(Loader<Cursor> loader, Cursor data)
	{
		if (loader == null || 1 != loader.getId())
		{
			// wrong loader, just ignore it
			return;
		}

		// A null cursor reports failure and leaves dataLoaded unchanged.
		if (data == null)
		{
			// something went really wrong
			// TODO check where this could be triggered and maybe add a proper handling like a reload
			if (listener != null)
			{
				listener.onFailure();
			}
			return;
		}

		// move to first row, an empty cursor is reported as failure
		if (!data.moveToFirst())
		{
			if (listener != null)
			{
				listener.onFailure();
			}
			return;
		}

		dataLoaded = true;

		boolean hasChanges = false;

		// create the map of fields accordingly to provider
		Map<Encoding<?>, Field<?>> fields = getFieldMappings();

		// iterate over fields and read values into our map
		for (Map.Entry<Encoding<?>, Field<?>> entry : fields.entrySet())
		{
			// keep track of changes
			hasChanges |= entry.getValue().readInto(data, loadedValues);
		}

		// Notifies only when a field reported a change, so a reload with identical data, e.g.
		// after this binder's own update, does not refresh the fragment.
		if (listener != null && hasChanges)
		{
			// notify only if there were real changes
			listener.onSuccess();
		}
	}

	protected abstract boolean isSyncRequired(ContentValues contentValues);

	protected abstract Map<Encoding<?>, Field<?>> getFieldMappings();

	protected abstract Uri buildUri();

	@Override
	public void connect(SyncListener listener)
	{
		Service service = serviceRef.get();

		if (service == null)
		{
			throw new IllegalStateException("Not connected to service.");
		}

		this.listener = listener;
		// No projection, selection or sort order is given, so the loader reads every column of the
		// entity uri.
		loader = new CursorLoader(service, baseUri, null, null, null, null);
		// Each connect() creates a new loader; disconnect() is what releases it.
		loader.registerListener(1, this);
		// start loading
		loader.startLoading();
	}

	@Override
	public void disconnect()
	{
		// Does nothing if connect() never ran.
		if (loader != null)
		{
			loader.unregisterListener(this);
			loader.stopLoading();
			loader.reset();
		}
	}
}
