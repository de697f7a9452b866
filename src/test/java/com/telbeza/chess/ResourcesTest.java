/*
 * Checks, by reflection over each nested class of R, that every field value the packaged resources
 * know resolves to an entry with the field's own name. It also checks that each pair of text and
 * value arrays has the same length.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The packaged resources must keep the ids of the checked-in R.java (res/values/public.xml), and
 * the spinner/list arrays read by position must line up with their value arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void packagedResourcesKeepTheIdsOfR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        // R's nested classes are the resource types, each holding one int field per resource.
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                String name;
                try {
                    name = res.getResourceEntryName(f.getInt(null));
                } catch (Resources.NotFoundException absent) {
                    // A value the packaged resources do not know is skipped rather than failing
                    // the test.
                    continue;
                }
                assertEquals(type.getSimpleName() + " " + Integer.toHexString(f.getInt(null)), f.getName(), name);
                found++;
            }
        }
        // Requiring more than 400 matches stops the test from passing when it finds hardly any
        // resources.
        assertEquals(true, found > 400);
    }

    @Test
    public void arraysReadByPositionLineUp() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each pair is a displayed text array and the values read at the same position. The
        // variants text is paired with both the FICS and the ICC value arrays, so all three must
        // have equal lengths.
        int[][] pairs = {
            {R.array.opponent_text, R.array.opponent_values}, {R.array.elo_text, R.array.elo_values},
            {R.array.levels_text, R.array.levels_values}, {R.array.promotion_piece_text, R.array.promotion_piece_values},
            {R.array.online_game_time_text, R.array.online_game_time_values},
            {R.array.online_time_inc_text, R.array.online_time_inc_values},
            {R.array.online_rated_text, R.array.online_rated_values}, {R.array.online_color_text, R.array.online_color_values},
            {R.array.online_variants_text, R.array.online_variants_values_fics},
            {R.array.online_variants_text, R.array.online_variants_values_icc},
            {R.array.online_seek_sort_criteria_text, R.array.online_seek_sort_criteria_values}};
        for (int[] pair : pairs) {
            assertEquals(res.getResourceEntryName(pair[1]), res.getStringArray(pair[0]).length, res.getStringArray(pair[1]).length);
        }
    }
}
