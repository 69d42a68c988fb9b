/*
 * Shows categories as an expandable list: each group row is a parent category, and its child rows
 * come from the matching list in childItems. Each row has a checkbox image. Selection is kept only
 * as child IDs in the HashSet passed in by the caller, which this adapter adds to and removes from
 * directly. A group's image shows off, on or partly from how many of its children are selected.
 * Every selection change calls notifyDataSetChanged, which also sends UPDATE_DATA to the handler
 * given through setHandler.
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

public class CategoriesExpandableAdapter extends BaseExpandableListAdapter {
    Context context;
    private ArrayList<CategoryItem> items;
    private ArrayList<ArrayList<CategoryItem>> childItems;
    /**
     * Static, so each new adapter overwrites the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;
    DisplayImageOptions imageOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Holds the selected child category IDs; the caller's own set object is stored and changed in
     * place.
     */
    HashSet<String> hashSet;

    private Handler handler;
    /**
     * Message code sent to the optional handler after every data change.
     */
    private static final int UPDATE_DATA = 100;

    /**
     * items and childItems are parallel: childItems.get(i) must hold the children of items.get(i),
     * or the index lookups in the view and count methods throw.
     */
    public CategoriesExpandableAdapter(Context context, ArrayList<CategoryItem> items, ArrayList<ArrayList<CategoryItem>> childItems, HashSet<String> hashSet) {
        this.context = context;
        this.items = items;
        this.childItems = childItems;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Initializes the shared ImageLoader singleton with a default configuration each time an
        // adapter is built.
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
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled rows are reused, but the text, icon, marker, checkbox image and click listener
        // are all set again below, so no state from an earlier row carries over.
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.item_search_child, null);

        final ArrayList<CategoryItem> childItem = childItems.get(groupPosition);
        final CategoryItem item = childItem.get(childPosition);
        TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
        ImageView ivIcon = (ImageView) vi.findViewById(R.id.ivIcon);
        ImageView ivMarker = (ImageView) vi.findViewById(R.id.ivMarker);
        ivMarker.setImageResource(R.drawable.ic_mark_right);

        imageLoader.displayImage(item.getPhoto(), ivIcon, imageOptions);
        tvTitle.setText(item.getName());

        ImageView ivCategory = (ImageView) vi.findViewById(R.id.ivCategory);
        // Whether a child is shown as checked depends only on its id being in hashSet, not on the
        // item's isChecked flag.
        boolean isCategorySelected = hashSet.contains(item.getId());
        if (isCategorySelected) {
            ivCategory.setImageResource(R.drawable.cb_gallery_on);
        } else {
            ivCategory.setImageResource(R.drawable.cb_gallery_off);
        }
        // A tap toggles this child's id in the set and redraws, so the parent group's tri-state
        // image also updates.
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
        return vi;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.item_search_group, null);

        final CategoryItem item = items.get(groupPosition);
        TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
        ImageView ivIcon = (ImageView) vi.findViewById(R.id.ivIcon);

        tvTitle.setText(item.getName());

        ImageView ivMarker = (ImageView) vi.findViewById(R.id.ivMarker);
        if (isExpanded) {
            ivMarker.setImageResource(R.drawable.ic_mark_down);
        } else {
            ivMarker.setImageResource(R.drawable.ic_mark_right);
        }
        imageLoader.displayImage(item.getPhoto(), ivIcon, imageOptions);

        ImageView ivCategory = (ImageView) vi.findViewById(R.id.ivCategory);
        final ArrayList<CategoryItem> childItem = childItems.get(groupPosition);
        // Counts selected children to choose the image. With 3 children: 0 selected gives off, 3
        // gives on, 1 or 2 gives partly. An empty group has count 0 and takes the off branch.
        int count = 0;
        for(CategoryItem child: childItem) {
            if (hashSet.contains(child.getId())) {
                count++;
            }
        }

        if (count == 0) {
            ivCategory.setImageResource(R.drawable.cb_gallery_off);
        } else if (count == childItem.size()){
            ivCategory.setImageResource(R.drawable.cb_gallery_on);
        } else {
            ivCategory.setImageResource(R.drawable.cb_gallery_partly);
        }

        // The count is captured when the row is drawn. A tap clears every child when all were
        // selected. Otherwise it selects every child, so 1 of 3 selected becomes 3 of 3.
        final int countValue = count;
        ivCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countValue == childItem.size()) {
                    for (CategoryItem child: childItem) {
                        hashSet.remove(child.getId());
                    }
                } else {
                    for (CategoryItem child: childItem) {
                        hashSet.add(child.getId());
                    }
                }
                notifyDataSetChanged();
            }
        });
        return vi;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Redraws the list, then tells the handler, if one is set, that the selection may have
     * changed.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (handler != null) {
            handler.sendEmptyMessage(UPDATE_DATA);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
