/*
 * Shows a list of saved property records held in the inherited MortgageRecordObjectList. onCreate
 * inflates the layout, finds the ListView, calls getLastTenBookmark, logs a hit, and attaches a
 * ValuationAdapter that both draws rows and handles taps. onResume calls getLastTenBookmark again
 * and asks the adapter to redraw. Each row shows its 1-based index, a name picked by language,
 * areas, prices, an edit date and the first photo path. Tapping a row or its blank-photo overlay
 * opens PropertyNoteDetailActivity with the row position, an isFromLastTen flag and the record id.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;
import com.ncbhk.mortgage.android.hk.R;

public class LastTenValuationActivity extends _AbstractActivity{
	
	ListView listView;
	ValuationAdapter adapter;
	
	private void findView()
	{
		listView = (ListView) findViewById(R.id.listProperty);
	}
	
	private void setListener()
	{
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lasttenvaluation);
		findView();
		setListener();
		getLastTenBookmark();
		HitRateManager.getInstance().logHit(_self, HitRateType.property_note.property_note.name(),
				HitRateType.property_note.last_ten_note.name());
		
		MortgageRecordObject mObj = new MortgageRecordObject();
		
		adapter = new ValuationAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
   	 	// The adapter is built in onCreate, so this guard skips the refresh if it is not yet set;
   	 	// getLastTenBookmark runs before notifyDataSetChanged so its changes are in place when
   	 	// rows redraw.
   	 	if(adapter!=null)
   	 	{
   	 		getLastTenBookmark();
			adapter.notifyDataSetChanged();
   	 	}
	}
	
	
	public class ValuationAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {  		
    	private Context context;
    	/**
    	 * Shared by every row and overwritten on each getView, so it holds the value of the last
    	 * row drawn.
    	 */
    	boolean hasPhoto;
    	
    	public ValuationAdapter(Context ctx)
    	{
    		this.context = ctx;
    	}

    	@Override
		public int getCount() 
    	{
			// A null list is treated as empty, giving zero rows instead of throwing.
			if(MortgageRecordObjectList == null)
			{
				return 0;
			}
			
			return MortgageRecordObjectList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			if(MortgageRecordObjectList == null)
			{
				return null;
			}
			
			return MortgageRecordObjectList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// Row ids are the positions themselves, not record ids.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder viewHolder;
			// Rows are recycled: a fresh layout is inflated and its child views cached in a
			// ViewHolder tag only when no old view is offered.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();

				LinearLayout layout = (LinearLayout)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				        R.layout.propertyitem, null);
				
				viewHolder.photo = (ImageView) layout.findViewById(R.id.imgPhoto);
				viewHolder.blankPhoto = (ImageView) layout.findViewById(R.id.imgBlankPhoto);
				viewHolder.num = (TextView)layout.findViewById(R.id.txtNum);
				viewHolder.name = (TextView)layout.findViewById(R.id.txtName);
				viewHolder.saleableArea = (TextView)layout.findViewById(R.id.txtSaleableArea);
				viewHolder.grossArea = (TextView)layout.findViewById(R.id.txtGrossArea);
				viewHolder.price = (TextView)layout.findViewById(R.id.txtPrice);
				viewHolder.ePrice = (TextView)layout.findViewById(R.id.txtEPrice);
				viewHolder.date = (TextView)layout.findViewById(R.id.txtDate);
					
				layout.setTag(viewHolder);
				convertView = layout;
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Only rows inside the current list size are filled; any other position returns the
			// view unchanged.
			if(position<getCount())
			{
				String num = String.valueOf(position+1);
				
				String filePath= MortgageRecordObjectList.get(position).strPropertPhotoPath;	
				// The path string must be non-null; for example "[a.jpg, b.jpg]" loses its
				// brackets, splits on commas to "a.jpg" and " b.jpg", and only the first entry is
				// used after trimming, while "[]" becomes a single empty entry.
				String strArr[] = filePath.replace("[", "").replace("]", "").replace(" , ", "").trim().split(",");
				
				viewHolder.num.setText(num);
				// en_US shows strPropertyNameE, zh_TW shows strPropertyNameC, and any other
				// language falls back to strPropertyNameS.
				if(LanguageManager.getLanguage(_self).equals("en_US"))
				{
					viewHolder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameE);
				}
				else if(LanguageManager.getLanguage(_self).equals("zh_TW"))
				{
					viewHolder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameC);
				}
				else
				{
					viewHolder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameS);
				}

				// Each numeric field that is zero or negative is shown as "--" instead of its
				// value.
				if(MortgageRecordObjectList.get(position).saleAbleFloorArea > 0)
				{
					viewHolder.saleableArea.setText(MortgageRecordObjectList.get(position).saleAbleFloorArea+"");
				}
				else
				{
					viewHolder.saleableArea.setText("--");
				}
				
				if(MortgageRecordObjectList.get(position).grossFloorArea > 0)
				{
					viewHolder.grossArea.setText(MortgageRecordObjectList.get(position).grossFloorArea+"");
				}
				else
				{
					viewHolder.grossArea.setText("--");
				}

				if(MortgageRecordObjectList.get(position).intPropertyPrice > 0)
				{
					viewHolder.price.setText(nf.format(MortgageRecordObjectList.get(position).intPropertyPrice));
				}
				else
				{
					viewHolder.price.setText("--");
				}
				
				if(MortgageRecordObjectList.get(position).marketValue > 0)
				{
					viewHolder.ePrice.setText(nf.format(MortgageRecordObjectList.get(position).marketValue));
				}
				else
				{
					viewHolder.ePrice.setText("--");
				}

				if(MortgageRecordObjectList.get(position).intEditDate > 0)
				{
					// The edit date is boxed to a Long before being passed to the inherited
					// dateFormat.
					viewHolder.date.setText(dateFormat.format(Long.valueOf(MortgageRecordObjectList.get(position).intEditDate)));
				}
				else
				{
					viewHolder.date.setText("--");
				}
				
				
				// An empty first path shows the watchlist_img placeholder; otherwise the trimmed
				// path is handed to getFile for this row's photo view.
				if(!(strArr[0].trim().equals("")) && strArr[0].trim() != null )
				{
					hasPhoto = true;  
					getFile(strArr[0].trim(), viewHolder.photo, null, hasPhoto);
				}
				else
				{
					hasPhoto = false;
					viewHolder.photo.setImageResource(R.drawable.watchlist_img);
				}
				// A new listener is set on every bind so it captures this row's final position,
				// replacing the one left by a recycled view.
				viewHolder.blankPhoto.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) 
					{
						Intent intent = new Intent();
						intent.putExtra("position", position);
						intent.putExtra("isFromLastTen", true);
						intent.putExtra("fieldId", MortgageRecordObjectList.get(position).id);
						intent.setClass(_self, PropertyNoteDetailActivity.class);
						startActivity(intent);
					}});
			}
			
			return convertView;
		}

		/**
		 * Uses the same extras as the blank-photo click, so both taps open the same detail screen
		 * for the tapped record.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) 
		{
			Intent intent = new Intent();
			intent.putExtra("position", position);
			intent.putExtra("isFromLastTen", true);
			intent.putExtra("fieldId", MortgageRecordObjectList.get(position).id);
			intent.setClass(_self, PropertyNoteDetailActivity.class);
			startActivity(intent);
		}
		
		/**
		 * Holds the row's child views so recycled rows skip repeated findViewById lookups.
		 */
		class ViewHolder 
		{
			ImageView photo;
			ImageView blankPhoto;
			TextView num;
			TextView name;
			TextView saleableArea;
			TextView grossArea;
			
			TextView price;
			TextView ePrice;
			TextView date;
		}
    }
}
