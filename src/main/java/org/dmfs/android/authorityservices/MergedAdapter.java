/*
 * Presents several ListAdapters as one list, each section preceded by a header row inflated from
 * layoutResId. rebuildItemIds lays out every row as a packed id, with the section index in the
 * high 32 bits and the row's position inside its section in the low 32 bits, where -1 marks a
 * header; every position lookup decodes these ids. Section view types are shifted so that type 0
 * stays reserved for headers. internalObserver is registered on each added adapter, rebuilds the
 * layout on any change and forwards the event to this adapter's own observers.
 */
package org.dmfs.android.authorityservices;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that merges content from multiple {@link ListAdapter}s.
 */
public class MergedAdapter<T extends ListAdapter>
        implements ListAdapter
{

    /**
     * Called for each header row after its title text is set, so callers can adjust other views of
     * the header layout.
     */
    public interface RowBinder
    {
        /**
         * Bind the header view for the given section. Retrieve the views you want to set from the {@code view} and modify them as
         * you want.
         *
         * @param view
         *         The view to modify.
         * @param sectionIndex
         *         The index of the section, starting from 0.
         */
        public void bindHeader(View view, int sectionIndex);
    }

    private class Section
    {
        final T adapter;
        final RowBinder binder;
        final String header;
        /**
         * The position of the first element of this section.
         */
        int sectionStart;
        /**
         * First merged view type of this section: the section's own type t maps to viewTypeOffset
         * + t.
         */
        int viewTypeOffset;
        int sectionIndex;


        public Section(T adapter, RowBinder binder, String header, int sectionStart, int sectionIndex, int viewTypeOffset)
        {
            this.adapter = adapter;
            this.binder = binder;
            this.header = header;
            this.sectionStart = sectionStart;
            this.sectionIndex = sectionIndex;
            this.viewTypeOffset = viewTypeOffset;
        }
    }

    /**
     * Kept in insertion order; a section's index in this list is the high half of its item ids.
     */
    private final List<Section> sections = new ArrayList<Section>(8);

    /**
     * Holds one entry per merged row, so the list index equals the merged position.
     */
    private final List<Long> itemIds = new ArrayList<Long>(128);

    private final int layoutResId;

    private LayoutInflater inflater;

    /**
     * Whether the headers should be visible in an empty adapter.
     */
    private boolean showHeaders = true;

    /**
     * Starts at 1 because view type 0 belongs to header rows.
     */
    private int viewTypeCount = 1;

    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>(8);


    public static long getSectionIndex(long itemId)
    {
        return (itemId >> 32) & 0xffffffffL;
    }


    private static long packItemId(long sectionIndex, int pos)
    {
        // Masking pos keeps a negative value from sign-extending into the section bits: section 1
        // with pos -1 packs to 0x1FFFFFFFF.
        return (sectionIndex << 32) + ((long) pos & 0xffffffffL);
    }


    public static int getItemPosition(long itemId)
    {
        // Casting the low 32 bits back to int turns 0xFFFFFFFF into -1, which is how header rows
        // are recognised.
        return (int) (itemId & 0xffffffffL);
    }

    /**
     * Example with headers shown, section A of 2 items and B of 3: A's header is row 0 and A
     * starts at 1, B's header is row 3 and B starts at 4, and getCount gives 4 + 3 = 7.
     */
    private void rebuildItemIds()
    {
        itemIds.clear();
        viewTypeCount = 1;
        int position = 0;
        for (int i = 0, count = sections.size(); i < count; ++i)
        {
            Section s = sections.get(i);

            s.viewTypeOffset = viewTypeCount;
            viewTypeCount += s.adapter.getViewTypeCount();

            int sectionCount = s.adapter.getCount();
            // the header takes one row
            if (showHeaders || sectionCount > 0)
            {
                ++position;
            }
            s.sectionStart = position;
            position = s.sectionStart + sectionCount;
            s.sectionIndex = i;

            if (showHeaders || sectionCount > 0)
            {
                // Uses the same condition as the position step above, so itemIds stays aligned
                // with every sectionStart.
                itemIds.add(packItemId(s.sectionIndex, -1));
            }
            for (int j = 0, count1 = s.adapter.getCount(); j < count1; ++j)
            {
                itemIds.add(packItemId(s.sectionIndex, j));
            }
        }
    }

    private DataSetObserver internalObserver = new DataSetObserver()
    {

        @Override
        public void onChanged()
        {
            // Ids are rebuilt before forwarding, so observers that query this adapter see the new
            // layout.
            rebuildItemIds();
            for (DataSetObserver observer : observers)
            {
                observer.onChanged();
            }
        }


        @Override
        public void onInvalidated()
        {
            rebuildItemIds();
            for (DataSetObserver observer : observers)
            {
                observer.onInvalidated();
            }
        }

    };


    public MergedAdapter(Context context, int layoutResId)
    {
        this.layoutResId = layoutResId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rebuildItemIds();
    }


    public T getAdapter(int position)
    {
        long itemId = getItemId(position);
        if (getItemPosition(itemId) == -1)
        {
            return null;
        }
        return sections.get((int) getSectionIndex(itemId)).adapter;
    }


    /**
     * Unlike internalObserver, this does not rebuild itemIds before notifying.
     */
    public void notifyObservers()
    {
        for (DataSetObserver observer : observers)
        {
            observer.onChanged();
        }
    }


    public void addAdapter(T adapter, RowBinder binder, String header)
    {
        // The start position and view type offset passed here are recomputed by rebuildItemIds
        // below.
        sections.add(new Section(adapter, binder, header, (!showHeaders && adapter.getCount() <= 0) ? getCount() : getCount() + 1, sections.size(),
                viewTypeCount));
        adapter.registerDataSetObserver(internalObserver);
        viewTypeCount += adapter.getViewTypeCount();
        rebuildItemIds();
        // Rebuilds again and tells external observers that rows were added.
        internalObserver.onChanged();
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }


    /**
     * Returns the row's position inside its own adapter, or -1 for a header; with B starting at 4,
     * merged position 5 gives 1.
     */
    public int getSectionPosition(int position)
    {
        long itemId = getItemId(position);
        if (getItemPosition(itemId) == -1)
        {
            return -1;
        }
        Section section = sections.get((int) getSectionIndex(itemId));
        return position - section.sectionStart;
    }


    @Override
    public int getCount()
    {
        if (sections.size() == 0)
        {
            return 0;
        }
        Section last = sections.get(sections.size() - 1);
        // An empty trailing section with hidden headers adds nothing, because its start equals the
        // previous section's end.
        return last.sectionStart + last.adapter.getCount();
    }


    @Override
    public Object getItem(int position)
    {
        long itemId = getItemId(position);
        if (getItemPosition(itemId) == -1)
        {
            return null;
        }
        Section section = sections.get((int) getSectionIndex(itemId));

        return section.adapter.getItem(position - section.sectionStart);
    }


    @Override
    public long getItemId(int position)
    {
        // Positions outside 0..getCount()-1 make ArrayList.get throw IndexOutOfBoundsException.
        return itemIds.get(position);
    }


    @Override
    public int getItemViewType(int position)
    {
        long itemId = getItemId(position);
        int pos = getItemPosition(itemId);
        long index = getSectionIndex(itemId);

        if (pos == -1)
        {
            return 0;
        }
        Section section = sections.get((int) index);
        return section.viewTypeOffset + section.adapter.getItemViewType(position - section.sectionStart);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        long itemId = getItemId(position);
        int pos = getItemPosition(itemId);
        long index = getSectionIndex(itemId);

        Section section = sections.get((int) index);
        if (pos == -1)
        {
            // Every header reports type 0, so a recycled view arriving here is an earlier header
            // layout.
            View view = convertView != null ? convertView : inflater.inflate(layoutResId, parent, false);
            ((TextView) view.findViewById(android.R.id.title)).setText(section.header);
            section.binder.bindHeader(view, section.sectionIndex);

            return view;
        }

        return section.adapter.getView(position - section.sectionStart, convertView, parent);
    }


    @Override
    public int getViewTypeCount()
    {
        return viewTypeCount;
    }


    @Override
    public boolean hasStableIds()
    {
        // Ids are derived from positions and shift when rows are inserted before them.
        return false;
    }


    @Override
    public boolean isEmpty()
    {
        // With headers shown, every section contributes a header row, so the list is empty only
        // when there are no sections.
        return (getCount() == 0 && !showHeaders) || (showHeaders && sections.size() == 0);
    }


    @Override
    public boolean isEnabled(int position)
    {
        long itemId = getItemId(position);
        int pos = getItemPosition(itemId);
        long index = getSectionIndex(itemId);

        Section section = sections.get((int) index);

        // Header rows are never enabled, which is why areAllItemsEnabled returns false.
        return pos != -1 && section.adapter.isEnabled(position - section.sectionStart);
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        observers.add(observer);
    }


    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.remove(observer);
    }

}
