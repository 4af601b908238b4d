/*
 * Builds a scrolling accordion of form sections with a right-hand column of jump icons, a sticky
 * header drawn over the scroll view, and rows for adding or removing up to five applicants. init
 * creates the icon column, the scroll view and the vertical sectionContainer; callers then add
 * sections, applicant rows, the floating header and the icons. All four applicant rows, the hidden
 * row and the icons must exist before any showApplicants method runs; the floating header must
 * exist before Section.expand or updateFloatingHeader runs. Sections sit in groups of four per
 * applicant, so the applicant count decides which indexes are shown and which section each icon
 * opens. Scrolling and every expand or collapse feed updateFloatingHeader, which reads the header
 * tops cached by refreshSectionPositions.
 */
package com.brilalix.mortgage.android.hk.applynow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;
import java.util.List;

public class AIPLayout extends RelativeLayout
{

	 /**
	  * Section whose title the floating header shows; chosen by updateFloatingHeader and null
	  * until that method first runs, which the overlay and icon click handlers both read.
	  */
	 Section currentSection;
	 ScrollView scrollView;
	 /**
	  * Sections in the order added; index i below 20 belongs to applicant i/4 + 1, and indexes
	  * from 20 up stay shown for any applicant count.
	  */
	 List<Section> sections;
	 LayoutInflater inflater;
	 View applicantRow1;
	 View applicantRow2;
	 View applicantRow3;
	 View applicantRow4;
	 View hiddenApplicantRow;
	 /**
	  * Applicant count on screen: 0 after init, then set to 1..5 only by showApplicants1..5.
	  */
	 int numApplicant;
	 
	 /**
	  * Six icons built by addIcons; indexes 0..4 each match a group of four sections and index 5
	  * is selected when the scroll view is at its bottom.
	  */
	 List<ImageView> icons;
	 LinearLayout sectionContainer;
	 LinearLayout iconColumn;
	 /**
	  * Overlay copy of a section header, created by addFloatingHeader and moved by
	  * updateFloatingHeader.
	  */
	 View floatingHeader;
	 ApplicantListener applicantListener;
	 
