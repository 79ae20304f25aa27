package com.taltevel.discovery.model;

/**
 * The version of the directory's configuration a client holds.
 */
public final class ServiceConfig
{
    public final String version;


    public ServiceConfig(String version)
    {
        this.version = version;
    }
}
