/*
 * Describes a provider: id, name, user domains, last change time, groups and services; reading
 * groups or services may throw ProtocolException.
 */
package com.taltevel.api.model;

import java.util.Iterator;

import org.dmfs.g.n.g;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.p.a_2;


/**
 * A provider of services an account uses.
 */
public interface Provider
{
	public String[] getDomains();


	public String getId();


	public a_2 getLastModified();


	public Iterator<g> getGroups() throws ProtocolException;


	public String getName();


	public Iterator<ProviderService> getServices() throws ProtocolException;
}
