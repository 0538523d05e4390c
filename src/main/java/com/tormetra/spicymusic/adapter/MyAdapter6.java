/*
 * Drives a settings screen of six fixed rows, each with its own layout and view type: men and
 * women switches, a distance slider, a pair of age sliders, a miles or kilometres switch, music
 * and vibrate switches, and a last row with no bound state. Initial control states come from the
 * Preferences_ object taken from the hosting Settings2 activity, which is why the context must be
 * that activity. Row views are built and wired only when the list supplies no view to reuse.
 * Slider listeners write the chosen distance and ages back to the same preferences when the user
 * releases the thumb.
 */
package com.tormetra.spicymusic.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.activities.Settings2;
import com.tormetra.spicymusic.utils.Preferences_;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter6 extends BaseAdapter {
	private ArrayList<String> arraylist;
	private Settings2 activity;
	private LayoutInflater mInflater;
	private List<String> settingsItems;
	private final static int TYPE_ITEM1 = 0;
	private final static int TYPE_ITEM2 = 1;
	private final static int TYPE_ITEM3 = 2;
	private final static int TYPE_ITEM4 = 3;
	private final static int TYPE_ITEM5 = 4;
	private final static int TYPE_ITEM6 = 5;
	int type;
	private Preferences_ prefs;

	public MyAdapter6(Context context, List<String> settingsItems) {
		// The cast requires the context to be a Settings2 activity; preferences are taken from it
		// once here.
		activity = (Settings2) context;
		this.arraylist = new ArrayList<String>();
		this.settingsItems = settingsItems;
		this.arraylist.addAll(settingsItems);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prefs = activity.getPrefs();
	}

	@Override
	public int getItemViewType(int position) {
		// Positions 0 to 5 map one-to-one to the six types; for any other position the type field
		// keeps the value from the previous call.
		switch (position) {
		case 0:
			type = TYPE_ITEM1;
			break;
		case 1:
			type = TYPE_ITEM2;
			break;
		case 2:
			type = TYPE_ITEM3;
			break;
		case 3:
			type = TYPE_ITEM4;
			break;
		case 4:
			type = TYPE_ITEM5;
			break;
		case 5:
			type = TYPE_ITEM6;
			break;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 6;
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
		final String s = arraylist.get(position);
		View row = convertView;
		int type = getItemViewType(position);
		if (row == null) {
			switch (type) {
			case TYPE_ITEM1:
				convertView = mInflater.inflate(R.layout.settings_item1, null);
				final Button b1 = (Button) convertView.findViewById(R.id.switchMen);
				final Button b2 = (Button) convertView.findViewById(R.id.switchWomen);
				// Switches start in their layout's default look and are turned off here only when
				// the matching preference is false.
				if (!prefs.women().get()) {
					b2.setBackgroundResource(R.drawable.switch_off);
				}
				if (!prefs.men().get()) {
					b1.setBackgroundResource(R.drawable.switch_off);
				}
				break;
			case TYPE_ITEM2:
				convertView = mInflater.inflate(R.layout.settings_item2, null);
				final SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
				final TextView textView = (TextView) convertView.findViewById(R.id.valorSeek);

				int distMaxFree = DataHolder.getInstance().getDistMaxFree();
				int distMaxPago = DataHolder.getInstance().getDistMaxPago();
				int aux;
				// beyond the free limit, the bar range distMaxFree..2*distMaxFree maps onto distMaxFree..distMaxPago
				if (prefs.distancia().get() > distMaxFree) {

					// Stored distances are in miles. Up to distMaxFree, progress equals the stored
					// value; above it, the stored range distMaxFree..distMaxPago is squeezed into
					// progress distMaxFree..2*distMaxFree. With distMaxFree 50 and distMaxPago
					// 200, stored 125 gives (75*50)/150 + 50 = 75.
					aux = (((prefs.distancia().get() - distMaxFree) * (distMaxFree * 2 - distMaxFree)) / (distMaxPago - distMaxFree))
							+ distMaxFree;
				}
				else {
					aux = prefs.distancia().get();
				}
				seekBar.setProgress(aux);
				Log.d("distancia guardada", prefs.distancia().get() + " / " + aux);
				// The label uses the same rules as the listener below: progress 0 reads as 1, and
				// kilometres are miles times 16/10 in integer math, so 75 shows 120km.
				if (prefs.km().get()) {
					if (seekBar.getProgress() == 0) {
						textView.setText("1km");
					}
					else if (seekBar.getProgress() <= distMaxFree) {
						textView.setText(seekBar.getProgress() * 16 / 10 + "km");
					}
					else {
						// Inverse of the mapping above, computed in integer arithmetic before
						// widening to float: progress 75 with the same limits gives 150*25/50 + 50
						// = 125, shown as 200km.
						float valor = ((distMaxPago - distMaxFree)
								* (seekBar.getProgress() - distMaxFree)
								/ (distMaxFree * 2 - distMaxFree) + distMaxFree);
						int valor2 = (int) valor;
						textView.setText(valor2 * 16 / 10 + "km");
					}
				}
				else {
					if (seekBar.getProgress() == 0) {
						textView.setText("1mi");
					}
					else if (seekBar.getProgress() <= distMaxFree) {
						textView.setText(seekBar.getProgress() + "mi");
					}
					else {
						float valor = ((distMaxPago - distMaxFree)
								* (seekBar.getProgress() - distMaxFree)
								/ (distMaxFree * 2 - distMaxFree) + distMaxFree);
						int valor2 = (int) valor;
						textView.setText(valor2 + "mi");
					}
				}

				// Only releasing the thumb saves; dragging just updates the label in
				// onProgressChanged.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						int distMaxFree = DataHolder.getInstance().getDistMaxFree();
						int distMaxPago = DataHolder.getInstance().getDistMaxPago();
						if (seekBar.getProgress() == 0) {
							// Progress 0 is stored as 1, matching the 1km or 1mi label shown for
							// it.
							prefs.distancia().put(1);
						}
						else if (seekBar.getProgress() <= distMaxFree) {
							prefs.distancia().put(seekBar.getProgress());
						}
						else {
							float valor = ((distMaxPago - distMaxFree)
									* (seekBar.getProgress() - distMaxFree)
									/ (distMaxFree * 2 - distMaxFree) + distMaxFree);
							int valor2 = (int) valor;
							prefs.distancia().put(valor2);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progresValue, boolean fromUser) {
						// Limits are reread from DataHolder on each change rather than captured
						// during row setup.
						int distMaxFree = DataHolder.getInstance().getDistMaxFree();
						int distMaxPago = DataHolder.getInstance().getDistMaxPago();
						if (prefs.km().get()) {
							if (progresValue == 0) {
								textView.setText("1km");
							}
							else if (progresValue <= distMaxFree) {
								textView.setText(progresValue * 16 / 10 + "km");
							}
							else {
								float valor = ((distMaxPago - distMaxFree)
										* (progresValue - distMaxFree)
										/ (distMaxFree * 2 - distMaxFree) + distMaxFree);
								int valor2 = (int) valor;
								textView.setText(valor2 * 16 / 10 + "km");
							}
						}
						else {
							if (progresValue == 0) {
								textView.setText("1mi");
							}
							else if (progresValue <= distMaxFree) {
								textView.setText(progresValue + "mi");
							}
							else {
								float valor = ((distMaxPago - distMaxFree)
										* (progresValue - distMaxFree)
										/ (distMaxFree * 2 - distMaxFree) + distMaxFree);
								int valor2 = (int) valor;
								textView.setText(valor2 + "mi");
							}
						}
					}
				});
				break;
			case TYPE_ITEM3:
				convertView = mInflater.inflate(R.layout.settings_item3, null);
				final SeekBar seekBar2 = (SeekBar) convertView.findViewById(R.id.seekBar2);
				final SeekBar seekBar3 = (SeekBar) convertView.findViewById(R.id.seekBar3);
				final TextView textView2 = (TextView) convertView.findViewById(R.id.valorSeek2);
				final TextView textView3 = (TextView) convertView.findViewById(R.id.valorSeek3);

				seekBar2.setProgress(prefs.minAge().get());
				seekBar3.setProgress(prefs.maxAge().get());
				// Minimum-age progress is an offset from 18, so progress 0 shows 18.
				textView2.setText(seekBar2.getProgress() + 18 + "");
				// Progress 0 on the maximum-age bar shows 57+; other values are looked up by
				// progress in DataHolder's int array.
				if (seekBar3.getProgress() != 0) {
					textView3.setText(DataHolder.getInstance().getMyIntArray()[seekBar3
							.getProgress()]
							+ "");
				}
				else {
					textView3.setText("57+");
				}

				seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						// keeps the minimum age from passing the maximum age
						if (seekBar2.getProgress() > 39 - seekBar3.getProgress()) {
							// The two progress values may sum to at most 39 (18 + 39 = 57):
							// maximum progress 25 limits minimum progress to 14, so a release at
							// 20 snaps back to 14 before saving.
							seekBar2.setProgress(39 - seekBar3.getProgress());
						}
						prefs.minAge().put(seekBar2.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progresValue, boolean fromUser) {
						textView2.setText(progresValue + 18 + "");
					}
				});

				seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						// Same sum limit, but here the maximum-age bar is pulled back, so the
						// slider just released is the one that gives way.
						if (seekBar2.getProgress() > 39 - seekBar3.getProgress()) {
							seekBar3.setProgress(39 - seekBar2.getProgress());
						}
						prefs.maxAge().put(seekBar3.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progresValue, boolean fromUser) {
						if (progresValue != 0) {
							textView3.setText(DataHolder.getInstance().getMyIntArray()[progresValue]
									+ "");
						}
						else {
							textView3.setText("57+");
						}
					}
				});

				break;
			case TYPE_ITEM4:
				convertView = mInflater.inflate(R.layout.settings_item4, null);
				final Button b3 = (Button) convertView.findViewById(R.id.switchMiles);
				final Button b4 = (Button) convertView.findViewById(R.id.switchKm);
				// The km switch starts on in the layout; with kilometres off, both backgrounds are
				// set so that miles reads as on.
				if (!prefs.km().get()) {
					b4.setBackgroundResource(R.drawable.switch_off);
					b3.setBackgroundResource(R.drawable.switch_on);
				}
				break;
			case TYPE_ITEM5:
				convertView = mInflater.inflate(R.layout.settings_item5, null);
				final Button b5 = (Button) convertView.findViewById(R.id.switchVib);
				final Button b6 = (Button) convertView.findViewById(R.id.switchToq);
				if (!prefs.music().get()) {
					b6.setBackgroundResource(R.drawable.switch_off);
				}
				if (!prefs.vibrate().get()) {
					b5.setBackgroundResource(R.drawable.switch_off);
				}
				break;
			case TYPE_ITEM6:
				convertView = mInflater.inflate(R.layout.settings_item6, null);
				break;
			}
		}
		// When a reused view is passed in, no branch runs and it is returned without rebinding,
		// keeping its earlier state and listeners.
		return convertView;
	}

}
