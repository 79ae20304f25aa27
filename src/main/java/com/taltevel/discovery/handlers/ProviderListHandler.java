/*
 * Reads the directory's provider list, a JSON array, into Provider objects in array order.
 */
package com.taltevel.discovery.handlers;

import com.taltevel.discovery.model.Provider;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;


/**
 * Reads a list of providers: a JSON array of the objects {@link ProviderDetailsHandler} reads.
 */
public final class ProviderListHandler extends JsonHandler<List<Provider>>
{
    public final static ProviderListHandler INSTANCE = new ProviderListHandler();


    @Override
    List<Provider> result(Object json) throws JSONException
    {
        // An answer that is an object rather than an array fails this cast, which JsonHandler
        // turns into ResponseException.
        JSONArray array = (JSONArray) json;
        List<Provider> result = new ArrayList<Provider>(array.length());
        for (int i = 0; i < array.length(); ++i)
        {
            // Every element must be an object; anything else makes getJSONObject throw.
            result.add(ProviderDetailsHandler.provider(array.getJSONObject(i)));
        }
        return result;
    }
}
