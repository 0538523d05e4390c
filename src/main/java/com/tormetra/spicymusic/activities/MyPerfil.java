/*
 * Shows and edits the signed-in Parse user's profile: a description plus the photos in the user's
 * ProfilePhoto relation, of which the first three are loaded. afterViews counts the related
 * photos, sizes a ViewPager to that count and downloads each image, oldest first, into slots 1 to
 * 3 through DataHolder.getInstance(). Each page fragment reads its bitmap from those slots, and
 * the adapter rebuilds its pages on every notifyDataSetChanged. The fotos field is the shared
 * photo count: it sizes the pager and picks the slot for a picture that comes back from pickImage
 * to onActivityResult, while deleteImage removes the photo on the page currentfoto names.
 * atualizarPerfil toggles between showing the profile and an edit form that saves the description;
 * below API 13 only the first photo is shown, in a ParseImageView.
 */
package com.tormetra.spicymusic.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_perfil)
public class MyPerfil extends AppCompatActivity {

	/**
	 * Created only on API 13 and up in afterViews; its page count is fotos, so each change to
	 * fotos is followed by notifyDataSetChanged.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	 private static final int SELECT_PICTURE = 1;
	 /**
	  * Request code for the chooser started by pickImage; onActivityResult acts only on results
	  * carrying it.
	  */
	 private static final int REQUEST_CODE = 1;
	 
	 @ViewById(R.id.buttonUpdate)
	 protected Button buttonUpdate;
	 
	 @ViewById(R.id.buttonNewImg)
	 protected Button buttonNewImg;
	 
	 @ViewById(R.id.buttonDeleteImg)
	 protected Button buttonDeleteImg;
	 
	 /**
	  * Page indicators for pages 0 to 2: the selected page gets polegar, the others polegar2, and
	  * indicators 2 and 3 are shown only while that many photos exist.
	  */
	 @ViewById(R.id.indicador1)
	 protected ImageView indicator1;
	 
	 @ViewById(R.id.indicador2)
	 protected ImageView indicator2;
	 
	 @ViewById(R.id.indicador3)
	 protected ImageView indicator3;
	 
	 /**
	  * Both profile image views are hidden while the edit form is open and shown again when it
	  * closes.
	  */
	 @ViewById(R.id.imageView2)
	 protected ImageView profileImageView1;
	 
	 @ViewById(R.id.imageView3)
	 protected ImageView profileImageView2;
	 
	 /**
	  * Edit field, filled from descriptionTextView when editing starts and read back when editing
	  * concludes.
	  */
	 @ViewById(R.id.editText2)
	 protected EditText descriptionEditText;
	 
	 @ViewById(R.id.myPerfilName)
	 protected TextView nameTextView;
	
	 @ViewById(R.id.textView2)
	 protected TextView descriptionTextView;
	 
	 @ViewById(R.id.pager)
	 protected ViewPager mViewPager;
	
	 /**
	  * Screen width in pixels, measured in afterViews to cap the description's width.
	  */
	 int width;
	 /**
	  * PNG bytes of the last photo scaled in onActivityResult, wrapped into file for upload.
	  */
	 byte[] image;
	 /**
	  * UserPhoto object being uploaded; the save callback adds the value of this field to the
	  * user's relation.
	  */
	 ParseObject userPhoto;
	 ParseFile file;
	 
	 /**
	  * Oldest related photo on the pre-API 13 path, handed to the ParseImageView.
	  */
	 ParseFile image2;
	 /**
	  * Index of the pager page shown, set by the page listener; deleteImage deletes the photo at
	  * this index of the createdAt-ordered query.
	  */
	 int currentfoto = 0;
	
	 /**
	  * Photo count: set from the server count, raised by onActivityResult and lowered by
	  * deleteImage. It is the pager's page count and picks the slot for a new picture, e.g. 1
	  * sends the next picture to slot 2.
	  */
	 int fotos;
	 
