package com.taltevel.android.core;

import org.dmfs.android.authenticator.crypto.c_2;

public final class ObfuscaterProvider implements c_2.a_2
{

    /**
     * Returns a Class object rather than an instance.
     */
    @Override
    public Class<? extends org.dmfs.android.authenticator.c.a_2> a()
    {
        return org.dmfs.android.authenticator.c.b_2.class;
    }

}
