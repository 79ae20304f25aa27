package org.dmfs.tools;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import android.util.Base64;


/**
 * String, digest and certificate helpers.
 */
public final class CertificateCodec
{
	private final static char[] HEX = "0123456789abcdef".toCharArray();


	private CertificateCodec()
	{
	}


	/**
	 * Joins the {@link String} values of the given elements, separated by <code>separator</code>.
	 */
	public static String join(String separator, Collection<?> elements)
	{
		StringBuilder result = new StringBuilder();
		Iterator<?> iterator = elements.iterator();
		while (iterator.hasNext())
		{
			result.append(iterator.next());
			if (iterator.hasNext())
			{
				result.append(separator);
			}
		}
		return result.toString();
	}


	/**
	 * Joins the given parts, separated by <code>separator</code>.
	 */
	public static String join(String separator, String[] parts)
	{
		return join(separator, Arrays.asList(parts));
	}


	/**
	 * Concatenates the given parts.
	 */
	public static String join(Collection<String> parts)
	{
		return join("", parts);
	}


	/**
	 * Joins the non-empty parts at the given indices in the given order, separated by <code>separator</code>.
	 */
	public static String join(String[] parts, String separator, int... indices)
	{
		ArrayList<String> result = new ArrayList<String>(indices.length);
		for (int index : indices)
		{
			if (index < parts.length && parts[index] != null && parts[index].length() > 0)
			{
				result.add(parts[index]);
			}
		}
		return join(separator, result);
	}


	/**
	 * Splits the value at each <code>separator</code> that is not escaped by a backslash. The parts keep their escapes.
	 */
	public static ArrayList<String> split(String value, String separator)
	{
		ArrayList<String> result = new ArrayList<String>();
		int start = 0;
		int i = 0;
		while (i < value.length())
		{
			if (value.charAt(i) == '\\')
			{
				i += 2;
			}
			else if (value.startsWith(separator, i))
			{
				result.add(value.substring(start, i));
				i += separator.length();
				start = i;
			}
			else
			{
				++i;
			}
		}
		result.add(value.substring(start));
		return result;
	}


	/**
	 * Puts <code>escapeChar</code> in front of each character of <code>value</code> that is in <code>toEscape</code>. A <code>null</code> value is
	 * escaped as the empty string.
	 */
	public static String escape(String value, char escapeChar, char[] toEscape)
	{
		if (value == null)
		{
			return "";
		}
		StringBuilder result = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			for (char e : toEscape)
			{
				if (c == e)
				{
					result.append(escapeChar);
					break;
				}
			}
			result.append(c);
		}
		return result.toString();
	}


	/**
	 * Removes each <code>escape</code> and keeps the character that follows it.
	 */
	public static String unescape(String value, String escape)
	{
		StringBuilder result = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length())
		{
			if (value.startsWith(escape, i) && i + escape.length() < value.length())
			{
				i += escape.length();
			}
			result.append(value.charAt(i++));
		}
		return result.toString();
	}


	/**
	 * Removes the double quotes around the value, if it has them.
	 */
	public static String unquote(String value)
	{
		if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
		{
			return value.substring(1, value.length() - 1);
		}
		return value;
	}


	/**
	 * Removes all occurrences of <code>remove</code> from the value.
	 */
	public static String removeAll(String value, String remove)
	{
		return value.replace(remove, "");
	}


	/**
	 * Returns a {@link Set} of the given values.
	 */
	public static Set<String> fromCollection(Collection<String> values)
	{
		return values == null ? new HashSet<String>() : new HashSet<String>(values);
	}


	/**
	 * Returns a {@link Set} of the given values.
	 */
	public static Set<String> toSet(String[] values)
	{
		return new HashSet<String>(Arrays.asList(values));
	}


	/**
	 * Returns the digest of the given data by the given algorithm (like "MD5" or "SHA1").
	 */
	public static byte[] digest(String algorithm, byte[] data)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("unknown digest algorithm " + algorithm, e);
		}
	}


	/**
	 * Returns the digest of the UTF-8 bytes of the given {@link String}.
	 */
	public static byte[] digest(String algorithm, String data)
	{
		return digest(algorithm, data.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Returns the bytes as lower case hex digits, a byte per pair, the pairs separated by <code>separator</code>.
	 */
	public static String toHex(String separator, byte[] data)
	{
		StringBuilder result = new StringBuilder(data.length * (2 + separator.length()));
		for (int i = 0; i < data.length; ++i)
		{
			if (i > 0)
			{
				result.append(separator);
			}
			result.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
		}
		return result.toString();
	}


	/**
	 * Encodes the certificate in Base64, <code>null</code> gives <code>null</code>.
	 */
	public static String encode(X509Certificate certificate)
	{
		if (certificate == null)
		{
			return null;
		}
		try
		{
			return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
		}
		catch (CertificateException e)
		{
			throw new IllegalArgumentException("can't encode certificate", e);
		}
	}


	/**
	 * Decodes a certificate encoded by {@link #encode(X509Certificate)}, <code>null</code> gives <code>null</code>.
	 */
	public static X509Certificate decode(String certificate)
	{
		if (certificate == null)
		{
			return null;
		}
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT)));
		}
		catch (CertificateException e)
		{
			throw new IllegalArgumentException("can't decode certificate", e);
		}
	}
}
