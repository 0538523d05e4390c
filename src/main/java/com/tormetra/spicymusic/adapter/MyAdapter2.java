/*
 * Adapter for a list of nearby users. Each row shows a profile photo, a name with age, the current
 * song, the like/dislike state and the distance from the signed-in user. Photos come from each
 * user's ProfilePhoto relation and are cached per object id in DataHolder, so later rows skip the
 * query. They load into a ParseImageView whose tag holds the user id, which lets late results for
 * a recycled row be rejected. atualiza swaps in DataHolder's latest nearby list and redraws.
 */
package com.tormetra.spicymusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.activities.MainActivity;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MyAdapter2 extends BaseAdapter {

	private Context context;
	private ParseUser parseUser;
	private ArrayList<ParseUser> arraylist;
	private List<ParseUser> nearUsers;

	// Constructor
	public MyAdapter2(Context context, List<ParseUser> nearUsers) {

		this.context = context;
		arraylist = new ArrayList<ParseUser>();
		this.nearUsers = nearUsers;
		// A null list gives an empty adapter rather than an error.
		if(nearUsers != null){
			arraylist.addAll(nearUsers);
		}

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
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, final ViewGroup viewGroup) {

		final ParseUser user = arraylist.get(position);
		// Set when a recycled row already shows this user's photo, so neither the cache nor the
		// network is consulted again.
		boolean mesmaFoto = false;
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.music_near_item2, null);         
		}else{
			ParseImageView imageView = (ParseImageView)convertView.findViewById(R.id.musicNearImg);
			// Every row gets its tag set below, so a recycled view always carries the id of the
			// user it last showed. A different id means the old photo is blanked to grey at once.
			if(!imageView.getTag().equals(user.getObjectId())){
				imageView.setImageDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));
			}else{
				mesmaFoto = true;
			}
		}

		final ParseImageView view = (ParseImageView)convertView.findViewById(R.id.musicNearImg);
		view.setTag(user.getObjectId());
		parseUser = ParseUser.getCurrentUser();

		if(!mesmaFoto){
			if(DataHolder.getInstance().getRelationCache(user.getObjectId())!=null){

				final ParseFile image = DataHolder.getInstance().getRelationCache(user.getObjectId()).getParseFile("imageFile");

				view.setPlaceholder(new ColorDrawable(Color.parseColor("#e1e1e1")));

				if(view.getTag().equals(user.getObjectId())){

					view.setParseFile(image);
					view.loadInBackground(new GetDataCallback() {

						@Override
						public void done(byte[] data, ParseException e) {

							if(e == null){

								if(view.getTag().equals(user.getObjectId())){


								}else{
									view.setPlaceholder(new ColorDrawable(Color.parseColor("#e1e1e1")));
								}
							}
						}
					});

				}	


			}else{

				ParseRelation<ParseObject> relation = user.getRelation("ProfilePhoto");
				ParseQuery<ParseObject> query = relation.getQuery();
				// Ascending by creation time, so getFirst returns the earliest entry in the
				// relation.
				query.addAscendingOrder("createdAt");
				query.getFirstInBackground(new GetCallback<ParseObject>() {

					@Override
					public void done(final ParseObject object, ParseException e) {

						// The fetched object is stored before the error check, keyed by the user's
						// object id. Later rows for this user then read it through the cache
						// branch above.
						DataHolder.getInstance().putRelationCache(user.getObjectId(), object);

						if (e == null) {

							final ParseFile image = object.getParseFile("imageFile");

							view.setPlaceholder(new ColorDrawable(Color.parseColor("#e1e1e1")));

							// By the time the query returns, the row may show another user, so the
							// file is only attached while the tag still matches this user.
							if(view.getTag().equals(user.getObjectId())){

								view.setParseFile(image);
								view.loadInBackground(new GetDataCallback() {

									@Override
									public void done(byte[] data, ParseException e) {

										if(e == null){

											if(view.getTag().equals(user.getObjectId())){


											}else{
												view.setPlaceholder(new ColorDrawable(Color.parseColor("#e1e1e1")));
											}
										}
									}
								});

							}	
						} 


					}
				} );
			}
		}

		// Capture Name From Parse and set to TextView
		final TextView item = (TextView) convertView.findViewById(R.id.nearItemName);
		// Both fields are needed. The age is computed by DataHolder from the birthday string, so a
		// user aged 25 shows as "Name, 25".
		if(user.getString("fbName") != null && user.getString("fbBirthday") != null){
			String name = user.getString("fbName");
			int age = DataHolder.getInstance().age(user.getString("fbBirthday"));
			item.setText(name+", "+age);
		}else{
			// Cleared so that a recycled row never keeps the previous user's name.
			item.setText("");
		}
		TextView current = (TextView) convertView.findViewById(R.id.nearItemSong);
		String currentSong = user.getString("currentMusic");

		current.setText(currentSong);

		ImageView like = (ImageView)convertView.findViewById(R.id.imageView4);
		ImageView dislike = (ImageView)convertView.findViewById(R.id.imageView5);

		// If the current song is already rated, both icons are locked and the stored type decides
		// which one lights up. Otherwise both are reset to off and made clickable, which also
		// clears any state left on a recycled row.
		if(DataHolder.getInstance().containsMyLike(currentSong)){


			like.setClickable(false);
			dislike.setClickable(false);

			if(DataHolder.getInstance().typeMyLike(currentSong).equals("like")){

				like.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.like_on));
				dislike.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.dislike_off));

			}else{


				like.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.like_off));
				dislike.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.dislike_on));

			}

		}

		else{

			like.setClickable(true);
			dislike.setClickable(true);

			like.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.like_off));
			dislike.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.dislike_off));
		}

		TextView distanceText = (TextView)convertView.findViewById(R.id.nearItemDistance);

		// Distance needs both locations, and the unit follows DataHolder's km setting. The "##"
		// pattern prints no decimals, so 3.6 becomes "4km".
		if(user.getParseGeoPoint("location")!= null && parseUser.getParseGeoPoint("location") != null){

			// Calculate distance

			if(DataHolder.getInstance().isSettings_km()){
				double distance = user.getParseGeoPoint("location").distanceInKilometersTo(parseUser.getParseGeoPoint("location"));
				DecimalFormat df = new DecimalFormat("##");
				distanceText.setText(df.format(distance)+"km");
			}else{
				double distance = user.getParseGeoPoint("location").distanceInMilesTo(parseUser.getParseGeoPoint("location"));
				DecimalFormat df = new DecimalFormat("##");
				distanceText.setText(df.format(distance)+"mi");
			}
		}else{

			distanceText.setText("");
		}

		return convertView;
	}



	public void atualiza(){
		if(DataHolder.getInstance().getUsersNear()!= null){
			// DataHolder's list replaces the copy made in the constructor and is cast to
			// ArrayList. The context must be a MainActivity, whose loading flag is cleared before
			// the list is redrawn.
			arraylist = (ArrayList<ParseUser>) DataHolder.getInstance().getUsersNear();

		}
		((MainActivity) context).setIsLoading(false);
		notifyDataSetChanged();

	}
}
