/*
 * Supplies square image cells to an AdapterView from a list of PhotoItem paths, loading each image
 * asynchronously through the shared Universal Image Loader singleton. Both constructors set up the
 * loader and identical display options. They differ only in viewParam, which getView checks to
 * choose between a plain load and one that hides the image and shows the row's progress bar until
 * loading ends. The list reference is held, not copied, so setItems or outside edits change what
 * getCount and getView see.
 */
package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.obrebex.obrebex.R;

public class GallerySimpleAdapter extends BaseAdapter {
    private static final String TAG = GallerySimpleAdapter.class.getSimpleName();
	
	Context context;
	ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
	int height;
    /**
     * Static, so every instance uses the inflater assigned by the most recently constructed
     * adapter of this class.
     */
    static LayoutInflater inflater = null;
    /**
     * -1 selects the plain load in getView; any other value turns on the progress-bar path.
     */
    private int viewParam = -1;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    ProgressBar progressBar;

    /**
     * This three-argument form fixes viewParam at -1, so images load without a progress indicator.
     */
    public GallerySimpleAdapter(Context context, ArrayList<PhotoItem> items,
                                    int height) {
        this.context = context;
        this.items = items;
        this.height = height;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sets up the process-wide loader with default settings before any getView call can
        // display through it.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        // The launcher icon stands in while loading, for an empty path and on failure. Images are
        // cached in memory and on disc and decoded as RGB_565, which uses two bytes per pixel with
        // no alpha, half the memory of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        viewParam = -1;

    }

	public GallerySimpleAdapter(Context context, ArrayList<PhotoItem> items,
			int height, int viewParam) {
		this.context = context;
		this.items = items;
		this.height = height;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		this.viewParam = viewParam;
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
		// Returns the position itself as the id, so ids follow positions rather than items when
		// the list is reordered or replaced.
		return position;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // A recycled row is reused as it is, so every view property below has to be set on each
        // call to overwrite what the previous position left.
        if (convertView == null)
            v = inflater.inflate(R.layout.item_gallery_simple, null);
        ImageView ivImage = (ImageView) v.findViewById(R.id.ivImage);
        final RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rlMain);

        // Both sides take the single height value, so each cell is a square of height by height
        // pixels.
        rl.getLayoutParams().height = height;
        rl.getLayoutParams().width = height;

        PhotoItem item = items.get(position);
        if (viewParam == -1) {
            imageLoader.displayImage(item.getPath(), ivImage, options);
        } else {
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            // each row's listener keeps its own progress bar
            final ProgressBar rowProgressBar = progressBar;
            // Hiding the image first keeps a recycled row from briefly showing its previous
            // picture. INVISIBLE rather than GONE keeps its space, so the square cell does not
            // collapse.
            ivImage.setVisibility(View.INVISIBLE);
            final ImageView finalIvImage = ivImage;
            // Each terminal callback (complete, failed, cancelled) restores the image and hides
            // the spinner, so a row does not stay in the loading state after any of them.
            imageLoader.displayImage(item.getPath(), ivImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    finalIvImage.setVisibility(View.VISIBLE);
                    rowProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    finalIvImage.setVisibility(View.INVISIBLE);
                    rowProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    finalIvImage.setVisibility(View.VISIBLE);
                    rowProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    finalIvImage.setVisibility(View.VISIBLE);
                    rowProgressBar.setVisibility(View.GONE);
                }
            });
        }
        return v;
    }

	/**
	 * Only swaps the reference; the attached view refreshes after notifyDataSetChanged is called
	 * on this adapter.
	 */
	public void setItems(ArrayList<PhotoItem> items) {
		this.items = items;
	}
}
