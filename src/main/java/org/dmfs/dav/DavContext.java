package org.dmfs.dav;

import org.dmfs.xml.parser.ParserContext;


/**
 * The {@link ParserContext} the WebDAV responses of a client are read with.
 */
public class DavContext extends ParserContext
{
}
