// Stand-in for MeetMe's com.meetme.android.horizontallistview.HorizontalListView, not the real library.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A small horizontal list: one child per adapter item, laid out left to right, each measured with
 * its own LayoutParams (wrap_content when it has none). A horizontal drag shifts the row by an
 * offset. Tapping a child calls the OnItemClickListener with this view as parent and the
 * adapter position. notifyDataSetChanged rebuilds the row.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private int offset;
	private int contentWidth;

	private final int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	private final View.OnClickListener childClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View child) {
			int position = indexOfChild(child);
			if (position >= 0 && adapter != null && position < adapter.getCount()) {
				performItemClick(child, position, adapter.getItemId(position));
			}
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		offset = 0;
		rebuild();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Ignored here, so getSelectedView stays null; MeetMe's list records the position and
	 * getSelectedView returns its child.
	 */
	@Override
	public void setSelection(int position) {
	}

	/** Asks the adapter for every item again, handing back the old children as convert views. */
	private void rebuild() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		// Builds a child for every item at once; MeetMe's list makes only the children on screen.
		for (int i = 0; i < count; i++) {
			// Reuses the old child at the same index whatever its view type; MeetMe's list
			// recycles views per item view type.
			View convertView = i < old.size() ? old.get(i) : null;
			View child = adapter.getView(i, convertView, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			}
			addViewInLayout(child, -1, params, true);
			// Taps only; MeetMe's list also reports long presses to an OnItemLongClickListener.
			child.setOnClickListener(childClickListener);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams params = child.getLayoutParams();
			int childWidthSpec;
			if (params.width == LayoutParams.WRAP_CONTENT) {
				childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				childWidthSpec = getChildMeasureSpec(widthMeasureSpec, paddingH, params.width);
			}
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingV, params.height);
			child.measure(childWidthSpec, childHeightSpec);
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		contentWidth = width;
		setMeasuredDimension(resolveSize(width + paddingH, widthMeasureSpec),
				resolveSize(height + paddingV, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int visibleWidth = right - left - getPaddingLeft() - getPaddingRight();
		offset = Math.max(0, Math.min(offset, contentWidth - visibleWidth));
		int x = getPaddingLeft() - offset;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			child.layout(x, y, x + w, y + child.getMeasuredHeight());
			x += w;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			lastX = downX;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			lastX = downX;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				offset += (int) (lastX - event.getX());
				lastX = event.getX();
				requestLayout();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The row stops where the finger lifts; MeetMe's list keeps flinging.
			dragging = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
