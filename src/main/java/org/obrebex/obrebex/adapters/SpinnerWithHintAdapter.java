package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Spinner whose position 0 is a hint row. Item i of the list appears at position i + 1.
 */
public abstract class SpinnerWithHintAdapter<T> extends BaseAdapter {

	public ArrayList<T> items;
	private View hintView;
	public Context context;
	public static LayoutInflater inflater = null;
	
	public SpinnerWithHintAdapter (Context context, ArrayList<T> items) {
		this.context = context;
		hintView = new View(context);
		this.items = items;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// One extra slot for the hint, so an empty list still has a count of 1.
		return items.size() + 1;
	}

	@Override
	public Object getItem(int index) {
		// Index 0 is the hint and has no item, so callers pass only 1 or more.
		return items.get(index-1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		View view;
		// convertView is never reused. Each call builds a new view through newView and bindView.
		if (position > 0) {
			view = newView(context, items.get(position-1), container);
			bindView(view, context, items.get(position-1));
		}
		else {
			// The same hintView instance is returned every time position 0 is shown closed.
			view = hintView;
		}
		return view;
	}

	/**
	 * Makes a new view to hold the given item.
	 * 
	 * @param context
	 *            Interface to the global Context.
	 * @param item
	 *            The item to show.
	 * @param parent
	 *            The parent to which the new view is attached to
	 * @return the newly created view.
	 */
	public abstract View newView(Context context, T item, ViewGroup parent);
	/**
	 * Binds an existing view to the given item.
	 * 
	 * @param view
	 *            Existing view, returned earlier by newView
	 * @param context
	 *            Interface to the global Context.
	 * @param item
	 *            The item to show.
	 */
	public abstract void bindView(View view, Context context, T item);
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup container) {
		View view;
		if (position > 0) {
			view = newDropDownView(context, items.get(position-1),container);
			bindDropDownView(view, context, items.get(position-1));
		} else {
			// In the drop-down, the hint becomes an empty GONE view, so the user cannot pick it.
			view = new View(context);
			view.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Makes a new drop down view to hold the given item.
	 * 
	 * @param context
	 *            Interface to the global Context.
	 * @param item
	 *            The item to show.
	 * @param parent
	 *            The parent to which the new view is attached to
	 * @return the newly created view.
	 */
	public abstract View newDropDownView(Context context, T item, ViewGroup parent);
	
	/**
	 * Binds an existing drop down view to the given item.
	 * 
	 * @param view
	 *            Existing view, returned earlier by newDropDownView
	 * @param context
	 *            Interface to the global Context.
	 * @param item
	 *            The item to show.
	 */
	public abstract void bindDropDownView(View view, Context context, T item);
	
	public void setHintView(View view) {
		hintView = view;
	}
	
	/**
	 * Converts a spinner position to a list index. Position 0, the hint, gives -1.
	 */
	public int getPositionConsideringHint(int index) {
		return index - 1;
	}

}
