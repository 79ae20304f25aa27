package com.taltevel.discovery.handlers;

import com.taltevel.discovery.model.PingResult;
import com.taltevel.discovery.model.ServiceConfig;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Reads the answer to a ping, <code>{"config": "<version>"}</code>, and compares it with the configuration the client holds.
 */
public final class PingHandler extends JsonHandler<PingResult>
{
    private final ServiceConfig mConfig;


    public PingHandler(ServiceConfig config)
    {
        mConfig = config;
    }


    @Override
    PingResult result(Object json) throws JSONException
    {
        ServiceConfig current = new ServiceConfig(((JSONObject) json).getString("config"));
        return new PingResult(current, mConfig == null || !current.version.equals(mConfig.version));
    }
}
