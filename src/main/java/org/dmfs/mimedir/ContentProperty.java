package org.dmfs.mimedir;

import android.text.TextUtils;
import android.util.Base64;

import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.ParseException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.util.Flags;
import org.dmfs.util.QuotedPrintable;
import org.dmfs.values.ValueException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One content line such as "item1.TEL;TYPE=HOME,VOICE:123". The name and parameter names are
 * upper-cased. Parameters without a name are held under the key "", and the value is kept raw
 * (still encoded).
 */
public class ContentProperty {

    public String getName() {
        return name;
    }

    private final String name;


    public String getGroup() {
        return group;
    }

    private final String group;

    /**
     * A map which maps parameter names to a hash set of values.
     */
    private Map<String, Set<String>> parameters;

    protected String value;
    private final int flags;

    /**
     * Pattern to parse one or more comma separated values. Quoted or unquoted (comma/colon/semicolon/control separated) values are supported. It
     * returns the raw (encoded) values.<br/>
     */
    private final static Pattern VALUE_PATTERN = Pattern
        .compile("(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,)?");

    /** Safe value pattern. */
    private static final Pattern SAFE_VALUE_PATTERN = Pattern.compile("[^\\x00-\\x08\\x0A-\\x1F\\x7F]*");

    /** Folded value pattern. */
    private static final Pattern FOLDED_VALUE_PATTERN = Pattern.compile("[^\\x00-\\x08\\x0A-\\x1F\\x7F\\x0D\\x0A]*");

    /** Matches an optional group name followed by a dot, and the property name. */
    private static final Pattern NAME_PATTERN = Pattern.compile("([a-zA-Z0-9-]+\\.)?([a-zA-Z0-9-]+)");

    /**
     * Pattern to parse a list of semicolon separated parameters. The whole list of parameters is captured in group 1 and can be parsed further using
     * {@link #PARAM_PATTERN}. The list of parameters ends with a colon.<br/>
     */
    private static final Pattern PARAM_LIST_PATTERN = Pattern
        .compile("((;([a-zA-Z0-9-]+)(=)(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)*):");

    /**
     * Lenient variant of {@link #PARAM_LIST_PATTERN} that allows white space and parameters without an equal sign.
     */
    private static final Pattern SPACED_PARAM_LIST_PATTERN = Pattern
            .compile("^((;\\s*([a-zA-Z0-9-]+)\\s*(=?)\\s*(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)*)\\s*:\\s*");

    /**
     * Pattern to parse an individual parameter. This can be used to parse the group captured by {@link #PARAM_LIST_PATTERN}
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile(";([a-zA-Z0-9-]+)(=)((\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)");

    /**
     * Lenient variant of {@link #PARAM_PATTERN} that allows white space and parameters without an equal sign.
     */
    private static final Pattern SPACED_PARAM_PATTERN = Pattern.compile(";\\s*([a-zA-Z0-9-]+)\\s*(=?)\\s*((\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)\\s*");

    /**
     * Caches the matchers that are used in this class.
     */
    private static final ThreadLocal<Map<Pattern, Matcher>> MATCHER_CACHE = new ThreadLocal<Map<Pattern, Matcher>>()
    {
        // Gives each thread its own map, so a reused Matcher is never shared across threads.
        public Map<Pattern, Matcher> createMatcherMap()
        {
            return new HashMap<Pattern, Matcher>();
        }


        /**
         * Always return a valid, initialized value.
         */
        @Override
        public Map<Pattern, Matcher> initialValue()
        {
            return createMatcherMap();
        }
    };

