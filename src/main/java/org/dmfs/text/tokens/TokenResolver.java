package org.dmfs.text.tokens;

/**
 * Resolves the values of tokens in a template.
 */
public interface TokenResolver
{
	/**
	 * Returns the value of the given token, <code>null</code> if the token is unknown.
	 */
	String resolve(String token);
}
