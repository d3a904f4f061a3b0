/*
 * Base for list adapters over a List of T. Subclasses get an inflater and the list, and they
 * supply getView.
 */
package com.norromex.show.umeng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** An adapter over a list of T that the caller sets. */
public abstract class BaseAbsAdapter<T> extends BaseAdapter {
	protected LayoutInflater mInflater;
	protected List<T> mDataList = new ArrayList<T>();

	public BaseAbsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's own list, so later edits to it need another notify. A null list would
	 * fail in getCount.
	 */
	public void setDataList(List<T> list) {
		mDataList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public T getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}
}
