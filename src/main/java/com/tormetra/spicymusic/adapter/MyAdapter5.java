/*
 * Renders a two-sided chat in which each ChatMessage's author id is compared with the current user
 * to choose between the own-message layout with the user's photo and the other layout with the
 * other participant's photo. Both photos come from DataHolder; the user's own photo is downloaded
 * once from the oldest ProfilePhoto entry and then cached there. A date header with day and
 * localized month name is shown only when a message starts a new day compared with the previous
 * row, and bubble widths are capped from the screen width and density passed to the constructor.
 */
package com.tormetra.spicymusic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.utils.ChatMessage;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.List;

public class MyAdapter5 extends BaseAdapter {
	private Context context;
	private List<ChatMessage> listaMensagens;
	private LayoutInflater mInflater;
	private final static int TYPE_ITEM1 = 0;
	private final static int TYPE_ITEM2 = 1;
	int type;
	ParseUser user;
	ParseUser me;
	/**
	 * Screen width in pixels and density scale; together they set the maximum bubble text width in
	 * getView.
	 */
	int width;
	float dpi;

	public MyAdapter5(ParseUser user, Context context, List<ChatMessage> messages, int width,
			float dpi) {
		this.context = context;
		this.listaMensagens = messages;
		this.width = width;
		this.dpi = dpi;
		this.user = user;
	}

	@Override
	public int getCount() {
		return listaMensagens.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listaMensagens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Read on each call, so the author comparison uses whoever is logged in at render time.
		me = ParseUser.getCurrentUser();
		final ChatMessage entry = listaMensagens.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.chat_item, null);
		}
		LinearLayout l = (LinearLayout) convertView.findViewById(R.id.header);
		String month = "";
		// Months 1 to 12 map to localized names; any other value leaves month empty and the header
		// shows only the day.
		switch (entry.getMonth()) {
		case 1:
			month = convertView.getResources().getString(R.string.january);
			break;
		case 2:
			month = convertView.getResources().getString(R.string.february);
			break;
		case 3:
			month = convertView.getResources().getString(R.string.march);
			break;
		case 4:
			month = convertView.getResources().getString(R.string.april);
			break;
		case 5:
			month = convertView.getResources().getString(R.string.may);
			break;
		case 6:
			month = convertView.getResources().getString(R.string.june);
			break;
		case 7:
			month = convertView.getResources().getString(R.string.july);
			break;
		case 8:
			month = convertView.getResources().getString(R.string.august);
			break;
		case 9:
			month = convertView.getResources().getString(R.string.september);
			break;
		case 10:
			month = convertView.getResources().getString(R.string.october);
			break;
		case 11:
			month = convertView.getResources().getString(R.string.november);
			break;
		case 12:
			month = convertView.getResources().getString(R.string.december);
			break;
		}
		TextView tv5 = (TextView) convertView.findViewById(R.id.date);
		tv5.setText(entry.getDay() + " de " + month);
		// the date header is only shown on the first message of each day
		if (position == 0) {
			l.setVisibility(View.VISIBLE);
		}
		// Recycled rows may carry either visibility, so it is set on every path: later rows hide
		// the header only when both day and month equal the previous message's, e.g. 3 May after 3
		// May hides it, 3 June after 3 May shows it.
		if (position >= 1) {
			ChatMessage entry2 = listaMensagens.get(position - 1);
			if (entry.getDay() == entry2.getDay() && entry.getMonth() == entry2.getMonth()) {
				l.setVisibility(View.GONE);
			}
			else {
				l.setVisibility(View.VISIBLE);
			}
		}

		RelativeLayout l1 = (RelativeLayout) convertView.findViewById(R.id.userLayout);
		RelativeLayout l2 = (RelativeLayout) convertView.findViewById(R.id.myLayout);
		ImageView iv3 = (ImageView) convertView.findViewById(R.id.myPic);
		ImageView iv5 = (ImageView) convertView.findViewById(R.id.userPic);
		TextView tv = (TextView) convertView.findViewById(R.id.lineVerde);
		TextView tv2 = (TextView) convertView.findViewById(R.id.userTime);
		TextView tv3 = (TextView) convertView.findViewById(R.id.lineRed);
		TextView tv4 = (TextView) convertView.findViewById(R.id.myTime);
		// Leaves 125 dp beside the bubble: with width 1080 and dpi 3.0 the maximum text width is
		// 1080 - 375 = 705 pixels.
		tv.setMaxWidth((int) (width - 125 * dpi));
		tv3.setMaxWidth((int) (width - 125 * dpi));
		if (entry.getAuthor().equals(me.getObjectId())) {
			l1.setVisibility(View.GONE);
			l2.setVisibility(View.VISIBLE);
			if (DataHolder.getInstance().getProfilePic() != null) {
				iv3.setImageBitmap(DataHolder.getInstance().getProfilePic());
			}
			else {
				// No cached own photo yet: all ProfilePhoto entries are fetched oldest first, the
				// first one's image file is downloaded, decoded and cached in DataHolder, so later
				// rows set it directly.
				final ParseRelation<ParseObject> relation = me.getRelation("ProfilePhoto");
				ParseQuery<ParseObject> query = relation.getQuery();
				query.addAscendingOrder("createdAt");
				query.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> parseObjects, ParseException e) {
						// An error, a null result or an empty relation leaves the picture
						// unchanged.
						if (e != null || parseObjects == null || parseObjects.isEmpty()) {
							return;
						}
						ParseObject oldest = parseObjects.get(0);
						ParseFile image = oldest.getParseFile("imageFile");
						image.getDataInBackground(new GetDataCallback() {
							@Override
							public void done(byte[] data, ParseException e) {
								if (e != null || data == null) {
									return;
								}
								Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
										data.length);
								DataHolder.getInstance().setProfilePic(bitmap);
								iv3.setImageBitmap(DataHolder.getInstance().getProfilePic());
							}
						});
					}
				});
			}

			tv3.setText(entry.getMessage());
			tv4.setText(entry.getTime());
		}
		// The negated test makes the two branches exclusive; every incoming message uses the one
		// cached other-user picture from DataHolder.
		if (!entry.getAuthor().equals(me.getObjectId())) {
			l2.setVisibility(View.GONE);
			l1.setVisibility(View.VISIBLE);
			iv5.setImageBitmap(DataHolder.getInstance().getUserPic());
			tv.setText(entry.getMessage());
			tv2.setText(entry.getTime());
		}
		return convertView;
	}

}
