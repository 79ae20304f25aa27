package org.dmfs.dav.reports;

import org.dmfs.xml.QualifiedName;


/**
 * The reports a collection may list in its DAV:supported-report-set (RFC 3253).
 */
public final class SupportedReports
{
	/**
	 * A report, known by the name of its element.
	 */
	public enum Report
	{
		/**
		 * DAV:sync-collection (RFC 6578).
		 */
		SYNC_COLLECTION(QualifiedName.get("DAV:", "sync-collection"));

		/**
		 * The name of the report element.
		 */
		public final QualifiedName name;


		private Report(QualifiedName name)
		{
			this.name = name;
		}
	}


	private SupportedReports()
	{
	}
}
