package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;


/**
 * Reads the content lines of a MIME directory from an {@link InputStream}, unfolding continuation lines (lines that start with a space or a tab) on the
 * way. See <a href="http://datatracker.ietf.org/doc/rfc2425/">RFC 2425</a>, section 5.8.1.
 * 
 * One instance can be reused for several streams, see {@link #setStream(InputStream)}.
 */
public class EntityDefinition
{
    private final String mCharset;
    private BufferedReader mReader;

    /**
     * The physical line read ahead of the current logical line, <code>null</code> if none.
     */
    private String mNextLine;


    /**
     * Create a reader for the content lines in the given stream.
     * 
     * @param in
     *            The {@link InputStream} to read.
     * @param charset
     *            The charset of the stream.
     * @param flags
     *            The parser flags (the components read take their own).
     * @throws IOException
     *             if the charset is not supported.
     */
    public EntityDefinition(InputStream in, String charset, int flags) throws IOException
    {
        mCharset = charset;
        setStream(in);
    }


    /**
     * Continue with another stream.
     * 
     * @param in
     *            The {@link InputStream} to read next.
     * @throws IOException
     *             if the charset is not supported.
     */
    public void setStream(InputStream in) throws IOException
    {
        mReader = new BufferedReader(new InputStreamReader(in, mCharset));
        mNextLine = null;
    }


    /**
     * Read the next unfolded content line. Empty lines are skipped.
     * 
     * @return The next content line or <code>null</code> at the end of the stream.
     * @throws IOException
     */
    public String readLine() throws IOException
    {
        String line = mNextLine != null ? mNextLine : mReader.readLine();
        while (line != null && line.length() == 0)
        {
            line = mReader.readLine();
        }
        if (line == null)
        {
            mNextLine = null;
            return null;
        }
        StringBuilder result = new StringBuilder(line);
        while ((mNextLine = mReader.readLine()) != null && mNextLine.length() > 0 && (mNextLine.charAt(0) == ' ' || mNextLine.charAt(0) == '\t'))
        {
            result.append(mNextLine, 1, mNextLine.length());
        }
        return result.toString();
    }
}
