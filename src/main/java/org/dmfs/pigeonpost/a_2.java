package org.dmfs.pigeonpost;

/**
 * A cage: where {@link b_2 pigeons} return to, with the value they carry.
 *
 * @param <T>
 *            The type of the values.
 */
public interface a_2<T>
{
    /**
     * Returns a pigeon that brings a value back to this cage.
     */
    public b_2<T> a();


    /**
     * Receives the values pigeons bring back.
     */
    public interface a_3
    {
        public void onPigeonReturn(Object value);
    }
}
