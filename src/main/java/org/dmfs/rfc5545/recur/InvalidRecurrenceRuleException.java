package org.dmfs.rfc5545.recur;

/**
 * Thrown when a recurrence rule is not valid in the chosen {@link RecurrenceRule.RfcMode}.
 */
public class InvalidRecurrenceRuleException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidRecurrenceRuleException(String message)
	{
		super(message);
	}
}
