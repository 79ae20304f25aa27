package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a component can not hold the given sub-component.
 */
public class ComponentNotAllowedException extends Exception
{
    private static final long serialVersionUID = 1L;


    public ComponentNotAllowedException(String message)
    {
        super(message);
    }
}
