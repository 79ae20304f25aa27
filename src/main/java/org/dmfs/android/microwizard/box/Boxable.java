package org.dmfs.android.microwizard.box;

/**
 * Something that can put itself into a {@link Box}, e.g. to be parcelled.
 *
 * @param <T>
 *         The type the {@link Box} gives back.
 */
public interface Boxable<T>
{
    /**
     * Returns a {@link Box} holding this object.
     */
    Box<T> boxed();
}
