package org.dmfs.dav.properties;

import java.util.Set;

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
				return null;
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

	}
}
