package org.dmfs.android.settings.rawresources;

import settings.framework.core.api.Settings;
import settings.framework.core.api.resources.ResourceLocator;
import settings.framework.core.api.resources.ResourceProvider;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A {@link ResourceProvider} that looks up resources in "{@code res/raw}".
 * <h2>Resource Id</h2>
 * <p>
 * The {@link ResourceLocator}s of this provider return the numeric id of a raw resource that will be used to open it as a stream. Opening a
 * {@link ResourceLocator} that references a non-existing resource will fail.
 * </p>
 */
public final class RawResourceProvider implements ResourceProvider
{
    /**
     * An {@link ResourceProvider.Factory} that creates {@link RawResourceProvider} instances.
     */
    public final static class RawResourceProviderFactory implements ResourceProvider.Factory
    {
        private final Context context;


        /**
         * Create a {@link RawResourceProviderFactory} using the given {@link Context}.
         *
         * @param pContext
         *            A {@link Context}.
         */
        public RawResourceProviderFactory(Context pContext)
        {
            context = pContext;
        }


        @Override
        public ResourceProvider create(Settings pSettings)
        {
            // pSettings is not used, and every provider created here shares the factory's context.
            return new RawResourceProvider(context);
        }
    }

    private final Context context;


    /**
     * Creates a new {@link RawResourceProvider} using the resources of the application context of the given {@link Context}.
     *
     * @param pContext
     *            The non-null {@link Context}.
     */
    public RawResourceProvider(Context pContext)
    {
        // Keeps only the application context, so holding the provider does not keep an activity or
        // service alive.
        context = pContext.getApplicationContext();
    }


    @Override
    public ResourceLocator createLocator(String pResourceId)
    {
        return new RawResourceLocator(context, pResourceId);
    }


    @Override
    public Reader openReader(ResourceLocator pLocator)
    {
        // The locator id is a decimal resource id. A name with no raw resource gives "0", which
        // openRawResource rejects with Resources.NotFoundException, and a non-numeric id throws
        // NumberFormatException.
        InputStream raw = context.getResources().openRawResource(Integer.valueOf(pLocator.getResourceId()));
        // Decodes with the platform default charset. The caller owns the returned reader and must
        // close it.
        return new InputStreamReader(raw);
    }


    /**
     * Always returns 0 since the resource size is not known.
     */
    @Override
    public long getSize(ResourceLocator pLocator)
    {
        return 0;
    }


    @Override
    public ResourceLocator resolve(ResourceLocator pBaseLocator, String pResourceId)
    {
        // the base locator is ignored
        return createLocator(pResourceId);
    }
}
