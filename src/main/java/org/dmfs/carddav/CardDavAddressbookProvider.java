package org.dmfs.carddav;

import org.dmfs.android.provider.addressbooks.AddressbookProvider;


/**
 * The address book provider of this app. The authority and both account types come from the provider's declaration in the AndroidManifest.xml.
 */
public class CardDavAddressbookProvider extends AddressbookProvider
{
}
