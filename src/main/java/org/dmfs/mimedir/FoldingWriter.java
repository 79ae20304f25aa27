package org.dmfs.mimedir;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An adapter for OutputStream that performs line folding of Content lines. see <a
 * href="http://datatracker.ietf.org/doc/rfc2425/">RFC 2425</a> and <a href="http://datatracker.ietf.org/doc/rfc2426/">RFC 2426</a> for more info.
 *
 */
public final class FoldingWriter {

    /**
     * Tracks the number of chars on the current physical line. A continuation line starts with a
     * space counted as column 1.
     */
    private static final byte[] CRLF_BYTES = new byte[] { '\r', '\n' };
    private static final byte[] CRLF_SPACE_BYTES = new byte[] { '\r', '\n', ' ' };

    private boolean foldPending = false;
    private int column = 0;

    private final OutputStream out;
    private final int lineLength;


    /**
     * Create a new FoldingWriter that writes stuff to the given {@link OutputStream}.
     *
     * @param out
     *            The wrapped {@link OutputStream}.
     * @param lineLength
     *            Maximum line length.
     */
    public FoldingWriter(OutputStream out, int lineLength) {
        this.out = out;
        this.lineLength = lineLength;
    }


    /**
     * Forces line folding on partial data if the current line already has some data. This should be called immediately before writing base64 encoded data.
     */
    public FoldingWriter setFoldPending() {
        foldPending = true;
        return this;
    }


    /**
     * Writes character sequence, folds lines if longer than maxLineLength
     *
     * @param chars
     *            The characters to write
     * @throws IOException
     */
    public FoldingWriter write(String chars) throws IOException {
        // Null or empty input writes nothing and does not trigger a pending fold.
        if (chars == null || chars.length() == 0)
        {
            // fast exit
            return this;
        }
        int len = chars.length();

        if (foldPending)
        {
            if (column != 0)
            {
                out.write(CRLF_SPACE_BYTES);
                column = 1;
            }
        }

        // For example, with lineLength 75 and column 70, writing 10 chars gives 5 chars, CRLF plus
        // space, then 5 chars, ending at column 6. Lengths are counted in chars, while bytes use
        // the default charset. lineLength must exceed 1, or a continuation line never has room and
        // the loop never ends.
        if (column + len > lineLength)
        {
            int offset = 0;
            while (true)
            {
                int newoffset = Math.min(offset + lineLength - column, len);
                int count = newoffset - offset;
                out.write(chars.substring(offset, newoffset).getBytes());
                // Have we reached the end of input?
                if (newoffset >= len)
                {
                    column += count;
                    break;
                }
                else
                {
                    out.write(CRLF_SPACE_BYTES);
                    offset = newoffset;
                    column = 1;
                }
            }
        }
        else
        {
            out.write(chars.getBytes());
            column += len;
        }
        // A line filled exactly leaves the fold to the next write, so no empty continuation line
        // is emitted at the end.
        foldPending = column == lineLength;

        return this;
    }


    /**
     * Writes a string with folding and appends a CRLF
     *
     * @throws IOException
     */
    public FoldingWriter writeLine(String line) throws IOException
    {
        write(line);
        out.write(CRLF_BYTES);
        // Resetting column makes any leftover foldPending harmless, because a fold only fires when
        // column is not zero.
        column = 0;
        return this;
    }

}
