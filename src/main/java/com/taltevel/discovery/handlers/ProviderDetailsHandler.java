/*
 * Reads one provider object from the directory; provider is shared with ProviderListHandler, which
 * reads arrays of the same objects.
 */
package com.taltevel.discovery.handlers;

import com.taltevel.discovery.model.Provider;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


/**
 * Reads a provider: <code>{"id": "…", "name": "…", "domains": […], "services": {"caldav": "<url>", "carddav": "<url>"}}</code>.
 */
public final class ProviderDetailsHandler extends JsonHandler<Provider>
{
    /**
     * Holds no state, so one shared instance serves every request.
     */
    public final static ProviderDetailsHandler INSTANCE = new ProviderDetailsHandler();


    @Override
    Provider result(Object json) throws JSONException
    {
        return provider((JSONObject) json);
    }


    static Provider provider(JSONObject json) throws JSONException
    {
        Map<String, URI> services = new HashMap<String, URI>();
        // Services are optional: without the key the map stays empty; with {"caldav": "<url>"} it
        // gets one entry under caldav.
        JSONObject serviceObject = json.optJSONObject("services");
        if (serviceObject != null)
        {
            for (Iterator<String> types = serviceObject.keys(); types.hasNext();)
            {
                String type = types.next();
                services.put(type, URI.create(serviceObject.getString(type)));
            }
        }
        // Only id is required; a missing name gives optString's default and a missing domains
        // array an empty list.
        return new Provider(json.getString("id"), json.optString("name"), strings(json.optJSONArray("domains")), services);
    }
}
