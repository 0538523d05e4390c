/*
 * Lists the user's songs, the common songs or the call-ring list, as picked by DataHolder's user
 * button value, and turns a tap on a song into a like/dislike vote. The view is inflated and the
 * two song lists and default preferences are captured in onCreateView, and onViewCreated then sets
 * a MyAdapter3 over the same choice and writes the header label. On a tap, the daily "likes" count
 * decides between a notice that the limit is reached and a voting dialog. A vote is sent to Parse,
 * stored in DataHolder and counted. Uses the framework android.app.ListFragment.
 */
package com.tormetra.spicymusic.fragments;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.adapter.MyAdapter3;
import com.tormetra.spicymusic.utils.MyLike;
import com.parse.ParseObject;

import java.util.List;

public class SlidingListFragment extends ListFragment{
	/**
	 * Fixed at onCreateView; taps on choices 1 and 2 look up the song here by position, so these
	 * lists must be in the order the adapter displays.
	 */
	List<String> userMusics, commonMusics;
	/**
	 * Only a label: it names the shown list and, for choices 1 and 2, how many songs it holds.
	 */
	Button listButton;
	
	SharedPreferences.Editor editor;
	SharedPreferences sharedPref;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 
		
		// Not attached to container, since the fragment manager attaches the returned view.
		View v = inflater.inflate(R.layout.sliding_fragment_layout, container, false);
		
		listButton = (Button) v.findViewById(R.id.buttonList);
		
		userMusics = DataHolder.getInstance().getUserMusics();
		commonMusics = DataHolder.getInstance().getComomMusics();
		
		// The "likes" counter is Preferences_.likes in the app's default preferences: the rows and
		// the profile count toward the same daily limit, and MainActivity resets it each day.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The editor lives in a field because the vote handlers run after this method has
		// returned.
		editor = sharedPref.edit();		
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			// 1 selects the user's songs, 2 the common songs and 3 the call-ring list; other
			// values set no adapter.
			if(DataHolder.getInstance().getUserButton() == 1){
				setListAdapter( new MyAdapter3(getActivity(), DataHolder.getInstance().getUserMusics()));
				listButton.setText(R.string.userPerfilButton1);
				// The size is appended in brackets, so a list of 7 shows the userPerfilButton1
				// text plus " (7)".
				listButton.setText(getResources().getString(R.string.userPerfilButton1)+" ("+userMusics.size()+")");
			}else if(DataHolder.getInstance().getUserButton() == 2){
				setListAdapter( new MyAdapter3(getActivity(), DataHolder.getInstance().getComomMusics()));
				listButton.setText(getResources().getString(R.string.userPerfilButton2)+" ("+commonMusics.size()+")");
			}else if(DataHolder.getInstance().getUserButton() == 3){
				setListAdapter( new MyAdapter3(getActivity(), DataHolder.getInstance().getCallRing()));
				// No count is appended for the call-ring label.
				listButton.setText(R.string.userPerfilButton3);
			}
			
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		String musica;
		
