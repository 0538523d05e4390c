/*
 * Settings screen that lets the user flip five stored switches: show men, show women, kilometres
 * versus miles, vibration and music. The boolean fields mirror the stored preferences and are
 * loaded in afterViews and again in onResume. Each click handler reads its field to pick the new
 * state, writes that state to prefs, repaints the switch button in the clicked row and updates the
 * field. The home arrow finishes the activity, and contato opens a dialog of email targets.
 */
package com.tormetra.spicymusic.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.adapter.MyAdapter6;
import com.tormetra.spicymusic.utils.Preferences_;

import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_settings2)
public class Settings2 extends ActionBarActivity{

	@ViewById(R.id.list)
	protected ListView list;
	private List<String> settingsItems;
	/**
	 * Cached copies of the stored switch values. Each handler decides from these rather than from
	 * prefs, so they are reloaded whenever the screen resumes.
	 */
	boolean man;
	boolean woman;
	boolean km;
	boolean vibrate;
	boolean music;
	MyAdapter6 adapter;
	@Pref
	protected Preferences_ prefs;


	@AfterViews
	public void afterViews(){

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da392d")));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle(getResources().getString(R.string.menu4));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		DataHolder.getInstance().setAbreMenu(true);
		// A fixed six-element list is handed to the adapter; this class never reads the strings'
		// content.
		settingsItems = Arrays.asList("a", "b", "c", "d", "e" ,"f");
		adapter = new MyAdapter6(this, settingsItems);
		list.setAdapter(adapter);
		man=prefs.men().get();
		woman=prefs.women().get();
		km=prefs.km().get();
		vibrate=prefs.vibrate().get();
		music=prefs.music().get();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id){
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);

	}
	public void men(View v){
		// Maps the clicked button to its row. getPositionForView on the button's parent gives the
		// adapter position, and subtracting the first visible position turns it into an index
		// among the ListView's current children. For example, position 3 with row 2 at the top
		// gives child 1.
		int posicao = list.getPositionForView((View) v.getParent());
		View view = list.getChildAt(posicao - list.getFirstVisiblePosition());
		Button buttonMen = (Button) view.findViewById(R.id.switchMen);
		// Turning men on is always allowed, but it is only turned off while women is on. These two
		// handlers therefore never switch both off; in the blocked case the click changes nothing.
		if(man==false){

			prefs.men().put(true);
			buttonMen.setBackgroundResource(R.drawable.switch_on);
		}else{
			if(woman==true){

				prefs.men().put(false);
				buttonMen.setBackgroundResource(R.drawable.switch_off);
			}
		}
		// The value is re-read from prefs instead of negated, because the branch above may have
		// left it unchanged.
		man=prefs.men().get();
	}
	public void women(View v){
		int posicao = list.getPositionForView((View) v.getParent());
		View view = list.getChildAt(posicao - list.getFirstVisiblePosition());
		Button buttonWomen = (Button) view.findViewById(R.id.switchWomen);
		// Same rule as men, with the roles swapped.
		if(woman==false){

			prefs.women().put(true);
			buttonWomen.setBackgroundResource(R.drawable.switch_on);
		}else{
			if(man==true){
				prefs.women().put(false);
				buttonWomen.setBackgroundResource(R.drawable.switch_off);
			}

		}
		woman=prefs.women().get();

	}
	public void metric(View v){
		int posicao = list.getPositionForView((View) v.getParent());
		View v1 = list.getChildAt(posicao - list.getFirstVisiblePosition());
		// The distance label is found in the row at adapter position 1, converted to a child index
		// in the same way.
		View v2 = list.getChildAt(1 - list.getFirstVisiblePosition());
		Button miles = (Button) v1.findViewById(R.id.switchMiles);
		Button km1 = (Button) v1.findViewById(R.id.switchKm);

		// Km and miles are one preference shown as two buttons in the same row, so both buttons
		// are repainted as a pair.
		if(km==true){

			prefs.km().put(false);
			km1.setBackgroundResource(R.drawable.switch_off);
			miles.setBackgroundResource(R.drawable.switch_on);


		}else{
			prefs.km().put(true);
			miles.setBackgroundResource(R.drawable.switch_off);
			km1.setBackgroundResource(R.drawable.switch_on);
		}
		km=!km;

		DataHolder.getInstance().getDistMaxFree();
		DataHolder.getInstance().getDistMaxPago();
		TextView valor = (TextView)v2.findViewById(R.id.valorSeek);

		// km now holds the new unit. The stored distance is shown as is with "mi", or multiplied
		// by 16 and divided by 10 with "km", so a stored 10 reads as 16km.
		if(km==true){

			valor.setText(prefs.distancia().get()*16 /10 +"km");
		}
		else{

			valor.setText(prefs.distancia().get()+"mi");


		}
	}
	public void vibrate(View v){
		int posicao = list.getPositionForView((View) v.getParent());
		View view = list.getChildAt(posicao - list.getFirstVisiblePosition());
		Button buttonVib = (Button) view.findViewById(R.id.switchVib);
		// Plain toggle: the stored value, the button image and the field are flipped together.
		if(vibrate==true){

			prefs.vibrate().put(false);
			buttonVib.setBackgroundResource(R.drawable.switch_off);
		}else{
			prefs.vibrate().put(true);
			buttonVib.setBackgroundResource(R.drawable.switch_on);
		}
		vibrate=!vibrate;
	}
	public void music(View v){

		int posicao = list.getPositionForView((View) v.getParent());
		View view = list.getChildAt(posicao - list.getFirstVisiblePosition());
		Button buttonMusic = (Button) view.findViewById(R.id.switchToq);
		if(music==true){

			prefs.music().put(false);
			buttonMusic.setBackgroundResource(R.drawable.switch_off);

		}else{
			prefs.music().put(true);
			buttonMusic.setBackgroundResource(R.drawable.switch_on);
		}

		music=!music;

	}
	public void contato(View v){

		buildAlertContact();
	}
	@Override
	public void onResume() {

		// Reload the mirrors on every resume so the handlers start from the stored values.
		man=prefs.men().get();
		woman=prefs.women().get();
		km=prefs.km().get();
		vibrate=prefs.vibrate().get();
		music=prefs.music().get();
		super.onResume();
	}


	private void buildAlertContact() {
		// The app theme is applied before the dialog is built; the dialog itself is styled with
		// AlertDialogCustom through a ContextThemeWrapper.
		setTheme(R.style.AppTheme);

		final String menu11 = this.getString(R.string.menu11);
		final String  menu12 = this.getString(R.string.menu12);
		final String menu13 = this.getString(R.string.menu13);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		builder.setCancelable(true)
		.setTitle(R.string.contact)
		.setItems(R.array.contato, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each index of the contato array picks a recipient and a subject: 0 uses email5
				// with menu11, 1 uses email6 with menu13, and 2 uses email7 with menu12. Any other
				// index does nothing. The message/rfc822 type steers the chooser toward email
				// apps.
				switch (which) {
				case 0:	
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.email5)});
					intent.putExtra(Intent.EXTRA_SUBJECT, menu11);
					startActivity(Intent.createChooser(intent,menu11));
					break;
				case 1:	
					Intent intent2 = new Intent(Intent.ACTION_SEND);
					intent2.setType("message/rfc822");
					intent2.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.email6)});
					intent2.putExtra(Intent.EXTRA_SUBJECT, menu13);
					startActivity(Intent.createChooser(intent2,menu13));
					break;
				case 2:	
					Intent intent3 = new Intent(Intent.ACTION_SEND);
					intent3.setType("message/rfc822");
					intent3.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.email7)});
					intent3.putExtra(Intent.EXTRA_SUBJECT, menu12);
					startActivity(Intent.createChooser(intent3,menu12));
					break;
				}}
		});
		AlertDialog alert= builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	@Override
	protected void onStop() {
		// Runs on every stop, including after finish is called from the home arrow.
		MainActivity.resetList();
		super.onStop();
	}

	public Preferences_ getPrefs(){
		return prefs;
	}
}
