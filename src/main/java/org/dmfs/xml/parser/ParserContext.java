package org.dmfs.xml.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.xml.Encoding;


/**
 * The state of a parse: a state object for each open element, objects handed back for reuse and values put for later elements.
 */
public class ParserContext
{
	private final List<Object> mStates = new ArrayList<Object>(16);
	private final Map<Encoding<?>, Object> mRecycled = new HashMap<Encoding<?>, Object>(8);
	private final Map<Encoding<?>, Object> mValues = new HashMap<Encoding<?>, Object>(8);


	/**
	 * Returns the state object of the element being parsed, <code>null</code> until {@link #setState(Object)} was called for it.
	 */
	public Object getState()
	{
		return mStates.get(mStates.size() - 1);
	}


	/**
	 * Sets the state object of the element being parsed.
	 */
	public void setState(Object state)
	{
		mStates.set(mStates.size() - 1, state);
	}


	/**
	 * Hands back an object the parser may reuse for the next element of the given {@link Encoding}.
	 */
	public <T> void recycle(Encoding<T> encoding, T object)
	{
		mRecycled.put(encoding, object);
	}


	/**
	 * Stores a value of the given {@link Encoding} in this context.
	 */
	public <T> void put(Encoding<T> encoding, T value)
	{
		mValues.put(encoding, value);
	}


	@SuppressWarnings("unchecked")
	<T> T takeRecycled(Encoding<T> encoding)
	{
		return (T) mRecycled.remove(encoding);
	}


	void enter()
	{
		mStates.add(null);
	}


	void leave()
	{
		mStates.remove(mStates.size() - 1);
	}
}
