/*
 * Holds one group-member reference read from a MEMBER or X-ADDRESSBOOKSERVER-MEMBER property and
 * keys it by the member's UID. It is read and compared against SyncMember entities but is never
 * written back to a card.
 */
package org.dmfs.contacts.entities2;

import java.io.IOException;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncMember;
import org.dmfs.values.ValueException;

public class MemberEntity extends VCardEntity implements SyncMember
{
	/**
	 * UID as used in the key; an IMPP-style prefix is not kept.
	 */
	private String memberId;
	private TextEntity entity = null;
	
	public MemberEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}
	
	public MemberEntity(PropertyWrapper entry) throws IOException, PropertyException, ValueException
	{
		if ("MEMBER".equals(entry.getName()) || "X-ADDRESSBOOKSERVER-MEMBER".equals(entry.getName()))
		{
			TextEntity te = (TextEntity) entry;
			memberId = te.getText();
			// strip the "urn:uuid:" prefix
			if (memberId.startsWith("urn:uuid:"))
			{
				// 9 is the length of "urn:uuid:", so "urn:uuid:abc" becomes "abc", and the bare
				// and prefixed forms give the same key.
				memberId = memberId.substring(9);
			}
		}
		else
		{
			throw new IOException("can not load member");
		}
		this.entity = (TextEntity) entry;
		Log2.debug("org.dmfs.vcardadapter.entity.VCardMemberEntity", "Create Member entry " + memberId);
	}
	
	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncMember;
	}
	
	@Override
	public String getKey()
	{
		// No separator follows the class name, so the key is that name followed directly by the
		// UID.
		return "org.dmfs.sync.entities.contacts.SyncMember" + memberId;
	}
	
	@Override
	public String getMemberUid()
	{
		return memberId;
	}
	
	@Override
	public void copyFrom(SyncEntity entry)
	{
		memberId = ((SyncMember) entry).getMemberUid();
		changed = true;
	}
	
	@Override
	public boolean applyToCard(VCard card)
	{
		// Members are never written to the card. The changed flag set by copyFrom is not cleared
		// here.
		return false;
	}
	
	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		// A member carries no data beyond its UID, so matching reduces to equal keys.
		return matchesIdentifier(entry);
	}
	
	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		return isCompatible(entry) && getKey().equals(entry.getKey());
	}
}
