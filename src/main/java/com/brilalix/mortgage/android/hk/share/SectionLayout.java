/*
 * Builds an accordion of titled sections inside a ScrollView, where opening one header closes any
 * other expanded section. A floating copy of the header stays pinned at the top while the expanded
 * section scrolls past. Each Section caches its header's top offset; open, close and scrolling
 * recompute those offsets and then call updateFloatingHeader, which picks the section under the
 * scroll position and places the floating header. Only addFloatingView creates the floating
 * header, and open and updateFloatingHeader use it, so it has to be added before sections are
 * opened or scrolled.
 */
package com.brilalix.mortgage.android.hk.share;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.util.Logger;
import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;
import java.util.List;

public class SectionLayout extends RelativeLayout {

	// constructor

	public SectionLayout(Context context) {
		super(context);
		init();
	}

	public SectionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SectionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// main add views

	LayoutInflater inflater;
	ScrollView scrollView;
	LinearLayout sectionContainer;
	List<Section> sections;

	// inner class

	public class Section {
		View header;
		ImageView indicator;
		ImageView numberIcon;
		int iconResId;
		
		View content;
		View divider;
		boolean expanded;
		/**
		 * Starts false and only show() changes it; updateFloatingHeader skips sections whose flag
		 * is false.
		 */
		boolean visible;
		String title;
		/**
		 * Header's top within the section container, in pixels, refreshed by updateSectionTop and
		 * compared with the scroll offset in updateFloatingHeader.
		 */
		int top;


