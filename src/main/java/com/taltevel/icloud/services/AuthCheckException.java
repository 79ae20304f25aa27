/*
 * Checked exception carrying only a message, thrown by ICloudAuthCheckService.authenticate.
 */
package com.taltevel.icloud.services;

public final class AuthCheckException extends Exception
{
    public AuthCheckException(String message)
    {
        super(message);
    }
}