	 /**
	  * Content Uri of an empty media store row that pickImage inserts for the camera to write
	  * into; kept across recreation so onActivityResult can read or delete it.
	  */
	 Uri mPhotoUri;
	
     /**
      * File Uri for a file named perfil in the SpicyMusics directory on external storage, set by
      * pickImage.
      */
     private Uri outputFileUri;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		
		 DataHolder.getInstance().setAbreMenu(true);
         // After recreation, e.g. while the camera app ran, the pending camera Uri and photo count
         // come back from the bundle written in onSaveInstanceState; a fresh start leaves
         // mPhotoUri null and fotos 0.
         if (savedInstanceState != null) {
             mPhotoUri = savedInstanceState.getParcelable("uri");
             fotos = savedInstanceState.getInt("fotos");
         }
	 }
	
	 /**
	  * Signed-in user, read in afterViews; the description and photo reads and saves in this
	  * activity all go through it.
	  */
	 ParseUser user;
	
	
	@AfterViews
	public void afterViews(){
		// Action bar gets a solid background color, the menu1 title and an up arrow in place of
		// the app icon.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da392d")));
		getSupportActionBar().setTitle(R.string.menu1);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Until the count arrives only indicator1 shows; the download step reveals indicators 2
		// and 3 when the count reaches 2 and 3.
		indicator1.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar));
		indicator2.setVisibility(View.GONE);
		indicator3.setVisibility(View.GONE);

		
		user = ParseUser.getCurrentUser();
		// description may be unset on the user; the perfil_provisorio placeholder is shown then.
		String description = (String) user.get("description");

		if (description != null) {
			descriptionTextView.setText(description);
		} else {
			descriptionTextView.setText(getResources().getString(R.string.perfil_provisorio));
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			 // getFragmentManager is the platform manager, matching the v13 FragmentPagerAdapter
			 // and the android.app.Fragment pages.
			 mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageSelected(int position) {

					// Only positions 0 to 2 update currentfoto and the indicators; any other
					// position changes nothing.
					switch (position) {

					case 0:
						currentfoto = 0;
						indicator1.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar));
						indicator2.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
						indicator3.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
						break;

					case 1:
						currentfoto = 1;
						indicator1.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
						indicator2.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar));
						indicator3.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
						break;

					case 2:
						currentfoto = 2;
						indicator1.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
						indicator2.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
						indicator3.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar));
						break;

					}

				}

			});
			
	
			// Counting first gives the pager its page count before any image bytes arrive; each
			// page shows whatever its slot already holds until the downloads refresh it.
			ParseRelation<ParseObject> relationPhoto = user.getRelation("ProfilePhoto");
			
			ParseQuery<ParseObject> query = relationPhoto.getQuery();
			
			query.countInBackground(new CountCallback() {
				
				@Override
				public void done(int count, ParseException e) {
					
					// A failed count leaves the pages as they are.
					if (e != null) {
						return;
					}
					// fotos is set before notifyDataSetChanged because getCount returns it.
					fotos = count;
					
					mSectionsPagerAdapter.notifyDataSetChanged();
					
		
					// With zero photos nothing is downloaded here.
					if(count > 0) {
						
						ParseRelation<ParseObject> relationPhoto = user.getRelation("ProfilePhoto");
				        ParseQuery<ParseObject> query = relationPhoto.getQuery();
				        // Ascending createdAt makes index 0 the oldest photo; deleteImage queries
				        // in the same order, so page index and list index match.
				        query.addAscendingOrder("createdAt");

				        query.findInBackground(new FindCallback<ParseObject>() {

				                @Override
				                public void done(List<ParseObject> objects, ParseException e) {
				                	
				                	// A failed query or download leaves the pages as they are.
				                	if (e != null) {
				                		return;
				                	}
					                	//primeira foto	
				                		ParseFile file = (ParseFile) objects.get(0).get("imageFile");
				                		
				    					// The downloads run independently and may finish in any
				    					// order; each writes only its own slot and then refreshes
				    					// the pager, so the order doesn't change the result.
				    					file.getDataInBackground(new GetDataCallback() {

				    						@Override
				    						public void done(byte[] data, ParseException e) {
				    							if (e != null) {
				    								return;
				    							}
				    							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				    							
				    							DataHolder.getInstance().setProfilePic(bitmap);
				    							
				    							mSectionsPagerAdapter.notifyDataSetChanged();
				    							
				    						}
				    					});
				    					
				                	// fotos is the count set above, so a second download starts
				                	// only when the server count is at least 2; indicator2 appears
				                	// before its bitmap arrives.
				                	if(fotos >= 2) {
				             		   indicator2.setVisibility(View.VISIBLE);
					    				   
					                	//segunda foto
					    				ParseFile file2 = (ParseFile) objects.get(1).get("imageFile");
					                		
					    					file2.getDataInBackground(new GetDataCallback() {
					
					    						@Override
					    						public void done(byte[] data, ParseException e) {
					    							if (e != null) {
					    								return;
					    							}
					    							Bitmap bitmap2 = BitmapFactory.decodeByteArray(data, 0, data.length);
					    							
					    							DataHolder.getInstance().setProfilePic2(bitmap2);
					    							
					    							mSectionsPagerAdapter.notifyDataSetChanged();
					    							
					    						}
					    					});
					    					
				                	}

				                	// Same step for the third photo, at a count of 3 or more;
				                	// photos past the third are never downloaded.
				                	if(fotos >= 3) {
				                		
				             		   indicator3.setVisibility(View.VISIBLE);
					                	//terceira foto
					    				ParseFile file3 = (ParseFile) objects.get(2).get("imageFile");
					                		
					    					file3.getDataInBackground(new GetDataCallback() {

					    						@Override
					    						public void done(byte[] data, ParseException e) {
					    							if (e != null) {
					    								return;
					    							}
					    							Bitmap bitmap3 = BitmapFactory.decodeByteArray(data, 0, data.length);
					    							
					    							DataHolder.getInstance().setProfilePic3(bitmap3);
					    							
					    							mSectionsPagerAdapter.notifyDataSetChanged();
					    							
					    						}
					    					});

				                	}		
				                }
				        });
		
					}
					
				}
			});

			
		} else {
	
			// Below API 13 there is no pager: the imgSub ParseImageView shows the oldest photo,
			// and fotos is not set from the server on this path.
			final ParseImageView iv = (ParseImageView) findViewById(R.id.imgSub);
			iv.setVisibility(View.VISIBLE);
			ParseRelation<ParseObject> relationPhoto = user.getRelation("ProfilePhoto");

			ParseQuery<ParseObject> query = relationPhoto.getQuery();
			query.addAscendingOrder("createdAt");
			query.getFirstInBackground(new GetCallback<ParseObject>() {

				@Override
				public void done(ParseObject object, ParseException e) {

					// No photo, or a failed query: the image view stays empty.
					if (object == null) {
						return;
					}
					image2 = object.getParseFile("imageFile");
					iv.setParseFile(image2);
					iv.loadInBackground();

				}
			});

		}
			
		//Medir a maior largura possivel para a descriçao
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		// Display.getSize exists from API 13; older versions read the width with getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			display.getSize(size);
			width = size.x;

		} else {
			width = display.getWidth();
		}

		// Leaves 100 px beside the description, e.g. a 720 px wide screen caps it at 620 px.
		descriptionTextView.setMaxWidth(width - 100);
		
		
		String name = user.getString("fbName");
		// age comes from DataHolder's age method given the stored fbBirthday string; the label
		// then reads like "name, 25".
		int age = DataHolder.getInstance().age(user.getString("fbBirthday"));
		 
		nameTextView.setText(name+", "+age);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflates the user_perfil menu; returning true makes it show.
		getMenuInflater().inflate(R.menu.user_perfil, menu);
		return true;
		
	 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home closes this screen and action_chat opens Messages_; both return true as handled,
		// any other item goes to the superclass.
		switch (item.getItemId()) {
		
		case android.R.id.home:
    		finish();
			
    		break;
    		
		case R.id.action_chat:
			
			Intent i = new Intent(this, Messages_.class);
			startActivity(i);
			
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	/**
	 * Click handler that offers a chooser of image pickers with the camera as an extra choice; the
	 * result comes back to onActivityResult under REQUEST_CODE.
	 */
	public void pickImage(View view) {
		
        // mkdirs returns false when the directory already exists; that result is not checked, so
        // an existing directory is reused.
        File root = new File(Environment.getExternalStorageDirectory()
                + File.separator + "SpicyMusics" + File.separator);
        root.mkdirs();
        
        final File sdImageMainDirectory = new File(root, "perfil");
        outputFileUri = Uri.fromFile(sdImageMainDirectory);
		
		// An empty row is inserted in the external image store before the chooser opens so the
		// camera has a content Uri to write into; onActivityResult reads this row after a photo
		// and deletes it after a gallery pick or a cancel.
		mPhotoUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent takePhotoIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        String pickTitle = "Select or take a new Picture"; 
        // The chooser lists apps for the GET_CONTENT image request, and EXTRA_INITIAL_INTENTS adds
        // the camera intent to the same list.
        Intent chooserIntent = Intent.createChooser(intent, pickTitle);
        chooserIntent.putExtra
          (
            Intent.EXTRA_INITIAL_INTENTS, 
            new Intent[] { takePhotoIntent }
          );

        this.startActivityForResult(chooserIntent, REQUEST_CODE);
		
	}
	
	/**
	 * Click handler that deletes the photo on the page shown, then shifts the slots down so they
	 * keep the server's createdAt order.
	 */
	public void deleteImage(final View view) {
		
		   ParseRelation<ParseObject> relationPhoto = user.getRelation("ProfilePhoto");

		    ParseQuery<ParseObject> query = relationPhoto.getQuery();
		    query.addAscendingOrder("createdAt");
		    query.findInBackground(new FindCallback<ParseObject>() {
		    		
	                @Override
	                public void done(List<ParseObject> objects, ParseException e) {
	                	
	                // A failed query deletes nothing.
	                if (e != null) {
	                	return;
	                }
	                // currentfoto indexes the same ascending list the pager was filled from, so
	                // the page on screen and the object deleted match.
	                ParseObject userPhoto = objects.get(currentfoto);
	                userPhoto.deleteInBackground();
	                
	                // E.g. with three photos and page 1 shown, slot 2 takes slot 3's bitmap and
	                // the pager moves to page 0; slot 3 keeps its bitmap but drops out because the
	                // page count falls.
	                switch (currentfoto) {

	        		case 0:
	        			DataHolder.getInstance().setProfilePic(DataHolder.getInstance().getProfilePic2());
	        			DataHolder.getInstance().setProfilePic2(DataHolder.getInstance().getProfilePic3());
	        			break;

	        		case 1:
	        			DataHolder.getInstance().setProfilePic2(DataHolder.getInstance().getProfilePic3());        			
	        			mViewPager.setCurrentItem(0);
	        			break;

	        		case 2:
	        			mViewPager.setCurrentItem(1);

	        			break;

	        		}	
	        		
	        		user.saveInBackground();
	                // The count falls before notifyDataSetChanged so getCount drops a page and the
	                // remaining pages re-read the shifted slots.
	                fotos--;
	            	mSectionsPagerAdapter.notifyDataSetChanged();
	                
	                // Below three photos a new one can be added again.
	                buttonNewImg.setVisibility(View.VISIBLE);
	                
		            // At one photo the delete button hides, so the last photo can't be removed
		            // from this form.
		            if(fotos == 1) {
		            	buttonDeleteImg.setVisibility(View.GONE);
		            }

	                // Indicators follow the new count: e.g. 2 hides indicator3, 1 hides both
	                // indicator2 and indicator3.
	                if(fotos < 3){
	                	indicator3.setVisibility(View.GONE);
	                
		                if(fotos < 2){
		                	indicator2.setVisibility(View.GONE);
		                }
		                
	                }

	     		   
	                }
	        });
		
	}


	/**
	 * Click handler toggling the edit form. isShown is true only when the view and all its
	 * ancestors are visible, so a shown description means view mode, which switches to editing;
	 * otherwise the text is saved and view mode returns.
	 */
	public void atualizarPerfil(View view){
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			
		if(descriptionTextView.isShown()){
			
			descriptionTextView.setVisibility(View.GONE);
			profileImageView1.setVisibility(View.GONE);
			profileImageView2.setVisibility(View.GONE);
			buttonUpdate.setText(R.string.conclude);
			getSupportActionBar().setTitle(R.string.updating);
			
			// Photo buttons follow the count: 1 photo shows only the new-image button, 2 shows new
			// and delete, 3 shows only delete.
			if(fotos < 3){
			buttonNewImg.setVisibility(View.VISIBLE);
			}

			if(fotos > 1){
				buttonDeleteImg.setVisibility(View.VISIBLE);
			}
			
			descriptionEditText.setVisibility(View.VISIBLE);
			descriptionEditText.setText(descriptionTextView.getText().toString());
		} else {
			
			//Salvar relacao/dados e setar views visiveis
			getSupportActionBar().setTitle(R.string.menu1);

			// The typed text replaces the shown text at once; the user is saved in background with
			// no callback, so the screen doesn't wait for the server.
			String description = descriptionEditText.getText().toString();
			descriptionTextView.setText(description);
			
			//objeto atualizando
			user.put("description", description);
			user.saveInBackground();
			
			descriptionTextView.setVisibility(View.VISIBLE);
			profileImageView1.setVisibility(View.VISIBLE);
			profileImageView2.setVisibility(View.VISIBLE);
			buttonUpdate.setText(R.string.update);
			buttonNewImg.setVisibility(View.GONE);
			buttonDeleteImg.setVisibility(View.GONE);
			descriptionEditText.setVisibility(View.GONE);
	}
		
		} else {
			
			// Below API 13 the form edits only the description; the photo buttons stay as they
			// are.
			if(descriptionTextView.isShown()){
				
				descriptionTextView.setVisibility(View.GONE);
				profileImageView1.setVisibility(View.GONE);
				profileImageView2.setVisibility(View.GONE);
				buttonUpdate.setText(R.string.conclude);
				getSupportActionBar().setTitle(R.string.updating);

				descriptionEditText.setVisibility(View.VISIBLE);
				descriptionEditText.setText(descriptionTextView.getText().toString());
			} else {
				
				getSupportActionBar().setTitle(R.string.menu1);

				String description = descriptionEditText.getText().toString();
				descriptionTextView.setText(description);
				
				//objeto atualizando
				user.put("description", description);
				user.saveInBackground();

				descriptionTextView.setVisibility(View.VISIBLE);
				profileImageView1.setVisibility(View.VISIBLE);
				profileImageView2.setVisibility(View.VISIBLE);
				buttonUpdate.setText(R.string.update);
				descriptionEditText.setVisibility(View.GONE);
		}
			
		}
		
		}
	
	/**
	 * Same toggle as atualizarPerfil(View), callable from code without a view.
	 */
	public void atualizarPerfil(){
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			
		if(descriptionTextView.isShown()){
			
			descriptionTextView.setVisibility(View.GONE);
			profileImageView1.setVisibility(View.GONE);
			profileImageView2.setVisibility(View.GONE);
			buttonUpdate.setText(R.string.conclude);
			getSupportActionBar().setTitle(R.string.updating);
			
			if(fotos < 3){
			buttonNewImg.setVisibility(View.VISIBLE);
			}

			if(fotos > 1){
				buttonDeleteImg.setVisibility(View.VISIBLE);
			}
			
			descriptionEditText.setVisibility(View.VISIBLE);
			descriptionEditText.setText(descriptionTextView.getText().toString());
		} else {
			
			getSupportActionBar().setTitle(R.string.menu1);

			String description = descriptionEditText.getText().toString();
			descriptionTextView.setText(description);
			
			//objeto atualizando
			user.put("description", description);
			user.saveInBackground();
			
			descriptionTextView.setVisibility(View.VISIBLE);
			profileImageView1.setVisibility(View.VISIBLE);
			profileImageView2.setVisibility(View.VISIBLE);
			buttonUpdate.setText(R.string.update);
			buttonNewImg.setVisibility(View.GONE);
			buttonDeleteImg.setVisibility(View.GONE);
			descriptionEditText.setVisibility(View.GONE);
	}
		
		} else {
			
			if(descriptionTextView.isShown()){
				
				descriptionTextView.setVisibility(View.GONE);
				profileImageView1.setVisibility(View.GONE);
				profileImageView2.setVisibility(View.GONE);
				buttonUpdate.setText(R.string.conclude);
				getSupportActionBar().setTitle(R.string.updating);

				descriptionEditText.setVisibility(View.VISIBLE);
				descriptionEditText.setText(descriptionTextView.getText().toString());
			} else {
				
				getSupportActionBar().setTitle(R.string.menu1);

				String description = descriptionEditText.getText().toString();
				descriptionTextView.setText(description);
				
				//objeto atualizando
				user.put("description", description);
				user.saveInBackground();

				descriptionTextView.setVisibility(View.VISIBLE);
				profileImageView1.setVisibility(View.VISIBLE);
				profileImageView2.setVisibility(View.VISIBLE);
				buttonUpdate.setText(R.string.update);
				descriptionEditText.setVisibility(View.GONE);
		}
			
		}
		
		}

	/**
	 * Stores a captured or picked photo in the next free slot, scales it, uploads it and links it
	 * to the user; a cancelled result only removes the pending media store row.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE) {

                // A null intent or one with an action counts as a camera result; an intent without
                // an action counts as a gallery pick, whose Uri is in getData.
                final boolean isCamera;

                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = true;
                    }
                }

                if (isCamera) {

                    // The image path is taken from the DATA column of the row at mPhotoUri, the
                    // row the camera wrote into.
                    Uri selectedImageUri = outputFileUri;

                    String[] projection = { MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.ORIENTATION,
                            MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(
                    		mPhotoUri, projection, null, null, null);

                    // moveToFirst must run before getString; the query selects only the single row
                    // at mPhotoUri.
                    cursor.moveToFirst();

                    String imageLocation = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    cursor.close();

                    Bitmap bitmap = BitmapFactory.decodeFile(imageLocation);

					 // A new picture goes into slot 1 when there is none, into slot 2 when there is
					 // one photo and into slot 3 when there are two.
					 if(fotos == 0){
		        		DataHolder.getInstance().setProfilePic(bitmap);
					 }
					 if(fotos == 1){

		        		DataHolder.getInstance().setProfilePic2(bitmap);

					 } else if (fotos == 2) {

						   DataHolder.getInstance().setProfilePic3(bitmap);

					 }

                } else {
                 // A gallery pick: the media store row made for the camera is removed.
                 if (mPhotoUri != null) {
                       getContentResolver().delete(mPhotoUri, null, null);
                    }
                 if(data != null) {
                       data.getData();
                    }	
                		try {
                			InputStream image_stream;
							// decodeStream reads the whole stream before it is closed on the next
							// line.
							image_stream = getContentResolver().openInputStream(data.getData());
							Bitmap bitmap = BitmapFactory.decodeStream(image_stream);
							image_stream.close();
							
							if (fotos == 0) {
					    		DataHolder.getInstance().setProfilePic(bitmap);
							 }
							if (fotos == 1) {
					    		
					    		DataHolder.getInstance().setProfilePic2(bitmap);
					    		
							 } else if (fotos == 2) {
					    		 
					    		 DataHolder.getInstance().setProfilePic3(bitmap);
							 }

						} catch (FileNotFoundException e) {
							// The picked image can't be opened: nothing is added.
							e.printStackTrace();
							return;
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
                }

					
				 // Scales the new slot's bitmap so its longer side is 300 px, keeping the aspect
				 // ratio with integer division: e.g. 1200 high by 800 wide gives 300 high by 200
				 // wide.
				 if (fotos == 1) {
		        		
		        		
			        	  ByteArrayOutputStream stream = new ByteArrayOutputStream();

	        		int h = DataHolder.getInstance().getProfilePic2().getHeight();
	        		int w = DataHolder.getInstance().getProfilePic2().getWidth();

	        		if(h > w){

		        		int newh = 300;
		        		int neww = w * 300 / h;
		        		
		        		Bitmap scaled = Bitmap.createScaledBitmap(DataHolder.getInstance().getProfilePic2(), neww, newh, true);
		        		scaled.compress(Bitmap.CompressFormat.PNG, 25, stream);

		        		image = stream.toByteArray();
		        		
		        		file = new ParseFile("userPhoto.png", image);
	        		}
	        		else {
	        			
		        		// Wide or square images: e.g. 1600 wide by 900 high gives 300 wide by 168
		        		// high, since 270000 / 1600 truncates.
		        		int newh = h * 300 / w;
		        		int neww = 300;

		        		Bitmap scaled = Bitmap.createScaledBitmap(DataHolder.getInstance().getProfilePic2(), neww, newh, true);
		        		scaled.compress(Bitmap.CompressFormat.PNG, 25, stream);

		        		image = stream.toByteArray();
		        		
		        		file = new ParseFile("userPhoto.png", image);
	        			
	        		}
	        		
	        		 	// With the second photo stored, the count becomes 2, the pager shows page
	        		 	// 1 and deleting is allowed.
	        		 	fotos++;
	        			indicator2.setVisibility(View.VISIBLE);

	            		mSectionsPagerAdapter.notifyDataSetChanged();
	            		
	            		mViewPager.setCurrentItem(1);
	            		
		        		buttonDeleteImg.setVisibility(View.VISIBLE);

	            		

					 }

					 else if (fotos == 2) {
						    		
				        	  ByteArrayOutputStream stream = new ByteArrayOutputStream();
			        	        
	        		int h = DataHolder.getInstance().getProfilePic3().getHeight();
	        		int w = DataHolder.getInstance().getProfilePic3().getWidth();

	        		if(h > w){

		        		int newh = 300;
		        		int neww = w * 300 / h;
		        		
		        		Bitmap scaled = Bitmap.createScaledBitmap(DataHolder.getInstance().getProfilePic3(), neww, newh, true);
		        		scaled.compress(Bitmap.CompressFormat.PNG, 25, stream);

		        		image = stream.toByteArray();
		        		
		        		file = new ParseFile("userPhoto.png", image);
	        		}
	        		else {
	        			
		        		int newh = h * 300 / w;
		        		int neww = 300;

		        		Bitmap scaled = Bitmap.createScaledBitmap(DataHolder.getInstance().getProfilePic3(), neww, newh, true);
		        		scaled.compress(Bitmap.CompressFormat.PNG, 25, stream);

		        		image = stream.toByteArray();
		        		
		        		file = new ParseFile("userPhoto.png", image);
	        			
	        		}
	        		
	        		 	// Third photo: the count reaches 3, the pager jumps to page 2 and the
	        		 	// new-image button hides.
	        		 	fotos++;
	
	        		 	mSectionsPagerAdapter.notifyDataSetChanged();
	            		
	        		 	mViewPager.setCurrentItem(2);
	        		 	
	        		 	indicator3.setVisibility(View.VISIBLE);
	        		 	
	        		 	buttonNewImg.setVisibility(View.GONE);

	            		

						 }

						 else if (fotos == 0) {

							 // The first photo goes into slot 1, scaled the same way.
							 ByteArrayOutputStream stream = new ByteArrayOutputStream();
							 int h = DataHolder.getInstance().getProfilePic().getHeight();
							 int w = DataHolder.getInstance().getProfilePic().getWidth();
							 // A square image takes the wide branch: e.g. 500 by 500 gives 300 by
							 // 300.
							 int newh = h > w ? 300 : h * 300 / w;
							 int neww = h > w ? w * 300 / h : 300;
							 Bitmap scaled = Bitmap.createScaledBitmap(DataHolder.getInstance().getProfilePic(), neww, newh, true);
							 scaled.compress(Bitmap.CompressFormat.PNG, 25, stream);
							 image = stream.toByteArray();
							 file = new ParseFile("userPhoto.png", image);
							 fotos++;
							 mSectionsPagerAdapter.notifyDataSetChanged();
						 }

				        // The relation is updated only after the save succeeds, so it links a
				        // stored object; a failed save leaves the relation unchanged.
				        userPhoto = new ParseObject("UserPhoto");
				        userPhoto.put("imageFile", file);
				        userPhoto.saveInBackground(new SaveCallback() {

				        	@Override
				        	public void done(ParseException e) {
				        		
				        		if (e != null) {
				        			return;
				        		}
					  				ParseRelation<ParseObject> relation = user.getRelation("ProfilePhoto");
					  				relation.add(userPhoto);
					  				user.saveInBackground();
					  				
				        	}
				        });

			}} else if (mPhotoUri != null) {
			// Cancelled: the media store row made for the camera is removed.
			getContentResolver().delete(mPhotoUri, null, null);
		}
    }

	/**
	 * One pager page: shows the bitmap in the slot matching its section number, read each time its
	 * view is created.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			// The number goes in the arguments bundle so it survives the platform recreating the
			// fragment through the empty constructor.
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Public empty constructor the platform uses when it recreates the fragment.
		 */
		public PlaceholderFragment() {
		}

	    @SuppressLint("NewApi") 
	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_my_perfil, container, false);
			
			Bundle args = getArguments();
			ImageView iv = (ImageView) rootView.findViewById(R.id.perfil);

				// Numbers 0 to 2 map to slots 1 to 3; any other number leaves the image view as
				// the layout defines it.
				switch (args.getInt(ARG_SECTION_NUMBER)) {

				case 0:
		    	  iv.setImageBitmap(DataHolder.getInstance().getProfilePic());

					break;
				
				case 1:
		    	  iv.setImageBitmap(DataHolder.getInstance().getProfilePic2());
					
					break;

				case 2:
			    	  iv.setImageBitmap(DataHolder.getInstance().getProfilePic3());
					
					break;
					

				}

			return rootView;
		}
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Pages carry only their position; the bitmap is looked up in onCreateView.
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// Page count follows fotos directly, so a stale fotos means wrong pages.
			return fotos;
		}

		@Override 
		public int getItemPosition(Object object) {
			  // POSITION_NONE makes the pager remove and re-add every page on
			  // notifyDataSetChanged, so each page's view is created again and re-reads its slot.
			  return POSITION_NONE;
			}
	   
		  @Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			case 2:
				return getString(R.string.title_section3).toUpperCase(l);
			}
			// Positions past 2 have no title.
			return null;
		}
	}
	
    /**
     * Saves the camera Uri and the count, restored in onCreate, so a result after the activity is
     * recreated still finds the media store row and picks the right slot.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {

    	outState.putParcelable("uri", mPhotoUri);
        outState.putInt("fotos", fotos);
        super.onSaveInstanceState(outState);

    }
    
}
