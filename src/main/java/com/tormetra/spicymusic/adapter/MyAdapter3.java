/*
 * Adapter for a numbered song list used both for the top rankings and for a user's own list; each
 * row gets a rank and a title. DataHolder's flags decide the styling. In ranking mode the number
 * is green for the liked list and red otherwise. In user-list mode the title turns red when
 * myListLowerContains reports the entry.
 */
package com.tormetra.spicymusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter3 extends BaseAdapter {

	private Context context;

	private ArrayList<String> arraylist;
	private List<String> top100;

	public MyAdapter3(Context context, List<String> top100) {

		this.context = context;
		arraylist = new ArrayList<String>();
		this.top100 = top100;
		// The caller's list is copied and must not be null, since addAll throws on null.
		arraylist.addAll(top100);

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

		if (convertView == null){

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.item100, null); 	    		
		}


		TextView number = (TextView)convertView.findViewById(R.id.top100number);
		TextView music =  (TextView) convertView.findViewById(R.id.top100music);

		music.setText(entry);
		// In user-list mode the number is left blank when the selected user button is 3.
		if(DataHolder.getInstance().isUserList() && DataHolder.getInstance().getUserButton() == 3){

			number.setText("");

		}else{
			// Ranks below 10 get a leading zero, so position 0 shows "01." and position 9 shows
			// "10.".
			if(position < 9){

				number.setText("0"+(position +1)+".");
			}
			else{

				number.setText(position +1 +".");

			}

		}
		if(!DataHolder.getInstance().isUserList()){

			if(DataHolder.getInstance().isTop()){

				number.setTextColor(Color.parseColor("#20c764"));

			}

			else{

				number.setTextColor(Color.RED);

			}

		}else{

			if(DataHolder.getInstance().myListLowerContains(entry)){

				music.setTextColor(Color.RED);

			}else{

				music.setTextColor(Color.BLACK);
			}


		}
		return convertView;
	}


}