		public void close() {
			content.setVisibility(View.GONE);
			expanded = false;
			header.setSelected(false);
			indicator.setSelected(false);
			numberIcon.setSelected(false);
			TextView textView = (TextView) header.findViewById(R.id.aip_header_text);
			textView.setTextColor(getContext().getResources().getColor(R.color.deep_gray));

			// Deferred 200 ms so the offsets are read after the collapse has been laid out;
			// toggling the ScrollView's visibility then forces it to re-measure and redraw.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					updateSectionTop(false);
					updateFloatingHeader(scrollView.getScrollY(), false);

					scrollView.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
				}

			}, 200);

			if (floatingView != null) {
				floatingView.setVisibility(View.INVISIBLE);
			}

			content.clearFocus();
		}

		public void open() {
			content.setVisibility(View.VISIBLE);
			expanded = true;
			header.setSelected(true);
			indicator.setSelected(true);
			numberIcon.setSelected(true);
			TextView textView = (TextView) header.findViewById(R.id.aip_header_text);
			textView.setTextColor(getContext().getResources().getColor(R.color.white));
			// After the expansion has been laid out, scrolls so the header sits at the top of the
			// viewport, then refreshes offsets and the floating header.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					scrollView.smoothScrollTo(0, header.getTop());
					updateSectionTop(false);
					updateFloatingHeader(scrollView.getScrollY(), false);
				}

			}, 200);
			floatingView.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Both branches also collapse the section, so showing a section never leaves it expanded.
		 */
		public void show(boolean b) {
			if(b) {
				header.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
				close();
				visible = true;
			} else {
				header.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
				close();
				visible = false;
			}
		}

		/**
		 * getHitRect gives each header's bounds in the section container's coordinates, and that
		 * container starts at the top of the scroll content, so the cached values compare directly
		 * with getScrollY; the delayed branch waits 200 ms for layout first.
		 */
		public void updateSectionTop(boolean isDelay) {
			if (isDelay) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						log("" + sections.size());
						for (int i = 0; i < sections.size(); i++) {
							Rect rect = new Rect();
							sections.get(i).header.getHitRect(rect);
							sections.get(i).top = rect.top;
							log("top: " + i + " " + rect.top);
						}
					}
				}, 200);

			} else {
				log("" + sections.size());
				for (int i = 0; i < sections.size(); i++) {
					Rect rect = new Rect();
					sections.get(i).header.getHitRect(rect);
					sections.get(i).top = rect.top;
					log("top: " + i + " " + rect.top);
				}
			}

		}
	}

	/**
	 * Simulates a tap on the first header, so the click listener and the close-others logic run as
	 * for a user tap; needs at least one section.
	 */
	public void expandFirstItem() {
		sections.get(0).header.callOnClick();
	}

	// init
	public void init() {
		inflater = LayoutInflater.from(getContext());

		// main view layout //

		sections = new ArrayList<SectionLayout.Section>();
		LayoutParams sectionLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		sectionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sectionLayoutParams.leftMargin = dpToPixel(5);

		// Each scroll re-evaluates the floating header; diff is zero only when the content's
		// bottom meets the viewport's bottom, e.g. content top 0, bottom 2000, viewport height 800
		// and scrollY 1200 give 0.
		scrollView = new ScrollView(getContext()) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				int currentY = t;
				log("currentY: " + currentY);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					clearFocus();
				}

				View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
				int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + view.getTop());

				if (diff == 0) {
					updateFloatingHeader(currentY, true);
				} else {
					updateFloatingHeader(currentY, false);
				}

			}
		};

		LayoutParams rParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rParams.addRule(RelativeLayout.LEFT_OF, R.id.aip_right_layout);
		scrollView.setLayoutParams(rParams);
		addView(scrollView);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		RelativeLayout scrollViewRoot = new RelativeLayout(getContext());
		scrollViewRoot.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		scrollView.addView(scrollViewRoot);

		sectionContainer = new LinearLayout(getContext());
		sectionContainer.setOrientation(LinearLayout.VERTICAL);
		scrollViewRoot.addView(sectionContainer);
	}

	// add view
	View floatingView;

	/**
	 * Inflates the same header layout as the sections and keeps it selected so it looks like an
	 * open header; tapping it toggles whichever section updateFloatingHeader last chose.
	 */
	public void addFloatingView() {
		floatingView = (LinearLayout) inflater.inflate(R.layout.aip_header, null);
		LayoutParams floatHeaderParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		floatHeaderParams.addRule(RelativeLayout.LEFT_OF, R.id.aip_right_layout);
		floatingView.setLayoutParams(floatHeaderParams);
		floatingView.setSelected(true);
		addView(floatingView);
		floatingView.setVisibility(View.INVISIBLE);

		floatingView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentSection != null) {
					if (currentSection.expanded) {
						currentSection.close();
					} else {
						currentSection.open();
					}
				}

			}
		});
	}

	public static final int[] iconArray = { R.drawable.aip_right_icon1, R.drawable.aip_right_icon2,
			R.drawable.aip_right_icon3, R.drawable.aip_right_icon4, R.drawable.aip_right_icon5,
			R.drawable.aip_right_icon_house };

	List<ImageView> rightIcons;

	/**
	 * Builds six equally weighted icon views from iconArray and keeps them in rightIcons; icon i
	 * opens section i*4 after collapsing the current section if it is expanded, e.g. the third
	 * icon (i = 2) opens section 8.
	 */
	public void makeRightLayout() {

		rightIcons = new ArrayList<ImageView>();
		for (int i = 0; i < 6; i++) {
			ImageView v = new ImageView(getContext());
			v.setImageResource(iconArray[i]);
			v.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			lp.topMargin = dpToPixel(1);
			lp.bottomMargin = dpToPixel(1);
			
			v.setLayoutParams(lp);
			v.setPadding(dpToPixel(3), 0, dpToPixel(3), 0);
			v.setBackgroundResource(R.drawable.aip_right_icon_bg);
			
			final int group = i;

			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (currentSection.expanded) {
						currentSection.close();
					}
					
					sections.get(group * 4).open();
				}

			});

			rightIcons.add(v);
		}

	}

	// dp to pixel
	public int dpToPixel(int dp) {
		// The scaled value is truncated, e.g. 1 dp at density 1.5 gives 1.5 and returns 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}

	// add section
	public void addSection(String title, View v, SectionClickListener listener, int iconResId) {
		// Adds the header, the content and a 6 dp transparent divider to the container in that
		// order, with the section starting collapsed.
		final Section section = new Section();

		// header
		section.header = (LinearLayout) inflater.inflate(R.layout.aip_header, null);
		section.indicator = (ImageView) section.header.findViewById(R.id.aip_header_section_indicator);
		section.numberIcon = (ImageView) section.header.findViewById(R.id.aip_header_section_number);
		
		// A negative iconResId hides the number icon and leaves iconResId at 0, which
		// updateFloatingHeader then sets on the floating header.
		if(iconResId >= 0) {
			 section.numberIcon.setImageResource(iconResId);
			 section.iconResId = iconResId;
		} else {
			section.numberIcon.setVisibility(View.INVISIBLE);
		}
		
		TextView headerTextView = (TextView) section.header.findViewById(R.id.aip_header_text);
		headerTextView.setText(title);
		final SectionClickListener finalListener = listener;
		section.header.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener hears the state the section is about to take (true when opening)
				// before the toggle runs.
				if (finalListener != null) {
					finalListener.onSectionClick(!section.expanded);
				}

				if (section.expanded) {
					section.close();
				} else {
					// Only one section is expanded at a time: every other expanded section is
					// closed before this one opens.
					for (Section sec : sections) {
						if (sec != section) {
							if (sec.expanded) {
								sec.close();
							}
						}
					}
					section.open();
				}
			}
		});

		// content
		section.content = v;

		section.title = title;

		// close
		section.close();

		// add section
		sections.add(section);
		sectionContainer.addView(section.header);
		sectionContainer.addView(section.content);

		View divider = new View(getContext());
		LayoutParams dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixel(6));
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(Color.TRANSPARENT);
		sectionContainer.addView(divider);

		section.divider = divider;
	}

	Section currentSection;

	/**
	 * Walks the visible sections in order, keeping the last one whose top is not below currentY as
	 * currentSection and the next visible section's top as nextTop. nextTop stays
	 * Integer.MAX_VALUE when no visible section follows. The chosen currentSection is also what
	 * floating-header and icon taps act on.
	 */
	public void updateFloatingHeader(int currentY, boolean reachEnd) {
		if (sections.isEmpty())
			return;

		// get scroll sections

		currentSection = sections.get(0);
		int currentTop = currentSection.top;
		int nextTop = Integer.MAX_VALUE;

		for (int i = 0; i < sections.size() - 1; i++) {
			
			if(!sections.get(i).visible) continue;
			
			if (currentY < currentTop || currentY < sections.get(i).top) {
				nextTop = sections.get(i).top;
				break;
			}

			currentSection = sections.get(i);
			currentTop = sections.get(i).top;
		}

		int floatingHeight = floatingView.getHeight();

		log(" currentY: " + currentY + " floatingHeight: " + floatingHeight + " sectionEnd: " + nextTop);

		int sdk = Build.VERSION.SDK_INT;
		// Hidden when the chosen section is collapsed or the scroll position is still above its
		// header.
		if (!currentSection.expanded || currentY < currentSection.top) {
			floatingView.setVisibility(View.INVISIBLE);
		} else {
			// When the next header is within one floating-header height, the floating header
			// shifts up so the incoming header pushes it out, e.g. nextTop 1000, height 60 and
			// currentY 970 give y = -30.
			if (currentY > (nextTop - floatingHeight)) { //moving within bottom area
				if (sdk >= 11) {
					floatingView.setY(nextTop - currentY - floatingHeight);
				}else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingView.getLayoutParams();
					params.setMargins(0, nextTop - currentY - floatingHeight, 0, 0);
					floatingView.setLayoutParams(params);
				}
			} else { //normal
				if (sdk >= 11) {
					floatingView.setY(0);
				}else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingView.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
					floatingView.setLayoutParams(params);
				}
				
			}

			floatingView.setVisibility(View.VISIBLE);
		}

		// The floating header always gets white text and the chosen section's title and icon,
		// whether or not it is visible.
		TextView textView = ((TextView) floatingView.findViewById(R.id.aip_header_text));

		ImageView v = ((ImageView) floatingView.findViewById(R.id.aip_header_section_number));
		v.setImageResource(currentSection.iconResId);
		
		textView.setTextColor(getContext().getResources().getColor(R.color.white));
		textView.setText(currentSection.title);
		
	}

	public void log(String s) {
		Logger.logDebug(SectionLayout.class.getSimpleName(), SectionLayout.class.getSimpleName() + ": " + s);
	}

	/**
	 * Called on every header tap with true when the tap opens the section and false when it closes
	 * it.
	 */
	public interface SectionClickListener {
		public void onSectionClick(boolean b);
	}

}
