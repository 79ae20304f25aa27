/*
 * Alternates between two key scanners, one for the start key and one for the end key, so that a
 * range is found as a start match followed by an end match. nextScanner flips the state and
 * returns the scanner that becomes current: after the start key it hands over the end scanner, and
 * after the end key the start scanner again. reset puts both scanners and the state back to the
 * start. SimpleTagRangeDescriptor.onMatch tells the two scanners apart by identity through
 * getStartScanner and getEndScanner.
 */
package org.dmfs.tagrange.simple;

import java.io.UnsupportedEncodingException;

import org.dmfs.ranges.ScannerState;
import org.dmfs.tagrange.TagRangeDescriptor;
import org.dmfs.tagrange.TagRangeScanner;
import org.dmfs.scanner.ByteScanner;
import org.dmfs.scanner.KeyScanner;
import org.dmfs.scanner.WhiteBoard;

public class SimpleTagRangeScanner extends TagRangeScanner
{
	private final String m_startKey;
	private final String m_endKey;
	private ScannerState m_state;
	private final KeyScanner m_endScanner;
	private final KeyScanner m_startScanner;
	private final SimpleTagRangeDescriptor m_descriptor;


	public SimpleTagRangeScanner(String startKey, String endKey, WhiteBoard whiteBoard, SimpleTagRangeDescriptor descriptor, Integer keyLimit)
		throws UnsupportedEncodingException
	{
		m_startKey = startKey;
		m_endKey = endKey;
		m_state = ScannerState.START;
		m_descriptor = descriptor;

		m_startScanner = new KeyScanner(startKey, whiteBoard, keyLimit, true);
		m_startScanner.setRangeStart(true);
		m_endScanner = new KeyScanner(endKey, whiteBoard, keyLimit, true);
	}


	@Override
	public ByteScanner nextScanner()
	{
		// From START the state moves to END; any other state, END included, falls back to START.
		if (m_state == ScannerState.START)
		{
			m_state = ScannerState.END;
			return m_endScanner;
		}
		else
		{
			m_state = ScannerState.START;
			return m_startScanner;
		}
	}


	@Override
	public ByteScanner currentScanner()
	{
		if (m_state == ScannerState.START)
		{
			return m_startScanner;
		}
		else if (m_state == ScannerState.END)
		{
			return m_endScanner;
		}
		else
		{
			// Reached only for a state that is neither START nor END.
			throw new IllegalStateException("Invalid state in getCurrentScanner! State=" + m_state);
		}
	}


	@Override
	public TagRangeDescriptor getDescriptor()
	{
		return m_descriptor;
	}


	@Override
	public void reset()
	{
		// Both child scanners are reset, not just the current one, before the state returns to
		// START.
		m_startScanner.reset();
		m_endScanner.reset();
		m_state = ScannerState.START;
	}


	/**
	 * onMatch compares this reference with == to decide whether a match sets the start or the end
	 * offset.
	 */
	public ByteScanner getStartScanner()
	{
		return m_startScanner;
	}


	public ByteScanner getEndScanner()
	{
		return m_endScanner;
	}


	@Override
	public String toString()
	{
		return new StringBuffer().append("SimpleTagRangeScanner").append(" - startKey=").append(m_startKey).append(", endKey=").append(m_endKey)
			.append(", state=").append(m_state).toString();
	}
}