    /**
     * Flag 1 allows lenient formatting and flag 2 skips the value character check. For example,
     * "item1.TEL;TYPE=HOME,VOICE:123" gives group "item1", name "TEL", TYPE={HOME,VOICE} and value
     * "123".
     */
    public ContentProperty(String line, int flags) throws ParseException
    {
        this.flags = flags;

        int pos = 0;
        /**
         * name part
         */
        Matcher matcher = cachedMatcher(NAME_PATTERN, line);
        // The NAME_PATTERN must match the beginning of the line.
        if (!matcher.lookingAt())
        {
            throw new ParseException("name not recognized in \"" + line + "\"");
        }

        // group is in matcher.group(1)
        String group = matcher.group(1);
        if (!TextUtils.isEmpty(group))
        {
            // Drops the trailing dot that NAME_PATTERN captures with the group, so "item1."
            // becomes "item1".
            group = group.substring(0, group.length() - 1);
        }
        else
        {
            group = "";
        }
        this.group = group;
        name = matcher.group(2).toUpperCase();
        pos = matcher.end();

        /**
         * parameter list
         */
        // Looking for a list of zero or more parameters. Each must start with a semicolon, followed by a name, an equal sign (optional in lenient mode) and a
        // comma separated list of optional values.
        if (Flags.hasFlag(flags, 1)) // lenient line formatting
        {
            // skip a semicolon that directly precedes the colon
            if (line.substring(pos).startsWith(";:"))
            {
                // A parameter needs at least one name character, so ";:" would not match the list
                // pattern unless this semicolon is skipped.
                ++pos;
            }
            // The matcher runs on a substring, so its end offset is relative to pos.
            matcher = cachedMatcher(SPACED_PARAM_LIST_PATTERN, line.substring(pos));
        }
        else
        {
            matcher = cachedMatcher(PARAM_LIST_PATTERN, line.substring(pos));
        }
        // The parameter list pattern must match at the current position.
        if (!matcher.lookingAt())
        {
            throw new ParseException("illegal characters in parameter list \"" + line.substring(pos) + "\"");
        }

        parameters = parseParameters(matcher.group(1), flags);
        // The end offset is relative to the substring, so it is added to pos rather than assigned.
        pos += matcher.end();

        /**
         * value
         */
        String value = line.substring(pos);

        // Without flag 2, the value may hold no control characters except tab (0x09). Otherwise
        // the line is rejected.
        if (!Flags.hasFlag(flags, 2) && !cachedMatcher(SAFE_VALUE_PATTERN, value).matches())
        {
            if (!Flags.hasFlag(flags, 1) || !cachedMatcher(FOLDED_VALUE_PATTERN, value).matches())
            {
                throw new ParseException("illegal characters in value \"" + value + "\"");
            }
        }

        // store value
        this.value = value;
    }


    /**
     * Builds an empty property with strict flags. The parameter map stays null until the first
     * parameter is set.
     */
    public ContentProperty(String group, String name) {
        this.flags = 0;
        this.group = group;
        this.name = name;
        parameters = null;
        value = null;
    }


    /**
     * Splits into chunks of maxLineLength chars joined by CRLF plus a space. For example,
     * "abcdefgh" with 3 gives "abc\r\n def\r\n gh". maxLineLength must be positive, because with
     * zero pos never advances.
     */
    public static String fold(String s, int maxLineLength) {
        if (s.length() <= maxLineLength)
        {
            return s;
        }
        List<String> result = new ArrayList<String>();
        for (int pos = 0; pos < s.length();)
        {
            int end = Math.min(pos + maxLineLength, s.length());
            result.add(s.substring(pos, end));
            pos = end;
        }
        return CertificateCodec.join("\r\n ", result);
    }

    /**
     * A cached {@link Matcher}.
     *
     * @param pattern
     *         The {@link Pattern} of the Matcher.
     * @param input
     *         The input this Matcher uses.
     *
     * @return A cached or new {@link Matcher} instance.
     */
    private static Matcher cachedMatcher(Pattern pattern, String input)
    {
        // The same Matcher is handed out again for the same pattern on this thread and reset to
        // the new input. Callers must finish reading groups before requesting the same pattern
        // again. Different patterns can be held at the same time.
        Map<Pattern, Matcher> matcherMap;

        matcherMap = MATCHER_CACHE.get();

        Matcher matcher = matcherMap.get(pattern);
        if (matcher == null)
        {
            matcher = pattern.matcher(input);
            matcherMap.put(pattern, matcher);
        }
        else
        {
            matcher.reset(input);
        }
        return matcher;
    }


