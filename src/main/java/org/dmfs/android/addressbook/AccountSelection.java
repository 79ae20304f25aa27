/*
 * Accepts a Row whose column named by name holds a string equal to value; the column is read
 * through an identity converter, and an absent value gives the fallback false.
 */
package org.dmfs.android.addressbook;

import org.dmfs.android.cursors.Row;
import org.dmfs.iterators.Filtering.Filter;
import org.dmfs.optionals.decorators.fallback.ValueFallback;

/**
 * A {@link Filter} to select addressbooks based on a given account property.
 * 
 */
public final class AccountSelection<T> implements Filter<Row>
{

    private final String name;
    private final String value;


    public AccountSelection(final String name, final String value)
    {
        this.name = name;
        this.value = value;
    }


    @Override
    public boolean accept(Row arg)
    {
        // value::equals is evaluated here, so a null value throws NullPointerException; the
        // comparison is case-sensitive String.equals.
        return new ValueFallback<>(value::equals, arg.values().data(name, AccountSelection::identity)).value(false);
    }


    private static String identity(String s)
    {
        return s;
    }
}
