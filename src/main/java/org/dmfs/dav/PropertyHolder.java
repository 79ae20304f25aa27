package org.dmfs.dav;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.properties.PropertyContainer;

/**
 * This is a base class for DAV elements which might contain properties. It provides an interface to add that properties to the element.
 *
 */
public abstract class PropertyHolder implements PropertyContainer {
    protected Map<Encoding<?>, Object> properties;


    @Override
    public Set<Encoding<?>> getKeys() {
        // Returns null, not an empty set, until a property is added. The returned set is a
        // read-only view.
        return properties == null ? null : Collections.unmodifiableSet(properties.keySet());
    }

    public PropertyHolder withProperty(Encoding<?> key) {
        if (properties == null) {
            properties = new HashMap<Encoding<?>, Object>(16);
        }
        // Keys are stored with null values. Adding the same key twice keeps a single entry.
        properties.put(key, null);
        return this;
    }

}
