package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a property name is not known to the profile of a component.
 */
public class EntityNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;


    public EntityNotFoundException(String message)
    {
        super(message);
    }
}
