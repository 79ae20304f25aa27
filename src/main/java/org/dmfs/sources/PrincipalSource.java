package org.dmfs.sources;

import org.dmfs.dav.resources.Principal;


/**
 * A source of {@link Principal}s, for instance the principals a calendar is shared with.
 */
public interface PrincipalSource<T extends Principal> extends Iterable<T>
{
}