    /**
     * Append the parameters to the given {@link StringBuilder} appropriately quoted and formatted.
     *
     * @param builder
     *         The {@link StringBuilder} to add the parameters to.
     * @param parameters
     *         The {@link Map} containing the parameters.
     * @param flags
     *         Flags for the conversion.
     *
     * @throws ParameterException
     */
    private static void appendParameters(StringBuilder builder, Map<String, Set<String>> parameters, int flags) throws ParameterException
    {
        // Parameter order follows HashMap iteration, not input order. Flag 8 writes blind
        // parameters as bare values, and flag 128 joins values with commas instead of repeating
        // the name.
        for (String name : parameters.keySet())
        {
            if (TextUtils.isEmpty(name) && Flags.hasFlag(flags, 8)) // write unnamed parameters
            {
                if (!isEmptyValueSet(parameters.get(name)))
                {
                    // invalid blind parameter
                    builder.append(";");
                    appendValues(builder, parameters.get(name), ";");
                }
            }
            else if (TextUtils.isEmpty(name))
            {
                throw new ParameterException("Unnamed parameters are not allowed without TOSTRING_WRITE_UNNAMED_PARAMS");
            }
            else
            {
                Set<String> values = parameters.get(name);
                if (values.size() > 0)
                {
                    boolean isMultiValueAllowed = Flags.hasFlag(flags, 128);
                    if (isMultiValueAllowed)
                    {
                        builder.append(";");
                        builder.append(name);
                        builder.append("=");
                        // output all values separated by comma
                        appendValues(builder, values, ",");
                    }
                    else
                    {
                        // output each value separated by a semicolon
                        for (String value : values)
                        {
                            builder.append(";");
                            builder.append(name);
                            builder.append("=");
                            // quote values if they contain special characters
                            if (value.matches(".*[,:;].*"))
                            {
                                builder.append("\"");
                                builder.append(value);
                                // The opening quote and value are already appended, so the shared
                                // append below writes the closing quote.
                                value = "\"";
                            }
                            builder.append(value);
                        }
                    }
                }
            }
        }
    }


    /**
     * Empty values are skipped and a separator is written only between written values, so {"",
     * "a", "b"} with "," gives "a,b".
     */
    private static void appendValues(StringBuilder builder, Set<String> values, String separator) {
        boolean first = true;
        for (String value : values)
        {
            if (!TextUtils.isEmpty(value))
            {
                if (!first)
                {
                    builder.append(separator);
                }
                first = false;
                // quote values if they contain special characters
                if (value.matches(".*[,:;].*"))
                {
                    builder.append("\"");
                    builder.append(value);
                    value = "\"";
                }
                builder.append(value);
            }
        }
    }


    /**
     * Add a new parameter value. Create any parameter to be able to hold the list of values.
     *
     * @param parameters
     * @param name
     * @param value
     */
    private static void addParameterValue(Map<String, Set<String>> parameters, String name, String value)
    {
        // Creates the set on first use. A duplicate value collapses into the existing entry.
        Set<String> values = parameters.get(name);
        if (values == null)
        {
            values = new HashSet<String>();
            parameters.put(name, values);
        }
        values.add(value);
    }


    /**
     * Add multiple new parameter values.
     *
     * @param parameters
     * @param name
     * @param newValues
     */
    private static void putParameterValues(Map<String, Set<String>> parameters, String name, Set<String> newValues)
    {
        // For a new name the caller's set is stored itself, not copied, so later additions under
        // that name change that set.
        Set<String> values = parameters.get(name);
        if (values == null)
        {
            parameters.put(name, newValues);
        }
        else
        {
            values.addAll(newValues);
        }
    }


    /**
     * Same output rules as appendParameters, but streamed through the FoldingWriter so long
     * parameter lists fold. A null value set is skipped.
     */
    private static void writeParameters(FoldingWriter writer, Map<String, Set<String>> parameters, int flags) throws IOException, ParameterException
    {
        for (String name : parameters.keySet())
        {
            if (TextUtils.isEmpty(name) && Flags.hasFlag(flags, 8)) // write unnamed parameters
            {
                if (!isEmptyValueSet(parameters.get(name)))
                {
                    // invalid blind parameter
                    writer.write(";");
                    writeValues(writer, parameters.get(name), ";");
                }
            }
            else if (TextUtils.isEmpty(name))
            {
                throw new ParameterException("Unnamed parameters are not allowed without TOSTRING_WRITE_UNNAMED_PARAMS");
            }
            else
            {
                Set<String> values = parameters.get(name);
                if (values != null && values.size() > 0)
                {
                    boolean isMultiValueAllowed = Flags.hasFlag(flags, 128);
                    if (isMultiValueAllowed)
                    {
                        writer.write(";");
                        writer.write(name).write("=");
                        // output all values separated by comma
                        writeValues(writer, values, ",");
                    }
                    else
                    {
                        // output each value separated by a semicolon
                        for (String value : values)
                        {
                            writer.write(";");
                            writer.write(name).write("=");
                            // quote values if they contain special characters
                            if (value.matches(".*[,:;].*"))
                            {
                                writer.write("\"").write(value).write("\"");
                            }
                            else
                            {
                                writer.write(value);
                            }
                        }
                    }
                }
            }
        }
    }


