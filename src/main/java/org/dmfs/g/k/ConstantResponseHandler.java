package org.dmfs.g.k;

import org.dmfs.http.EntityUtils;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;


/**
 * A handler that drops the body and returns a given value.
 */
public final class ConstantResponseHandler<T> implements HttpResponseHandler<T>
{
    private final T mValue;


    public ConstantResponseHandler(T value)
    {
        mValue = value;
    }


    @Override
    public T handleResponse(HttpResponse response)
    {
        EntityUtils.consume(response.responseEntity());
        return mValue;
    }
}
