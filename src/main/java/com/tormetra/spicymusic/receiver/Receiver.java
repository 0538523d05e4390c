/*
 * Turns Parse pushes into notifications and screens. Both onPushReceive and onPushOpen read the
 * JSON string in the "com.parse.Data" extra, where a "chat" or "greeting" key carries a Chat
 * objectId. That object is fetched in the background with its sender and receiver included, then
 * stored in the DataHolder singleton before Chat_ or Greeting_ is started or a notification for it
 * is posted. A payload with neither key leads to MainActivity_. On receive, notify picks the
 * Notification.Builder path from API 16 up and the older path below it, and both post under id 0,
 * so a newer notification replaces the one still shown.
 */
package com.tormetra.spicymusic.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.activities.Chat;
import com.tormetra.spicymusic.activities.Chat_;
import com.tormetra.spicymusic.activities.Greeting_;
import com.tormetra.spicymusic.activities.MainActivity_;
import com.tormetra.spicymusic.utils.Message;
import com.tormetra.spicymusic.utils.Preferences_;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver {

	@Override
	public void onPushOpen(final Context context, final Intent intent) {
		Log.i("RECEIVERR", "onPushOpen");
		String chatid = null;
		String greeting = null;
		String action = intent.getExtras().getString("com.parse.Data");
		
		try {
			
			JSONObject json = new JSONObject(action);
			// An absent key reads as null, so a payload holds either "chat" or "greeting".
			chatid = json.optString("chat", null);
			greeting = json.optString("greeting", null);
					
		} catch (JSONException e) {
			Log.i("RECEIVERR", "JsonException="+e.getMessage());
			e.printStackTrace();
		}
		// If a payload carried both keys, the chat branch wins because it is tested first.
		if (chatid != null){
			Log.i("RECEIVERR", "chatid");
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
			query.whereEqualTo("objectId", chatid);
			query.include("sender");
			query.include("receiver");
			
			query.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> list, ParseException e) {
					// When the lookup yields no row, nothing is started and DataHolder keeps its
					// earlier values, so the tap opens no screen.
					if (list!=null && !list.isEmpty()){
					    ParseObject obj = list.get(0);
						DataHolder.getInstance().setCurrentGreeting(obj);
						Intent i = new Intent(context, Chat_.class);
						// When the main activity is not running, the push extras are forwarded.
						// NEW_TASK is always needed because a receiver context is not an Activity.
						if (!DataHolder.getInstance().isMainStarted()){
							i.putExtras(intent.getExtras());
						}
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				}
			});
		} else if (greeting != null){
			Log.i("RECEIVERR", "greeting");
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
			query.whereEqualTo("objectId", greeting);
			query.include("sender");
			query.include("receiver");
			
			query.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> list, ParseException e) {
					if (list!=null && !list.isEmpty()) {
					    ParseObject obj = list.get(0);
						DataHolder.getInstance().setCurrentGreeting(obj);
						Message m;
					     
						// The title is the sender's fbName, a comma and the age DataHolder.age
						// derives from fbBirthday; for example, age 25 gives "<fbName>, 25".
						ParseUser use = obj.getParseUser("sender");
						String nome = use.getString("fbName");
						int age = DataHolder.getInstance().age(use.getString("fbBirthday"));
						String nome2 = nome + ", " + age;
					    
						// The Chat's createdAt goes into c1 and the present moment into c2, and
						// the two are compared to choose the time label.
						Date hora1 = obj.getCreatedAt();
						  
						Calendar c1 = Calendar.getInstance();
						c1.setTime(hora1);
						
						Calendar c2 = Calendar.getInstance();
						
						int hour = c1.get(Calendar.HOUR_OF_DAY);
	        			int min = c1.get(Calendar.MINUTE);
	        			String month = c1.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
	        			int day = c1.get(Calendar.DAY_OF_MONTH);
	        			
	        			String time;
	        			
	        			// Only a same calendar day, month and year shows the hour, e.g. "14:30" or "14:05".
	        			// Any other day shows the short month name and the day, e.g. "Mar 4" in an
	        			// English locale.
	        			if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)){
	        				time = hour + ":" + (min < 10 ? "0" + min : "" + min);
	        			} else {
	        				time = month + " " + day;
	        			}
						  
						// The greeting text is stored on the Chat object itself and becomes the
						// message body.
						String texto = (String) obj.get("greeting");
						  
						m = new Message(use, nome2, time, texto);
						
						Intent i = new Intent(context, Greeting_.class);
						// The message is set in DataHolder before startActivity, just as the
						// greeting object was, so both are in place when the launch is issued.
						DataHolder.getInstance().setCurrentMessage(m);
						if (!DataHolder.getInstance().isMainStarted()){
							i.putExtras(intent.getExtras());
							
						}
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				}
			});
		}
		
		 else {
			Log.i("RECEIVERR", "else maroto");
			// Also reached when parsing failed. Unlike the two lookup branches, which forward the
			// push extras only when the main activity has not started, this branch always forwards
			// them.
			Intent i = new Intent(context, MainActivity_.class);
			i.putExtras(intent.getExtras());
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
		
		Log.i("RECEIVERR", "chegou no fim");
	}
	
	@Override
	protected void onPushReceive(final Context context, Intent intent) {
		final Preferences_ prefs = new Preferences_(context);
		String chatid = null;
		String greeting = null;
		String action = intent.getExtras().getString("com.parse.Data");
		try {
			JSONObject json = new JSONObject(action);
			if (json.has("chat")){
			    chatid = json.getString("chat");
			} else if (json.has("greeting")){
				greeting = json.getString("greeting");
			}
			// For a greeting push chatid is null and equals(null) is false, so greetings always go
			// on to a notification.
			if (DataHolder.getInstance().isChatOpen() && DataHolder.getInstance().getCurrentGreeting().getObjectId().equals(chatid)) {
				Chat.getChat();
			} else {
				final String message = json.getString("alert");
				
			    if (chatid != null){
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
					query.whereEqualTo("objectId", chatid);
					query.include("sender");
					query.include("receiver");
					
					query.findInBackground(new FindCallback<ParseObject>() {
						
						@Override
						public void done(List<ParseObject> list, ParseException e) {
							if (list != null && !list.isEmpty()) {
								ParseObject obj = list.get(0);
								DataHolder.getInstance().setCurrentGreeting(obj);
								// A notification is posted only after the lookup returns a row;
								// with no row there is neither notification nor sound.
								Receiver.this.notify(context, message, Chat_.class, prefs.vibrate().get());
								// With the music preference on, the default notification ringtone
								// is played here, separately from the notification itself.
								if (prefs.music().get()) {
									try {
							       		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							            Ringtone r = RingtoneManager.getRingtone(context, notificationSound);
							            r.play();
						       		} catch (Exception ex) {}
								}
							}
						}
					});
				} else if (greeting != null){
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
					query.whereEqualTo("objectId", greeting);
					query.include("sender");
					query.include("receiver");
					
					query.findInBackground(new FindCallback<ParseObject>() {
						
						@Override
						public void done(List<ParseObject> list, ParseException e) {
							if (list!=null && !list.isEmpty()) {
							    ParseObject obj = list.get(0);
								DataHolder.getInstance().setCurrentGreeting(obj);
								Message m;
							    
								ParseUser use = obj.getParseUser("sender");
								String nome = use.getString("fbName");
								int age = DataHolder.getInstance().age(use.getString("fbBirthday"));
								String nome2 = nome + ", " + age;
							    
								Date hora1 = obj.getCreatedAt();
								  
								Calendar c1 = Calendar.getInstance();
								c1.setTime(hora1);
								
								Calendar c2 = Calendar.getInstance();
								
								int hour = c1.get(Calendar.HOUR_OF_DAY);
			        			int min = c1.get(Calendar.MINUTE);
			        			String month = c1.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
			        			int day = c1.get(Calendar.DAY_OF_MONTH);
			        			
			        			String time;
			        			
			        			// Same rule as on open: the same day gives the hour unpadded and
			        			// the minute padded to two digits, so 9 and 5 give "9:05"; any
			        			// other day gives the short month and the day.
			        			if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)){
			        				time = hour + ":" + (min < 10 ? "0" + min : "" + min);
			        			} else {
			        				time = month + " " + day;
			        			}
								  
								String texto = (String) obj.get("greeting");
								  
								m = new Message(use, nome2, time, texto);
								
								DataHolder.getInstance().setCurrentMessage(m);
								Receiver.this.notify(context, message, Greeting_.class, prefs.vibrate().get());
								if (prefs.music().get()) {
									try {
							       		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							            Ringtone r = RingtoneManager.getRingtone(context, notificationSound);
							            r.play();
						       		} catch (Exception ex) {}
								}
							}
						}
					});
				} else {
					// A push with neither key notifies at once, with no lookup, and its tap opens
					// MainActivity_.
					notify(context, message,MainActivity_.class, prefs.vibrate().get());
					if (prefs.music().get()) {
						try {
				       		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				            Ringtone r = RingtoneManager.getRingtone(context, notificationSound);
				            r.play();
			       		} catch (Exception ex) {}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Intent();
	}
	
	/**
	 * targetClass is the activity a tap on the notification opens; every caller here passes the
	 * vibrate preference as vibrate.
	 */
	public void notify(Context context, String message, Class targetClass,boolean vibrate) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            createNotification(context, message, targetClass, vibrate);
        } else {
            createNotificationForIceCream(context, message, targetClass, vibrate);
        }
	}

	private void createNotificationForIceCream(Context context, String message,Class targetClass, boolean vibrate) {
		int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This constructor also shows message as the ticker text.
        Notification notification = new Notification(icon, message, when);
        if (vibrate) {
        	// The pattern alternates wait and vibrate in milliseconds: wait 150, buzz 300, wait
        	// 150, buzz 300.
        	notification.vibrate = new long[] { 150, 300, 150, 300 }; 
        	notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, targetClass); 
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the target forward
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        // setLatestEventInfo left the SDK in API 23; this path runs below API 16, where it stands.
        try {
            Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class,
                    CharSequence.class, PendingIntent.class).invoke(notification, context, title, message, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // AUTO_CANCEL removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Play default notification sound when the music preference is on
        if (new Preferences_(context).music().get()) {
        	notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // Id 0 replaces any notification this app posted earlier under the same id.
        notificationManager.notify(0, notification);
		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	private void createNotification (Context context, String message, Class targetClass, boolean vibrate) {
		NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, targetClass); 
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this target and request code 0,
        // refreshing it instead of keeping a stale one.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// BigTextStyle shows the whole message when expanded, and setContentText gives the
		// collapsed single line.
		Notification noti = new Notification.Builder(context)
        .setStyle(new Notification.BigTextStyle().bigText(message))
        .setContentText(message).setContentTitle(context.getString(R.string.app_name))
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentIntent(intent)
        .build();
		// Only the vibration pattern is set. No default sound flag is added on this path; the
		// sound here is the ringtone onPushReceive plays when music is on.
		if (vibrate) {
        	noti.vibrate = new long[] { 150, 300, 150, 300 }; 
        }
		 noti.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, noti);
	}
	
}
