package org.dmfs.carddav;

import android.content.Context;

import org.dmfs.mimedir.vcard.VCard;


/**
 * Prepares what the CardDAV sync needs before it runs.
 */
public final class CardDavSetup
{
	/**
	 * Registers the vCard component, so the CardDAV client can parse the vCards it receives.
	 * 
	 * @param context
	 *            A {@link Context}.
	 */
	public static void init(Context context)
	{
		VCard.registerComponent();
	}


	private CardDavSetup()
	{
	}
}
