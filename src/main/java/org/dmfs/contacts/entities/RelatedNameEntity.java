/*
 * Represents one relation data row of a contact: a related person's name with a relation type and,
 * for custom types, a label. It is built either from a provider cursor or through copyFrom from
 * another SyncRelatedName, which sets dirty. apply inserts, updates or deletes the row, but only
 * when relation sync is enabled. The name is part of the key, so a renamed relation counts as a
 * different entity, while matches compares type and label to detect changes to the same relation.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.text.TextUtils;

import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRelatedName;

import java.io.IOException;

@SuppressWarnings("hiding")
public class RelatedNameEntity extends org.dmfs.contacts.entities.SyncEntity implements SyncRelatedName
{
	private String relatedName;
	private int relationType;
	private String relationLabel;


	public RelatedNameEntity(Cursor cursor) throws IOException
	{
		if (!Relation.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Relation.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		this.contactId = cursor.getLong(cursor.getColumnIndex(Relation._ID));
		relatedName = cursor.getString(cursor.getColumnIndex(Relation.NAME));
		this.relationType = cursor.getInt(cursor.getColumnIndex(Relation.TYPE));
		// A label is kept only for TYPE_CUSTOM; for other types it is null, so apply writes a null
		// LABEL.
		this.relationLabel = (this.relationType == Relation.TYPE_CUSTOM) ? cursor.getString(cursor.getColumnIndex(Relation.LABEL)) : null;
	}


	public RelatedNameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	public boolean apply(RawContactEditor editor, Cancellation cancellation) throws IOException
	{
		// While relations are not synced the flags stay set and the change waits for a later
		// apply.
		if (!SyncSettings.syncRelations)
		{
			return false;
		}
		if (!dirty && !deleted)
		{
			return false;
		}
		if (deleted)
		{
			// Unlike the phonetic names, a relation owns its row, so deletion removes the row
			// outright.
			editor.deleteData(contactId);
			deleted = false;
		}
		else
		{
			ContentProviderOperation.Builder builder;
			// -1 inserts a new data row, -2 throws an IOException, and other values update the row
			// with that id.
			if (contactId == -1L)
			{
				builder = editor.newDataBuilder();
			}
			else if (contactId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				builder = editor.newUpdateBuilder(contactId);
			}
			builder.withValue(Relation.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
			builder.withValue(Relation.NAME, relatedName);
			builder.withValue(Relation.TYPE, relationType);
			builder.withValue(Relation.LABEL, relationLabel);
			editor.applyBuilder(builder);
		}
		dirty = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncRelatedName);
	}


	@Override
	public String getRelatedName()
	{
		return relatedName;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		final SyncRelatedName relatedNameEntity = (SyncRelatedName) entity;
		relatedName = relatedNameEntity.getRelatedName();
		relationType = relatedNameEntity.getRelationType();
		relationLabel = relatedNameEntity.getRelationLabel();
		dirty = true;
	}


	@Override
	public int getRelationType()
	{
		return relationType;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// The name is compared through the key in matchesIdentifier; here type and label must also
		// agree, with two null labels counting as equal.
		return matchesIdentifier(entity) && relationType == ((SyncRelatedName) entity).getRelationType()
			&& TextUtils.equals(relationLabel, ((SyncRelatedName) entity).getRelationLabel());
	}


	@Override
	public String getKey()
	{
		// Embeds the name, so "Alice" and "Bob" give different keys and a renamed relation never
		// matches the old one.
		return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + relatedName;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getKey().equals(entity.getKey());
	}


	@Override
	public String getRelationLabel()
	{
		return relationLabel;
	}
}
