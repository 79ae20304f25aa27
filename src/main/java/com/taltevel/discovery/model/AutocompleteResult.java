package com.taltevel.discovery.model;

import java.util.List;


/**
 * The directory's completions of a partly typed domain.
 */
public final class AutocompleteResult
{
    public final String domain;
    public final List<String> domains;


    public AutocompleteResult(String domain, List<String> domains)
    {
        this.domain = domain;
        this.domains = domains;
    }
}
