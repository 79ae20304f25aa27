/*
 * Wraps another ContentOperation and, after that operation has filled the builder, sets the
 * calendar owner account column from a CharSequence.
 */
package org.dmfs.dav.resources;

import android.content.ContentProviderOperation;
import android.provider.CalendarContract.Calendars;

import org.dmfs.android.c.a.ContentOperation;
import org.dmfs.android.e.OperationTable;

/**
 * A ContentProviderOperation that sets the owner account field.
 */
public final class OwnerAccountOperation implements ContentOperation
{

	private final ContentOperation mInner;
	private final CharSequence mOwnerAccount;


	public OwnerAccountOperation(CharSequence ownerAccount, ContentOperation inner)
	{
		mInner = inner;
		mOwnerAccount = ownerAccount;
	}


	/**
	 * Adds the owner account to the ContentProviderOperation.Builder.
	 */
	@Override
	public ContentProviderOperation.Builder a(OperationTable contentProviderUri, ContentProviderOperation.Builder oBuilder)
	{

		// The inner operation runs first, so this value replaces any owner account it set.
		oBuilder = mInner.a(contentProviderUri, oBuilder);
		// A null account is stored as a null column value instead of throwing; otherwise the text
		// is copied through toString.
		oBuilder.withValue(Calendars.OWNER_ACCOUNT, mOwnerAccount == null ? null : mOwnerAccount.toString());
		return oBuilder;
	}
}
