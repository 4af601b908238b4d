package com.brilalix.mortgage.android.hk.applynow;

import static com.brilalix.mortgage.android.hk.applynow.ApplyTestSupport.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplyNowProbeTest {
    @Test
    public void probe() throws Exception {
        fresh("043");
        loadTnc();
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ApplyNowActivity.class);
        System.out.println("STARTED " + i);
        ApplyNowActivity a = open(ApplyNowActivity.class, i);
        waitFor("config", () -> a.employmentOptions != null && !a.employmentOptions.isEmpty() && !busy(a));
        System.out.println("MSG " + latestMessage() + " emp=" + a.employmentOptions.size() + " pt=" + a.propertyTypes.size());
    }
}
