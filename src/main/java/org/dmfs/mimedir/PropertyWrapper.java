package org.dmfs.mimedir;

import java.io.IOException;

/**
 * WARNING: USE WITH CAUTION!!!
 * 
 * This class allows subclasses to influence serializing and access to properties. This allows concrete classes to store properties the own way and deliver them
 * in a specific manner.
 * 
 * You must access the wrapped property only by methods of this class or your own subclass. In other words: never pass the wrapped property to some other
 * object that might alter it directly.
 * 
 * 
 */
public class PropertyWrapper {
    /**
     * Subclasses reach the property only through this field. Changes made elsewhere would bypass
     * how the subclass stores and serializes it.
     */
    protected final ContentProperty mProperty;


    public PropertyWrapper(ContentProperty property) {
        // the wrapped property should not be edited directly but only be passed to other PropertyWrapper
        this.mProperty = property;
    }


    /**
     * Get the property name of this property.
     * 
     * @return the property name of this property
     */
    public String getName() {
        return mProperty.getName();
    }


    /**
     * Write this property to the given {@link FoldingWriter}.
     * 
     * @param writer
     *            The {@link FoldingWriter} to write this property to.
     * @throws IOException
     */
    public void write(FoldingWriter writer) throws IOException {
        // Delegates to writeTo, which may normalize the wrapped property's encoding when its flags
        // ask for it.
        mProperty.writeTo(writer);
    }


    public String getGroup() {
        return mProperty.getGroup();
    }

    @Override
    public String toString()
    {
    	// Delegates, so the same encoding normalization can happen here too.
    	return mProperty.toString();
    }

}
