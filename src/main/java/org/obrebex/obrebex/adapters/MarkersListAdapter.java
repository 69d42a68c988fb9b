/*
 * Renders MarkerItem rows for a list. Each row shows the name in bold until selected, a new badge,
 * need/give and payment icons, days since creation and until expiry, a distance in metres or
 * kilometres, and a photo loaded through the shared image loader. Dates are parsed with one
 * SimpleDateFormat held per adapter. A click on a row marks its item selected and sends a
 * SHOW_INFO message with the position in arg1, but only when a Handler has been set with
 * setHandler.
 */
package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.obrebex.obrebex.R;
import org.obrebex.obrebex.app.VolunteerApp;

public class MarkersListAdapter extends BaseAdapter {

    /**
     * These three values match MarkerItem.status: 0 keeps the name bold, 1 also shows the new
     * badge, and 2 switches the name to normal weight.
     */
    private final static int DEFAULT_STATE = 0x0;
    private final static int NEW_STATE = 0x1;
    private final static int SELECTED_STATE = 0x2;

    /**
     * Message.what value sent to the handler when a row is clicked.
     */
    private final static int SHOW_INFO = 100;

    Context context;
    ArrayList<MarkerItem> items = new ArrayList<MarkerItem>();
    int height;
    static LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions;
    int layoutId;
    /**
     * The trailing Z in the pattern expects a numeric zone offset such as +0300 after the seconds.
     */
    SimpleDateFormat sdf;

    private Handler handler;

    public MarkersListAdapter(Context context, ArrayList<MarkerItem> items, int height) {
        super();
        this.context = context;
        this.items = items;
        this.sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // Unlike the gallery adapter's options, these honour the EXIF orientation stored in the
        // photo.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps whatever the previous position set, so each branch below sets its
        // views explicitly.
        if (convertView == null)
            v = inflater.inflate(R.layout.item_list_needs, null);

        final MarkerItem item = items.get(position);
        final TextView tvName = (TextView) v.findViewById(R.id.tvName);
        TextView tvTimeLeft = (TextView) v.findViewById(R.id.tvTimeLeft);
        tvName.setText(item.getName());
        final ImageView ivNew = (ImageView) v.findViewById(R.id.ivNew);
        ImageView ivNeedType = (ImageView) v.findViewById(R.id.ivNeedType);
        ImageView ivPayment = (ImageView) v.findViewById(R.id.ivPayment);

        //set name bold
        switch (item.getStatus()) {
            case DEFAULT_STATE:
                tvName.setTypeface(Typeface.DEFAULT_BOLD);
                ivNew.setVisibility(View.GONE);
                break;
            case NEW_STATE:
                tvName.setTypeface(Typeface.DEFAULT_BOLD);
                ivNew.setVisibility(View.VISIBLE);
                break;
            case SELECTED_STATE:
                tvName.setTypeface(Typeface.DEFAULT);
                ivNew.setVisibility(View.GONE);
                break;
            // Status values outside the three constants leave the typeface and badge as the
            // recycled row had them.
            default:
                break;
        }

        // set need or give
        switch (item.getNeedType()) {
            // Any value other than 2, including the default 0, shows the need icon.
            case 0x1:
                ivNeedType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_need));
                break;
            case 0x2:
                ivNeedType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_give));
                break;
            default:
                ivNeedType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_need));
                break;
        }

        // set payment need or default
        switch (item.getPayment()) {
            // Only 2 shows the payment icon; INVISIBLE keeps its slot, so the row layout stays the
            // same either way.
            case 0x1:
                ivPayment.setVisibility(View.INVISIBLE);
                break;
            case 0x2:
                ivPayment.setVisibility(View.VISIBLE);
                break;
            default:
                ivPayment.setVisibility(View.INVISIBLE);
                break;
        }

        // first create day
        // second destroy oir left day
        Calendar calNow = Calendar.getInstance();
        Calendar calCreate = Calendar.getInstance();
        Calendar calDestroy = Calendar.getInstance();

        // Cleared first, so a date that fails to parse leaves no other item's text here.
        tvTimeLeft.setText("");
        // The text is set only after both dates parse, so a failure on the expiry string blanks
        // the whole line, creation part included. An empty dateCreate fails at once.
        try {
            calCreate.setTime(sdf.parse(item.getDateCreate()));

            String resultTimeInfo = String.format(context.getString(R.string.label_day_ago),
                    VolunteerApp.daysBetweenDates(calNow, calCreate));

            // The " / " separator and days-left part are added only when an expiry string is
            // present.
            if (item.getDateDestroy().length() > 0) {
                resultTimeInfo += " / ";

                calDestroy.setTime(sdf.parse(item.getDateDestroy()));
                resultTimeInfo += String.format(context.getString(R.string.label_day_left),
                        VolunteerApp.daysBetweenDates(calNow, calDestroy));
            }

            tvTimeLeft.setText(resultTimeInfo);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView tvDistance = (TextView) v.findViewById(R.id.tvValue);
        // Zero or negative distances show nothing. Values below 1 are shown in metres: 0.4567
        // times 1000 rounds to 457 m. Double.MAX_VALUE, the unset default from MarkerItem, shows
        // blank. Any other value is rounded to whole km, so 3.6 gives 4 km.
        if (item.getDistance() > 0) {

            String distanceString;

            if (item.getDistance() < 1) {
                long dist = Math.round(item.getDistance() * 1000.);
                distanceString = dist + " " + context.getString(R.string.m);
            } else if (item.getDistance() == Double.MAX_VALUE) {
                distanceString = "";
            } else {
                long dist = Math.round(item.getDistance());
                distanceString = dist + " " + context.getString(R.string.km);
            }

            tvDistance.setText(distanceString);
        } else {
            tvDistance.setText("");
        }

        ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
        imageLoader.displayImage(item.getPhoto(), ivIcon, imageOptions);
        // The photo, type and payment icons all get the same height-by-height square.
        ivIcon.getLayoutParams().height = height;
        ivIcon.getLayoutParams().width = height;
        ivNeedType.getLayoutParams().height = height;
        ivNeedType.getLayoutParams().width = height;
        ivPayment.getLayoutParams().height = height;
        ivPayment.getLayoutParams().width = height;


        final int pos = position;
        LinearLayout llItemNeed = (LinearLayout) v.findViewById(R.id.llItemNeed);
        // Replaces any listener left on a recycled row. The captured tvName and ivNew belong to
        // this view, so the row updates at once, while the stored SELECTED_STATE keeps it that way
        // on later rebinds.
        llItemNeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no handler the click changes nothing, not even the item's status.
                if (handler != null) {
                    tvName.setTypeface(Typeface.DEFAULT);
                    ivNew.setVisibility(View.GONE);

                    items.get(pos).setStatus(SELECTED_STATE);

                    // arg1 carries the list position, so the receiver has to read it against this
                    // same list, since setItems can swap it.
                    Message msg = new Message();
                    msg.what = SHOW_INFO;
                    msg.arg1 = pos;
                    handler.sendMessage(msg);
                }
            }
        });

        return v;
    }

    /**
     * Only swaps the reference; rows change after notifyDataSetChanged is called.
     */
    public void setItems(ArrayList<MarkerItem> items) {
        this.items = items;
    }

    /**
     * Until a handler is set, row clicks are ignored.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
