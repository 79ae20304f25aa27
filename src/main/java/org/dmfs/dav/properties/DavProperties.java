package org.dmfs.dav.properties;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.dav.elements.WebDav;
import org.dmfs.dav.reader.SetValueReader;
import org.dmfs.http.HttpMethod;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.QualifiedNameBuilder;
import org.dmfs.xml.builder.SetObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

/**
 * A collection of {@link Encoding}s of properties in the DAV: namespace.
 * 
 */
public final class DavProperties
{
	/**
	 * The REPORT method.
	 */
	public final static HttpMethod reportMethod = HttpMethod.newMethod("REPORT");

	/**
	 * DAV:supported-method, the method is given by its name attribute.
	 */
	public final static Encoding<HttpMethod> supportedMethod;

	/**
	 * Static initializers run in textual order. supportedMethodSet below reads supportedMethod, so
	 * this block must stay above it. Likewise reportProperty must precede supportedReport, which
	 * must precede supportedReportSet, or they receive null.
	 */
	static
	{
		final QualifiedName nameTag = QualifiedName.get("name");
		// The final field is assigned exactly once here, from what register returns for
		// DAV:supported-method.
		supportedMethod = Encoding.register(QualifiedName.get("DAV:", "supported-method"), new AbstractObjectBuilder<HttpMethod>()
		{

			@Override
			public HttpMethod updateAttribute(Encoding<HttpMethod> serializedForm, HttpMethod instance, QualifiedName tag, String xmlNamespace, ParserContext context)
			{
				// This is an identity comparison, so it matches only if QualifiedName.get returns
				// the same instance for the same name.
				if (tag == nameTag)
				{
					return HttpMethod.get(xmlNamespace);
				}
				// Any tag other than the name attribute contributes no method.
				return instance;
			}


			@Override
			public void writeAttributes(Encoding<HttpMethod> serialized, HttpMethod instance, XmlObjectSerializer.AttributeWriter serializer,
				SerializerContext xmlSerializer) throws SerializerException
			{
				// Writes the verb as the name attribute, the counterpart of what updateAttribute reads
				// back.
				serializer.writeAttribute(nameTag, instance.verb, xmlSerializer);
			}

		});
	}

	/**
	 * DAV:report
	 */
	public final static Encoding<Set<QualifiedName>> reportProperty = Encoding.register(QualifiedName.get("DAV:", "report"),
		new SetObjectBuilder<QualifiedName>(QualifiedNameBuilder.INSTANCE));

	/**
	 * A field indicating the reports this collection supports.
	 */
	public final static Encoding<Set<QualifiedName>> supportedReport = Encoding.register(QualifiedName.get("DAV:", "supported-report"),
		new SetValueReader<QualifiedName>(reportProperty));

	/**
	 * DAV:comment
	 */
	static final Encoding<String> comment = Encoding.register(QualifiedName.get("DAV:", "comment"), StringObjectBuilder.INSTANCE);

	/**
	 * DAV:creator-displayname
	 */
	static final Encoding<String> creatorDisplayName = Encoding.register(QualifiedName.get("DAV:", "creator-displayname"), StringObjectBuilder.INSTANCE);

	/**
	 * A field indicating the methods this collection supports.
	 */
	static final Encoding<Set<HttpMethod>> supportedMethodSet = Encoding.register(QualifiedName.get("DAV:", "supported-method-set"),
		new SetObjectBuilder<HttpMethod>(supportedMethod));

	/**
	 * A collection of reports a collection supports.
	 */
	static final Encoding<Set<QualifiedName>> supportedReportSet = Encoding.register(QualifiedName.get("DAV:", "supported-report-set"),
		new SetValueReader<QualifiedName>(supportedReport));

	/**
	 * DAV:displayname
	 */
	static final Encoding<String> displayName = Encoding.register(QualifiedName.get("DAV:", "displayname"), StringObjectBuilder.INSTANCE);

	/**
	 * DAV:privilege, the privilege is given by its child element.
	 */
	static final Encoding<Set<QualifiedName>> privilege = Encoding.register(QualifiedName.get("DAV:", "privilege"),
		new SetObjectBuilder<QualifiedName>(QualifiedNameBuilder.INSTANCE));

