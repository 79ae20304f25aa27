package org.dmfs.mimedir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.mimedir.exceptions.ComponentNotAllowedException;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParseException;
import org.dmfs.util.Flags;


/**
 * A MIME directory component (like VCARD, VCALENDAR or VEVENT): a list of properties and sub-components between a "BEGIN" and an "END" line. Subclasses
 * write their own BEGIN and END lines and create the property wrappers for their profile.
 * 
 * Flag 16 keeps properties and sub-components that are not known to the profile, other flags are passed on to each {@link ContentProperty}.
 */
public abstract class Component
{
    /**
     * The lines are folded at this length.
     */
    private final static int MAX_LINE_LENGTH = 75;

    /**
     * The flags of this component.
     */
    protected int mFlags;

    private final List<PropertyWrapper> mProperties = new ArrayList<PropertyWrapper>();

    private final List<Component> mComponents = new ArrayList<Component>();

    /**
     * Sub-components of unknown type, kept as they were read (when flag 16 is set).
     */
    private final List<String> mUnknownLines = new ArrayList<String>();


    /**
     * Create an empty component.
     * 
     * @param flags
     *            The flags of this component.
     */
    public Component(Integer flags)
    {
        mFlags = flags;
    }


    /**
     * Read a component from an {@link EntityDefinition}. The "BEGIN" line must already have been read, this reads up to and including the "END" line.
     * 
     * @param def
     *            The {@link EntityDefinition} to read from.
     * @param flags
     *            The flags of this component.
     * @throws IOException
     *             if reading fails, {@link ParseException} if the content is not valid.
     */
    public Component(EntityDefinition def, Integer flags) throws IOException
    {
        mFlags = flags;
        String line;
        while ((line = def.readLine()) != null)
        {
            if (line.regionMatches(true, 0, "END:", 0, 4))
            {
                return;
            }
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6))
            {
                String name = line.substring(6).trim().toUpperCase();
                if (ComponentRegistry.isRegistered(name))
                {
                    try
                    {
                        addComponent(ComponentRegistry.read(name, def, mFlags));
                    }
                    catch (ComponentNotAllowedException e)
                    {
                        throw (ParseException) new ParseException(e.getMessage()).initCause(e);
                    }
                }
                else if (Flags.hasFlag(mFlags, 16))
                {
                    readUnknownComponent(line, def);
                }
                else
                {
                    throw new ParseException("unknown component \"" + name + "\"");
                }
                continue;
            }
            try
            {
                addProperty(createEntityFromLine(new ContentProperty(line, mFlags)));
            }
            catch (EntityNotFoundException e)
            {
                throw (ParseException) new ParseException(e.getMessage()).initCause(e);
            }
        }
        throw new ParseException("missing END line");
    }


    private void readUnknownComponent(String beginLine, EntityDefinition def) throws IOException
    {
        mUnknownLines.add(beginLine);
        int depth = 1;
        String line;
        while (depth > 0 && (line = def.readLine()) != null)
        {
            mUnknownLines.add(line);
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6))
            {
                depth++;
            }
            else if (line.regionMatches(true, 0, "END:", 0, 4))
            {
                depth--;
            }
        }
        if (depth > 0)
        {
            throw new ParseException("missing END line");
        }
    }


    /**
     * Return the class of the property wrapper for the given property name.
     * 
     * @throws EntityNotFoundException
     *             if the property is not known to this profile.
     */
    protected abstract Class<? extends PropertyWrapper> getEntityClass(String name) throws EntityNotFoundException;


    /**
     * Create the property wrapper for a parsed content line.
     * 
     * @throws EntityNotFoundException
     *             if the property is not known to this profile.
     */
    protected abstract PropertyWrapper createEntityFromLine(ContentProperty cp) throws EntityNotFoundException;


    /**
     * Return the content type of this component, like "text/vcard; charset=utf-8".
     */
    public abstract String getContentType();


    /**
     * Add a property.
     */
    public void addProperty(PropertyWrapper property)
    {
        mProperties.add(property);
    }


    /**
     * Replace all properties of the same name by the given one.
     */
    public void setProperty(PropertyWrapper property)
    {
        removeProperties(property.getName());
        mProperties.add(property);
    }


    /**
     * Remove the given property.
     */
    public void removeProperty(PropertyWrapper property)
    {
        mProperties.remove(property);
    }


    /**
     * Remove all properties of the given name.
     */
    public void removeProperties(String name)
    {
        mProperties.removeAll(getProperties(name));
    }


    /**
     * Return the first property of the given name or <code>null</code> if there is none.
     */
    public PropertyWrapper getProperty(String name)
    {
        for (PropertyWrapper property : mProperties)
        {
            if (name.equalsIgnoreCase(property.getName()))
            {
                return property;
            }
        }
        return null;
    }


    /**
     * Return a new list of all properties of the given name, never <code>null</code>.
     */
    public ArrayList<PropertyWrapper> getProperties(String name)
    {
        ArrayList<PropertyWrapper> result = new ArrayList<PropertyWrapper>();
        for (PropertyWrapper property : mProperties)
        {
            if (name.equalsIgnoreCase(property.getName()))
            {
                result.add(property);
            }
        }
        return result;
    }


    /**
     * Return all properties of this component. The result can be iterated while properties are added or removed.
     */
    public List<PropertyWrapper> getAllProperties()
    {
        return new ArrayList<PropertyWrapper>(mProperties);
    }


    /**
     * Add a sub-component.
     * 
     * @throws ComponentNotAllowedException
     *             if this component can not hold the given one.
     */
    public void addComponent(Component component) throws ComponentNotAllowedException
    {
        mComponents.add(component);
    }


    /**
     * Remove a sub-component.
     */
    public void removeComponent(Component component)
    {
        mComponents.remove(component);
    }


    /**
     * Return the sub-components of the given class, never <code>null</code>.
     */
    public Set<Component> getComponents(Class<? extends Component> type)
    {
        Set<Component> result = new LinkedHashSet<Component>();
        for (Component component : mComponents)
        {
            if (type != null && type.isInstance(component))
            {
                result.add(component);
            }
        }
        return result;
    }


    /**
     * Add the content lines of the properties and sub-components (without folding) to the given list.
     * 
     * @return the given list.
     */
    public ArrayList<String> toLines(ArrayList<String> r)
    {
        for (PropertyWrapper property : mProperties)
        {
            r.add(property.toString());
        }
        for (Component component : mComponents)
        {
            component.toLines(r);
        }
        r.addAll(mUnknownLines);
        return r;
    }


    /**
     * Write the properties and sub-components to the given {@link FoldingWriter}.
     */
    public void writeTo(FoldingWriter writer) throws IOException
    {
        for (PropertyWrapper property : mProperties)
        {
            property.write(writer);
        }
        for (Component component : mComponents)
        {
            component.writeTo(writer);
        }
        for (String line : mUnknownLines)
        {
            writer.writeLine(line);
        }
    }


    /**
     * Write this component to the given {@link OutputStream} with folded lines.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        writeTo(new FoldingWriter(out, MAX_LINE_LENGTH));
    }


    @Override
    public String toString()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            writeTo(out);
        }
        catch (IOException e)
        {
            // can't happen on a ByteArrayOutputStream
            throw new RuntimeException(e);
        }
        return out.toString();
    }
}