    private static void writeValues(FoldingWriter writer, Set<String> values, String separator) throws IOException
    {
        boolean first = true;
        for (String value : values)
        {
            if (!TextUtils.isEmpty(value))
            {
                if (!first)
                {
                    writer.write(separator);
                }
                first = false;
                // quote values if they contain special characters
                if (value.matches(".*[,:;].*"))
                {
                    writer.write("\"").write(value).write("\"");
                }
                else
                {
                    writer.write(value);
                }
            }
        }
    }


    /**
     * Tells whether the given parameter is protected.
     *
     * @param name
     *         The name of the parameter.
     *
     * @return <code>true</code> if the parameter is protected.
     */
    public static boolean isProtectedParameter(String name)
    {
        // Only ENCODING is protected, compared ignoring case. It is changed only through
        // setEncodedValue, setValue and normalizeEncoding.
        return "ENCODING".equalsIgnoreCase(name);
    }


    /**
     * Checks if the {@link Set} of values only has empty strings.
     *
     * @param propertyValues
     *         A {@link Set} of values.
     *
     * @return Whether there are only empty values in the {@link Set}.
     */
    private static boolean isEmptyValueSet(Set<String> propertyValues)
    {
        // A null or empty set counts as empty, as does a set holding only empty strings.
        if (propertyValues == null || propertyValues.size() == 0)
        {
            return true;
        }
        for (String value : propertyValues)
        {
            if (!TextUtils.isEmpty(value))
            {
                return false;
            }
        }
        return true;
    }


    /**
     * With no encoding, the raw value is returned as bytes in the platform default charset. "8BIT"
     * and "QUOTED-PRINTABLE" are accepted only with lenient flag 1. Any other encoding throws
     * PropertyException carrying the encoding name.
     */
    protected static byte[] decodeValue(String value, String encoding, int flags) throws PropertyException, ValueException
    {
        if (TextUtils.isEmpty(encoding) || (Flags.hasFlag(flags, 1) && "8BIT".equalsIgnoreCase(encoding)))
        {
            // simply return the value for no or 8BIT encoding
            return value.getBytes();
        }
        else if ("B".equalsIgnoreCase(encoding) || "BASE64".equalsIgnoreCase(encoding))
        {
            // The Base64 branch reads the last characters only when the value is long enough.
            int lastIndex = value.length() - 1;
            if (lastIndex >= 1 && value.charAt(lastIndex) == '=' && value.charAt(lastIndex - 1) == '=')
            {
                // strip two trailing '=' before decoding
                return Base64.decode(value.substring(0, lastIndex - 1), Base64.DEFAULT);
            }
            // strip a single trailing '=' before decoding
            if (lastIndex >= 0 && value.charAt(lastIndex) == '=')
            {
                return Base64.decode(value.substring(0, lastIndex), Base64.DEFAULT);
            }
            return Base64.decode(value, Base64.DEFAULT);
        }
        else if (Flags.hasFlag(flags, 1) && "QUOTED-PRINTABLE".equalsIgnoreCase(encoding))
        {
            return QuotedPrintable.decode(value, QuotedPrintable.LENIENT | QuotedPrintable.SOFT_LINE_BREAKS);
        }
        throw new PropertyException(encoding);
    }


