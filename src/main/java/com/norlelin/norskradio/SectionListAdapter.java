/*
 * Merges several adapters into one list, with a header row before each of them. Each position is
 * mapped to a section and a row inside it by walking the sections in order. Item, view and
 * view-type calls are then passed on to that section's adapter or to the header adapter. View type
 * 0 belongs to headers, and each section gets its own run of types after that, so the list never
 * recycles a row as a row of another kind.
 */
package com.norlelin.norskradio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list of sections: each section's title as a header row, then the rows of its own adapter.
 * Headers are not enabled, so a tap only ever reaches a section's item.
 */
public class SectionListAdapter extends BaseAdapter {

	/**
	 * Section types start at 1, after this one.
	 */
	private static final int TYPE_HEADER = 0;

	/**
	 * One title per section, kept at the same index as its adapter in sections.
	 */
	private final ArrayAdapter<String> headers;
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SectionListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String title, Adapter adapter) {
		headers.add(title);
		sections.add(adapter);
	}

	public int getCount() {
		int count = 0;
		// Each section adds its own rows plus one header row.
		for (Adapter adapter : sections)
			count += adapter.getCount() + 1;
		return count;
	}

	/**
	 * The section at a list position and the row in it; row -1 is the section's header.
	 */
	private int[] locate(int position) {
		// Example with sections of 2 and 3 items: position 3 minus 3 (section 0's size) is 0,
		// giving {1, -1}, the second header; position 5 gives {1, 1}.
		for (int s = 0; s < sections.size(); s++) {
			int size = sections.get(s).getCount() + 1;
			if (position < size)
				return new int[] { s, position - 1 };
			position -= size;
		}
		// A position past the end gives null, and the callers then throw NullPointerException.
		return null;
	}

	/**
	 * The header's title at a section's first position, else the section's own item.
	 */
	public Object getItem(int position) {
		int[] at = locate(position);
		if (at[1] < 0)
			return headers.getItem(at[0]);
		return sections.get(at[0]).getItem(at[1]);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One shared header type plus the types of every section, matching the ranges that
		// getItemViewType hands out.
		int types = 1;
		for (Adapter adapter : sections)
			types += adapter.getViewTypeCount();
		return types;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0)
			return TYPE_HEADER;
		// Offsets by the types of all earlier sections: with sections of 1 and 2 types, type 1 of
		// the second section becomes 1 + 1 + 1 = 3.
		int type = 1;
		for (int s = 0; s < at[0]; s++)
			type += sections.get(s).getViewTypeCount();
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so clicks and selection skip them.
		return getItemViewType(position) != TYPE_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] < 0)
			return headers.getView(at[0], convertView, parent);
		return sections.get(at[0]).getView(at[1], convertView, parent);
	}
}
