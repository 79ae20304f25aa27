package org.dmfs.mimedir;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;


/**
 * An {@link InputStream} that returns a MIME directory with unfolded lines, each ending with a plain line feed, so every content line (like
 * "BEGIN:VEVENT") can be found as one piece of text.
 */
public class MimeDirInputStream extends FilterInputStream
{

    /**
     * Wrap the given stream.
     * 
     * @param in
     *            The {@link InputStream} holding a MIME directory.
     */
    public MimeDirInputStream(InputStream in)
    {
        super(new PushbackInputStream(in, 1));
    }


    @Override
    public int read() throws IOException
    {
        PushbackInputStream in = (PushbackInputStream) this.in;
        while (true)
        {
            int c = in.read();
            if (c == '\r')
            {
                // line ends are returned as a plain line feed
                continue;
            }
            if (c == '\n')
            {
                int next = in.read();
                if (next == ' ' || next == '\t')
                {
                    // a folded line, continue with the next char
                    continue;
                }
                if (next >= 0)
                {
                    in.unread(next);
                }
            }
            return c;
        }
    }


    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException
    {
        if (count == 0)
        {
            return 0;
        }
        int i = 0;
        int c;
        while (i < count && (c = read()) >= 0)
        {
            buffer[offset + i++] = (byte) c;
            if (c == '\n' && super.available() <= 0)
            {
                break;
            }
        }
        return i == 0 ? -1 : i;
    }


    @Override
    public long skip(long n) throws IOException
    {
        long i = 0;
        while (i < n && read() >= 0)
        {
            i++;
        }
        return i;
    }


    @Override
    public boolean markSupported()
    {
        return false;
    }
}
