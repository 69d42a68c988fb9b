/*
 * Binds a list of NeedItem objects to rows of item_list_needs for a list widget. getView reuses a
 * recycled row when one is passed in, or inflates a new one. It then fills in the name, the photo
 * (through the shared ImageLoader singleton, with the launcher icon as placeholder), a type icon,
 * a payment icon and a "days ago / days left" text. Last, it sizes the three images to a square of
 * the height given to the constructor. The list is held by reference: setItems only swaps that
 * reference, and rows change on the next refresh of the list.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.obrebex.obrebex.R;
import org.obrebex.obrebex.app.VolunteerApp;

public class UserNeedsListAdapter extends BaseAdapter {

	Context context;
	ArrayList<NeedItem> items = new ArrayList<NeedItem>();
	/**
	 * Static, so it is shared by every adapter instance; each constructor overwrites it with the
	 * inflater of its own context.
	 */
	static LayoutInflater inflater = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	SimpleDateFormat sdf;
	DisplayImageOptions imageOptions;
	int height;
	
	public UserNeedsListAdapter(Context context, ArrayList<NeedItem> items,
			int height) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;

		// Parses timestamps with a numeric zone offset such as +0200. If either date fails to
		// parse, the time text is left empty.
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		// Configures the process-wide ImageLoader singleton with default settings before getView
		// makes any displayImage call.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so cached thumbnails
		// take half the memory; images have no alpha.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		this.height = height;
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
		// The row position doubles as the id, so ids follow positions and move when the list
		// changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A non-null convertView is a row recycled from another item, so every view below is set
		// or reset on each call to avoid showing stale data.
		if (convertView == null) {
			v = inflater.inflate(R.layout.item_list_needs, null);
		}
		
		NeedItem item = items.get(position);
		
		TextView tvName = (TextView) v.findViewById(R.id.tvName);
		tvName.setText(item.getName());

		TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
		// The value text is cleared and hidden for every row.
		tvValue.setText("");
		tvValue.setVisibility(View.GONE);
		
		
		ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
		imageLoader.displayImage(item.getPhoto(), ivIcon, imageOptions);

		ImageView ivNeedType = (ImageView) v.findViewById(R.id.ivNeedType);
		ImageView ivPayment = (ImageView) v.findViewById(R.id.ivPayment);
		// need type: 1 = need, 2 = give
		switch (item.getNeedType()) {
		case 1:
			ivNeedType
					.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_need));
			break;
		case 2:
			ivNeedType
					.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_give));
			break;
		// Any type other than 1 or 2 falls back to the need icon, the same as 1.
		default:
			ivNeedType
			.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_need));
			break;
		}
		// payment: the icon is shown only for 2
		switch (item.getPayment()) {
		case 1:
			ivPayment.setVisibility(View.INVISIBLE);
			break;
		case 2:
			ivPayment.setVisibility(View.VISIBLE);
			break;
		default:
			ivPayment.setVisibility(View.INVISIBLE);
			break;
		}

		TextView tvTimeLeft = (TextView) v.findViewById(R.id.tvTimeLeft);
		Calendar calNow = Calendar.getInstance();
		Calendar calCreate = Calendar.getInstance();
		Calendar calDestroy = Calendar.getInstance();
		// Cleared first so that a recycled row keeps no old text when parsing throws below.
		tvTimeLeft.setText("");
		try {
			calCreate.setTime(sdf.parse(item.getDateCreate()));
			String resultTimeInfo = String.format(context.getString(R.string.label_day_ago), VolunteerApp.daysBetweenDates(calNow, calCreate));
			// An empty destroy date shows only the "ago" part. getDateDestroy must not return
			// null, because a NullPointerException is not caught here.
			if(item.getDateDestroy().length() > 0) {
				resultTimeInfo += " / ";
				calDestroy.setTime(sdf.parse(item.getDateDestroy()));
				resultTimeInfo += String.format(context.getString(R.string.label_day_left), VolunteerApp.daysBetweenDates(calNow, calDestroy));
			}
			tvTimeLeft.setText(resultTimeInfo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		
		// The layout params are changed in place on each bind, so icon, type and payment images
		// all become height by height pixels.
		ivIcon.getLayoutParams().height = height;
		ivIcon.getLayoutParams().width = height;

		ivNeedType.getLayoutParams().height = height;
		ivNeedType.getLayoutParams().width = height;

		ivPayment.getLayoutParams().height = height;
		ivPayment.getLayoutParams().width = height;

		return v;
	}

	public void setItems(ArrayList<NeedItem> items) {
		this.items = items;
	}
}
