package org.dmfs.android.addressbook;

import org.dmfs.android.e.j_2;

/**
 * A {@link org.dmfs.k.i.a_2} to select addressbooks based on a given account property.
 * 
 */
public final class AccountSelection<T> implements org.dmfs.k.i.a_2<j_2<T>>
{

    private final String name;
    private final String value;


    public AccountSelection(final String name, final String value)
    {
        this.name = name;
        this.value = value;
    }


    @Override
    public boolean satisfiedBy(j_2<T> arg)
    {
        // Uses String.equals, so case must match exactly; false is passed to a() as the fallback
        // result.
        return (Boolean) new org.dmfs.k.g.a.a_2<>(value::equals, arg.b().a(name, AccountSelection::identity)).a(false);
    }


    /**
     * Column converter that leaves the raw string unchanged for comparison.
     */
    private static String identity(String s)
    {
        return s;
    }
}
