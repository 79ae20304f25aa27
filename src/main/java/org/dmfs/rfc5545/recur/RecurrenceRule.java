package org.dmfs.rfc5545.recur;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;


/**
 * A recurrence rule (RRULE) of <a href="http://tools.ietf.org/html/rfc5545#section-3.3.10">RFC 5545</a>, parsed and checked, so it can be written back in
 * a clean form. Parts are written in their given order, FREQ first.
 */
public class RecurrenceRule
{
	/**
	 * How strictly a rule is checked. The strict modes reject what the RFC doesn't allow, the lax modes drop the parts that are not valid. RFC 2445 wants
	 * FREQ as the first part, RFC 5545 limits the BY-parts that go with each FREQ.
	 */
	public enum RfcMode
	{
		RFC2445_STRICT, RFC2445_LAX, RFC5545_STRICT, RFC5545_LAX;

		boolean isStrict()
		{
			return this == RFC2445_STRICT || this == RFC5545_STRICT;
		}
	}

	/**
	 * The days of the week.
	 */
	public enum Weekday
	{
		SU, MO, TU, WE, TH, FR, SA
	}

	private final static List<String> FREQUENCIES = java.util.Arrays.asList("SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY");
	private final static Pattern UNTIL = Pattern.compile("\\d{8}(T\\d{6}Z?)?");
	private final static Pattern WEEKDAY = Pattern.compile("(SU|MO|TU|WE|TH|FR|SA)");
	private final static Pattern BYDAY = Pattern.compile("([+-]?([1-9]|[1-4]\\d|5[0-3]))?(SU|MO|TU|WE|TH|FR|SA)");

	private final Map<String, String> mParts = new LinkedHashMap<String, String>();
	private final RfcMode mMode;


	/**
	 * Parse a recurrence rule.
	 * 
	 * @param recur
	 *            The rule, like "FREQ=WEEKLY;BYDAY=MO,WE".
	 * @param mode
	 *            How strictly to check the rule.
	 * @throws InvalidRecurrenceRuleException
	 *             if the rule is not valid in the given mode.
	 */
	public RecurrenceRule(String recur, RfcMode mode) throws InvalidRecurrenceRuleException
	{
		mMode = mode;
		if (recur == null)
		{
			throw new InvalidRecurrenceRuleException("missing rule");
		}
		boolean first = true;
		for (String part : recur.split(";", -1))
		{
			int eq = part.indexOf('=');
			if (eq <= 0)
			{
				error("invalid part \"" + part + "\"");
				continue;
			}
			String name = part.substring(0, eq).trim().toUpperCase(Locale.ENGLISH);
			String value = check(name, part.substring(eq + 1).trim().toUpperCase(Locale.ENGLISH));
			if (first && !"FREQ".equals(name) && (mode == RfcMode.RFC2445_STRICT))
			{
				throw new InvalidRecurrenceRuleException("FREQ must be the first part in RFC 2445");
			}
			first = false;
			if (value == null)
			{
				continue;
			}
			if (mParts.containsKey(name))
			{
				error("duplicate part " + name);
				continue;
			}
			mParts.put(name, value);
		}
		String freq = mParts.get("FREQ");
		if (freq == null)
		{
			throw new InvalidRecurrenceRuleException("missing FREQ in \"" + recur + "\"");
		}
		if (mParts.containsKey("UNTIL") && mParts.containsKey("COUNT"))
		{
			error("UNTIL and COUNT must not both be given");
			// keep the one given first
			mParts.remove(new ArrayList<String>(mParts.keySet()).indexOf("UNTIL") < new ArrayList<String>(mParts.keySet()).indexOf("COUNT") ? "COUNT"
				: "UNTIL");
		}
		if (mode == RfcMode.RFC5545_STRICT)
		{
			if (mParts.containsKey("BYWEEKNO") && !"YEARLY".equals(freq) || mParts.containsKey("BYMONTHDAY") && "WEEKLY".equals(freq)
				|| mParts.containsKey("BYYEARDAY") && ("DAILY".equals(freq) || "WEEKLY".equals(freq) || "MONTHLY".equals(freq)))
			{
				throw new InvalidRecurrenceRuleException("part not allowed with FREQ=" + freq);
			}
			if (mParts.containsKey("BYDAY") && !"MONTHLY".equals(freq) && !"YEARLY".equals(freq) && mParts.get("BYDAY").matches(".*\\d.*"))
			{
				throw new InvalidRecurrenceRuleException("numbered BYDAY not allowed with FREQ=" + freq);
			}
			if (mParts.containsKey("BYSETPOS") && !mParts.keySet().toString().matches(".*BY(?!SETPOS).*"))
			{
				throw new InvalidRecurrenceRuleException("BYSETPOS needs another BY-part");
			}
		}
		// FREQ goes first
		mParts.remove("FREQ");
		Map<String, String> parts = new LinkedHashMap<String, String>(mParts);
		mParts.clear();
		mParts.put("FREQ", freq);
		mParts.putAll(parts);
	}


