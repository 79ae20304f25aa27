package com.taltevel.api.model;

import org.dmfs.p.a_2;


/**
 * The API's answer to a ping: until when the provider's accounts are sponsored and the provider's current data.
 */
public interface PingResult
{
	public a_2 getSponsoringDate();


	public Provider getProvider();
}
