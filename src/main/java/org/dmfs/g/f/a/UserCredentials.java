package org.dmfs.g.f.a;

/**
 * User name and password.
 */
public interface UserCredentials
{
    /**
     * The user name.
     */
    public CharSequence a();


    /**
     * The password.
     */
    public CharSequence b();
}
