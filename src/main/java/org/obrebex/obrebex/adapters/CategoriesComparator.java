/*
 * Orders category items by descending sort index, so higher indexes come first.
 */
package org.obrebex.obrebex.adapters;

import java.util.Comparator;

public class CategoriesComparator implements Comparator<CategoryItem> {

    @Override
    public int compare(CategoryItem o1, CategoryItem o2) {
        return o2.getSortIndex() - o1.getSortIndex();
    }
}