	/**
	 * The privileges the current user has on a resource.
	 */
	static final Encoding<Set<QualifiedName>> currentUserPrivilegeSet = Encoding.register(QualifiedName.get("DAV:", "current-user-privilege-set"),
		new SetValueReader<QualifiedName>(privilege));

	/**
	 * DAV:current-user-principal, the href of the principal, <code>null</code> if the user is not authenticated.
	 */
	static final Encoding<String> currentUserPrincipal = Encoding.register(QualifiedName.get("DAV:", "current-user-principal"),
		new AbstractObjectBuilder<String>()
		{
			@Override
			public <V> String updateChild(Encoding<String> encoding, String value, Encoding<V> child, V childValue, ParserContext context)
			{
				return child == WebDav.HREF ? ((String) childValue).trim() : value;
			}
		});

	/**
	 * Reads a tree of privileges into the set of all privileges in it.
	 */
	private final static AbstractObjectBuilder<Set<QualifiedName>> PRIVILEGE_TREE = new AbstractObjectBuilder<Set<QualifiedName>>()
	{
		@Override
		public Set<QualifiedName> get(Encoding<Set<QualifiedName>> encoding, Set<QualifiedName> reuse, ParserContext context)
		{
			return new HashSet<QualifiedName>();
		}


		@SuppressWarnings("unchecked")
		@Override
		public <V> Set<QualifiedName> updateChild(Encoding<Set<QualifiedName>> encoding, Set<QualifiedName> value, Encoding<V> child, V childValue,
			ParserContext context)
		{
			// DAV:privilege and nested DAV:supported-privilege elements
			if (childValue instanceof Set)
			{
				value.addAll((Set<QualifiedName>) childValue);
			}
			return value;
		}
	};

	/**
	 * DAV:supported-privilege, a privilege and the privileges it contains.
	 */
	static final Encoding<Set<QualifiedName>> supportedPrivilege = Encoding.register(QualifiedName.get("DAV:", "supported-privilege"), PRIVILEGE_TREE);

	/**
	 * The privileges a resource supports.
	 */
	static final Encoding<Set<QualifiedName>> supportedPrivilegeSet = Encoding.register(QualifiedName.get("DAV:", "supported-privilege-set"),
		PRIVILEGE_TREE);

	/**
	 * Public aliases for the package-private properties.
	 * 
	 */
	public final static class PropertyAliases
	{
		/**
		 * An alias for {@link DavProperties#comment}.
		 */
		public final static Encoding<String> COMMENT = comment;

		
		/**
		 * An alias for {@link DavProperties#creatorDisplayName}.
		 */
		public final static Encoding<String> CREATOR_DISPLAY_NAME = creatorDisplayName;

		
		/**
		 * An alias for {@link DavProperties#supportedMethodSet}.
		 */
		public final static Encoding<Set<HttpMethod>> SUPPORTED_METHOD_SET = supportedMethodSet;

		
		/**
		 * An alias for {@link DavProperties#supportedReportSet}.
		 */
		public final static Encoding<Set<QualifiedName>> SUPPORTED_REPORT_SET = supportedReportSet;

		
		/**
		 * An alias for {@link DavProperties#displayName}.
		 */
		public final static Encoding<String> DISPLAY_NAME = displayName;

		
		/**
		 * An alias for {@link DavProperties#currentUserPrivilegeSet}.
		 */
		public final static Encoding<Set<QualifiedName>> CURRENT_USER_PRIVILEGE_SET = currentUserPrivilegeSet;


		/**
		 * An alias for {@link DavProperties#currentUserPrincipal}.
		 */
		public final static Encoding<String> CURRENT_USER_PRINCIPAL = currentUserPrincipal;


		/**
		 * An alias for {@link DavProperties#supportedPrivilegeSet}.
		 */
		public final static Encoding<Set<QualifiedName>> SUPPORTED_PRIVILEGE_SET = supportedPrivilegeSet;

	}
}
