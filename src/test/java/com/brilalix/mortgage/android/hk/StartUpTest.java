package com.brilalix.mortgage.android.hk;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The jobs of issue 10, each from MainActivity's start against the stand-in bank server. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @Test
    public void startUpChainEndsOnTheHomeScreenWithTheIntroduction() {
        MainActivity main = launch();
        finishStartUp(main);
        System.out.println("PATHS " + paths());
        System.out.println("TEXTS " + texts(main.getWindow().getDecorView()));
        System.out.println("DIALOG " + latestDialog());
    }
}
