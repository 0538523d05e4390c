/*
 * Backs a searchable message list: the constructor copies the given messages into a display list
 * that getCount, getItem and getView read, while filter rebuilds that display list from the full
 * list. getView fills each row with name, date and text and loads the sender's profile photo,
 * either from DataHolder's relation cache or from the oldest entry of the sender's ProfilePhoto
 * relation. It tags the image view with the sender's object id so that late callbacks can tell
 * whether the row was recycled for someone else. An online or offline dot appears only when
 * DataHolder reports message mode.
 */
package com.tormetra.spicymusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.utils.Message;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MyAdapter4 extends BaseAdapter {
	/**
	 * Rows actually shown; starts as a copy of messages and is rebuilt by filter.
	 */
	private ArrayList<Message> arraylist;
	private Context context;
	/**
	 * Full unfiltered list, kept by reference and not modified in this class; filter always starts
	 * from it.
	 */
	private List<Message> messages;

	public MyAdapter4(Context context, List<Message> messages) {
		this.context = context;
		this.arraylist = new ArrayList<Message>();
		this.arraylist.addAll(messages);
		this.messages = messages;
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
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		// True when a recycled row already shows this sender's photo, so the photo load below is
		// skipped.
		boolean mesmaFoto;
		final Message entry = arraylist.get(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.message_list_item, null);
			mesmaFoto = false;
		} else {
			ParseImageView imageView = (ParseImageView) convertView.findViewById(R.id.msgUserImg);
			if (!imageView.getTag().equals(entry.getUser().getObjectId())) { // view reciclada mostrava a foto de outro user
				// (adapter view workaround)
				imageView.setImageDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));
				mesmaFoto = false;
			}
			else {
				mesmaFoto = true;
			}
			// Both status dots are hidden on recycled rows because each call further down makes at
			// most one of them visible again.
			View v = convertView.findViewById(R.id.statusGreen);
			v.setVisibility(View.GONE);
			v = convertView.findViewById(R.id.statusRed);
			v.setVisibility(View.GONE);
		}
		final View cv = convertView;
		final ParseImageView imageView = (ParseImageView) cv.findViewById(R.id.msgUserImg);
		// The tag is set before any load starts; the callbacks compare it with the sender's id to
		// detect that the view now belongs to another row.
		imageView.setTag(entry.getUser().getObjectId());
		if (!mesmaFoto) {
			if (DataHolder.getInstance().getRelationCache(entry.getUser().getObjectId()) != null) {
				ParseFile image = DataHolder.getInstance().getRelationCache(
						entry.getUser().getObjectId()).getParseFile("imageFile");
				if (imageView.getTag().equals(entry.getUser().getObjectId())) {
					imageView.setParseFile(image);
					final ParseImageView view = imageView;
					imageView.loadInBackground(new GetDataCallback() {
						@Override
						public void done(byte[] data, ParseException e) {
							if (e == null && !view.getTag().equals(entry.getUser().getObjectId())) {
								// a imagem recuperada nao e mais a que estava anteriormente
								view.setPlaceholder(new ColorDrawable(Color.parseColor("#e1e1e1")));
							}
						}
					});
				}
			}
			else {
				final ParseImageView view = imageView;
				// Cache miss: the oldest ProfilePhoto entry by createdAt is taken as the photo and
				// stored in DataHolder, so later rows for the same sender skip the query.
				final ParseRelation<ParseObject> relation = entry.getUser().getRelation("ProfilePhoto");
				ParseQuery<ParseObject> query = relation.getQuery();
				query.addAscendingOrder("createdAt");
				query.getFirstInBackground(new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject object, ParseException e) {
						// A failed query or a sender with no photo leaves the row's current image
						// as it is.
						if (e != null || object == null) {
							return;
						}
						DataHolder.getInstance().putRelationCache(entry.getUser().getObjectId(), object);
						ParseFile image = object.getParseFile("imageFile");
						if (view.getTag().equals(entry.getUser().getObjectId())) {
							view.setParseFile(image);
							view.loadInBackground(new GetDataCallback() {
								@Override
								public void done(byte[] data, ParseException e) {
									if (e == null && !view.getTag().equals(entry.getUser().getObjectId())) {
										// a imagem recuperada nao e mais a que estava anteriormente
										view.setPlaceholder(new ColorDrawable(Color.parseColor("#e1e1e1")));
									}
								}
							});
						}
					}
				});
			}
		}
		TextView msgName = (TextView) convertView.findViewById(R.id.msgName);
		TextView msgDate = (TextView) convertView.findViewById(R.id.msgDate);
		TextView msgText = (TextView) convertView.findViewById(R.id.msgText);
		msgName.setText(entry.getName());
		msgDate.setText(entry.getDate());
		msgText.setText(entry.getText());
		if (DataHolder.getInstance().isMsg()) {
			Date up = entry.getUser().getUpdatedAt();
			Date now = new Date();
			long timediff = now.getTime() - up.getTime();
			// The conversion truncates, so an update 10 minutes 59 seconds ago gives 10 and still
			// shows green; 11 minutes shows red.
			if (TimeUnit.MINUTES.convert(timediff, TimeUnit.MILLISECONDS) <= 10) {
				View v = convertView.findViewById(R.id.statusGreen);
				v.setVisibility(View.VISIBLE);
			}
			else {
				View v = convertView.findViewById(R.id.statusRed);
				v.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	// Filter start
	public void filter(String charText) {
		// Matching is a case-insensitive substring test on the sender name in the default locale,
		// so "ana" matches "Mariana"; empty text restores every message.
		charText = charText.toLowerCase(Locale.getDefault());
		arraylist.clear();
		if (charText.length() == 0) {
			arraylist.addAll(messages);
		}
		else {
			for (Message e : messages) {
				if (e.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
					arraylist.add(e);
				}
			}
		}
		notifyDataSetChanged();
	}
	// filter end

}
