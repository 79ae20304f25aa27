package org.dmfs.http;

import java.util.Locale;


/**
 * A media type like <code>application/xml; charset=utf-8</code>.
 */
public final class MediaType
{
    /**
     * A parameter of a {@link MediaType}.
     */
    public final static class Parameter
    {
        final String mName;
        final String mValue;


        public Parameter(String name, String value)
        {
            mName = name.toLowerCase(Locale.ENGLISH);
            mValue = value;
        }
    }

    private final String mType;
    private final Parameter[] mParameters;


    /**
     * Creates a media type.
     *
     * @param type
     *            The type and subtype, like <code>application/xml</code>.
     * @param parameters
     *            The parameters.
     */
    public MediaType(String type, Parameter... parameters)
    {
        mType = type.trim().toLowerCase(Locale.ENGLISH);
        mParameters = parameters;
    }


    /**
     * Parses the value of a <code>Content-Type</code> header.
     */
    public static MediaType parse(String value)
    {
        String[] parts = value.split(";");
        Parameter[] parameters = new Parameter[parts.length - 1];
        for (int i = 1; i < parts.length; ++i)
        {
            String part = parts[i];
            int eq = part.indexOf('=');
            String paramValue = eq < 0 ? "" : part.substring(eq + 1).trim();
            if (paramValue.length() > 1 && paramValue.startsWith("\"") && paramValue.endsWith("\""))
            {
                paramValue = paramValue.substring(1, paramValue.length() - 1);
            }
            parameters[i - 1] = new Parameter((eq < 0 ? part : part.substring(0, eq)).trim(), paramValue);
        }
        return new MediaType(parts[0], parameters);
    }


    /**
     * Returns a charset {@link Parameter} with the given value.
     */
    public static Parameter charsetParameter(String charset)
    {
        return new Parameter("charset", charset);
    }


    /**
     * The type and subtype without parameters, in lower case.
     */
    public String type()
    {
        return mType;
    }


    /**
     * The value of the charset parameter, or <code>null</code> if there is none.
     */
    public String charset()
    {
        for (Parameter parameter : mParameters)
        {
            if ("charset".equals(parameter.mName))
            {
                return parameter.mValue;
            }
        }
        return null;
    }


    /**
     * The value of the charset parameter, or the given default if there is none.
     */
    public String charsetOrDefault(String defaultCharset)
    {
        String charset = charset();
        return charset == null ? defaultCharset : charset;
    }


    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(mType);
        for (Parameter parameter : mParameters)
        {
            result.append("; ").append(parameter.mName).append('=').append(parameter.mValue);
        }
        return result.toString();
    }
}
