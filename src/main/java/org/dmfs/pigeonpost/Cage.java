package org.dmfs.pigeonpost;

/**
 * A cage: where {@link Pigeon pigeons} return to, with the value they carry.
 *
 * @param <T>
 *            The type of the values.
 */
public interface Cage<T>
{
    /**
     * Returns a pigeon that brings a value back to this cage.
     */
    public Pigeon<T> a();


    /**
     * Receives the values pigeons bring back.
     */
    public interface a_3
    {
        public void onPigeonReturn(Object value);
    }
}
