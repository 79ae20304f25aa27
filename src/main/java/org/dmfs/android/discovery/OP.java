/*
 * Names Encryptor as the PasswordCipher implementation, answering the CipherClassProvider query
 * with a class rather than an instance.
 */
package org.dmfs.android.discovery;

import org.dmfs.android.authenticator.crypto.Encryptor;
import org.dmfs.android.authenticator.crypto.PasswordCipher;
import org.dmfs.android.authenticator.crypto.PasswordCipherProvider;

/**
 * Provides the {@link PasswordCipher} class to use.
 *
 */
public class OP implements PasswordCipherProvider.CipherClassProvider
{
    @Override
    public Class<? extends PasswordCipher> getCipherClass()
    {
        return Encryptor.class;
    }
}
