package org.dmfs.tree;

/**
 * The states of a {@link org.dmfs.tree.matcher.Scanner}.
 */
public enum ScannerState
{
	DEFAULT, START, END, FINISHED
}
