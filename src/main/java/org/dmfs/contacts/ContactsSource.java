/*
 * Acts as the local contacts side of a sync. It loads raw contacts through ContactsManager and
 * groups through GroupRegistry into one map of SyncEntity objects, keyed by each entity's key or
 * by its toString when the key is empty. loadEntities fills the map on first use, insertEntity
 * adds new Contact or Group entities, and removeEntity marks them deleted. prepareSync asks each
 * entity to prepare and flushes the queued writes of both stores if any reported a change.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.text.TextUtils;

import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsSource implements ContactCursorVisitor, CursorLoadable, SyncEndpoint
{


	private final ContactsManager manager;
	private final GroupRegistry groups;
	private final Map<String, SyncEntity> entities = new HashMap<String, SyncEntity>();


	public ContactsSource(ContactsManager manager, GroupRegistry groups)
	{
		this.manager = manager;
		this.groups = groups;
	}


	@Override
	public String getIdentifier()
	{
		return null;
	}


	@Override
	public void onDataRow(Cursor c)
	{
	}


	@Override
	public void storeState(String state, String sync_version)
	{
	}


	@Override
	public void applyChanges(List<SyncEntity> diff)
	{
	}


	@Override
	public boolean prepareSync(Cancellation cancellable) throws Exception
	{
		// Starts as false; the batches are flushed and true is returned only if an entity
		// reports a change.
		boolean changed = false;
		for (SyncEntity entity : entities.values())
		{
			if (entity instanceof Contact)
			{
				// The non-short-circuit |= makes every entity prepare, even after an earlier one
				// has already reported a change.
				changed |= ((Contact) entity).prepareSync(cancellable);
			}
			else if (entity instanceof Group)
			{
				changed |= ((Group) entity).prepareSync(cancellable);
			}
		}
		if (changed)
		{
			// flush changes to storage
			manager.flushBatches();
			groups.flush();
		}
		return changed;
	}


	@Override
	public void onRawContactRow(Cursor c)
	{
		Contact contact = new Contact(c, manager);
		String key = contact.getKey();
		if (TextUtils.isEmpty(key))
		{
			key = contact.toString();
		}
		entities.put(key, contact);
	}


	@Override
	public boolean hasFeature(int feature)
	{
		// True only when the requested bits are a subset of 0x43; 0x41 passes, while 0x04 gives 0
		// and fails.
		return (feature & 0x43) == feature;
	}


	@Override
	public void loadFromCursor(Cursor c)
	{
		try
		{
			Group group = new Group(c, groups);
			String key = group.getKey();
			if (TextUtils.isEmpty(key))
			{
				key = group.toString();
			}
			entities.put(key, group);
		}
		catch (Exception e)
		{
			// A row that fails to become a Group is logged and skipped, so loading continues with
			// the next row.
			e.printStackTrace();
		}
	}


	@Override
	public SyncEntity[] loadEntities()
	{
		// The map is filled only while it is empty; once anything is in it, later calls return
		// what is already loaded.
		if (entities.size() == 0)
		{
			// first read the contacts, then the groups
			manager.readRawContacts(this);
			groups.readGroups(this);
		}
		return entities.values().toArray(new SyncEntity[entities.size()]);
	}


	@Override
	public void addMemberFromCursor(Cursor c)
	{
	}


	@Override
	public SyncEntity insertEntity(SyncEntity copy) throws Exception
	{
		SyncEntity entity;
		if (!(copy instanceof ContactSource))
		{
			throw new Exception("Incompatible Source Entity: " + copy.getClass().getName());
		}
		if (!((ContactSource) copy).isGroup())
		{
			entity = new Contact(copy, manager);
			String key = copy.getKey();
			if (TextUtils.isEmpty(key))
			{
				key = copy.toString();
			}
			entities.put(key, entity);
		}
		else
		{
			entity = new Group(copy, groups);
			String key = copy.getKey();
			if (TextUtils.isEmpty(key))
			{
				key = copy.toString();
			}
			entities.put(key, entity);
		}
		return entity;
	}


	@Override
	public SyncEntity findCounterpart(SyncEntity entity) throws Exception
	{
		return entities.get(entity.getKey());
	}


	@Override
	public String getDescription()
	{
		return "org.dmfs.contacts.ContactsSource";
	}


	@Override
	public void removeEntity(SyncEntity entity)
	{
		// Only entities held in the map are marked deleted, and they stay in the map.
		if (entities.containsValue(entity))
		{
			if (entity instanceof Contact)
			{
				((Contact) entity).markDeleted();
			}
			else if (entity instanceof Group)
			{
				((Group) entity).markDeleted();
			}
		}
	}

}
