/*
 * Adapter for a fixed menu list whose rows are laid out by position. Row 0 uses a layout with
 * nothing filled in here, and row 9 uses a text-only layout. Every other row uses an icon-and-text
 * layout whose icon is chosen by position 1 to 8. getItemViewType chooses the layout, and getView
 * fills the row from the adapter's own copy of the strings.
 */
package com.tormetra.spicymusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetra.spicymusic.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends BaseAdapter {

	private Context context;


	private ArrayList<String> arraylist;
	private List<String> menuItems;
	private LayoutInflater mInflater;
	/**
	 * Shared scratch field holding the last computed view type; both getItemViewType and getView
	 * overwrite it.
	 */
	int type;
	private static final int TYPE_ITEM1 = 0;
	private static final int TYPE_ITEM2 = 1;
	private static final int TYPE_ITEM3 = 2;

	public MyAdapter(Context context, List<String> menuItem){

		this.context = context;
		arraylist = new ArrayList<String>();
		menuItems = menuItem;
		// The list is copied, so later changes to the caller's list don't reach getCount or
		// getView.
		arraylist.addAll(menuItem);
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}


	@Override
	public int getItemViewType(int position) {

		if(position == 9){
			type = TYPE_ITEM2;
		}else if (position == 0){
			type = TYPE_ITEM3;
		}else{
			type = TYPE_ITEM1;
		}
		return type;
	}
	@Override
	public int getViewTypeCount() {

		// This must match the three values getItemViewType returns (0, 1 and 2), since the
		// ListView keeps a separate pool of recycled rows for each type.
		return 3;
	}
	@Override
	public int getCount() {

		return arraylist.size();
	}

	@Override
	public Object getItem(int position) {

		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup viewGroup) {

		final String entry = arraylist.get(position);
		View v = convertView;
		type = getItemViewType(position);


		// Text and icons are set when a row is inflated. An icon-and-text row is inflated again for
		// each position, since a recycled one holds another entry; rows 0 and 9 are returned as
		// they are.
		if (v == null || type == TYPE_ITEM1) {

			if (type == TYPE_ITEM1){

				v = mInflater.inflate(R.layout.menu_drawer_item, null);

				TextView item =  (TextView) v.findViewById(R.id.item);
				ImageView icon = (ImageView) v.findViewById(R.id.icon);

				// Positions 1 to 8 set both text and icon. A position of 10 or more still gets
				// this layout, but no text or icon is set on it.
				switch (position){

				case 1:
					item.setText(entry);
					icon.setBackgroundResource(R.drawable.icon_profile);
					break;
				case 2:
					item.setText(entry);
					icon.setBackgroundResource(R.drawable.icon_talk);
					break;

				case 3:
					item.setText(entry);
					icon.setBackgroundResource(R.drawable.ic_action_group);
					break;
				case 4:
					item.setText(entry);
					icon.setBackgroundResource(R.drawable.icon_settings); 
					break;

				case 5:
					item.setText(entry);
					icon.setBackgroundResource(R.drawable.icon_like);
					break;
				case 6:
					item.setText(entry);
					icon.setBackgroundResource(R.drawable.icon_dislike);
					break;
				case 7:
					item.setText(entry);
					icon.setBackgroundResource(R.drawable.icon_email);
					break;
				case 8:
					item.setText(entry);
					icon.setBackgroundResource(R.drawable.icon_share);
					break;
				}


			}
			if (type == TYPE_ITEM2){
				v = mInflater.inflate(R.layout.menu_drawer_item2, null);
				TextView item =  (TextView) v.findViewById(R.id.item);
				item.setText(entry);
			}
			// The top row's layout is inflated without filling any of its views from entry.
			if (type == TYPE_ITEM3){
				v = mInflater.inflate(R.layout.menu_drawer_item0, null);

			}
		}


		return v;
	}

}
