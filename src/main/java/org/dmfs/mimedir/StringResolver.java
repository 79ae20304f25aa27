package org.dmfs.mimedir;

/**
 * A {@link StringResolver} is an object that is able to return a new {@link String} for a given {@link String}.
 *
 */
public interface StringResolver {

    /**
     * Return a resolved value of the given {@link String}. If the {@link String} cannot be resolved the method might return <code>null</code>.
     *
     * @param nameToResolve
     *            The {@link String} to resolve.
     *
     * @return A resolved {@link String} or <code>null</code>.
     */
    public String resolve(String nameToResolve);
}
