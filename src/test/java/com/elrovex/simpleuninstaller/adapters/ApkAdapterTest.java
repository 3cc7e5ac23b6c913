/*
 * Tests ApkAdapter's sorting, selection and name filtering on the same three apps, plus the sort
 * enums' integer lookups, ApkModel equality and AppUtils' byte formatting. Each list test builds
 * its own adapter through adapter() and reads the order back through names(). Filtering goes
 * through filter(), which pumps the main looper until results arrive.
 */
package com.elrovex.simpleuninstaller.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elrovex.simpleuninstaller.R;
import com.elrovex.simpleuninstaller.models.ApkModel;
import com.elrovex.simpleuninstaller.models.SortCategory;
import com.elrovex.simpleuninstaller.models.SortMode;
import com.elrovex.simpleuninstaller.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkAdapterTest {
    private static ApkModel app(String name, long size, long date) {
        // The package is "pkg." plus the name, and the date is given as epoch milliseconds.
        ApkModel model = new ApkModel(name, "pkg." + name, "", new Date(date), null);
        model.ByteSize = size;
        return model;
    }

    private static ApkAdapter adapter() {
        List<ApkModel> apps = new ArrayList<ApkModel>(Arrays.asList(
                app("beta", 300, 2), app("Alpha", 100, 3), app("gamma", 200, 1)));
        return new ApkAdapter(RuntimeEnvironment.getApplication(), R.layout.apk_list_item, apps);
    }

    private static String names(ApkAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (ApkModel model : adapter.getItems()) names.append(model.Appname).append(' ');
        // trim drops the space after the last name; an empty adapter gives an empty string.
        return names.toString().trim();
    }

    @Test
    public void sortsByNameSizeAndDateAndTheSameChoiceReverses() {
        ApkAdapter adapter = adapter();
        // Traced: the first SIZE choice gives descending sizes (300, 200, 100), and the same
        // choice again flips them to ascending. DATE then gives descending dates (3, 2, 1).
        adapter.CustomSort(SortCategory.SIZE, false);
        assertEquals("beta gamma Alpha", names(adapter));
        adapter.CustomSort(SortCategory.SIZE, false);
        assertEquals("Alpha gamma beta", names(adapter));
        adapter.CustomSort(SortCategory.DATE, false);
        assertEquals("Alpha beta gamma", names(adapter));
        adapter.CustomSort(SortCategory.ALPHABETICAL, false);
        assertEquals("Alpha beta gamma", names(adapter));
    }

    @Test
    public void savedSortIsAppliedOnEveryLaterLoad() {
        ApkAdapter first = adapter();
        first.CustomSort(SortCategory.SIZE, false);
        first.CustomSort(SortCategory.SIZE, false);
        // The choice made on first must reach new adapters, so it is kept outside the adapter
        // instance. Two loads check that applying it through setFilter does not count as a repeat
        // choice that flips the order.
        for (int load = 0; load < 2; load++) {
            ApkAdapter next = adapter();
            next.setFilter();
            assertEquals("Alpha gamma beta", names(next));
        }
    }

    @Test
    public void toggleSelectsThenDeselectsAndSumsTheSelectedSizes() {
        ApkAdapter adapter = adapter();
        adapter.toggleSelection(0);
        adapter.toggleSelection(2);
        // Only beta and gamma sum to 500 (300 + 200), so indexes 0 and 2 hold those two. The total
        // is under 1000, so it prints in plain bytes.
        assertEquals("500 B", adapter.getSelectedSizeSum());
        adapter.toggleSelection(0);
        assertFalse(adapter.isSelected(0));
        assertEquals(1, adapter.getSelectedCount());
    }

    @Test
    public void filterMatchesPartOfTheNameIgnoringCaseFromTheFullListAndNoMatchShowsNone() throws Exception {
        ApkAdapter adapter = adapter();
        adapter.setFilter();
        filter(adapter, "AM");
        // Only gamma contains "am" in any case. After "zzz" empties the list, "ET" still finds
        // beta, so each filter searches the full list rather than the last result.
        assertEquals("gamma", names(adapter));
        filter(adapter, "zzz");
        assertEquals(0, adapter.getCount());
        filter(adapter, "ET");
        assertEquals("beta", names(adapter));
        adapter.clearFilter();
        assertEquals(3, adapter.getCount());
    }

    private static void filter(ApkAdapter adapter, String text) throws InterruptedException {
        final boolean[] done = {false};
        // Filter matches on a worker thread and posts its results to the main thread. The
        // one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        adapter.getFilter().filter(text, count -> done[0] = true);
        // Waits up to 500 rounds of 10 ms, about five seconds, idling the paused looper each time.
        // If the results never arrive it returns silently, and the next assert fails.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void sortModeAndCategoryFallBackForUnknownValues() {
        assertEquals(SortMode.DESCENDING, SortMode.fromInteger(1));
        assertEquals(SortMode.ASCENDING, SortMode.fromInteger(-1));
        assertEquals(SortCategory.DATE, SortCategory.fromInteger(2));
        // 7 names no category, so it falls back to ALPHABETICAL.
        assertEquals(SortCategory.ALPHABETICAL, SortCategory.fromInteger(7));
    }

    @Test
    public void modelsAreEqualByPackageName() {
        ApkModel model = app("beta", 300, 2);
        // Only the package name decides equality, so a model built from the package alone matches.
        // Equal models must also share a hash code.
        assertTrue(model.equals(new ApkModel("pkg.beta")));
        assertEquals(model.hashCode(), new ApkModel("pkg.beta").hashCode());
        assertNotEquals(model, new ApkModel("pkg.other"));
        assertFalse(model.equals(null));
    }

    @Test
    public void byteCountsUseSiOrBinaryUnitsAndPlainBytesBelowOne() {
        // SI divides by 1000 and uses kB, while binary divides by 1024 and uses KiB. So 2000/1000
        // and 2048/1024 both give 2.0, and 1,500,000 over 1000 squared gives 1.5 MB. 500 is under
        // one unit, so it stays in plain bytes with no decimal.
        assertEquals("2.0 kB", AppUtils.humanReadableByteCount(2000, true));
        assertEquals("2.0 KiB", AppUtils.humanReadableByteCount(2048, false));
        assertEquals("1.5 MB", AppUtils.humanReadableByteCount(1_500_000, true));
        assertEquals("500 B", AppUtils.humanReadableByteCount(500, true));
    }
}
