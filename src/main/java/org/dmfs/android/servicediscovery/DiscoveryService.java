/*
 * Declares a type with no methods; a DiscoveryBinder holds one instance of it.
 */
package org.dmfs.android.servicediscovery;

public interface DiscoveryService
{
}
