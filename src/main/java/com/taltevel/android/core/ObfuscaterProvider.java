/*
 * Names the PasswordCipher class that PasswordCipherProvider should use, always AesPasswordCipher,
 * returning the class rather than an instance.
 */
package com.taltevel.android.core;

import org.dmfs.android.authenticator.crypto.AesPasswordCipher;
import org.dmfs.android.authenticator.crypto.PasswordCipher;
import org.dmfs.android.authenticator.crypto.PasswordCipherProvider;

public final class ObfuscaterProvider implements PasswordCipherProvider.CipherClassProvider
{

    @Override
    public Class<? extends PasswordCipher> getCipherClass()
    {
        return AesPasswordCipher.class;
    }

}
