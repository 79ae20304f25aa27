/*
 * Handles both instant-messaging handles and SIP addresses in one sync entity. The cursor
 * constructor accepts either mime type. For SIP rows it stores protocol -2, which later steers
 * apply to write a SipAddress row instead of an Im row and also becomes part of the key. Every
 * write is gated by SyncSettings.syncIm, so with IM sync off, pending changes are neither written
 * nor cleared. Identity is the protocol (or the custom protocol name when protocol is -1) plus the
 * handle; type and label are compared only in matches.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.text.TextUtils;

import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.contacts.RawContactEditor;
import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.contacts.SyncIM;

import java.io.IOException;

public class InstantMessageEntity extends SyncEntity implements SyncIM
{
    /**
     * The handle of this address entity.
     */
    private String handle;

    /**
     * The type of the handle.
     */
    private int type;

    /**
     * The protocol id; <code>-1</code> for custom protocols, <code>-2</code> for SIP addresses.
     */
    private int protocol;

    /**
     * The custom protocol of an IM entry or the label of a SIP address.
     */
    private String customLabel;


    public InstantMessageEntity(Cursor cursor) throws IOException
    {
        // The mime column is fetched once per branch; a row of any other mime type falls through
        // to the IOException.
        if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
        {
            contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

            handle = cursor.getString(cursor.getColumnIndex(Im.DATA));
            type = cursor.getInt(cursor.getColumnIndex(Im.TYPE));
            protocol = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
            // For IM rows, customLabel holds the custom protocol name, which getKey uses when
            // protocol is -1.
            customLabel = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
        }
        else if (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
                .equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
        {
            // SIP
            contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

            handle = cursor.getString(cursor.getColumnIndex(SipAddress.SIP_ADDRESS));
            type = cursor.getInt(cursor.getColumnIndex(SipAddress.TYPE));
            // SIP rows have no protocol column. -2 is the in-memory marker that apply and
            // getKey use to write a SipAddress row.
            protocol = -2; // marks a SIP address
            // The SIP label is loaded, so a loaded SIP entry compares with its stored label.
            customLabel = cursor.getString(cursor.getColumnIndex(SipAddress.LABEL));

            Log2.debug("org.dmfs.contacts.entity.ContactIm", "loaded sip " + handle + " " + type);
        }
        else
        {
            throw new IOException("can not load contact im");
        }

    }


    public InstantMessageEntity(org.dmfs.sync.entities.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean apply(RawContactEditor rawContactEditor, Cancellation cancel) throws IOException
    {
        // Returning false here leaves dirty and deleted untouched, so the change stays pending.
        if (!SyncSettings.syncIm)
        {
            return false;
        }

        if (!dirty && !deleted)
        {
            // nothing to do at all
            return false;
        }
        else if (deleted)
        {
            rawContactEditor.deleteData(contactId);
            deleted = false;
        }
        else
        {
            ContentProviderOperation.Builder builder;
            // -1 inserts, -2 throws, and any other id updates the row with that id.
            if (contactId == -1)
            {
                builder = rawContactEditor.newDataBuilder();
            }
            else if (contactId == -2)
            {
                throw new IOException("can not update new entry");
            }
            else
            {
                builder = rawContactEditor.newUpdateBuilder(contactId);
            }

            // The last column differs by kind: SIP rows get their label, IM rows get the numeric
            // protocol. One shared call after the branch sets the chosen pair.
            String customLabelKey;
            Object customLabelValue;
            if (protocol == -2)
            {
                builder.withValue(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE);
                builder.withValue(SipAddress.SIP_ADDRESS, handle);
                builder.withValue(SipAddress.TYPE, type);
                customLabelKey = SipAddress.LABEL;
                customLabelValue = customLabel;
            }
            else
            {
                builder.withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);

                builder.withValue(Im.DATA, handle);
                builder.withValue(Im.TYPE, type);
                // For IM rows, customLabel goes into CUSTOM_PROTOCOL, while for SIP rows the same
                // field goes into LABEL.
                builder.withValue(Im.CUSTOM_PROTOCOL, customLabel);

                customLabelKey = Im.PROTOCOL;
                customLabelValue = protocol;
            }
            builder.withValue(customLabelKey, customLabelValue);

            rawContactEditor.applyBuilder(builder);
        }
        dirty = false;
        return true;
    }


    @Override
    protected boolean isCompatible(org.dmfs.sync.entities.SyncEntity info)
    {
        return info instanceof SyncIM;
    }


    @Override
    public int getType()
    {
        return type;
    }


    @Override
    public void copyFrom(org.dmfs.sync.entities.SyncEntity entity)
    {
        SyncIM instantMessage = (SyncIM) entity;

        handle = instantMessage.getHandle();
        type = instantMessage.getType();
        // The protocol is taken as given, so a source that reports -2 is written back as a SIP
        // address by apply.
        protocol = instantMessage.getProtocol();
        customLabel = instantMessage.getCustomLabel();

        dirty = true;
    }


    @Override
    public String getHandle()
    {
        return handle;
    }


    @Override
    public boolean matches(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        // Because the key holds protocol and handle, two entries with equal protocol and handle
        // but a different type or custom label share an identifier yet do not match.
        return matchesIdentifier(info) && type == ((SyncIM) info).getType() && TextUtils.equals(customLabel, ((SyncIM) info).getCustomLabel());
    }


    @Override
    public String getKey()
    {
        // No separator comes before the protocol. Protocol 5 with handle "h" yields
        // "org.dmfs.sync.entities.contacts.SyncIM5:h", a SIP entry yields "...SyncIM-2:h", and
        // protocol -1 with customLabel "x" yields "...SyncIMx:h".
        return "org.dmfs.sync.entities.contacts.SyncIM" + (protocol == -1 ? customLabel : protocol) + ":" + handle;
    }


    @Override
    public boolean matchesIdentifier(org.dmfs.sync.entities.SyncEntity info) throws Exception
    {
        return isCompatible(info) && getKey().equals(info.getKey());
    }


    @Override
    public int getProtocol()
    {
        return protocol;
    }


    @Override
    public String getCustomLabel()
    {
        return customLabel;
    }
}
