/*
 * Shows installed apps in a list with search, sorting and multi-selection. Two list references
 * drive it. apkModels is the full list, and filteredApkModels is what getCount, getItem and
 * getView read. They start as the same list, and the filter replaces the second. setFilter must
 * run before getFilter returns anything, since it creates the filter and applies the sort saved in
 * shared preferences. Every sort writes its category and direction back to those preferences, and
 * selection is kept as row positions in the shown list.
 */
package com.elrovex.simpleuninstaller.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrovex.simpleuninstaller.R;
import com.elrovex.simpleuninstaller.models.ApkModel;
import com.elrovex.simpleuninstaller.models.SortCategory;
import com.elrovex.simpleuninstaller.models.SortMode;
import com.elrovex.simpleuninstaller.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApkAdapter extends ArrayAdapter<ApkModel> implements Filterable {
    LayoutInflater inflater;
    Context context;
    /**
     * Full list passed to the constructor; filtering always starts from this list.
     */
    List<ApkModel> apkModels;
    /**
     * List the view reads. It is the same object as apkModels until a non-empty query publishes a
     * new list, so sorting it in that state reorders apkModels too.
     */
    List<ApkModel> filteredApkModels;

    /**
     * Defaults used until a saved sort is applied; CustomSort compares against these to decide
     * whether a repeated request flips the direction.
     */
    SortMode CurrentSortMode = SortMode.ASCENDING;
    SortCategory CurrentSortCategory = SortCategory.ALPHABETICAL;
    /**
     * Holds only true entries keyed by position, because selectView deletes on false, so its size
     * is the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public ApkAdapter(Context context, int textViewResourceId, List<ApkModel> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.apkModels = objects;
        this.filteredApkModels = objects;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the enum ordinals, which SortCategory.fromInteger and SortMode.fromInteger map back,
     * so reordering either enum changes what a saved value restores. apply writes in the
     * background.
     */
    private void saveSortPref() {
        SharedPreferences prefs = context.getSharedPreferences("sample_uninstaller_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sort_mode", CurrentSortMode.ordinal());
        editor.putInt("sort_category", CurrentSortCategory.ordinal());
        editor.apply();
    }
    /**
     * Restores the saved direction first, then passes true to CustomSort so that direction is
     * applied as it is instead of being toggled.
     */
    private void setSortFromPref() {
        SharedPreferences prefs = context.getSharedPreferences("sample_uninstaller_prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            // When no key exists, -1 is read, and the fromInteger fallbacks give ASCENDING and
            // ALPHABETICAL.
            CurrentSortMode = SortMode.fromInteger(prefs.getInt("sort_mode", -1));
            CustomSort(SortCategory.fromInteger(prefs.getInt("sort_category", -1)), true);
        } else {
            CustomSort(SortCategory.SIZE, false);
        }
    }

    /**
     * Sorts the shown list in place by the given category. With bFromPref false, a repeated call
     * on the current category while ascending switches to descending, and any other call sorts
     * ascending.
     */
    public void CustomSort(final SortCategory DesiredCategory, boolean bFromPref) {
        Comparator<ApkModel> comp = new Comparator<ApkModel>() {
            @Override
            public int compare(ApkModel model, ApkModel modelSecond) {
                int result = 0;
                switch (DesiredCategory) {
                    case SIZE:
                        // Negated so that ascending puts the larger app first: sizes 10 and 20
                        // compare as -1, which becomes 1, so 20 comes before 10. Reversing the
                        // comparator then gives smallest first.
                        result = Long.valueOf(model.ByteSize).compareTo(modelSecond.ByteSize);
                        result = result * -1;
                        break;
                    case DATE:
                        // Also negated, so ascending means newest install first; both models need
                        // a non-null InstallDate here.
                        result = model.InstallDate.compareTo(modelSecond.InstallDate);
                        result = result * -1;
                        break;
                    case ALPHABETICAL:
                        // Trimmed and case-insensitive, so " beta" and "Alpha" sort as "alpha"
                        // before "beta".
                        result = String.CASE_INSENSITIVE_ORDER.compare(model.Appname.trim(), modelSecond.Appname.trim());
                        break;
                }
                return result;
            }
        };

        if (bFromPref) {
            if (CurrentSortMode == SortMode.ASCENDING) {
                Collections.sort(this.filteredApkModels, comp);
                CurrentSortCategory = DesiredCategory;
                CurrentSortMode = SortMode.ASCENDING;
            } else {
                Collections.sort(this.filteredApkModels, Collections.<ApkModel>reverseOrder(comp));
                CurrentSortCategory = DesiredCategory;
                CurrentSortMode = SortMode.DESCENDING;
            }
        } else {
            // Example: after SIZE ascending, asking for SIZE again flips to descending. A third
            // request for SIZE arrives with DESCENDING and falls to ascending. Asking for DATE at
            // any point starts DATE ascending.
            if (DesiredCategory == CurrentSortCategory && CurrentSortMode == SortMode.ASCENDING) {
                Collections.sort(this.filteredApkModels, Collections.<ApkModel>reverseOrder(comp));
                CurrentSortMode = SortMode.DESCENDING;
            } else {
                Collections.sort(this.filteredApkModels, comp);
                CurrentSortCategory = DesiredCategory;
                CurrentSortMode = SortMode.ASCENDING;
            }
        }
        // Saved after every sort, including the one applied from preferences.
        saveSortPref();
        notifyDataSetChanged();
    }
    /**
     * Makes the full list the shown list again, so both fields share one list; selected positions
     * are left as they are.
     */
    public void clearFilter() {
        this.filteredApkModels = this.apkModels;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.filteredApkModels.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    @Override
    public ApkModel getItem(int position) {
        return this.filteredApkModels.get(position);
    }

    public List<ApkModel> getItems() {
        return this.filteredApkModels;
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Keys come out in ascending position order, because SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<Integer>(mSelectedItemsIds.size());
        for (int i = 0; i < mSelectedItemsIds.size(); i++) {
            items.add(mSelectedItemsIds.keyAt(i));
        }
        return items;
    }

    /**
     * Positions index the shown list, so the sum uses the rows as they are currently filtered and
     * sorted.
     */
    public String getSelectedSizeSum() {
        List<Integer> items = getSelectedItems();

        long bytesum = 0;
        for (int i : items) {
            bytesum += this.filteredApkModels.get(i).ByteSize;
        }

        return AppUtils.humanReadableByteCount(bytesum, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        // Created on each call; output follows the default locale, with a short month name,
        // two-digit day and four-digit year.
        SimpleDateFormat sdfOut = new SimpleDateFormat("MMM dd, yyyy");

        // A recycled row already carries its ViewHolder as its tag, so the lookups by id run only
        // when a new row is inflated.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.apk_list_item, null);
            holder.apkIcon = (ImageView) view.findViewById(R.id.apkIcon);
            holder.apkName = (TextView) view.findViewById(R.id.apkName);
            holder.apkSize = (TextView) view.findViewById(R.id.apkSize);
            holder.apkDate = (TextView) view.findViewById(R.id.apkDate);
            holder.selectedOverlay = view.findViewById(R.id.selected_overlay);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.apkIcon.setImageDrawable(this.filteredApkModels.get(position).Icon);
        holder.apkName.setText(this.filteredApkModels.get(position).Appname);
        holder.apkSize.setText(this.filteredApkModels.get(position).AppSize);
        holder.apkDate.setText(sdfOut.format(this.filteredApkModels.get(position).InstallDate));

        // 'visibility' of selectedOverlay changes based on whether the item is selected or not
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

        return view;
    }

    /**
     * Builds the whole position list on each call, so each row bind takes time linear in the
     * number of selected rows.
     */
    public boolean isSelected(int position) {
        return getSelectedItems().contains(position);
    }

    /**
     * The temporary model sets only PackageName, and ApkModel equality compares only PackageName,
     * so each call removes the first entry with that package from the list. When both fields refer
     * to one list, both calls act on that same list.
     */
    public void remove(String packagename) {
        this.apkModels.remove(new ApkModel(packagename));
        this.filteredApkModels.remove(new ApkModel(packagename));
        notifyDataSetChanged();
    }

    public void removeSelection() {
        // Replaces the map instead of clearing it, so an array returned earlier by getSelectedIds
        // keeps its old entries.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Positions refer to the shown list, and filtering or sorting does not move them.
     */
    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Null until setFilter runs; getFilter returns it unchanged.
     */
    public ApkModelFilter mFilter;

    public void setFilter() {
        this.mFilter = new ApkModelFilter();
        setSortFromPref();
    }

    public void toggleSelection(int position) {
        // An absent position reads as false, so the first toggle selects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    private class ViewHolder {
        ImageView apkIcon;
        TextView apkName;
        TextView apkSize;
        TextView apkDate;
        View selectedOverlay;
    }

    // Filter Adapter Class
    public class ApkModelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filterText) {
            FilterResults results = new FilterResults();
            // Always filters from the full list, so both narrowing and widening a query search all
            // apps, and matches keep apkModels' order.
            List<ApkModel> tempModels = apkModels;

            // A null or empty query returns apkModels itself rather than a copy.
            if (filterText == null || filterText.length() == 0) {
                results.values = tempModels;
                results.count = tempModels.size();
            } else {
                ArrayList<ApkModel> filteredAppArray = new ArrayList<ApkModel>();

                // Both sides are lowercased with the default locale, so "cam" matches "Camera"
                // anywhere in the name.
                String filterString = filterText.toString().toLowerCase();

                for (ApkModel model : tempModels) {
                    if (model.Appname.toLowerCase().contains(filterString)) {
                        filteredAppArray.add(model);
                    }
                }

                results.values = filteredAppArray;
                results.count = filteredAppArray.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The empty-query result is apkModels itself, so afterwards both fields share one list
            // again. With no matches the shown list is empty and the view is invalidated.
            filteredApkModels = (ArrayList<ApkModel>) results.values;
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
