/*
 * Spinner adapter for CategoryItem built on SpinnerWithHintAdapter. The caller's list is sorted in
 * place by CategoriesComparator, both in the constructor and in setItems, so the highest sort
 * index comes first. A hint view is built from item_spinner with empty text and the first item's
 * photo. The closed spinner row shows name, photo and a right arrow. Drop-down rows show the same
 * but with no arrow.
 */
package org.obrebex.obrebex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;

import org.obrebex.obrebex.R;

public class CategoriesSpinnerAdapter extends SpinnerWithHintAdapter<CategoryItem> {
        Context context;
        ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
        private static LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Still false during the constructor's setHint call, so that first hint takes the no-image
         * branch. It becomes true only after the hint is built, so hints made later by setItems
         * keep the invisible icon's space.
         */
        private boolean isNeedImage;

        DisplayImageOptions imageOptions;
        public CategoriesSpinnerAdapter(Context context, ArrayList<CategoryItem> items) {
            // The list is handed to the superclass before it is sorted; the sort below reorders
            // that same list object.
            super(context, items);
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Sorting descending: sort indexes 5, 1, 3 become 5, 3, 1, so items.get(0) is the item
            // with the highest index.
            Collections.sort(items, new CategoriesComparator());
            this.items = items;
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));

            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_launcher) // resource or drawable
                    .showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
                    .showImageOnFail(R.drawable.ic_launcher) // resource or drawable
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            if (items != null && items.size() > 0) {
                // The hint shows no text but uses the top-ranked item's photo.
                setHint("", items.get(0).getPhoto());
            }
            isNeedImage = true;
        }

        /**
         * Builds a new hint view on each call. The photo is loaded but the icon is set INVISIBLE,
         * so it keeps its space and the text lines up with rows that show an icon.
         */
        public void setHint(String hint, String photo) {
            View view = inflater.inflate(R.layout.item_spinner, null, false);
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            imageLoader.displayImage(photo, ivIcon, imageOptions);
            ivIcon.setVisibility(View.INVISIBLE);
            tvTitle.setText(hint);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_arrow_black_right), null);
            tvTitle.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.et_padding));

            if (!isNeedImage) {
                ivIcon.setVisibility(View.GONE);
                int padding = context.getResources().getDimensionPixelOffset(R.dimen.et_padding);
                tvTitle.setPadding(padding, padding, 0, padding);
            }
            setHintView(view);
        }

        /**
         * Re-sorts the new list in place and rebuilds the hint; this method does not itself call
         * notifyDataSetChanged.
         */
        public void setItems(ArrayList<CategoryItem> items) {
            Collections.sort(items, new CategoriesComparator());
            this.items = items;

            if (items != null && items.size() > 0) {
                setHint("", items.get(0).getPhoto());
            }
        }

        /**
         * Binds the closed spinner row, which shows the right arrow.
         */
        @Override
        public void bindView(View v, Context context, CategoryItem item) {
            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            tvTitle.setText(item.getName());
            ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
            imageLoader.displayImage(item.getPhoto(), ivIcon, imageOptions);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_arrow_black_right), null);
            tvTitle.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.et_padding));

            if (!isNeedImage) {
                ivIcon.setVisibility(View.GONE);
                int padding = context.getResources().getDimensionPixelOffset(R.dimen.et_padding);
                tvTitle.setPadding(padding, padding, 0, padding);
            }
        }

        /**
         * Drop-down rows clear all compound drawables so no arrow appears in the open list.
         */
        @Override
        public void bindDropDownView(View v, Context context, CategoryItem item) {
            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            tvTitle.setText(item.getName());
            ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
            imageLoader.displayImage(item.getPhoto(), ivIcon, imageOptions);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvTitle.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.et_padding));

            if (!isNeedImage) {
                ivIcon.setVisibility(View.GONE);
                int padding = context.getResources().getDimensionPixelOffset(R.dimen.et_padding);
                tvTitle.setPadding(padding, padding, 0, padding);
            }
        }

        /**
         * Both row kinds use item_spinner, so each bind method sets every field it relies on.
         */
        @Override
        public View newView(Context context, CategoryItem item, ViewGroup parent) {
            return inflater.inflate(R.layout.item_spinner, parent, false);
        }

        @Override
        public View newDropDownView(Context context, CategoryItem item, ViewGroup parent) {
            return inflater.inflate(R.layout.item_spinner, parent, false);
        }
}