    /**
     * Parse a list of parameters into a {@link HashMap} of parameter values sets.
     *
     * @param parameterString
     *         A {@link String} containing a parameter list.
     * @param flags
     *         Flags for the parsing process.
     *
     * @return A {@link HashMap} containing the parameter values.
     *
     * @throws ParseException
     */
    private static Map<String, Set<String>> parseParameters(String parameterString, int flags) throws ParseException
    {
        // Returns null rather than an empty map. Every reader of the parameters field treats null
        // as "no parameters".
        if (TextUtils.isEmpty(parameterString))
        {
            // quick exit
            return null;
        }

        HashMap<String, Set<String>> parameters = null;
        boolean lenient = Flags.hasFlag(flags, 1);

        String nextParameters = parameterString;

        Matcher parameterValueMatcher = cachedMatcher(lenient ? SPACED_PARAM_PATTERN : PARAM_PATTERN, nextParameters);

        // parse all parameters
        while (!TextUtils.isEmpty(nextParameters))
        {
            // Each pass consumes one parameter from the front of the remaining text, and lookingAt
            // anchors the match at that start.
            parameterValueMatcher.reset(nextParameters);
            if (!parameterValueMatcher.lookingAt())
            {
                throw new ParseException("illegal parameter list format in \"" + nextParameters + "\"");
            }
            // group 1 is the name of the parameter
            String name = parameterValueMatcher.group(1).toUpperCase();
            // the value follows directly after the '=' sign
            // group 2 is the equal sign (must not be empty), group 3 is the list of values
            String equal = parameterValueMatcher.group(2);
            String value = parameterValueMatcher.group(3);
            if (TextUtils.isEmpty(name))
            {
                throw new ParseException("parameter name missing in \"" + nextParameters + "\"");
            }
            if (parameters == null)
            {
                parameters = new HashMap<String, Set<String>>();
            }
            // A lenient parameter with neither '=' nor a value, such as ";BASE64", becomes a blind
            // parameter stored under "" with the name as its value.
            if (TextUtils.isEmpty(equal) && lenient && TextUtils.isEmpty(value))
            {
                // store the parameter as blind parameter, i.e. as parameter without a name
                addParameterValue(parameters, "", name);
            }
            else if (TextUtils.isEmpty(equal))
            {
                // empty parameters not allowed except for blind parameters
                throw new ParseException("malformed parameter in \"" + nextParameters + "\"");
            }
            else
            {
                // Repeated names merge, so ";TYPE=HOME;TYPE=WORK" gives TYPE={HOME,WORK}.
                Set<String> values = parseValues(value, flags);
                putParameterValues(parameters, name, values);
            }
            // continue to parse if possible
            nextParameters = nextParameters.substring(parameterValueMatcher.end());
        }
        return parameters;
    }


    /**
     * Parse a list of values.
     *
     * @param parameterValues
     *         A {@link String} containing a list of parameter values.
     * @param flags
     *         Flags for the parsing operation.
     *
     * @return A {@link Set} containing the values.
     *
     * @throws ParseException
     */
    private static Set<String> parseValues(String parameterValues, int flags) throws ParseException
    {
        // Quoted values are unquoted and empty ones dropped, so "a,,\"b;c\"" gives {a, b;c}. The
        // input must come from the parameter patterns, because text starting with a character
        // VALUE_PATTERN cannot consume gives a zero-length match that never advances.
        Set<String> values = new HashSet<String>();

        String nextValues = parameterValues;
        // parse all values
        while (!TextUtils.isEmpty(nextValues))
        {
            Matcher valueMatcher = cachedMatcher(VALUE_PATTERN, nextValues);
            // the value pattern must match at the current position
            if (!valueMatcher.lookingAt())
            {
                throw new ParseException("illegal parameter value in \"" + nextValues + "\"");
            }
            String value = valueMatcher.group(1);
            // skip empty values
            if (!TextUtils.isEmpty(value))
            {
                // unquote the value and add it to the list of values
                values.add(CertificateCodec.unquote(value));
            }
            // continue to parse if possible
            nextValues = nextValues.substring(valueMatcher.end());
        }
        return values;
    }


    /**
     * Return the map that holds the parameter values or create a new one the first time the method is called.
     *
     * @return A {@link Map} containing this property's parameters.
     */
    private Map<String, Set<String>> getParameterMap()
    {
        // Created lazily so properties without parameters carry no map.
        Map<String, Set<String>> map = this.parameters;
        if (map == null)
        {
            map = new HashMap<String, Set<String>>();
            this.parameters = map;
        }
        return map;
    }


