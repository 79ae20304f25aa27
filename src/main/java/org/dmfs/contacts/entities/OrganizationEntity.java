/*
 * Syncs one organization per contact, made up of company and department. Unlike the row-keyed
 * entities here, apply works through the editor's getOrCreateBuilder keyed by the organization
 * mime type, and a deletion does not remove the row but blanks both fields. All organization
 * entities share one fixed key, so matching rests on comparing company and department.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.dmfs.contacts.RawContactEditor;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.SyncOrganization;

import java.io.IOException;

public class OrganizationEntity extends SyncEntity implements SyncOrganization
{
    /**
     * Company and department are read from the row or copied from a SyncOrganization; either may
     * be null.
     */
    private String company;
    private String department;


    public OrganizationEntity(Cursor cursor) throws IOException
    {
        // check the mime type of the given data
        if (!ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
            throw new IOException("can not load contact");

        // contactId keeps the Data row _ID for later updates and for the blanking write.
        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

        company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
        department = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
    }


    public OrganizationEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
    {
        // A clean, undeleted entry returns false; every other path clears dirty and returns true.
        if (!dirty && !deleted)
        {
            // nothing to do at all
            return false;
        }
        else if (deleted)
        {
            // The builder is fetched by row id and mime type; only the two name columns are set
            // here, with no mime type or type.
            ContentProviderOperation.Builder builder = rawContactEditor.getOrCreateBuilder(contactId,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "");
            builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, "");
            rawContactEditor.applyBuilder(builder);
            deleted = false;
        }
        else
        {
            ContentProviderOperation.Builder builder;
            if (contactId == -1)
            {
                // Without a row id, the builder is requested by mime type alone; with id -2, the
                // entry is refused.
                builder = rawContactEditor.getOrCreateBuilder(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            }
            else if (contactId == -2)
            {
                throw new IOException("can not update new entry");
            }
            else
            {
                builder = rawContactEditor.getOrCreateBuilder(contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            }
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
            // The type is fixed to TYPE_WORK on every write; it is never read from the cursor.
            builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            rawContactEditor.applyBuilder(builder);
        }
        dirty = false;
        return true;
    }


    @Override
    protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
    {
        return info instanceof SyncOrganization;
    }


    @Override
    public String getCompany()
    {
        return company;
    }


    @Override
    public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
    {
        SyncOrganization org = (SyncOrganization) entity;
        company = org.getCompany();
        department = org.getDepartment();
        // Setting dirty makes the next apply write both copied fields.
        dirty = true;
    }


    @Override
    public String getDepartment()
    {
        return department;
    }


    @Override
    public boolean matches(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        // Both fields are compared with TextUtils.equals, which treats two nulls as equal but null
        // and an empty string as different, so a blanked organization does not match one with null
        // fields.
        return matchesIdentifier(info) && TextUtils.equals(company, ((SyncOrganization) info).getCompany())
                && TextUtils.equals(department, ((SyncOrganization) info).getDepartment());
    }


    @Override
    public String getKey()
    {
        // we only support one organization
        return "org.dmfs.sync.entities.contacts.SyncOrganization";
    }


    @Override
    public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        return isCompatible(info) && getKey().equals(info.getKey());
    }

}
