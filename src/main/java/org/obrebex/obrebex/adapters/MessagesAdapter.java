/*
 * Fills a list of conversation rows from MessageItem entries and turns taps on a row into Handler
 * messages. getView reuses or inflates the row layout and shades blocked rows. It loads the avatar
 * from the server base string plus the item's photo path, showing a per-row progress bar while it
 * loads. It then builds the name, age and sex line, a thanks summary with highlighted counts, the
 * description and an unread counter. Taps on a row send START_CHAT, and long presses on the avatar
 * or message area send DELETE_CHAT, each carrying the row position in arg1.
 */
package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.obrebex.obrebex.R;
import org.obrebex.obrebex.app.VolunteerApp;

public class MessagesAdapter extends BaseAdapter {

	/**
	 * Backing list; the constructor replaces this empty list with the caller's own list object, so
	 * later changes the caller makes show up on the next redraw.
	 */
	ArrayList<MessageItem> items = new ArrayList<MessageItem>();
	Context context;
	/**
	 * Side length in pixels of the square avatar each row gets; stays 0 until the constructor sets
	 * it.
	 */
	int width = 0;
	DisplayImageOptions imageOptions;
	ProgressBar progressBar;
	/**
	 * Receives START_CHAT and DELETE_CHAT messages; null until setHandler is called, and while it
	 * is null taps and long presses send nothing.
	 */
	Handler handler;
	/**
	 * Layout inflated for each new row; it must contain every view id getView looks up, since each
	 * found view is used without a null check.
	 */
	int layoutId;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Static, so all instances share it and each constructor overwrites it with one from its own
	 * context.
	 */
	static LayoutInflater inflater = null;

	private static final int START_CHAT = 1;
	private static final int START_NEED = 2;
	public static final int DELETE_CHAT = 3;

