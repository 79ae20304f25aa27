package org.dmfs.mimedir;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.exceptions.ParseException;


/**
 * Maps component names (like "VCARD" or "VEVENT") to the classes that implement them and creates or reads components by name.
 */
public final class ComponentRegistry
{
    private final static Map<String, Class<? extends Component>> REGISTRY = new HashMap<String, Class<? extends Component>>();


    private ComponentRegistry()
    {
    }


    /**
     * Register a component class. The class needs a constructor that takes the flags ({@link Integer}) and one that takes an {@link EntityDefinition} and
     * the flags.
     * 
     * @param name
     *            The name of the component.
     * @param componentClass
     *            The class that implements the component.
     */
    public static synchronized void register(String name, Class<? extends Component> componentClass)
    {
        REGISTRY.put(name.toUpperCase(), componentClass);
    }


    /**
     * Tells whether a component of the given name is registered.
     */
    public static synchronized boolean isRegistered(String name)
    {
        return REGISTRY.containsKey(name.toUpperCase());
    }


    private static synchronized Class<? extends Component> lookup(String name) throws InstantiationException
    {
        Class<? extends Component> componentClass = REGISTRY.get(name.toUpperCase());
        if (componentClass == null)
        {
            throw new InstantiationException("unknown component \"" + name + "\"");
        }
        return componentClass;
    }


    /**
     * Create a new empty component.
     * 
     * @param name
     *            The name of the component.
     * @param flags
     *            The flags of the new component.
     * @return The new {@link Component}.
     * @throws InstantiationException
     *             if no such component is registered or it can not be created.
     */
    public static Component createComponent(String name, int flags) throws InstantiationException
    {
        try
        {
            return lookup(name).getConstructor(Integer.class).newInstance(flags);
        }
        catch (InvocationTargetException e)
        {
            throw (InstantiationException) new InstantiationException("could not create \"" + name + "\"").initCause(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw (InstantiationException) new InstantiationException("could not create \"" + name + "\"").initCause(e);
        }
    }


    /**
     * Read the component that starts with the next line of the given {@link EntityDefinition}.
     * 
     * @param def
     *            The {@link EntityDefinition} to read from.
     * @param flags
     *            The flags of the component.
     * @return The {@link Component} or <code>null</code> if there is no more content.
     * @throws InstantiationException
     *             if the component can not be created.
     * @throws ParseException
     *             if the content is not a valid registered component.
     * @throws IOException
     *             if reading fails.
     */
    public static Component parse(EntityDefinition def, int flags) throws InstantiationException, ParseException, IOException
    {
        String line = def.readLine();
        if (line == null)
        {
            return null;
        }
        if (!line.regionMatches(true, 0, "BEGIN:", 0, 6))
        {
            throw new ParseException("component expected in \"" + line + "\"");
        }
        String name = line.substring(6).trim();
        if (!isRegistered(name))
        {
            throw new ParseException("unknown component \"" + name + "\"");
        }
        return read(name, def, flags);
    }


    /**
     * Read the component of the given name whose BEGIN line has just been read.
     */
    static Component read(String name, EntityDefinition def, int flags) throws IOException
    {
        try
        {
            return lookup(name).getConstructor(EntityDefinition.class, Integer.class).newInstance(def, flags);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof IOException)
            {
                throw (IOException) e.getCause();
            }
            throw (ParseException) new ParseException("could not read \"" + name + "\"").initCause(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw (ParseException) new ParseException("could not read \"" + name + "\"").initCause(e);
        }
    }
}