    /**
     * Add a parameter to this property. This operation is subject to the following constraints:
     * <ul>
     * <li>The parameter name must not be empty.</li>
     * <li>It's allowed to add more than one parameter with the same name.</li>
     * <li>Procted parameters (like "ENCODING") cannot be changed. Consider {@link ContentProperty#setEncodedValue(byte[])} instead.</li>
     * </ul>
     *
     * @param name
     *         The name of the parameter to add. Must not be empty.
     * @param value
     *         The parameter value to add.
     */
    public void addParameter(String name, String value) throws ParameterException
    {
        if (isProtectedParameter(name))
        {
            throw new ParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
        }
        // Stored upper-cased so the lookups in getParameterValues and hasParameter find it.
        addParameterValue(getParameterMap(), name.toUpperCase(), value);
    }


    /**
     * Set or add a parameter to the current property. This operation is subject to the following constraints:
     * <ul>
     * <li>The parameter name must not be empty.</li>
     * <li>Existing values are replaced by the new values even if this parameter doesn't allow multiple values. This might lead to a violation of the property
     * spec.</li>
     * <li>Procted parameters (like "ENCODING") cannot be changed. Consider {@link ContentProperty#setEncodedValue(byte[])} instead.</li>
     * </ul>
     *
     * @param name
     *         The name of the parameter to add.
     * @param values
     *         The values to add.
     */
    public void setParameterValues(String name, Set<String> values) throws ParameterException
    {
        if (isProtectedParameter(name))
        {
            throw new ParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
        }
        // The caller's set is stored as-is and replaces any existing values.
        getParameterMap().put(name.toUpperCase(), values);
    }


