package org.dmfs.tree;

import java.util.ArrayList;
import java.util.Collection;

import org.dmfs.tree.matcher.Scanner;

/**
 * Collects the scanners whose query matched during a scan.
 */
public final class ScanResult
{
	private final Collection<Scanner<?>> mScanners = new ArrayList<Scanner<?>>();


	/**
	 * Returns the live collection of matching scanners; scanners add themselves to it.
	 */
	public Collection<Scanner<?>> getScanners()
	{
		return mScanners;
	}
}
