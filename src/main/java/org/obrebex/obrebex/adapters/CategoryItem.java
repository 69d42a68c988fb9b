/*
 * Holds one category: an id used as the selection key in the adapters, a display name, a styled
 * description, a photo URL, a check flag that is the only changeable field, and a sort index read
 * by CategoriesComparator.
 */
package org.obrebex.obrebex.adapters;

import android.text.Spannable;

public class CategoryItem {
    private String id, name, photo;
    private Spannable description;
    private boolean isChecked;
    /**
     * Higher values sort first under CategoriesComparator.
     */
    private int sortIndex;

    public CategoryItem(String id, String name, Spannable description, String photo, boolean isChecked, int sortIndex) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.photo = photo;
        this.isChecked = isChecked;
        this.sortIndex = sortIndex;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Spannable getDescription() {
        return description;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public int getSortIndex() {
        return sortIndex;
    }
}
