/*
 * Shows a ranked song list fetched from the TopList class on Parse, picking the liked or disliked
 * ranking from DataHolder's isTop flag. afterViews sets the title and the type value, then runs a
 * background query. When the query returns, the song array is stored in DataHolder, the adapter is
 * built and item clicks are wired up. Tapping a row opens a dialog with its rank and title, and
 * the action bar offers up navigation and a chat entry.
 */
package com.tormetra.spicymusic.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.adapter.MyAdapter3;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_top100)
public class Top100 extends AppCompatActivity{

	@ViewById(R.id.list100)
	ListView list;
	MyAdapter3 adapter;
	protected View.OnClickListener ListItemClickListener;
	String value;

	@AfterViews
	protected void afterViews(){

		DataHolder.getInstance().setAbreMenu(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da392d")));

		if(DataHolder.getInstance().isTop()){

			getSupportActionBar().setTitle(getResources().getString(R.string.menu5));

			value = "like";
		}
		else{

			getSupportActionBar().setTitle(getResources().getString(R.string.menu6));

			value = "dislike";


		}
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only the most recently updated TopList row of the chosen type is used, since results are
		// sorted newest first and the callback reads element 0.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("TopList");
		query.whereEqualTo("type", value);
		query.addDescendingOrder("updatedAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {

				// On an error or when no rows come back, the method returns before any adapter is
				// set, so the list stays empty.
				if(e != null || objects == null || objects.isEmpty()){
					return;
				}
				// The array field is cast to a list of strings. DataHolder then serves that list
				// to both the adapter and the click handler, so list positions match indexes into
				// the array.
				DataHolder.getInstance().setTop100((List<String>) objects.get(0).get("array"));
				adapter = new MyAdapter3(Top100.this, DataHolder.getInstance().getTop100());
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String musica = DataHolder.getInstance().Top100get(position);
						buildAlertMusic(musica, position);

					}
				});
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_perfil, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id){
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_chat:

			// Opens the Messages_ activity from the chat entry inflated in onCreateOptionsMenu.
			Intent i = new Intent(this,Messages_.class);
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);

	}
	private void buildAlertMusic(String musica, int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		// position + 1 is added as a number before the string is joined, which turns the
		// zero-based index into a rank: position 4 shows as "5. " followed by the title.
		builder.setMessage(position +1+". "+musica)
		.setCancelable(true)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alert= builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}



}