	/**
	 * Throws in strict mode, does nothing in lax mode (where the invalid part is dropped).
	 */
	private void error(String message) throws InvalidRecurrenceRuleException
	{
		if (mMode.isStrict())
		{
			throw new InvalidRecurrenceRuleException(message);
		}
	}


	/**
	 * Return the checked value of a part, <code>null</code> if it's dropped.
	 */
	private String check(String name, String value) throws InvalidRecurrenceRuleException
	{
		boolean valid;
		if ("FREQ".equals(name))
		{
			valid = FREQUENCIES.contains(value);
		}
		else if ("UNTIL".equals(name))
		{
			valid = UNTIL.matcher(value).matches();
		}
		else if ("COUNT".equals(name) || "INTERVAL".equals(name))
		{
			valid = value.matches("\\d{1,9}") && Integer.parseInt(value) > 0;
		}
		else if ("WKST".equals(name))
		{
			valid = WEEKDAY.matcher(value).matches();
		}
		else if ("BYDAY".equals(name))
		{
			return checkList(name, value, BYDAY, 0, 0);
		}
		else if ("BYSECOND".equals(name))
		{
			return checkList(name, value, null, 0, 60);
		}
		else if ("BYMINUTE".equals(name))
		{
			return checkList(name, value, null, 0, 59);
		}
		else if ("BYHOUR".equals(name))
		{
			return checkList(name, value, null, 0, 23);
		}
		else if ("BYMONTH".equals(name))
		{
			return checkList(name, value, null, 1, 12);
		}
		else if ("BYMONTHDAY".equals(name))
		{
			return checkList(name, value, null, -31, 31);
		}
		else if ("BYWEEKNO".equals(name))
		{
			return checkList(name, value, null, -53, 53);
		}
		else if ("BYYEARDAY".equals(name) || "BYSETPOS".equals(name))
		{
			return checkList(name, value, null, -366, 366);
		}
		else
		{
			// extensions are kept
			valid = name.startsWith("X-");
		}
		if (!valid)
		{
			error("invalid part " + name + "=" + value);
			return null;
		}
		return value;
	}


	/**
	 * Check a comma separated list of weekdays (if pattern is given) or numbers in [min, max] without 0 (unless min is 0).
	 */
	private String checkList(String name, String value, Pattern pattern, int min, int max) throws InvalidRecurrenceRuleException
	{
		StringBuilder result = new StringBuilder();
		for (String item : value.split(","))
		{
			String v = item.trim();
			boolean valid;
			if (pattern != null)
			{
				valid = pattern.matcher(v).matches();
			}
			else
			{
				valid = v.matches("[+-]?\\d{1,3}");
				if (valid)
				{
					int n = Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
					valid = n >= min && n <= max && (n != 0 || min == 0);
				}
			}
			if (valid)
			{
				result.append(result.length() > 0 ? "," : "").append(v);
			}
			else
			{
				error("invalid value \"" + v + "\" in " + name);
			}
		}
		return result.length() > 0 ? result.toString() : null;
	}


	/**
	 * Return the day a week starts on, Monday if the rule doesn't say.
	 */
	public Weekday getWeekStart()
	{
		String wkst = mParts.get("WKST");
		return wkst == null ? Weekday.MO : Weekday.valueOf(wkst);
	}


	/**
	 * Set the day a week starts on.
	 * 
	 * @param weekStart
	 *            The first day of the week.
	 * @param explicit
	 *            Whether to write WKST even if it's Monday, the default.
	 */
	public void setWeekStart(Weekday weekStart, boolean explicit)
	{
		mParts.remove("WKST");
		if (explicit || weekStart != Weekday.MO)
		{
			mParts.put("WKST", weekStart.name());
		}
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> part : mParts.entrySet())
		{
			result.append(result.length() > 0 ? ";" : "").append(part.getKey()).append('=').append(part.getValue());
		}
		return result.toString();
	}
}
