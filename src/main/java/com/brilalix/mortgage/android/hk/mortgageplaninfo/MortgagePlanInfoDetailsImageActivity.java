/*
 * Displays the image URLs passed in the "imgArr" extra as swipeable, zoomable pages, with left and
 * right arrows that move one page at a time. The inner adapter inflates one page per URL and loads
 * the image into a TouchImageView. The page listener and the adapter share the arrow views, so
 * either one can hide an arrow that has nowhere to go.
 */
package com.brilalix.mortgage.android.hk.mortgageplaninfo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import common.image.loader.ImageLoader;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.EldeTec.Widget.ScalableImageView.TouchImageView;
import com.ncbhk.mortgage.android.hk.R;

public class MortgagePlanInfoDetailsImageActivity extends _AbstractActivity implements View.OnClickListener {

	ViewPager pager;
	ImageView leftArrow;
	ImageView rightArrow;

	String[] imageUrls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mortgageplaninfodetailsimage);
		leftArrow = (ImageView) findViewById(R.id.btnArrowLeft);
		rightArrow = (ImageView) findViewById(R.id.btnArrowRight);
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		imageUrls = getIntent().getStringArrayExtra("imgArr");
		pager = (ViewPager) findViewById(R.id.pager);

		// Without the extra, the pager stays empty.
		if (imageUrls != null) {
			ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this, imageUrls);
			pager.setAdapter(pagerAdapter);
		}
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// With one image both arrows hide. On the first page only the right arrow shows,
				// and on the last page only the left. A middle page matches no branch, so the
				// arrows keep the visibility they had on the previous page.
				if (imageUrls.length == 1) {
					leftArrow.setVisibility(View.GONE);
					rightArrow.setVisibility(View.GONE);
				} else if (position == 0 && position != imageUrls.length - 1) {
					leftArrow.setVisibility(View.GONE);
					rightArrow.setVisibility(View.VISIBLE);
				} else if (position == imageUrls.length - 1 && position != 0) {
					leftArrow.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.GONE);
				}
			}
		});
	}

	public class ImagePagerAdapter extends PagerAdapter {
		Context context;
		LayoutInflater inflater;

		String[] imagePaths;

		public ImagePagerAdapter(Context context, String[] imagePaths) {
			this.context = context;
			this.imagePaths = imagePaths;
		}

		@Override
		public int getCount() {
			return imagePaths.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity, and the cast requires the root of
			// mortgageplaninfo_pager_item to be a RelativeLayout.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh without being attached, then added to the container by
			// hand. It is returned as its own key for isViewFromObject and destroyItem.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pagerItem = inflater.inflate(R.layout.mortgageplaninfo_pager_item, container, false);
			// Hides both arrows for a single image as soon as its page is built.
			if (getCount() == 1) {
				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
			}
			ImageLoader.displayImage((TouchImageView) pagerItem.findViewById(R.id.imageView), imagePaths[position]);
			((ViewPager) container).addView(pagerItem);
			return pagerItem;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnArrowLeft:
			// ViewPager clamps the index, so pressing left on the first page or right on the last
			// page leaves the page where it is.
			pager.setCurrentItem(pager.getCurrentItem() - 1);
			break;
		case R.id.btnArrowRight:
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			break;
		}

	}
}
