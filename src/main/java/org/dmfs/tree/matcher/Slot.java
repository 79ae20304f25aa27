package org.dmfs.tree.matcher;

/**
 * A slot can hold a single value.
 * 
 * 
 * @param <T> The type of the value of the slot
 */
public abstract class Slot<T>
{
    /**
     * Returns the matcher this Slot belongs to.
     */
    public abstract Matcher2<T> getMatcher();


    /**
     * Updates the value stored in this slot.
     * 
     * @param value
     *            The new value of the slot.
     */
    public abstract void setValue(T value);


    /**
     * Every slot must implement toString.
     */
    @Override
    public abstract String toString();

}
