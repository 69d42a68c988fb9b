/*
 * Shows categories as an expandable list, with groups taken from items and children from
 * childItems at the same group index. Every row has a checkbox image tied to a shared set of
 * selected child ids, and that set is the caller's own object. A child tap adds or removes one id,
 * and a group tap adds or removes the ids of all its children. The group image shows off, partly
 * or on depending on how many of its children are in the set. Every change goes through
 * notifyDataSetChanged, which redraws the rows and also sends UPDATE_DATA to the handler once one
 * is set.
 */
package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashSet;

import org.obrebex.obrebex.R;

	public class PushExpandableAdapter extends BaseExpandableListAdapter {

		private ArrayList<CategoryItem> items;
		/**
		 * Must hold one inner list per group, in the same order as items; getChildrenCount and
		 * both view methods index it by group position.
		 */
		private ArrayList<ArrayList<CategoryItem>> childItems;
		/**
		 * Static, so all instances use the inflater from the most recently constructed one.
		 */
		private static LayoutInflater inflater = null;
		Context context;
		DisplayImageOptions imageOptions;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		/**
		 * Holds child ids only; group ids are never added, so a group's state is always worked out
		 * from its children.
		 */
		HashSet<String> hashSet;
		private Handler handler;
		
		/**
		 * What the handler receives after each data change; the message carries no arguments.
		 */
		private static final int UPDATE_DATA = 100;

		public PushExpandableAdapter(Context context,
				ArrayList<CategoryItem> items,
				ArrayList<ArrayList<CategoryItem>> childItems,
				HashSet<String> hashSet) {
			this.context = context;
			this.items = items;
			this.childItems = childItems;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_launcher)
					.showImageForEmptyUri(R.drawable.ic_launcher)
					.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
					.cacheOnDisc(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			this.hashSet = hashSet;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.item_search_child, null);
			}
			final ArrayList<CategoryItem> childItem = childItems.get(groupPosition);
			final CategoryItem item = childItem.get(childPosition);
			TextView tvTitle = (TextView) view
					.findViewById(R.id.tvTitle);
			ImageView ivIcon = (ImageView) view
					.findViewById(R.id.ivIcon);
			ImageView ivMarker = (ImageView) view
					.findViewById(R.id.ivMarker);
			// Children always show the right-pointing marker, since they have nothing to expand.
			ivMarker.setImageResource(R.drawable.ic_mark_right);
			
			imageLoader.displayImage(item.getPhoto(),
					ivIcon, imageOptions);
			tvTitle.setText(item.getName());
			ImageView ivCategory = (ImageView)view.findViewById(R.id.ivCategory);
			// The same id that the listener below toggles decides the image here, so the rebuilt
			// row shows the new state after a tap.
			boolean isCategorySelected = hashSet.contains(item.getId());
			if (isCategorySelected) {
				ivCategory.setImageResource(R.drawable.cb_gallery_on);
			} else {
				ivCategory.setImageResource(R.drawable.cb_gallery_off);
			}
			ivCategory.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (hashSet.contains(item.getId())) {
						hashSet.remove(item.getId());
					} else {
						hashSet.add(item.getId());
					}
					notifyDataSetChanged();
				}
			});
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childItems.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.item_search_group, null);
			}
			final CategoryItem item = items.get(groupPosition);
			TextView tvTitle = (TextView) view
					.findViewById(R.id.tvTitle);
			ImageView ivIcon = (ImageView) view
					.findViewById(R.id.ivIcon);
			tvTitle.setText(item.getName());
			ImageView ivMarker = (ImageView) view
					.findViewById(R.id.ivMarker);
			if (isExpanded) 
				ivMarker.setImageResource(R.drawable.ic_mark_down);
			else ivMarker.setImageResource(R.drawable.ic_mark_right);
			imageLoader.displayImage(item.getPhoto(),
					ivIcon, imageOptions);
			
			ImageView ivCategory = (ImageView)view.findViewById(R.id.ivCategory);
			
			// check selected categories
			final ArrayList<CategoryItem> childItem = childItems.get(groupPosition);
			// Counts this group's children whose ids are in the set, e.g. 2 of 5 gives the partly
			// image, 5 of 5 gives on, and 0 gives off.
			int count = 0;
			for (int i = 0; i < childItem.size(); i++) {
				CategoryItem child = childItem.get(i);
				if (hashSet.contains(child.getId())) {
					count++;
				} 
			}
				
			// A group with no children counts 0 and so shows off, not on.
			if (count == 0) {
				ivCategory.setImageResource(R.drawable.cb_gallery_off);
			} else if (count == childItem.size()) {
				ivCategory.setImageResource(R.drawable.cb_gallery_on);
			} else {
				ivCategory.setImageResource(R.drawable.cb_gallery_partly);
			}
			
			// The listener keeps the count from when the row was bound; each toggle ends in
			// notifyDataSetChanged, which rebinds the rows and so refreshes this value.
			final int countValue = count;
			ivCategory.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only a fully selected group is cleared; a partly selected or unselected
					// group gets every child id added, e.g. 1 of 3 selected becomes 3 of 3.
					if (countValue == childItem.size()) {
						for (CategoryItem child : childItem) {
							hashSet.remove(child.getId());
						}
					} else {
						for (CategoryItem child : childItem) {
							hashSet.add(child.getId());
						}
					}
					notifyDataSetChanged();
				}
			});
			
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (handler != null)
				handler.sendEmptyMessage(UPDATE_DATA);
		}
		
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
		
	}
