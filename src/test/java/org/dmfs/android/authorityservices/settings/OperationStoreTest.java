/*
 * Checks that an OperationStore written to bytes and read into a fresh store comes back equal,
 * both with and without compression. It also checks that reading malformed bytes throws an
 * IOException whose cause identifies which parser failed.
 */
package org.dmfs.android.authorityservices.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Pending operations survive a write and a read, plain and gzipped; broken data is reported as an IOException.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationStoreTest
{
	@Test
	public void testWriteAndReadBack() throws IOException
	{
		OperationStore store = new OperationStore();
		store.put(SyncProperties.synchronization, true);
		store.put(SyncProperties.visibility, false);

		// Each pass reads into a new store, so nothing carries over from the uncompressed pass
		// into the compressed one.
		for (boolean compressed : new boolean[] { false, true })
		{
			OperationStore read = new OperationStore().read(Encoding.DEFAULT, store.write(Encoding.DEFAULT, compressed));
			assertEquals(store, read);
			assertEquals(Boolean.TRUE, read.get(SyncProperties.synchronization));
			assertEquals(Boolean.FALSE, read.get(SyncProperties.visibility));
		}
	}


	@Test
	public void testMalformedData()
	{
		// A document cut off inside an element fails at the XML pull-parser level, while a
		// complete document with an unexpected root element fails in the object parser instead.
		assertReadFails("<pending-operations xmlns=\"http://dmfs.org/ns/dav-entity-operations\"><synchronization", XmlPullParserException.class);
		assertReadFails("<other xmlns=\"http://dmfs.org/ns/dav-entity-operations\"/>", ParserException.class);
	}


	private void assertReadFails(String data, Class<?> cause)
	{
		try
		{
			new OperationStore().read(Encoding.DEFAULT, data.getBytes());
			// fail throws an AssertionError, which is not an IOException, so it escapes the catch
			// below and fails the test.
			fail("no exception on " + data);
		}
		catch (IOException e)
		{
			// The cause's text is the failure message, so a mismatch shows which exception
			// actually arrived.
			assertTrue(e.getCause().toString(), cause.isInstance(e.getCause()));
		}
	}
}
