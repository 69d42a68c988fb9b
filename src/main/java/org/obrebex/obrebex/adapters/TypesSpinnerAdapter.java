/*
 * Adapts a list of type labels for a spinner, using one row layout both for the closed spinner and
 * for its drop-down list. Each row shows the label and an icon chosen by its position and by how
 * many items the list has. Only the closed spinner view gets a trailing arrow after the title.
 * setItems swaps in a new list, which the rows follow on the next redraw.
 */
package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.obrebex.obrebex.R;

	public class TypesSpinnerAdapter extends BaseAdapter {

		ArrayList<String> items = new ArrayList<String>();
		Context context;
		DisplayImageOptions imageOptions;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		/**
		 * Static, so it is shared by all instances and reset by each constructor.
		 */
		static LayoutInflater inflater = null;

		public TypesSpinnerAdapter(Context context, ArrayList<String> items) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The caller's list is kept as the same object and must not be null, because getCount
			// reads its size.
			this.items = items;
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_launcher)
					.showImageForEmptyUri(R.drawable.ic_launcher)
					.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
					.cacheOnDisc(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so an id refers to a different label once the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (convertView == null) {
				v = inflater.inflate(R.layout.item_spinner, null);
			}
			final String item = items.get(position);
			TextView tvTitle = (TextView) v
					.findViewById(R.id.tvTitle);
			tvTitle.setText(item);
			
			ImageView ivIcon = (ImageView)v.findViewById(R.id.ivIcon);
			// With two items the icons are need, then give; with any other length they are
			// need-and-give, need, give. Positions above 2 set no icon and keep whatever the
			// layout or reused row already had.
			switch (position) {
			case 0:
				if (items.size() == 2)
					ivIcon.setImageResource(R.drawable.ic_need);
				else 
				ivIcon.setImageResource(R.drawable.ic_need_and_give);
				break;
			case 1:
				if (items.size() == 2)
					ivIcon.setImageResource(R.drawable.ic_give);
				else 
				ivIcon.setImageResource(R.drawable.ic_need);
				break;
			case 2:
				ivIcon.setImageResource(R.drawable.ic_give);
				break;
			default:
				break;
			}
			// Only the closed spinner shows the black right arrow after the title.
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_arrow_black_right),null);
			tvTitle.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.et_padding));
			return v;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (convertView == null) {
				v = inflater.inflate(R.layout.item_spinner, null);
			}
			final String item = items.get(position);
			TextView tvTitle = (TextView) v
					.findViewById(R.id.tvTitle);
			tvTitle.setText(item);
			
			ImageView ivIcon = (ImageView)v.findViewById(R.id.ivIcon);
			switch (position) {
			case 0:
				if (items.size() == 2)
					ivIcon.setImageResource(R.drawable.ic_need);
				else 
				ivIcon.setImageResource(R.drawable.ic_need_and_give);
				break;
			case 1:
				if (items.size() == 2)
					ivIcon.setImageResource(R.drawable.ic_give);
				else 
				ivIcon.setImageResource(R.drawable.ic_need);
				break;
			case 2:
				ivIcon.setImageResource(R.drawable.ic_give);
				break;
			default:
				break;
			}
			// Drop-down rows clear all compound drawables, so no arrow appears in the open list.
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null,null);
			tvTitle.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.et_padding));
			return v;
		}

		/**
		 * Replaces the list reference only; the count and rows follow it once the spinner redraws.
		 */
		public void setItems(ArrayList<String> items) {
			this.items = items;
		}
		
	}
