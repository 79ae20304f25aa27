package com.taltevel.discovery.model;

import java.net.URI;
import java.util.List;
import java.util.Map;


/**
 * A provider of the discovery directory: its id, name, the domains of its users and its services by type (e.g. "caldav", "carddav").
 */
public final class Provider
{
    public final String id;
    public final String name;
    public final List<String> domains;

    /**
     * The service URLs by service type, empty in provider lists, which carry no details.
     */
    public final Map<String, URI> services;


    public Provider(String id, String name, List<String> domains, Map<String, URI> services)
    {
        this.id = id;
        this.name = name;
        this.domains = domains;
        this.services = services;
    }
}