	public AIPLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	
	}
	public AIPLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
  
	public interface SectionClickListener
	{
		/**
		 * Receives the state the section will have after the click; it is called before the
		 * section actually toggles.
		 */
		public void onSectionClick(boolean expanded);
	}
	
	 /**
	  * Moves from n to n+1 visible applicants by calling showApplicants(n+1); at a count of 5, or
	  * any value outside 0..4, the rows stay as they are but the listener is still notified.
	  */
	 public void addApplicant()
	 {
		 switch (numApplicant){
		 	case 0:
		 		showApplicants1();
		 		break;
		 	case 1:
		 		showApplicants2();
		 		break;
		 	case 2:
		 		showApplicants3();
		 		break;
		 	case 3:
		 		showApplicants4();
		 		break;
		 	case 4:
		 		showApplicants5();
		 		break;
		 }
		 if(applicantListener!=null)
			 applicantListener.onApplicantAdded();
	 }

	 public void addToContainer(View v)
	 {
		 // Appends after whatever sectionContainer already holds, so call order sets the order on
		 // screen.
		 sectionContainer.addView(v);
	 }
	 
	 /**
	  * Inflates a second copy of the section header layout and adds it after the scroll view, so
	  * it draws over it at the top of this layout; it stays invisible until updateFloatingHeader
	  * finds an expanded section scrolled past its header.
	  */
	 public void addFloatingHeader()
	 {
	     floatingHeader = (LinearLayout) inflater.inflate(R.layout.aip_header, null);
	     
	     RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	     
	     // 41531831 is the id init gives iconColumn, so the overlay spans only the scroll view's
	     // width.
	     params.addRule(RelativeLayout.LEFT_OF, 41531831);
	     
	     floatingHeader.setLayoutParams(params);
	     // Selected state gives it the same look as an expanded section header.
	     floatingHeader.setSelected(true);
	     this.addView(floatingHeader);
		 floatingHeader.setVisibility(View.INVISIBLE);
		 floatingHeader.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping the overlay toggles whichever section updateFloatingHeader chose last.
				if (currentSection != null)
					if (currentSection.expanded)
						currentSection.collapse();
					else
						currentSection.expand();
			}
			 
		 });
	 }
	 
	 /**
	  * Creates a collapsed section and appends its header, body and a 6dp transparent divider to
	  * sectionContainer. The number argument is used as a drawable resource id for the header
	  * image and is shown again in the floating header; it is not a count.
	  */
	 public void addSection(final String title, View body, final SectionClickListener listener, int number)
	 {
		 final Section section = new Section();
		 
		 section.header =  (LinearLayout) inflater.inflate(R.layout.aip_header, null);
		 section.indicator = (ImageView)section.header.findViewById(R.id.aip_header_section_indicator);
		 section.numberImage = (ImageView)section.header.findViewById(R.id.aip_header_section_number);

		 section.numberImage.setImageResource(number);
		 section.number = number;
		 ((TextView)section.header.findViewById(R.id.aip_header_text)).setText(title);
		 section.header.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The listener is told the new state before any section changes.
					if(listener!=null)
						listener.onSectionClick(!section.expanded);
					
					if(section.expanded)
					{
						section.collapse();
					}
					else
					{
						// Opening a section first collapses every other open one, so a header tap
						// leaves only this section open.
						for(Section s : sections)
						{
							if (s != section) {
								if (s.expanded)
									s.collapse();
							}
						}
					
						section.expand();
					}
				}
			 
		 });
		 
		 section.body =  body;
		 section.title = title;
		 // Collapsing here hides the body and posts collapse's delayed refresh, which calls
		 // updateFloatingHeader; the floating header and icons must exist by the time that post
		 // runs.
		 section.collapse();
		 
		 // Order of addSection calls fixes each section's index, which the applicant ranges and
		 // the icon mapping depend on.
		 sections.add(section);
		 sectionContainer.addView(section.header);
		 sectionContainer.addView(section.body);
		 
		 //add divider as a child to sectionContainer 
		 View v = new View(getContext());
		 v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(6)));
		 v.setBackgroundColor(Color.TRANSPARENT);
		 sectionContainer.addView(v);
		 // Kept so setVisibleState can hide the divider together with the header.
		 section.divider = v;
	 }
	 
	 /**
	  * Adds an applicant row whose add button grows the count by one and whose remove button
	  * reports applicant 1; the rows for 2, 3 and 4 below differ only in the number they report.
	  */
	 public void addApplicantRow1()
	 {
		 applicantRow1 = inflater.inflate(R.layout.aip_addperson, null, false);
		 		 
		 View addView = applicantRow1.findViewById(R.id.aip_add_applicant);
		 addView.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View v) {
					 addApplicant();	 	
			 }
		 });
		 View deleteView = applicantRow1.findViewById(R.id.aip_remove_applicant);
		 deleteView.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View v) {
					 removeApplicant(1);	 	
			 }
		 });
		 sectionContainer.addView(applicantRow1);
	 }
	 
	 /**
	  * Same as row 1, reporting applicant 2 on remove.
	  */
	 public void addApplicantRow2()
	 {
		 applicantRow2 = inflater.inflate(R.layout.aip_addperson, null, false);
		 
		 View addView = applicantRow2.findViewById(R.id.aip_add_applicant);
		 addView.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View v) {
					 addApplicant();	 	
			 }
		 });
		 View deleteView = applicantRow2.findViewById(R.id.aip_remove_applicant);
		 deleteView.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View v) {
					 removeApplicant(2);	 	
			 }
		 });
		 sectionContainer.addView(applicantRow2);
	 }

	 public int getNumApplicant(){
		 return numApplicant;
	 }
	 
	 /**
	  * Lowers the count by one from numApplicant, whichever row was tapped; applicantNum only
	  * reaches the listener. Example: at count 3 tapping row 1 still calls showApplicants2 and the
	  * listener gets 1. At count 1 nothing changes on screen.
	  */
	 private void removeApplicant(int applicantNum)
	 {
		 switch (numApplicant){
		 	case 2:
		 		showApplicants1();
		 		break;
		 	case 3:
		 		showApplicants2();
		 		break;
		 	case 4:
		 		showApplicants3();
		 		break;
		 	case 5:
		 		showApplicants4();
		 		break;
		 	case 6:
		 		showApplicants5();
		 		break;
		 }
		 if(applicantListener!=null)
		 {
			 applicantListener.onApplicantRemoved(applicantNum);
		 }
	 }
	 
	 
	 /**
	  * Same as row 1, reporting applicant 3 on remove.
	  */
	 public void addApplicantRow3()
	 {
		 applicantRow3 = inflater.inflate(R.layout.aip_addperson, null, false);
		 
		 View addView = applicantRow3.findViewById(R.id.aip_add_applicant);
		 addView.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View v) {
					 addApplicant();	 	
			 }
		 });
		 View deleteView = applicantRow3.findViewById(R.id.aip_remove_applicant);
		 deleteView.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View v) {
					 removeApplicant(3);	 	
			 }
		 });
		 
		 sectionContainer.addView(applicantRow3);
	 }

	 /**
	  * Same as row 1, reporting applicant 4 on remove.
	  */
	 public void addApplicantRow4()
	 {
		 	applicantRow4 = inflater.inflate(R.layout.aip_addperson, null, false);
		 
		 View addView = applicantRow4.findViewById(R.id.aip_add_applicant);
		 addView.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View v) {
					 addApplicant();	 	
			 }
		 });
		 View deleteView = applicantRow4.findViewById(R.id.aip_remove_applicant);
		 deleteView.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View v) {
					 removeApplicant(4);	 	
			 }
		 });
			 sectionContainer.addView(applicantRow4);
	 }
	 
	 /**
	  * Fifth row: its add button is taken out of layout and its remove button is invisible but
	  * keeps its space; only showApplicants5 makes the row visible.
	  */
	 public void addHiddenApplicantRow()
	 {
		 hiddenApplicantRow = inflater.inflate(R.layout.aip_addperson, null, false);

		 hiddenApplicantRow.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		 hiddenApplicantRow.findViewById(R.id.aip_remove_applicant).setVisibility(View.INVISIBLE);
		 sectionContainer.addView(hiddenApplicantRow);
	 }
	 
	 /**
	  * Scales by the display density and truncates, e.g. 6dp at density 2.0 gives 12px and 5dp at
	  * density 1.5 gives 7px.
	  */
	 public int dpToPx(int dp)
	 {
	       DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	       int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,displayMetrics);
	       return px;
	 }

	 /**
	  * Builds the fixed view tree: icon column on the right, a scroll view to its left holding a
	  * RelativeLayout that wraps sectionContainer, and a remarks text as sectionContainer's first
	  * child. Both constructors call it, so the fields the add methods use are ready after
	  * construction.
	  */
	 public void init() 
	 {
		 inflater = LayoutInflater.from(getContext());
		 sections = new ArrayList<AIPLayout.Section>();
		 // The icon column is created first so the LEFT_OF rules on the scroll view and the
		 // floating header can refer to its id.
		 iconColumn = new LinearLayout(getContext()); 
		 LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		 params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 params.leftMargin = dpToPx(5);
		 iconColumn.setLayoutParams(params);
		 iconColumn.setOrientation(LinearLayout.VERTICAL);
		 iconColumn.setId(41531831); // fixed id so other views can be placed left of the icon column
		 this.addView(iconColumn);
		 
		 scrollView = new ScrollView(getContext())
		 {
			    @Override
			    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY){
		    		debugLog("currentY: " + scrollY);
		    		// Below API 11 focus is dropped on every scroll.
		    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		    			clearFocus();
		    		
	        	     // The last child is the RelativeLayout added below, the scroll view's only
	        	     // child.
	        	     final View view = scrollView.getChildAt(scrollView.getChildCount() - 1);        	 
	        	     // How far the content bottom lies below the visible bottom, e.g. content from
	        	     // 0 to 2000 in an 800px viewport scrolled to 1200 gives 2000 - (800 + 1200 +
	        	     // 0) = 0.
	        	     int offset = (int) (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + view.getTop()));
	        	           
	        	     // an offset of 0 means the view is scrolled to the bottom
	        	    if (offset == 0) {
	        	       // At the bottom the last icon is selected instead of the current group's
	        	       // icon.
	        	       updateFloatingHeader(scrollY, true);
	        	    }
	        	    else{
	        	    	updateFloatingHeader(scrollY, false);
	        	    }
		    		
		    	}
		 };
		 

		 RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		 svParams.addRule(RelativeLayout.LEFT_OF, 41531831);
		 scrollView.setLayoutParams(svParams);
		 addView(scrollView);
		 scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
		 
		 RelativeLayout r = new RelativeLayout(getContext());
		 r.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		 scrollView.addView(r);
		 sectionContainer = new LinearLayout(getContext());
		 sectionContainer.setOrientation(LinearLayout.VERTICAL);
		 // sectionContainer sits at the top left of the scroll content, so header tops measured
		 // inside it compare directly with scrollY.
		 r.addView(sectionContainer);
		 
		 TextView tv = new TextView(getContext());
		 tv.setText(getContext().getString(R.string.apply_now_aip_remarks));
		 tv.setTextColor(getContext().getResources().getColor(R.color.deep_gray));
		 tv.setPadding(5, 0, 0, 5);
		 tv.setTextSize(12);
		 // The remarks text is the first child, so every section and applicant row appears below
		 // it.
		 sectionContainer.addView(tv);
		 
		 numApplicant = 0;
	 }
	 /**
	  * Empty body, so every debugLog call in this class does nothing.
	  */
	 public void debugLog(String msg)
	 {
	 }
	
	/**
	 * Entries 0 to 4 are the per-applicant icons; the last entry is the icon selected at the
	 * bottom and the one that opens section 20.
	 */
	public static final int[] ICON_RESOURCES = new int[]
			{
				R.drawable.aip_right_icon1,
				R.drawable.aip_right_icon2,
				R.drawable.aip_right_icon3,
				R.drawable.aip_right_icon4,
				R.drawable.aip_right_icon5,
				R.drawable.aip_right_icon_house
			};
	
	/**
	 * Builds six icons with weight 1 so they split the column height; icons hidden by the
	 * showApplicants methods give their share to the rest. Icon i expands section 4*i, the first
	 * of its group.
	 */
	public void addIcons()
	{
		icons = new ArrayList<ImageView>();
		for(int i=0;i<6;++i)
		{
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(ICON_RESOURCES[i]);
			
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			final int sectionIndex = i;
			LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1); 
			ivParams.setMargins(0, dpToPx(1), 0, dpToPx(1));
			imageView.setLayoutParams(ivParams);
			imageView.setPadding(dpToPx(3), 0, dpToPx(3), 0);
			imageView.setBackgroundResource(R.drawable.aip_right_icon_bg);
			imageView.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// Only currentSection is collapsed here, not every open section, and it must
					// already be set by updateFloatingHeader.
					if(currentSection.expanded)
						currentSection.collapse();
					
					// Needs at least 4*i+1 sections, e.g. icon 5 needs 21.
					sections.get(sectionIndex*4).expand();
				}
				
			});
			iconColumn.addView(imageView);
			
			icons.add(imageView);
		}
	}
	
	public interface ApplicantListener 
	{
		public void onApplicantAdded();
		/**
		 * applicantNum is the row whose remove button was tapped, 1 to 4.
		 */
		public void onApplicantRemoved(int applicantNum);
	}
	
	
	/**
	 * One accordion entry tying a header, body and divider together, with the header's top cached
	 * for scroll tracking.
	 */
	public class Section
	{
		 View body;
		 View header;
		 /**
		  * Header top inside sectionContainer, filled by refreshSectionPositions and 0 until then.
		  */
		 int top;
		 boolean expanded;
		 String title;
		 ImageView indicator;
		 ImageView numberImage;
		 int number;
		 View divider;
		 /**
		  * False until setVisibleState runs, and updateFloatingHeader skips sections with false,
		  * so before any showApplicants call only section 0 can be current.
		  */
		 boolean visible;
		 /**
		  * Hides the body and restores the unselected header look, then after 200ms, once layout
		  * has settled, re-measures header tops and recomputes the floating header.
		  */
		 public void collapse() 
		 {
			 body.setVisibility(View.GONE);
			 expanded = false;
			 header.setSelected(false);
			 indicator.setSelected(false);
			 numberImage.setSelected(false);
			 TextView text = (TextView) header.findViewById(R.id.aip_header_text);
			 text.setTextColor(getContext().getResources().getColor(R.color.deep_gray));
             new Handler().postDelayed(new Runnable()
             {
                     @Override
                     public void run() {
             			refreshSectionPositions(false);
             			updateFloatingHeader(scrollView.getScrollY(), false);
             			// Setting the scroll view GONE then VISIBLE makes it request a new layout
             			// after the body disappeared.
             			scrollView.setVisibility(View.GONE);
             			scrollView.setVisibility(View.VISIBLE);	
                     }
             }, 200);
			 
			// The null check lets collapse run from addSection before addFloatingHeader; expand
			// has no such check.
			if(floatingHeader!=null)
			 floatingHeader.setVisibility(View.INVISIBLE);
				body.clearFocus();
		 	}
		
		 /**
		  * Shows the body with the selected look and, 200ms later, scrolls so the header top
		  * reaches the top of the viewport, then refreshes tops and the floating header.
		  */
		 public void expand() 
		 {
			 body.setVisibility(View.VISIBLE);
			 expanded = true;
			 header.setSelected(true);
			 indicator.setSelected(true);
			 numberImage.setSelected(true);
			 TextView text = (TextView) header.findViewById(R.id.aip_header_text);
			 text.setTextColor(getContext().getResources().getColor(R.color.white));
			 //wait for view to expand to get its top coordinate 
	         new Handler().postDelayed(new Runnable()
	         {
	                 @Override
	                 public void run() {
	                	scrollView.smoothScrollTo(0, header.getTop());
	                	refreshSectionPositions(false);
	                	// The scroll is animated, so this reads the position as it starts;
	                	// onScrollChanged updates the overlay again as it moves.
	                	updateFloatingHeader(scrollView.getScrollY(), false);
	                 }
	         }, 200);
             
             // Hidden at once; the delayed update or later scrolling shows it again when it
             // applies.
             floatingHeader.setVisibility(View.INVISIBLE);
		 }
		 // Called by a failing validator after every section was collapsed, so the section
		 // holding the bad field is the one left open.
		 public void showError()
		 {
			 expand();
		 }
		 /**
		  * Shows or hides header and divider and always collapses the section, so every
		  * showApplicants call closes all open sections.
		  */
		 public void setVisibleState(boolean state)
		 {
			 if(state)
			 {
				 header.setVisibility(View.VISIBLE);
				 divider.setVisibility(View.VISIBLE);
				 collapse();
				 visible = true;
			 }
			 else
			 {
				 header.setVisibility(View.GONE);
				 divider.setVisibility(View.GONE);
				 collapse();
				 visible = false;
			 }
		 }
	}
	
	/**
	 * One applicant: row 1 offers only add, rows 2 to 4 and the hidden row are gone, sections 4 to
	 * 19 are hidden and only icon 0 of the group icons shows; icon 5 is left as it is.
	 */
	public void showApplicants1()
	{
		debugLog("showApplicant_0");
		numApplicant = 1;
		applicantRow1.setVisibility(View.VISIBLE);
		applicantRow1.findViewById(R.id.aip_add_applicant).setVisibility(View.VISIBLE);
		applicantRow1.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		applicantRow2.setVisibility(View.GONE);
		applicantRow2.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow2.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		applicantRow3.setVisibility(View.GONE);
		applicantRow3.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow3.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		applicantRow4.setVisibility(View.GONE);
		applicantRow4.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow4.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		hiddenApplicantRow.setVisibility(View.GONE);
		
		for(int i=0;i<sections.size();++i)
		{
			// Indexes 4 to 19 are the groups of applicants 2 to 5; from 20 up they stay shown.
			if(i>=4 && i<20)
			{
				sections.get(i).setVisibleState(false);
			}
			else
			{
				sections.get(i).setVisibleState(true);
			}
		}
		
		icons.get(0).setVisibility(View.VISIBLE);
		icons.get(1).setVisibility(View.GONE);
		icons.get(2).setVisibility(View.GONE);
		icons.get(3).setVisibility(View.GONE);
		icons.get(4).setVisibility(View.GONE);
	}
	
	/**
	 * Two applicants: row 1 offers remove, row 2 offers add, sections 8 to 19 are hidden and icons
	 * 0 and 1 show.
	 */
	public void showApplicants2()
	{
		debugLog("showApplicant_01");
		numApplicant = 2;
		applicantRow1.setVisibility(View.VISIBLE);
		applicantRow1.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow1.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow2.setVisibility(View.VISIBLE);
		applicantRow2.findViewById(R.id.aip_add_applicant).setVisibility(View.VISIBLE);
		applicantRow2.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		applicantRow3.setVisibility(View.GONE);
		applicantRow3.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow3.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		applicantRow4.setVisibility(View.GONE);
		applicantRow4.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow4.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		hiddenApplicantRow.setVisibility(View.GONE);
		
		for(int i=0;i<sections.size();++i)
		{
			if(i>=8 && i<20)
			{
				sections.get(i).setVisibleState(false);
			}
			else
			{
				sections.get(i).setVisibleState(true);
			}
		}
		
		icons.get(0).setVisibility(View.VISIBLE);
		icons.get(1).setVisibility(View.VISIBLE);
		icons.get(2).setVisibility(View.GONE);
		icons.get(3).setVisibility(View.GONE);
		icons.get(4).setVisibility(View.GONE);
	}

	/**
	 * Three applicants: rows 1 and 2 offer remove, row 3 offers add, sections 12 to 19 are hidden
	 * and icons 0 to 2 show.
	 */
	public void showApplicants3()
	{
		debugLog("showApplicant_012");
		numApplicant = 3;
		applicantRow1.setVisibility(View.VISIBLE);
		applicantRow1.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow1.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow2.setVisibility(View.VISIBLE);
		applicantRow2.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow2.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow3.setVisibility(View.VISIBLE);
		applicantRow3.findViewById(R.id.aip_add_applicant).setVisibility(View.VISIBLE);
		applicantRow3.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		applicantRow4.setVisibility(View.GONE);
		applicantRow4.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow4.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		hiddenApplicantRow.setVisibility(View.GONE);
		
		for(int i=0;i<sections.size();++i)
		{
			if(i>=12 && i<20)
			{
				sections.get(i).setVisibleState(false);
			}
			else
			{
				sections.get(i).setVisibleState(true);
			}
		}
		
		icons.get(0).setVisibility(View.VISIBLE);
		icons.get(1).setVisibility(View.VISIBLE);
		icons.get(2).setVisibility(View.VISIBLE);
		icons.get(3).setVisibility(View.GONE);
		icons.get(4).setVisibility(View.GONE);
	}
	
	/**
	 * Four applicants: rows 1 to 3 offer remove, row 4 offers add, sections 16 to 19 are hidden
	 * and icons 0 to 3 show.
	 */
	public void showApplicants4()
	{
		debugLog("showApplicant_0123");
		numApplicant = 4;
		applicantRow1.setVisibility(View.VISIBLE);
		applicantRow1.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow1.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow2.setVisibility(View.VISIBLE);
		applicantRow2.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow2.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow3.setVisibility(View.VISIBLE);
		applicantRow3.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow3.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow4.setVisibility(View.VISIBLE);
		applicantRow4.findViewById(R.id.aip_add_applicant).setVisibility(View.VISIBLE);
		applicantRow4.findViewById(R.id.aip_remove_applicant).setVisibility(View.GONE);
		hiddenApplicantRow.setVisibility(View.GONE);
		
		for(int i=0;i<sections.size();++i)
		{
			if(i>=16 && i<20)
			{
				sections.get(i).setVisibleState(false);
			}
			else
			{
				sections.get(i).setVisibleState(true);
			}
		}
		
		icons.get(0).setVisibility(View.VISIBLE);
		icons.get(1).setVisibility(View.VISIBLE);
		icons.get(2).setVisibility(View.VISIBLE);
		icons.get(3).setVisibility(View.VISIBLE);
		icons.get(4).setVisibility(View.GONE);
	}
	
	public void setApplicantListener(ApplicantListener listener)
	{
		applicantListener = listener;
	}
	
	/**
	 * Five applicants: all four rows offer remove and no add button remains, the hidden row shows,
	 * and every section and group icon is shown.
	 */
	public void showApplicants5()
	{
		debugLog("showApplicant_01234");
		numApplicant = 5;
		applicantRow1.setVisibility(View.VISIBLE);
		applicantRow1.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow1.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow2.setVisibility(View.VISIBLE);
		applicantRow2.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow2.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow3.setVisibility(View.VISIBLE);
		applicantRow3.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow3.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		applicantRow4.setVisibility(View.VISIBLE);
		applicantRow4.findViewById(R.id.aip_add_applicant).setVisibility(View.GONE);
		applicantRow4.findViewById(R.id.aip_remove_applicant).setVisibility(View.VISIBLE);
		hiddenApplicantRow.setVisibility(View.VISIBLE);
		
		for(int i=0;i<sections.size();++i)
		{
			sections.get(i).setVisibleState(true);
		}
		
		icons.get(0).setVisibility(View.VISIBLE);
		icons.get(1).setVisibility(View.VISIBLE);
		icons.get(2).setVisibility(View.VISIBLE);
		icons.get(3).setVisibility(View.VISIBLE);
		icons.get(4).setVisibility(View.VISIBLE);
	}
	/**
	 * Finds the last visible section whose header top is at or above currentY and the top of the
	 * next visible header below it, then places the overlay and selects one icon. Example: tops 0,
	 * 300, 700, 1100, all visible, currentY 400 give current index 1 and nextTop 700.
	 */
	public void updateFloatingHeader(int currentY, boolean isBottom)
	{	
		if(sections.isEmpty())
			return;
		
		currentSection = sections.get(0);
		int currentTop = currentSection.top;
		int nextTop = Integer.MAX_VALUE;
		int currentIndex = 0;
		// The loop stops before the last section, so that one is never picked; nextTop stays
		// Integer.MAX_VALUE when no later visible header is found.
		for(int i=0;i<sections.size()-1;++i)
		{
			if(sections.get(i).visible)
			{
				if( currentY >= currentTop)
				{
					if(currentY < sections.get(i).top)
					{
						nextTop = sections.get(i).top;
						break;
					}
					else
					{
						currentSection = sections.get(i);
						currentTop = sections.get(i).top;
						currentIndex = i;
					}
				}
				else
				{
					nextTop = sections.get(i).top;
					break;
				}
			}
		}
		
        int floatingHeight = floatingHeader.getHeight();
        debugLog(" currentY: " + currentY + " floatingHeight: " + floatingHeight + " sectionEnd: " + nextTop);
        
        int Android_API_Version = Build.VERSION.SDK_INT;

        // setY() is only available from API level 11, older versions use margins instead
        if (currentSection.expanded && currentY >= currentSection.top )
        {
            // When the next header comes within floatingHeight, the overlay is pushed up to meet
            // it, e.g. height 60, nextTop 700, currentY 680 give y = -40.
            if (currentY > nextTop - floatingHeight)
            {
            	// setY needs API 11; older versions move the overlay with a top margin instead.
            	if(Android_API_Version>=11)
    				floatingHeader.setY(nextTop - currentY - floatingHeight);
    			else
    			{
    				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingHeader.getLayoutParams();
    				params.setMargins(0, nextTop - currentY - floatingHeight, 0, 0);
    				floatingHeader.setLayoutParams(params);
    			}
            } 
            else
            {
            	if(Android_API_Version>=11)
    				floatingHeader.setY(0);
    			else
    			{
    				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingHeader.getLayoutParams();
    				params.setMargins(0, 0, 0, 0);
    				floatingHeader.setLayoutParams(params);
    			}
            }
            floatingHeader.setVisibility(View.VISIBLE);
            
        }
        else
        {
        	 // Hidden when the current section is collapsed or its header is still below the top
        	 // of the viewport.
        	 floatingHeader.setVisibility(View.INVISIBLE);
        }
       
		
		// Title and number are updated even while the overlay is hidden.
		TextView text = (TextView) floatingHeader.findViewById(R.id.aip_header_text);
		ImageView imgView = (ImageView) floatingHeader.findViewById(R.id.aip_header_section_number);

		imgView.setImageResource(currentSection.number);
		text.setTextColor(getContext().getResources().getColor(R.color.white));
		text.setText(currentSection.title);
		
		// Exactly one icon ends up selected.
		for(int i=0;i<icons.size();++i)
		{
			icons.get(i).setSelected(false);
		}
		
		if(isBottom)
		{
			icons.get(5).setSelected(true);
		}
		else
		{
			// Four sections per icon, e.g. current index 9 selects icon 2.
			icons.get(currentIndex/4).setSelected(true);
		}
	}
	
	/**
	 * Caches each header's top from its hit rect, relative to sectionContainer; with delayed true
	 * the read waits 200ms so pending layout has run. Collapse and expand pass false because their
	 * own posts already waited.
	 */
	public void refreshSectionPositions(boolean delayed)
	{
		if(delayed)
		{
		      new Handler().postDelayed(new Runnable()
		      {
		    	  @Override
		    	  public void run() 
		    	  {
		    		  debugLog("" + sections.size());
		    		  for(int i=0;i<sections.size();++i)
		    		  {
		    			  Rect hitRect = new Rect();
		    			  sections.get(i).header.getHitRect(hitRect);
		    			  sections.get(i).top = hitRect.top; 
		    			  debugLog("top: " + i + " " + hitRect.top);
		    		  }
		      	  }
	    	  
		      }, 200L);
		}
		else
		{
			debugLog("" + sections.size());
			for(int i=0;i<sections.size();++i)
  		  	{
    			  Rect hitRect = new Rect();
    			  sections.get(i).header.getHitRect(hitRect);
    			  sections.get(i).top = hitRect.top; 
    			  debugLog("top: " + i + " " + hitRect.top);
  		  	}
		}
	}
}
