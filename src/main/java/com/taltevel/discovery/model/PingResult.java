package com.taltevel.discovery.model;

/**
 * The answer to a ping: the directory's current configuration and whether it differs from the one the client holds.
 */
public final class PingResult
{
    public final ServiceConfig config;
    public final boolean changed;


    public PingResult(ServiceConfig config, boolean changed)
    {
        this.config = config;
        this.changed = changed;
    }
}