		// A stored count of 3 with a limit of 3 already opens the limit notice, so the limit is
		// the number of votes allowed; with no stored key the count is 0.
		if(sharedPref.getInt("likes", 0) >= DataHolder.getInstance().getLimit()){
			// Each branch resolves the tapped title by position in the list for the current
			// choice; values outside 1 to 3 open nothing.
			if(DataHolder.getInstance().getUserButton() == 1){
				musica = userMusics.get(position);
				buildAlertMaxVote(musica, position);
			}else if(DataHolder.getInstance().getUserButton() == 2){
				musica = commonMusics.get(position);
				buildAlertMaxVote(musica, position);
			}else if(DataHolder.getInstance().getUserButton() == 3){
				// The call-ring list is fetched from DataHolder at tap time.
				musica = DataHolder.getInstance().getCallRing().get(position);
				buildAlertMaxVote(musica, position);
			}
		}else{
			if(DataHolder.getInstance().getUserButton() == 1){
				musica = userMusics.get(position);
				buildAlertVote(musica, position);
			}else if(DataHolder.getInstance().getUserButton() == 2){
				musica = commonMusics.get(position);
				buildAlertVote(musica, position);
			}else if(DataHolder.getInstance().getUserButton() == 3){
				musica = DataHolder.getInstance().getCallRing().get(position);
				buildAlertVote(musica, position);
			}
		}
	}
		
	/**
	 * The message numbers the song from 1 (position 4 shows "5. title"); the only button, labelled
	 * voteLimit, just dismisses, so no vote is made.
	 */
	private void buildAlertMaxVote(String musica, int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
		builder.setMessage((position + 1)+". " +musica)
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.voteLimit), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		// Tapping outside closes the dialog too.
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * A song already found in DataHolder gets an alreadyVoted message and two buttons that only
	 * dismiss; a new song gets a positive button that votes "dislike" and a negative button that
	 * votes "like". Labels are a single space, so the icons added after show() are what the user
	 * sees.
	 */
	private void buildAlertVote(final String musica, int position) {
		
		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
		
		// Checked again after show() to choose icons; the result cannot change in between, since
		// only the click handlers add votes.
		if(DataHolder.getInstance().containsMyLike(musica)){
			builder.setMessage((position + 1)+". " +musica+"\r\n\r\n"+getResources().getString(R.string.alreadyVoted))
					.setCancelable(true)
					.setPositiveButton(" ", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).setNegativeButton(" ", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			
		}else{
		builder.setMessage((position + 1)+". " +musica)
				
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The Parse save runs in the background and the handler does not wait for
						// it before updating DataHolder and the counter.
						ParseObject music = new ParseObject("Like");
						music.put("type", "dislike");
						music.put("song", musica);
						music.saveInBackground();
						MyLike m = new MyLike(musica, "dislike");
						// From here on, containsMyLike is true for this song, so further taps show
						// the already-voted dialog.
						DataHolder.getInstance().addMyLikes(m);
						
						//contador do número de likes
						editor.putInt("likes", sharedPref.getInt("likes", 0)+1);
						// commit() stores the count before returning, so the next tap's limit
						// check reads the new value.
						editor.commit();
					}
				})
			
				.setNegativeButton(" ", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Mirrors the dislike handler with type "like"; both kinds of vote raise
						// the one shared counter.
						ParseObject music = new ParseObject("Like");
						music.put("type", "like");
						music.put("song", musica);
						music.saveInBackground();
						MyLike m = new MyLike(musica, "like");
						DataHolder.getInstance().addMyLikes(m);
						
						//contador do número de likes
						editor.putInt("likes", sharedPref.getInt("likes", 0)+1);
						editor.commit();
					}
				});				
		}
		
		
		alert = builder.create();
		alert.setCanceledOnTouchOutside(true);	
		// The buttons exist only once the dialog is fully created by show(), so getButton below
		// would return null if called before this.
		alert.show();

		if(DataHolder.getInstance().containsMyLike(musica)){
			// "like" lights the like icon on the negative button; any other stored type lights the
			// dislike icon on the positive button.
			if(DataHolder.getInstance().typeMyLike(musica).equals("like")){

				Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				//to make the icon do not become distorted
				Drawable img = getActivity().getResources().getDrawable( R.drawable.dislike_off2 );
				// left = w and right = 2w keep the drawn width equal to the intrinsic width and
				// the height intrinsic, shifted right by one width; a 32×40 icon gets bounds 32,0
				// to 64,40.
				img.setBounds(1 * img.getIntrinsicWidth(), 0, 2 * img.getIntrinsicWidth(), img.getIntrinsicHeight());
				button.setCompoundDrawables( img, null, null, null ); 
				
				Button button2 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				//to make the icon do not become distorted
				Drawable img2 = getActivity().getResources().getDrawable( R.drawable.like_on2 );
				img2.setBounds(1 * img2.getIntrinsicWidth(), 0, 2 * img2.getIntrinsicWidth(), img2.getIntrinsicHeight());
				button2.setCompoundDrawables( img2, null, null, null ); 
			}else{
				Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				//to make the icon do not become distorted
				Drawable img = getActivity().getResources().getDrawable( R.drawable.dislike_on2 );
				img.setBounds(1 * img.getIntrinsicWidth(), 0, 2 * img.getIntrinsicWidth(), img.getIntrinsicHeight());
				button.setCompoundDrawables( img, null, null, null ); 
				
				Button button2 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				//to make the icon do not become distorted
				Drawable img2 = getActivity().getResources().getDrawable( R.drawable.like_off2 );
				img2.setBounds(1 * img2.getIntrinsicWidth(), 0, 2 * img2.getIntrinsicWidth(), img2.getIntrinsicHeight());
				button2.setCompoundDrawables( img2, null, null, null ); 
			}
		}else{
			// No stored vote: both icons stay in their off state.
			Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			//to make the icon do not become distorted
			Drawable img = getActivity().getResources().getDrawable( R.drawable.dislike_off2 );
			img.setBounds(1 * img.getIntrinsicWidth(), 0, 2 * img.getIntrinsicWidth(), img.getIntrinsicHeight());
			button.setCompoundDrawables( img, null, null, null ); 
			
			Button button2 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
			//to make the icon do not become distorted
			Drawable img2 = getActivity().getResources().getDrawable( R.drawable.like_off2 );
			img2.setBounds(1 * img2.getIntrinsicWidth(), 0, 2 * img2.getIntrinsicWidth(), img2.getIntrinsicHeight());
			button2.setCompoundDrawables( img2, null, null, null ); 
		}
	}
}
