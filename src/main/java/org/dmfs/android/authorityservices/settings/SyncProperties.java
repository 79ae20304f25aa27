package org.dmfs.android.authorityservices.settings;

import android.accounts.Account;

import java.util.Map;

import org.dmfs.android.authorityservices.utils.Builders;
import org.dmfs.v.a_2;
import org.dmfs.v.a.c_2;

public class SyncProperties
{
    /**
     * Obtains or sets the pending operations in the settings.
     */
    public final static a_2<Map<a_2<?>, Object>> pendingOperations = a_2.a(
            org.dmfs.v.b_2.a("http://dmfs.org/ns/dav-entity-operations", "pending-operations"), org.dmfs.v.a.b_2.a);

    /**
     * Obtains or sets the synchronization setting.
     */
    public final static a_2<Boolean> synchronization = a_2.a(org.dmfs.v.b_2.a("http://dmfs.org/ns/android-authority-services", "synchronization"),
            Builders.BOOLEAN);

    /**
     * Obtains or sets the visibility setting.
     */
    public final static a_2<Boolean> visibility = a_2.a(org.dmfs.v.b_2.a("http://dmfs.org/ns/android-authority-services", "visibility"),
            Builders.BOOLEAN);

    /**
     * Obtains or sets the account setting.
     */
    public final static a_2<Account> account = a_2.a(org.dmfs.v.b_2.a("http://dmfs.org/ns/android-authority-services", "account"),
            (c_2) null);
}