	public MessagesAdapter(Context context, int layoutId,
			ArrayList<MessageItem> items, int width) {
		this.context = context;
		this.width = width;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_avatar)
				.showImageForEmptyUri(R.drawable.ic_avatar)
				.showImageOnFail(R.drawable.ic_avatar).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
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
		return items.get(position).id;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			// A reused row still holds the previous item's contents, so every view below is set
			// again on each call, not only for new rows.
			view = inflater.inflate(layoutId, null);
		}
		final MessageItem item = items.get(position);
		LinearLayout llMain = (LinearLayout) view.findViewById(R.id.llMain);
		// A row is greyed out if either the chat or the need is blocked; the else branch turns
		// reused rows back to white.
		if (item.isChatBlocked ||item.isNeedBlocked()) {
			llMain.setBackgroundColor(context.getResources().getColor(
					R.color.divider_light_gray));
		} else {
			llMain.setBackgroundColor(context.getResources().getColor(
					android.R.color.white));
		}

		final ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		// The width is used for both sides, e.g. width 120 gives a 120 by 120 avatar.
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, width);
		ivAvatar.setLayoutParams(rlParams);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// the row's own progress bar, since the field is reassigned for every row
		final ProgressBar rowProgressBar = progressBar;

		// Hidden until a load callback shows it, so a reused row does not show the previous item's
		// avatar while the new one loads.
		ivAvatar.setVisibility(View.INVISIBLE);
		// The URL is the server_name string followed directly by the item's photo path, with no
		// separator added between them.
		imageLoader.displayImage(context.getString(R.string.server_name)
				+ item.urlPhoto, ivAvatar, imageOptions,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						ivAvatar.setVisibility(View.VISIBLE);
						rowProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ivAvatar.setVisibility(View.INVISIBLE);
						rowProgressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						ivAvatar.setVisibility(View.VISIBLE);
						// The displayed image is the loaded bitmap after
						// VolunteerApp.createCropBitmap has processed it.
						Bitmap bmp = VolunteerApp.createCropBitmap(loadedImage);
						ivAvatar.setImageBitmap(bmp);
						rowProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						ivAvatar.setVisibility(View.VISIBLE);
						rowProgressBar.setVisibility(View.GONE);
					}
				});

		String sex;
		// 0 adds the female label, 1 adds the male label, and 2 or any other value adds nothing.
		switch (item.sex) {
		case 0:
			sex = ", " + context.getString(R.string.female);
			break;
		case 1:
			sex = ", " + context.getString(R.string.male);
			break;
		case 2:
			sex = "";
			break;
		default:
			sex = "";
			break;
		}
		String personalData = item.name;
		// An age of 0 or less is left out; e.g. age 25 with sex 1 gives the name, then ", 25",
		// then ", " and the male label, while age 0 with sex 2 gives the name alone.
		if (item.age > 0) {
			personalData += ", " + item.age;
		}
		personalData += sex;
		TextView tvPersonalData = (TextView) view
				.findViewById(R.id.tvPersonalData);
		tvPersonalData.setText(personalData);

		int color = context.getResources().getColor(R.color.text_blue);
		TextView tvThanks = (TextView) view.findViewById(R.id.tvThanks);
		// With no people, the plain no-thanks text is shown and no counts are highlighted.
		if (item.peoples == 0) {
			tvThanks.setText(context.getString(R.string.no_thanks_from_people));
		} else {

			// The two counts are passed as format arguments, so the resource text decides where
			// they appear.
			String textString = context.getString(
					R.string.got_thanks_from_people, item.thanks, item.peoples);
			Spannable fromText = new SpannableString(textString);

			// The counts as decimal text, used only to find where they sit in the formatted
			// string.
			String thanksCount = item.thanks + "";
			String peopleCount = item.peoples + "";
			// Colour and bold go on the first match of the thanks digits and on the last match of
			// the people digits, so equal counts such as 4 and 4 still mark two separate spots
			// when the text holds the number twice.
			fromText.setSpan(
					new ForegroundColorSpan(color),
					textString.indexOf(thanksCount),
					textString.indexOf(thanksCount) + thanksCount.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			fromText.setSpan(
					new ForegroundColorSpan(color),
					textString.lastIndexOf(peopleCount),
					textString.lastIndexOf(peopleCount) + peopleCount.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			fromText.setSpan(
					new StyleSpan(Typeface.BOLD),
					textString.indexOf(thanksCount),
					textString.indexOf(thanksCount) + thanksCount.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			fromText.setSpan(
					new StyleSpan(Typeface.BOLD),
					textString.lastIndexOf(peopleCount),
					textString.lastIndexOf(peopleCount) + peopleCount.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvThanks.setText(fromText);
		}
		String description = item.description;
		TextView tvSpecificNeed = (TextView) view
				.findViewById(R.id.tvSpecificNeed);
		tvSpecificNeed.setText(description);

		TextView tvMessageIndicator = (TextView) view
				.findViewById(R.id.tvMessageIndicator);

		ImageView ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
		// Only a positive count shows the badge; 0 or less hides it and frees its space.
		if (item.count > 0) {
			String count = "" + item.count;
			tvMessageIndicator.setText(count);
			tvMessageIndicator.setVisibility(View.VISIBLE);
		} else {
			tvMessageIndicator.setVisibility(View.GONE);
		}
		// One listener is shared by all tap targets; it puts the row position in arg1, so the
		// receiver must look it up in the same list order.
		View.OnClickListener click = new View.OnClickListener() {

			public void onClick(View v) {
				Message msg = new Message();
				msg.arg1 = position;
				// Both branches set START_CHAT, so which view was tapped does not change the
				// message.
				switch (v.getId()) {
				case R.id.ivAvatar:
					msg.what = START_CHAT;
					break;
				default:
					msg.what = START_CHAT;
					break;
				}
				if (handler != null)
					handler.sendMessage(msg);
			}
		};
		// A long press sends DELETE_CHAT with the row position in arg1, again only when a handler
		// is set.
		View.OnLongClickListener onLongClick = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (handler != null) {
					Message msg = new Message();
					msg.arg1 = position;
					msg.what = DELETE_CHAT;
					handler.sendMessage(msg);
				}
				// Returning true consumes the event, so lifting the finger after a long press does
				// not also run the click listener.
				return true;
			}
		};
		// The arrow, avatar, message area and whole row all send the same click; only the avatar
		// and the message area also react to a long press.
		ivArrow.setOnClickListener(click);
		ivAvatar.setOnClickListener(click);
		LinearLayout llMessage = (LinearLayout) view
				.findViewById(R.id.llMessage);
		llMessage.setOnClickListener(click);

		ivAvatar.setOnLongClickListener(onLongClick);
		llMessage.setOnLongClickListener(onLongClick);

		llMain.setOnClickListener(click);
		return view;
	}

	/**
	 * Can be set after rows are drawn, because the listeners read the field at tap time, not when
	 * the row is bound.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
