package org.dmfs.dav.parsing;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base for property handlers. A property is identified by its qualified name
 * "namespace|localName", which toString and hashCode use.
 */
public abstract class DavProperty
{

	/**
	 * The qualified name of this XML subtree. This is the name concatenated with the namespace and a '|' delimiter.
	 */
	protected String qualifiedName;
	protected DavResponse response = null;
	/**
	 * Stays 0 until a propstat status is applied. DavResponse sets 200, 404 or 0.
	 */
	private int status = 0;
	
	public String getLocalName()
	{
		// namespaceLength marks where the namespace ends, and +1 skips the '|'. E.g. "DAV:|href"
		// with length 4 gives local name "href" and namespace "DAV:".
		return qualifiedName.substring(namespaceLength + 1);
	}
	
	public String getNamespace()
	{
		return qualifiedName.substring(0, namespaceLength);
	}
	
	int namespaceLength;

	/**
	 * Create a new DavProperty instance in the default namespace (DAV:)
	 * 
	 * @param localName
	 *            local name of the property, case sensitive
	 */
	public DavProperty(String localName)
	{
		namespaceLength = "DAV:".length();
		qualifiedName = qualify(localName, "DAV:");
	}


	/**
	 * Create a new DavPropertie instance in a certain namespace
	 * 
	 * @param localName
	 *            local name of the property element, case sensitive
	 * @param namespace
	 *            namespace of the property element
	 */
	public DavProperty(String localName, String namespace)
	{
		namespaceLength = namespace.length();
		qualifiedName = qualify(localName, namespace);
	}


	/**
	 * Caches one string per namespace and local name in a shared static map, so equal inputs
	 * always return the same instance.
	 */
	public static String qualify(String localName, String namespace)
	{
		Map sns = qualifiedNames.get(namespace);
		String qn;
		if (sns != null)
		{
			qn = (String) sns.get(localName);
			if (qn != null)
			{
				return qn;
			}

		}
		else
		{
			sns = new HashMap();
			qualifiedNames.put(namespace, sns);

		}

		// E.g. ("getetag", "DAV:") gives "DAV:|getetag".
		qn = namespace + "|" + localName;
		sns.put(localName, qn);
		return qn;
	}


	/**
	 * Call this to create a DAV property in the default namespace DAV: with the given name
	 * 
	 * @param eltName
	 *            name of the property XML element
	 * @return a handler for the property
	 */
	public static DavProperty createDefault(String eltName)
	{
		return create(eltName, "DAV:");
	}


	/**
	 * Register a DAV property handler using a particular class.
	 * 
	 * @param eltName
	 *            name of a property XML element, case sensitive
	 * @param namespace
	 *            namespace of this XML element
	 * @param cls
	 *            subclass of DavProperty that should parse this element
	 */
	protected static void register(String eltName, String namespace, Class cls)
	{
		// The key is the exact qualified name, so lookups are case sensitive.
		registry.put(qualify(eltName, namespace), cls);
	}


	/**
	 * Call this to create a DAV property in the namespace namespace with the name eltName
	 * 
	 * @param eltName
	 *            name of the property XML element
	 * @param namespace
	 *            namespace of the property XML element
	 * @return a handler for the property, a {@link TextProperty} if no handler is registered or it can't be instantiated
	 */
	public static DavProperty create(String eltName, String namespace)
	{
		String qn = qualify(eltName, namespace);

		if (registry.containsKey(qn))
		{
			Class cls = (Class) registry.get(qn);

			Constructor cn;
			try
			{
				// A two-string constructor is preferred; it receives the names passed here.
				cn = cls.getConstructor(new Class[] { String.class, String.class });
				return (DavProperty) cn.newInstance(new Object[] { eltName, namespace });

			}
			catch (NoSuchMethodException e)
			{
				// silently ignore and try to call constructor without parameters

			}
			catch (IllegalArgumentException e)
			{
				// Any reflection failure yields a TextProperty instead of an exception.
				return new TextProperty(eltName, namespace);

			}
			catch (InstantiationException e)
			{
				return new TextProperty(eltName, namespace);

			}
			catch (IllegalAccessException e)
			{
				return new TextProperty(eltName, namespace);

			}
			catch (InvocationTargetException e)
			{
				return new TextProperty(eltName, namespace);

			}


			// Reached only when there is no two-string constructor. The no-argument constructor
			// then supplies its own names.
			try
			{
				return (DavProperty) cls.newInstance();

			}
			catch (InstantiationException e)
			{
				return new TextProperty(eltName, namespace);

			}
			catch (IllegalAccessException e)
			{
				return new TextProperty(eltName, namespace);

			}

		}
		else
		{
			// Unregistered names are parsed as plain text.
			return new TextProperty(eltName, namespace);

		}
	}

	/**
	 * Sets the status of this property.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Handles a closing tag within this property.
	 * @param namespace
	 * @param name
	 * @param qualifiedName
	 * @throws SAXException
	 */
	abstract public void endElement(String namespace, String name, String qualifiedName) throws SAXException;
	
	/**
	 * Handles an opening tag within this property.
	 * @param namespace
	 * @param name
	 * @param qualifiedName
	 * @throws SAXException
	 */
	abstract public void startElement(String namespace, String name, String qualifiedName, Attributes attributes) throws SAXException;
	

	/**
	 * Copies the state of another DavProperty object into this one. Overriding methods must call the super implementation.
	 * 
	 * @param property
	 */
	public void inheritFrom(DavProperty property)
	{
		// Overrides must call this so status and owning response carry over.
		this.status = property.status;
		this.response = property.response;
	}


	public void setResponse(DavResponse dresponse)
	{
		this.response = dresponse;
	}
	
	abstract public void characters(char ch[], int start, int length);


	public String toString()
	{
		return qualifiedName;
	}


	public int hashCode()
	{
		return qualifiedName.hashCode();
	}
	
	public int getStatus() {
		return this.status;
	}
	
	/**
	 * Filled by subclass static blocks and by HrefListProperty constructors.
	 */
	private static final Map<String, Class<?>> registry = new HashMap<String, Class<?>>();
	private static final Map<String, Map<String, String>> qualifiedNames = new HashMap<String, Map<String, String>>();
}
