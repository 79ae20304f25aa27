package org.dmfs.android.authorityservices.settings;

import android.accounts.Account;

import java.util.Map;

import org.dmfs.android.authorityservices.utils.Builders;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ElementMapObjectBuilder;
import org.dmfs.xml.builder.ObjectBuilder;

public class SyncProperties
{
    /**
     * Obtains or sets the pending operations in the settings.
     */
    public final static Encoding<Map<Encoding<?>, Object>> pendingOperations = Encoding.register(
            QualifiedName.get("http://dmfs.org/ns/dav-entity-operations", "pending-operations"), new ElementMapObjectBuilder(10));

    /**
     * Obtains or sets the synchronization setting.
     */
    public final static Encoding<Boolean> synchronization = Encoding.register(QualifiedName.get("http://dmfs.org/ns/android-authority-services", "synchronization"),
            Builders.BOOLEAN);

    /**
     * Obtains or sets the visibility setting.
     */
    public final static Encoding<Boolean> visibility = Encoding.register(QualifiedName.get("http://dmfs.org/ns/android-authority-services", "visibility"),
            Builders.BOOLEAN);

    /**
     * Obtains or sets the account setting.
     */
    public final static Encoding<Account> account = Encoding.register(QualifiedName.get("http://dmfs.org/ns/android-authority-services", "account"),
            (ObjectBuilder<Account>) null);
}
