/*
 * Inflates the layout and puts the bitmap FileUtil holds into the zoomable view.
 */
package com.brilalix.mortgage.android.hk;

import android.os.Bundle;

import com.EldeTec.Widget.ScalableImageView.TouchImageView;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.ncbhk.mortgage.android.hk.R;

/**
 * Shows one photo full screen, zoomable by pinch and double tap. The caller hands the bitmap over
 * through FileUtil.setBitmap before starting this screen, not through the intent, whose extras
 * are too small for a full-size photo.
 */
public class ViewImageActivity extends _AbstractActivity {

    TouchImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewimage);

        imageView = (TouchImageView) findViewById(R.id.imgLarge);
        // The bitmap is read once at creation, so one set after this screen starts is not shown; a
        // re-created screen shows whatever FileUtil holds then.
        imageView.setImageBitmap(FileUtil.getBitmap());
    }
}
