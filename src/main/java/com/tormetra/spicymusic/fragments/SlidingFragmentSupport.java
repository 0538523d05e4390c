/*
 * Shows one of three song lists, chosen by DataHolder's user button value, and lets the user vote
 * like or dislike on a tapped song through a dialog. onCreateView inflates the layout, captures
 * the user and common song lists and opens the default preferences, and onViewCreated then binds
 * the chosen list to a MyAdapter3 and labels the header button. A tap compares the stored "likes"
 * count with DataHolder's limit and opens either a limit notice or the vote dialog. The vote
 * dialog saves the vote as a Parse "Like" object, records it in DataHolder and raises the count.
 * Built on the support-library ListFragment.
 */
package com.tormetra.spicymusic.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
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

public class SlidingFragmentSupport extends ListFragment{
	MyAdapter3 adapter;
	ListView list;
	/**
	 * Captured once in onCreateView; taps for choices 1 and 2 index into these lists, so their
	 * order must match what the adapter shows.
	 */
	List<String> userMusics, commonMusics;
	/**
	 * Header button above the list, used only as a label naming the list shown and, for choices 1
	 * and 2, its size.
	 */
	Button listButton;
	
	SharedPreferences.Editor editor;
	SharedPreferences sharedPref;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.sliding_fragment_layout, container, false);
		
		listButton = (Button) v.findViewById(R.id.buttonList);
		
		userMusics = DataHolder.getInstance().getUserMusics();
		commonMusics = DataHolder.getInstance().getComomMusics();
		
	    // The "likes" counter is Preferences_.likes in the app's default preferences, shared with
	    // SlidingListFragment, the rows and the profile, and reset each day by MainActivity.
	    sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Kept in a field so the dialog click handlers can write the count long after this method
	    // returns; each vote reads the current value from sharedPref before writing.
	    editor = sharedPref.edit();
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			// Value 1 shows the user's songs, 2 the common songs and 3 the call-ring list; any
			// other value leaves the list without an adapter.
			if(DataHolder.getInstance().getUserButton() == 1){
				setListAdapter( new MyAdapter3(getActivity(), DataHolder.getInstance().getUserMusics()));
				listButton.setText(R.string.userPerfilButton1);
				// The label ends with the list size, so 12 songs gives the userPerfilButton1 text
				// followed by " (12)".
				listButton.setText(getResources().getString(R.string.userPerfilButton1)+" ("+userMusics.size()+")");
			}else if(DataHolder.getInstance().getUserButton() == 2){
				setListAdapter( new MyAdapter3(getActivity(), DataHolder.getInstance().getComomMusics()));
				listButton.setText(getResources().getString(R.string.userPerfilButton2)+" ("+commonMusics.size()+")");
			}else if(DataHolder.getInstance().getUserButton() == 3){
				setListAdapter( new MyAdapter3(getActivity(), DataHolder.getInstance().getCallRing()));
				// The third label carries no count.
				listButton.setText(R.string.userPerfilButton3);
			}
			
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		String musica;
		
		// The comparison is >=, so with a limit of 5 the count reaches 5 after five votes and
		// every later tap gets the limit notice; a missing key counts as 0.
		if(sharedPref.getInt("likes", 0) >= DataHolder.getInstance().getLimit()){
			// position indexes the list for the current choice; a choice outside 1 to 3 opens no
			// dialog.
			if(DataHolder.getInstance().getUserButton() == 1){
				musica = userMusics.get(position);
				buildAlertMaxVote(musica, position);
			}else if(DataHolder.getInstance().getUserButton() == 2){
				musica = commonMusics.get(position);
				buildAlertMaxVote(musica, position);
			}else if(DataHolder.getInstance().getUserButton() == 3){
				// Choice 3 reads the call-ring list from DataHolder at tap time rather than from a
				// captured field.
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
	 * Shows the song as "position+1. title" (position 0 gives "1. title") with a single voteLimit
	 * button that only closes the dialog; nothing is saved or counted.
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
		// A tap outside the dialog also closes it, in addition to the back key allowed by
		// setCancelable(true).
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * If DataHolder already holds a vote for the song, both buttons only dismiss and the message
	 * adds the alreadyVoted text; otherwise the positive button records a "dislike" and the
	 * negative one a "like". Both buttons carry a single-space label and are told apart only by
	 * the icons attached after show().
	 */
	private void buildAlertVote(final String musica, int position) {

		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
		
		// The same containsMyLike check is repeated after show() to pick the icons, and the two
		// reads agree because nothing between them adds a vote.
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
						// saveInBackground returns at once, so the dialog closes without waiting
						// for the save, and DataHolder and the counter are updated right away.
						ParseObject music = new ParseObject("Like");
						music.put("type", "dislike");
						music.put("song", musica);
						music.saveInBackground();
						MyLike m = new MyLike(musica, "dislike");
						// Recording the vote in DataHolder makes a later tap on the same song open
						// the already-voted dialog.
						DataHolder.getInstance().addMyLikes(m);
						
						//contador do número de likes
						editor.putInt("likes", sharedPref.getInt("likes", 0)+1);
						// commit() writes the raised count before returning, so the limit check on
						// the next tap sees it.
						editor.commit();
					}
				})
			
				.setNegativeButton(" ", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
							// Same steps as the dislike handler with type "like"; likes and
							// dislikes both add one to the same counter.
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
		// Icons are attached only now because getButton returns null until the dialog has been
		// fully created, which show() does here.
		alert.show();
		
		if(DataHolder.getInstance().containsMyLike(musica)){
			// A stored "like" lights the like icon on the negative button; any other stored type
			// lights the dislike icon on the positive button.
			if(DataHolder.getInstance().typeMyLike(musica).equals("like")){
				Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				//para os icones não ficarem distorcidos
				Drawable img = getActivity().getResources().getDrawable( R.drawable.dislike_off2 );
				// Bounds run from one intrinsic width to two, so the icon keeps its natural size
				// (width 2w − w = w, height h) and is shifted right by its own width; a 48×48 icon
				// gets 48,0 to 96,48. setCompoundDrawables uses these bounds as given.
				img.setBounds(1 * img.getIntrinsicWidth(), 0, 2 * img.getIntrinsicWidth(), img.getIntrinsicHeight());
				button.setCompoundDrawables( img, null, null, null ); 
				
				Button button2 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				//para os icones não ficarem distorcidos
				Drawable img2 = getActivity().getResources().getDrawable( R.drawable.like_on2 );
				img2.setBounds(1 * img2.getIntrinsicWidth(), 0, 2 * img2.getIntrinsicWidth(), img2.getIntrinsicHeight());
				button2.setCompoundDrawables( img2, null, null, null ); 
			}else{
				Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				//para os icones não ficarem distorcidos
				Drawable img = getActivity().getResources().getDrawable( R.drawable.dislike_on2 );
				img.setBounds(1 * img.getIntrinsicWidth(), 0, 2 * img.getIntrinsicWidth(), img.getIntrinsicHeight());
				button.setCompoundDrawables( img, null, null, null ); 
				
				Button button2 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				//para os icones não ficarem distorcidos
				Drawable img2 = getActivity().getResources().getDrawable( R.drawable.like_off2 );
				img2.setBounds(1 * img2.getIntrinsicWidth(), 0, 2 * img2.getIntrinsicWidth(), img2.getIntrinsicHeight());
				button2.setCompoundDrawables( img2, null, null, null ); 
			}
		}else{
			// With no stored vote, both icons are shown in their off state.
			Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			//para os icones não ficarem distorcidos
			Drawable img = getActivity().getResources().getDrawable( R.drawable.dislike_off2 );
			img.setBounds(1 * img.getIntrinsicWidth(), 0, 2 * img.getIntrinsicWidth(), img.getIntrinsicHeight());
			button.setCompoundDrawables( img, null, null, null ); 
			
			Button button2 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
			//para os icones não ficarem distorcidos
			Drawable img2 = getActivity().getResources().getDrawable( R.drawable.like_off2 );
			img2.setBounds(1 * img2.getIntrinsicWidth(), 0, 2 * img2.getIntrinsicWidth(), img2.getIntrinsicHeight());
			button2.setCompoundDrawables( img2, null, null, null ); 
		}
		
	}
}
