/*
 * Fills the list of people to thank, one row per ThanksItem, with an avatar, name, text and a
 * check mark. The avatar is sized to a square and loaded through the shared ImageLoader. A row tap
 * does not change any state here; it sends a message to the handler set from outside, and that
 * handler owns the checked state and the refresh.
 */
package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.obrebex.obrebex.R;

/**
 * Adapter for the people to thank. A tap on a row is posted to the handler as CHECK_THANKS with the
 * row position in arg1; the handler flips the item's checked state.
 */
public class ThanksListAdapter extends BaseAdapter {

	/**
	 * The caller's list itself, not a copy, so changes made by the handler show up on the next
	 * getView.
	 */
	ArrayList<ThanksItem> items = new ArrayList<ThanksItem>();
	Context context;
	/**
	 * Avatar side in pixels, used for both width and height.
	 */
	int width = 0;
	DisplayImageOptions imageOptions;
	Handler handler;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater inflater;

	/**
	 * The message code the handler checks for a row tap.
	 */
	private static final int CHECK_THANKS = 1;

	public ThanksListAdapter(Context context, ArrayList<ThanksItem> items, int width) {
		this.context = context;
		this.items = items;
		this.width = width;
		// The same process-wide ImageLoader the other adapters initialise.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// The avatar drawable stands in while loading, for an empty URL and on failure. RGB_565
		// takes two bytes a pixel instead of four.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_avatar)
				.showImageForEmptyUri(R.drawable.ic_avatar)
				.showImageOnFail(R.drawable.ic_avatar).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			// Rows are recycled: a view is inflated only when none is offered, so every field
			// below must be set on each call.
			view = inflater.inflate(R.layout.item_list_thanks, null);
		}
		ThanksItem item = items.get(position);

		// The avatar is a square of width by width pixels.
		ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		ViewGroup.LayoutParams params = ivAvatar.getLayoutParams();
		params.width = width;
		params.height = width;
		ivAvatar.setLayoutParams(params);
		// getPhoto() is already a full URL.
		imageLoader.displayImage(item.getPhoto(), ivAvatar, imageOptions);

		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		tvName.setText(item.getName());
		TextView tvThanks = (TextView) view.findViewById(R.id.tvThanks);
		tvThanks.setText(item.getDescription());

		ImageView ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
		// Shows the item's current state; after the handler flips it, the list must be redrawn to
		// see the change.
		ivCheck.setImageResource(item.isChecked() ? R.drawable.cb_gallery_on : R.drawable.cb_gallery_off);

		LinearLayout llMain = (LinearLayout) view.findViewById(R.id.llMain);
		llMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no handler set, taps are dropped.
				if (handler != null) {
					Message msg = new Message();
					msg.what = CHECK_THANKS;
					// position is captured per bind, so a recycled row sends the index it was last
					// bound to.
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			}
		});
		return view;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Swaps the list reference only; the caller must call notifyDataSetChanged for the rows to
	 * change.
	 */
	public void setItems(ArrayList<ThanksItem> items) {
		this.items = items;
	}
}
