/*
 * Distinct unchecked argument error type; adds nothing to IllegalArgumentException.
 */
package org.dmfs.icalendar;

public class IllegalSyncArgumentException extends IllegalArgumentException
{

}
