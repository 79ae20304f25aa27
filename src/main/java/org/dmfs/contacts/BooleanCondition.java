/*
 * Holds one boolean fixed at construction, exposed through getEnabled, on a Cancellation subtype.
 */
package org.dmfs.contacts;

import org.dmfs.sync.Cancellation;

public class BooleanCondition extends Cancellation
{
	private final boolean enabled;


	public BooleanCondition(boolean enabled)
	{
		this.enabled = enabled;
	}


	public boolean getEnabled()
	{
		return this.enabled;
	}

}
