/*
 * Checks that ViewIds keeps, as public int constants, the same value for each name as R.id
 * generated from the resources. A view looked up by a ViewIds number then still finds the view
 * that the R.id name refers to.
 */
package com.brilalix.mortgage.android.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * calc/Cal2ViewManager finds views by the numbers in ViewIds, so every R.id the resources build
 * must keep its ViewIds value.
 */
public class ViewIdsTest {

    @Test
    public void everyViewIdsNameHasTheSameValueInR() throws Exception {
        Field[] fields = ViewIds.class.getFields();
        // The lower bound stops the loop from passing with nothing to check if the reflection
        // finds no fields.
        assertTrue(fields.length > 800);
        for (Field f : fields) {
            // The field name is the failure message. A name missing from R.id fails with
            // NoSuchFieldException rather than a mismatch.
            assertEquals(f.getName(), f.getInt(null), R.id.class.getField(f.getName()).getInt(null));
        }
    }
}
