package org.dmfs.android.discovery.handlers;

import android.content.Context;

import com.taltevel.discovery.DomainProvidersRequest;
import com.taltevel.discovery.ProviderDetailsRequest;
import com.taltevel.discovery.model.Provider;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.dmfs.android.xml.AndroidParseContext;
import org.dmfs.apachehttp.ApacheExecutor;
import org.dmfs.g.a.c_2;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.httpclient.ExecutionPolicy;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.XmlObjectPull;


/**
 * A {@link DiscoveryHandler} that asks the provider directory for the providers of the user's domain and takes the CalDAV service of the
 * first one. Its config value is an XML resource whose <code>services</code> list the directory's URL.
 */
public class DirectoryHandler extends AbstractServiceHandler
{
	private URI mDirectory;


	@Override
	public void configure(Context context, int configVal)
	{
		try
		{
			XmlObjectPull tree = new XmlObjectPull(context.getResources().getXml(configVal), new AndroidParseContext(context, null));
			tree.useContext(ProviderDescriptor.TYPE_REGISTRY);
			mDirectory = tree.pull(ProviderDescriptor.SERVICES, null, new ParserContext()).get(0).uri;
		}
		catch (Exception e)
		{
			// no directory then
			e.printStackTrace();
		}
	}


	@Override
	protected URI findService(final ApacheExecutor client, String domain) throws Exception
	{
		if (mDirectory == null)
		{
			return null;
		}
		c_2 executor = new c_2()
		{
			@Override
			public <T> T a(URI uri, HttpRequest<T> request) throws IOException, ProtocolException
			{
				return client.execute(uri, request, ExecutionPolicy.defaultPolicy());
			}
		};
		List<Provider> providers = new DomainProvidersRequest(domain).providersForDomain(executor, mDirectory);
		if (providers.isEmpty())
		{
			return null;
		}
		return new ProviderDetailsRequest(providers.get(0).id).providerDetails(executor, mDirectory).services.get("caldav");
	}
}
