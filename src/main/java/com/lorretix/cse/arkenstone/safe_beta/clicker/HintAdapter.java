/*
 * Wraps another spinner adapter and puts one extra hint row in front of its items. Position 0 is
 * the hint, and positions 1..n map to the wrapped adapter's items 0..n-1. Count, item lookup, ids
 * and views all shift the position by one. Observer registration, stable ids and emptiness are
 * passed straight to the wrapped adapter. The hint row is never selectable, and its view is
 * inflated from hintLayoutRes, with hintText written into R.id.hint_text when given.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class HintAdapter implements SpinnerAdapter, ListAdapter {
  protected Context context;
  protected SpinnerAdapter adapter;
  protected LayoutInflater inflater;
  protected int hintLayoutRes;
    /**
     * Layout for the hint row inside the open drop-down list; -1 means none, and getDropDownView
     * then returns a bare empty View for position 0.
     */
    protected int dropDownLayoutRes;
    /**
     * Null keeps whatever text the hint layout already has.
     */
    private String hintText;

    public HintAdapter(SpinnerAdapter adapter, int hintLayoutRes, Context context)
    {
        this(adapter, hintLayoutRes, -1, context);
    }

    public HintAdapter(SpinnerAdapter adapter, int hintLayoutRes, Context context, String hintText) {
          this(adapter, hintLayoutRes, -1, context);
          this.hintText = hintText;
    }

    public HintAdapter(SpinnerAdapter adapter, int hintLayoutRes, int dropdownLayoutRes, Context context) {
    this.adapter = adapter;
    this.context = context;
    this.hintLayoutRes = hintLayoutRes;
    this.dropDownLayoutRes = dropdownLayoutRes;
    this.inflater = LayoutInflater.from(context);
  }

  @Override public boolean areAllItemsEnabled() { return false; }
  /**
   * Only the hint row at position 0 is disabled, so it cannot be picked as a real choice.
   */
  @Override public boolean isEnabled(int i) { return (i != 0); }

  @Override
  public int getCount() {
    int count = adapter.getCount();
    // An empty wrapped adapter hides the hint too: the count stays 0 rather than 1, while 3 items
    // give 4.
    return count == 0 ? 0 : (count + 1);
  }

  @Override
  public Object getItem(int position) {
    return position == 0 ? null : adapter.getItem(position - 1);
  }

  @Override
  public long getItemId(int position) {
    // The hint row gets id -1 (0 - 1); position 2 gets the wrapped adapter's id for index 1.
    return position >= 1 ? adapter.getItemId(position - 1) : position - 1;
  }

  @Override public int getItemViewType(int i) { return 0; }
  /**
   * One view type, so the framework treats hint and item views as interchangeable when recycling.
   */
  @Override public int getViewTypeCount() { return 1; }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // The recycled convertView is not passed on; the wrapped adapter always receives null, so a
    // hint view is never handed to it for reuse.
    return (position == 0) ? makeHintView(parent) : adapter.getView(position - 1, null, parent);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    if (position == 0) {
      return this.dropDownLayoutRes == -1 ? new View(context) : makeDropDownHintView(parent);
    }
    return adapter.getDropDownView(position - 1, null, parent);
  }

  @Override
  public boolean hasStableIds() {
    return adapter.hasStableIds();
  }

  /**
   * Matches getCount, which is 0 exactly when the wrapped adapter has no items.
   */
  @Override public boolean isEmpty() { return adapter.isEmpty(); }
  @Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
  @Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
    protected View makeDropDownHintView(ViewGroup parent) {
        return this.inflater.inflate(this.dropDownLayoutRes, parent, false);
    }

    protected View makeHintView(ViewGroup parent) {
        View hintView = this.inflater.inflate(this.hintLayoutRes, parent, false);
        if(hintText != null)
            ((TextView)hintView.findViewById(R.id.hint_text)).setText(hintText);
        return hintView;
    }
}