    /**
     * Write this property to an output stream.
     *
     * @param writer
     *         The {@link FoldingWriter} to write this property to.
     *
     * @throws IOException
     */
    public void writeTo(FoldingWriter writer) throws IOException
    {
        // Parameter, property and value errors are printed and swallowed. Anything already written
        // for this line stays in the writer.
        try
        {
            // normalize the value encoding before writing
            if (Flags.hasFlag(flags, 4))
            {
                // Flag 4 makes writing change this property, because normalizeEncoding rewrites
                // the value and parameters.
                normalizeEncoding();
            }
            if (!TextUtils.isEmpty(group))
            {
                writer.write(group).write(".");
            }
            writer.write(name);
            if (parameters != null)
            {
                writeParameters(writer, parameters, flags);
            }
            writer.write(":");

            // Encoded data is forced to start on a continuation line whenever the current line
            // already holds text.
            if (hasParameter("ENCODING"))
            {
                writer.setFoldPending();
            }

            writer.writeLine(value);
        }
        catch (ParameterException e)
        {
            e.printStackTrace();
        }
        catch (PropertyException e)
        {
            e.printStackTrace();
        }
        catch (ValueException e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Resolve all unknown parameters using the given {@link StringResolver}.
     *
     * @param stringResolver
     *         The {@link StringResolver} used to resolve the parameters.
     */
    public void resolveParameters(StringResolver stringResolver)
    {
        // Blind parameters exist only in lenient mode, so nothing is resolved otherwise.
        if (parameters == null)
        {
            return;
        }
        boolean lenient = Flags.hasFlag(flags, 1);
        if (lenient)
        {
            Set<String> blindParameterValues = getParameterValues("");
            if (blindParameterValues != null)
            {
                // process each blind parameter
                for (String name : blindParameterValues)
                {
                    // For example, a resolver mapping "HOME" to "type" turns the blind value HOME
                    // into TYPE=HOME.
                    String newName = stringResolver.resolve(name);
                    if (!TextUtils.isEmpty(newName))
                    {
                        // add the parameter under its new name and value
                        addParameterValue(parameters, newName.toUpperCase(), name);
                    }
                }
            }

            // remove all blind parameters no matter if they could be resolved or not
            parameters.remove("");
        }

    }


    /**
     * Set or replace this property's value by the given data encoded using Base64.
     *
     * @param bytes
     *         The {@code byte[]} to set as this property's value.
     */
    public void setEncodedValue(byte[] bytes)
    {
        // encode data
        value = Base64.encodeToString(bytes, Base64.NO_WRAP);
        // set encoding parameter
        Set<String> values = new HashSet<String>();
        // Flag 64 selects "BASE64" instead of "B" as the ENCODING value.
        values.add(Flags.hasFlag(flags, 64) ? "BASE64" : "B");
        // Written directly to the map, which bypasses the protected-parameter check that
        // addParameter enforces.
        getParameterMap().put("ENCODING", values);
    }


    /**
     * Remove a parameter. Consider using {@link #setParameterValues(String, Set)} to set a new list of values for multi-value properties. Note that you must
     * not remove protected parameters like "ENCODING" directly. In order to change the encoding use {@link #setEncodedValue(byte[])} instead.
     *
     * @param name
     *         The name of the parameter to remove.
     */
    public void removeParameter(String name) throws ParameterException
    {
        if (parameters == null)
        {
            return;
        }
        if (isProtectedParameter(name))
        {
            throw new ParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
        }
        // Names are stored upper-cased, so the upper-cased name is removed.
        parameters.remove(name.toUpperCase());
    }


    /**
     * Set or replace this property's simple parameter. Note that this method discards additional values of multi-value parameters (like "TYPE"). In order to
     * change a multi-value parameter use {@link #setParameterValues(String, Set)} instead.
     *
     * @param name
     *         The name of the parameter to set.
     * @param value
     *         The new parameter value to set.
     */
    public void setParameter(String name, String value) throws ParameterException
    {
        if (isProtectedParameter(name))
        {
            throw new ParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
        }
        Set<String> values = new HashSet<String>();
        values.add(value);
        getParameterMap().put(name.toUpperCase(), values);
    }


    /**
     * @return The value of this property.
     */
    public String getValue()
    {
        return value;
    }


    /**
     * Get the values of the named parameter.
     *
     * @param name
     *         The name of the parameter.
     *
     * @return A {@link Set} of values or <code>null</code>.
     */
    public Set<String> getParameterValues(String name)
    {
        if (parameters == null)
        {
            return null;
        }
        return parameters.get(name.toUpperCase());
    }


    /**
     * Tells whether one value matches for a given parameter.<br>
     * The parameter is looked up by the given name and by its upper case form; parameter values are compared ignoring their case.
     *
     * @param name
     *         The name of the parameter.
     * @param value
     *         The value to check.
     *
     * @return <code>true</code> if the given parameter has the given value, <code>false</code> otherwise.
     */
    public boolean hasParameterValue(String name, String value)
    {
        // The exact name is tried before its upper-case form, so the blind key "" also works here.
        String valueUppercase = value;
        if (parameters == null)
        {
            return false;
        }
        Set<String> values = parameters.get(name);
        if (values == null)
        {
            values = parameters.get(name.toUpperCase());
        }
        if (values != null)
        {
            for (String v : values)
            {
                if (v.equalsIgnoreCase(valueUppercase))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Get the value of a named parameter. If the parameter was not set, null is returned. Note that this method only retrieves the first value of a
     * multi-value parameter. In order to get all values of such use {@link #getParameterValues(String)}.
     *
     * @param name
     *         The name of the parameter.
     *
     * @return The first value or null.
     */
    public String getParameterValue(String name)
    {
        if (parameters == null)
        {
            return null;
        }
        Set<String> values = parameters.get(name);
        if (values == null)
        {
            values = parameters.get(name.toUpperCase());
        }
        if (values != null)
        {
            for (String value : values)
            {
                // Values sit in a HashSet, so with several values the one returned is arbitrary.
                return value;
            }
        }

        return null;
    }


    /**
     * Normalize the encoding of this property's value. "QUOTED-PRINTABLE" encoded data is decoded and set again using {@link #setValue(String)}, "8BIT" and
     * "7BIT" encoding parameters are removed and Base64 encoded data is cleaned from white space and gets a proper "ENCODING" parameter.
     *
     * @return <code>true</code> if the property was re-encoded successfully, <code>false</code> otherwise.
     *
     * @throws PropertyException
     * @throws ValueException
     */
    public boolean normalizeEncoding() throws PropertyException, ValueException
    {
        // Quoted-printable is checked first. setValue then either stores the decoded text raw and
        // drops ENCODING, or re-encodes it as Base64. Decoding quoted-printable needs lenient flag
        // 1, or PropertyException is thrown.
        if (hasParameterValue("ENCODING", "QUOTED-PRINTABLE"))
        {
            // Property uses QUOTED-PRINTABLE encoding -> set the decoded data as raw value
            setValue(getDecodedValue());
            return true;
        }
        else if (hasParameterValue("ENCODING", "8BIT"))
        {
            // Property uses 8BIT encoding -> just delete the parameter

            // delete encoding parameter
            parameters.remove("ENCODING");
            return true;
        }
        else if (hasParameterValue("ENCODING", "7BIT"))
        {
            // Property uses 7BIT encoding -> just delete the parameter

            // delete encoding parameter
            parameters.remove("ENCODING");
            return true;
        }
        else if (hasParameterValue("ENCODING", "BASE64") || hasParameterValue("ENCODING", "B") || hasParameterValue("", "BASE64")
            || hasParameter("BASE64"))
        {
            // property uses BASE64 encoding -> remove occurrences of white-space characters
            if (value.indexOf(" ") >= 0)
            {
                // Runs only when a space is present, but then removes every whitespace run, tabs
                // included.
                value = value.replaceAll("\\s+", "");
            }

            // -> make sure the encoding parameter is BASE64 or B and that "BASE64" is not set as simple parameter
            if (parameters.containsKey("") && parameters.get("") != null)
            {
                parameters.get("").remove("BASE64");
            }
            parameters.remove("BASE64");
            Set<String> values = new HashSet<String>();
            values.add(Flags.hasFlag(flags, 64) ? "BASE64" : "B");
            parameters.put("ENCODING", values);
            return true;
        }
        return false;
    }


    /**
     * Return the raw value decoded according to this property's "ENCODING" parameter.
     *
     * @return The decoded value as {@link String}.
     *
     * @throws PropertyException
     * @throws ValueException
     */
    public String getDecodedValue() throws PropertyException, ValueException
    {
        String encoding = getParameterValue("ENCODING");
        // CRLF becomes a literal backslash-n, so "a\r\nb" decodes to "a\\nb". The result then
        // passes SAFE_VALUE_PATTERN.
        return new String(decodeValue(value, encoding, flags)).replace("\r\n", "\\n");
    }



    public boolean hasParameter(String param) {
        if (parameters == null)
        {
            return false;
        }
        // Matches the name as given or its upper-case form.
        return (parameters.containsKey(param) || parameters.containsKey(param.toUpperCase()));
    }


    /**
     * Set this property's value to the given String. Encoding of the value is handled automatically:
     * <ul>
     * <li>The string is kept unencoded if it only contains valid characters.</li>
     * <li>The string is encoded using Base64 and the "ENCODING" parameter is set to "B" (or "BASE64") otherwise.</li>
     * </ul>
     *
     * @param s
     *         A {@link String} to set as this property's value.
     */
    public void setValue(String s) {
        // Text with CR, LF or other control characters (tab excepted) cannot be stored raw, so it
        // goes to Base64 using the platform default charset.
        if (cachedMatcher(SAFE_VALUE_PATTERN, s).matches())
        {
            this.value = s;
            if (parameters != null)
            {
                // delete encoding parameter
                parameters.remove("ENCODING");
            }
        }
        else
        {
            // encode the string with Base64
            value = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
            // set encoding parameter
            Set<String> values = new HashSet<String>();
            values.add(Flags.hasFlag(flags, 64) ? "BASE64" : "B");
            getParameterMap().put("ENCODING", values);
        }

    }


    /**
     * Unlike getDecodedValue, no CRLF replacement is applied.
     */
    public byte[] getDecodedBytes() throws PropertyException, ValueException
    {
        String encoding = getParameterValue("ENCODING");
        return decodeValue(value, encoding, flags);
    }


    @Override
    public String toString()
    {
        try
        {
            // The capacity of value length plus 40 leaves room for the name, group and parameters.
            StringBuilder builder = new StringBuilder((value == null ? 0 : value.length()) + 40);
            // normalize the value encoding before serializing
            if (Flags.hasFlag(flags, 4))
            {
                normalizeEncoding();
            }
            if (!TextUtils.isEmpty(group))
            {
                builder.append(group);
                builder.append(".");
            }
            builder.append(name);
            if (parameters != null)
            {
                appendParameters(builder, parameters, flags);
            }
            builder.append(":");
            return builder.append(value == null ? "" : value).toString();
        }
        catch (ParameterException e)
        {
            e.printStackTrace();
        }
        catch (PropertyException e)
        {
            e.printStackTrace();
        }
        catch (ValueException e)
        {
            e.printStackTrace();
        }
        // Any swallowed error yields an empty string rather than a partial line.
        return "";
    }

}
