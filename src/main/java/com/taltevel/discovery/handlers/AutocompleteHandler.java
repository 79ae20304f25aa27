/*
 * Turns the directory's completion answer into an AutocompleteResult that pairs the typed domain
 * with the returned domains.
 */
package com.taltevel.discovery.handlers;

import com.taltevel.discovery.model.AutocompleteResult;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Reads the directory's completions of a domain: <code>{"domains": ["…", …]}</code>.
 */
public final class AutocompleteHandler extends JsonHandler<AutocompleteResult>
{
    private final String mDomain;


    public AutocompleteHandler(String domain)
    {
        mDomain = domain;
    }


    @Override
    AutocompleteResult result(Object json) throws JSONException
    {
        // A missing domains key gives an empty list, as strings treats null as no entries.
        return new AutocompleteResult(mDomain, strings(((JSONObject) json).optJSONArray("domains")));
    }
}
