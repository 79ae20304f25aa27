package org.dmfs.xml.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.xml.Encoding;


/**
 * The state of a parse: a state object for each open element, objects handed back for reuse and values put for later elements. The state is kept per
 * thread, so one context can serve parsers on several threads.
 */
public class ParserContext
{
	private final static class State
	{
		final List<Object> states = new ArrayList<Object>(16);
		final Map<Encoding<?>, Object> recycled = new HashMap<Encoding<?>, Object>(8);
		final Map<Encoding<?>, Object> values = new HashMap<Encoding<?>, Object>(8);
	}

	private final ThreadLocal<State> mState = new ThreadLocal<State>()
	{
		@Override
		protected State initialValue()
		{
			return new State();
		}
	};


	/**
	 * Returns the state object of the element being parsed, <code>null</code> until {@link #setState(Object)} was called for it.
	 */
	public Object getState()
	{
		List<Object> states = mState.get().states;
		return states.get(states.size() - 1);
	}


	/**
	 * Sets the state object of the element being parsed.
	 */
	public void setState(Object state)
	{
		List<Object> states = mState.get().states;
		states.set(states.size() - 1, state);
	}


	/**
	 * Hands back an object the parser may reuse for the next element of the given {@link Encoding}.
	 */
	public <T> void recycle(Encoding<T> encoding, T object)
	{
		mState.get().recycled.put(encoding, object);
	}


	/**
	 * Stores a value of the given {@link Encoding} in this context.
	 */
	public <T> void put(Encoding<T> encoding, T value)
	{
		mState.get().values.put(encoding, value);
	}


	@SuppressWarnings("unchecked")
	<T> T takeRecycled(Encoding<T> encoding)
	{
		return (T) mState.get().recycled.remove(encoding);
	}


	void enter()
	{
		mState.get().states.add(null);
	}


	void leave()
	{
		List<Object> states = mState.get().states;
		states.remove(states.size() - 1);
	}
}
