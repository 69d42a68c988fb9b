/*
 * List adapter for chat messages. Each row is inflated fresh as a received or sent layout, chosen
 * by comparing the message's idVolunteer with the current user's id from preferences. The last
 * notReadCount messages are shown in bold. Dates show only the time for today's messages. A
 * message with an image URL gets the server_name prefix, loads with a progress spinner, and opens
 * PhotoInfoActivity when tapped.
 */
package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.obrebex.obrebex.PhotoInfoActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.app.PreferencesLoader;

public class ChatAdapter extends BaseAdapter {
    Context context;
    ArrayList<ChatItem> items = new ArrayList<ChatItem>();
    private PreferencesLoader prefLoader;
    static LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions;
    /**
     * notReadCount is the number of messages at the end of the list treated as unread.
     */
    int idLayoutMessageReceived, idLayoutMessageSent, notReadCount = 0;


    public ChatAdapter(Context context, int idLayoutMessageReceived, int idLayoutMessageSent, ArrayList<ChatItem> items, int notReadCount) {
        this.context = context;
        this.notReadCount = notReadCount;
        // The preferences supply the current user's id used to tell sent messages from received
        // ones.
        prefLoader = PreferencesLoader.setInstance(context);

        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
                .showImageOnFail(R.drawable.ic_launcher) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.idLayoutMessageReceived = idLayoutMessageReceived;
        this.idLayoutMessageSent = idLayoutMessageSent;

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
        // The message's own numeric id is used as the row id.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is always replaced with a newly inflated layout, so rows are never recycled
        // and no visibility state from another message carries over. A null entry returns
        // convertView unchanged.
        final LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ChatItem c = items.get(position);

        if (c != null) {

            // messages written by the current user are shown as sent
            boolean isMessageSent = c.idVolunteer == prefLoader.getId();


            if (!isMessageSent)
                convertView = layoutInflater.inflate(R.layout.item_message_received, parent, false);
            else
                convertView = layoutInflater.inflate(R.layout.item_message_sent, parent, false);

            final RelativeLayout rlMain = (RelativeLayout) convertView.findViewById(R.id.rlMain);
            TextView tvDate = (TextView) convertView
                    .findViewById(R.id.tvDate);

            TextView tvMessage = (TextView) convertView
                    .findViewById(R.id.tvMessage);

            // With 10 messages and notReadCount 3, positions 0 to 6 are normal and 7 to 9 are
            // bold. With notReadCount 0 all are normal; if it is at least the list size, all are
            // bold.
            if (position < (items.size() - notReadCount)) {
                tvMessage.setTypeface(null, Typeface.NORMAL);
            } else {
                tvMessage.setTypeface(null, Typeface.BOLD);
            }

            final ProgressBar progressBar = (ProgressBar) convertView
                    .findViewById(R.id.progressBar);

            final ImageView ivImage = (ImageView) convertView
                    .findViewById(R.id.ivImage);

            if (c.date != null) {
                String pattern;

                // A message from today shows as, for example, 14:05, and older ones also get the
                // day, month and year.
                if (DateUtils.isToday(c.date.getTime()))
                    pattern = "HH:mm";
                else
                    pattern = "dd-MM-yyyy HH:mm";

                // Formats in the device's default locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                String date = sdf.format(c.date).toString();

                tvDate.setText(date);
            } else {
                tvDate.setVisibility(View.GONE);
            }

            // The URL counts as absent when it is null, empty or the literal text "null".
            if (c.url != null && !c.url.equals("") && !c.url.equals("null")) {
                rlMain.setVisibility(View.VISIBLE);
                // The stored URL is relative and is appended to the server_name string resource.
                final String urlString = context.getString(R.string.server_name) + c.url;
                imageLoader.displayImage(urlString, ivImage, imageOptions);

                // While loading, the image is hidden and the progress bar shown. The image is
                // shown again when loading completes, fails or is cancelled; on failure it shows
                // the ic_launcher placeholder from imageOptions.
                imageLoader.displayImage(urlString, ivImage, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ivImage.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        ivImage.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ivImage.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ivImage.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // Opens the full photo view, passing the same absolute URL as the "imageUri"
                // extra.
                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PhotoInfoActivity.class);
                        intent.putExtra("imageUri", context.getString(R.string.server_name) + c.url);
                        context.startActivity(intent);
                    }
                });

            }

            tvMessage.setText(c.text);
        }

        return convertView;
    }
}
