/*
 * Runs the entry screen: it either logs in automatically or shows a three-page swipeable
 * introduction with a Facebook button, and in both cases it loads the device's ringtone and music
 * data into DataHolder. afterViews copies DataHolder's automatic flag into userLogged and picks a
 * Facebook button drawable for the device language. It then either starts FBLogin directly or
 * calls setupLoginScreen, and finally runs getMusics. Login goes through FacebookManager, whose
 * result comes back via onActivityResult, and then through ParseManager; success opens
 * MainActivity_ and finishes this activity. Failures show a retry button and sometimes a timed-out
 * dialog.
 */
package com.tormetra.spicymusic.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.utils.FacebookManager;
import com.tormetra.spicymusic.utils.ParseManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_login)
public class Login extends Activity {

    /**
     * Maps the lowercase display language of the device to the suffix used
     * in localized resource names.
     */
    private static final Map<String, String> mapLanguages;

    static {
        // Keys must match Locale.getDisplayLanguage() lowercased, which names a language in its
        // own locale (a French device gives "français"); "default" is the fallback key, so any
        // language not listed resolves to the "eng" suffix.
        Map<String, String> mLan = new HashMap<>();
        mLan.put("português", "pt");
        mLan.put("deutsch", "ale");
        mLan.put("nederlands", "hol");
        mLan.put("français", "fr");
        mLan.put("español", "spa");
        mLan.put("default", "eng");
        // The map is static and read-only because the static PlaceholderFragment reads it too,
        // with no activity instance.
        mapLanguages = Collections.unmodifiableMap(mLan);
    }

    private int activityLayout;
    @ViewById
    protected RelativeLayout contentLoading;
    @ViewById
    protected RelativeLayout contentLogin;
    @ViewById
    protected Button buttonRetry;
    @ViewById(R.id.progressBar1)
    protected ProgressBar progressBar1;
    @ViewById(R.id.pager)
    protected ViewPager mViewPager;
    @ViewById(R.id.clave1)
    protected ImageView iv2;
    @ViewById(R.id.clave2)
    protected ImageView iv3;
    @ViewById(R.id.clave3)
    protected ImageView iv4;
    private LocationManager manager;
    /**
     * Copied from DataHolder's automatic flag in afterViews; it chooses between auto-login and the
     * intro pager, and decides whether a cancelled or failed Facebook login shows the dialog and
     * whether onResume re-enables the button.
     */
    private boolean userLogged;
    @ViewById(R.id.facebook)
    protected ImageView btnFacebook;
    /**
     * Display language to drawable id; getIdentifier returns 0 for a name with no matching
     * drawable, so an absent resource yields id 0 rather than a missing key.
     */
    private Map<String, Integer> mapBtnFacebook = new HashMap<>();
    private int btnFacebookID;
    private String userLanguage;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    public void afterViews() {
        userLogged = DataHolder.getInstance().isAutomatic();

        userLanguage = Locale.getDefault().getDisplayLanguage().toLowerCase();
        if (userLogged) {
            contentLoading.setVisibility(View.VISIBLE);
            contentLogin.setVisibility(View.GONE);
        } else {
            contentLoading.setVisibility(View.GONE);
            contentLogin.setVisibility(View.VISIBLE);
        }
        // Builds one entry per language, for example ("deutsch", "ale") gives the name
        // "button_facebook_ale", looked up as a drawable in this package.
        for (Map.Entry<String, String> mLang : mapLanguages.entrySet()) {

            String baseFB = "button_facebook_" + mLang.getValue();
            int drawableID = getResources().getIdentifier(baseFB, "drawable", getPackageName());
            mapBtnFacebook.put(mLang.getKey(), drawableID);

        }
        // A device whose display language is "italiano" has no entry, so the "default" entry's
        // drawable (button_facebook_eng) is used.
        btnFacebookID = (mapBtnFacebook.get(userLanguage) == null) ? mapBtnFacebook.get("default") : mapBtnFacebook.get(userLanguage);
        // The auto path passes a null view so the button is not disabled, and it never builds the
        // pager; the loading panel shown above stays up until login succeeds or fails.
        if (userLogged) {
            loginFacebook(null);
        } else {
            setupLoginScreen();
        }
        // Runs on both paths before afterViews returns, independent of how the asynchronous login
        // turns out.
        getMusics();
    }

    /**
     * Also called from retry, so each call creates a new adapter and adds one more page-change
     * listener to the same ViewPager.
     */
    public void setupLoginScreen() {
        btnFacebook.setImageResource(btnFacebookID);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Greys the dot matching the selected page and resets the others; for pos 1, iv3
                // gets musicaicone_grey and iv2 and iv4 get musicaicone. Three icons match the
                // adapter's three pages.
                ImageView[] icones = new ImageView[]{iv2, iv3, iv4};
                for (int i = 0; i < icones.length; i++) {
                    int iconRes = pos == i ? R.drawable.musicaicone_grey : R.drawable.musicaicone;
                    icones[i].setBackgroundResource(iconRes);
                }
            }

        });
    }

    /**
     * Stores two things in DataHolder: the default ringtone's name and a title-sorted list of the
     * device's music. It then builds the lowercase copy of that list and sets the flag saying the
     * music has been read.
     */
    public void getMusics() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Ringtone ringtone = RingtoneManager.getRingtone(this, notification);
        // With no default ringtone, or one that can't be read, no ringtone is stored.
        String ring = ringtone == null ? "" : ringtone.getTitle(this);
        // Captures the text inside parentheses; a title "Tone (Beat)" stores "Beat". Each match
        // overwrites the previous one, so with several groups the last wins, and a title without
        // parentheses stores nothing.
        Pattern MY_PATTERN = Pattern.compile("\\(([^)]+)\\)");
        Matcher mat = MY_PATTERN.matcher(ring);
        while (mat.find()) {
            if (mat.group(1) != null) {
                DataHolder.getInstance().setRingtone(mat.group(1));
            } else {
                DataHolder.getInstance().setRingtone(ring);
            }
        }

        ContentResolver cr = this.getContentResolver();
        List<String> listTemp = new ArrayList<String>();
        // Keeps only rows flagged as music and drops rows whose artist is MediaStore's "<unknown>"
        // placeholder.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0 AND "
                + MediaStore.Audio.Media.ARTIST + " != '<unknown>'";
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        Cursor cur = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, selection, null, sortOrder);

        // A null cursor leaves DataHolder's previous list untouched; a cursor with no rows stores
        // an empty list.
        if (cur != null) {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String artist = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String title = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    // Each entry reads "title - artist", for example "Song - Band".
                    listTemp.add(title + " - " + artist);
                }
            }
            DataHolder.getInstance().setMyList(listTemp);
            cur.close();
        }

        // Runs even when the query returned null, so it works on whatever list DataHolder already
        // holds.
        DataHolder.getInstance().createMyListLower();
        DataHolder.getInstance().setJaPegouMusicas(true);
    }

    /**
     * Also called with null from the Parse success callback; finish removes this screen from the
     * back stack, so Back from MainActivity_ does not return here.
     */
    public void login(View view) {
        Intent i = new Intent(this, MainActivity_.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the Facebook CallbackManager; without this the callback passed
        // in FBLogin never fires.
        FacebookManager.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A non-null view means the user tapped the button; disabling it blocks a second login while
     * one is pending. The OK button in the timed-out dialog re-enables it, and so does onResume
     * when userLogged is false.
     */
    public void loginFacebook(View view) {
        if (view != null) {
            btnFacebook.setClickable(false);
        }
        FBLogin();

    }

    /**
     * Chains two asynchronous logins: Facebook first, then the Facebook token is stored and used
     * for a Parse login. Only a Parse user with no error reaches login(null).
     */
    public void FBLogin() {
        FacebookManager.getInstance().login(this, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult login) {

                FacebookManager.getInstance().setToken(login.getAccessToken());
                ParseManager.getInstance().facebookLogin(new LogInCallback() {
                    @Override
                    public void done(ParseUser parseUser, ParseException e) {
                        if (e == null) {
                            // No error and a null user changes nothing on screen.
                            if (parseUser != null) {
                                ParseManager.getInstance().setUser(parseUser);
                                ParseManager.getInstance().saveProfile();
                                login(null);
                            }
                        } else {
                            // A Parse failure shows the dialog whatever userLogged is, unlike
                            // onCancel and onError.
                            buildAlertRetry();
                            buttonRetry.setVisibility(View.VISIBLE);
                            progressBar1.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                // On the automatic path only the retry button and hidden progress bar signal the
                // failure; the dialog is shown only to users who tapped the button.
                if (!userLogged) {
                    buildAlertRetry();
                }
                buttonRetry.setVisibility(View.VISIBLE);
                progressBar1.setVisibility(View.GONE);
            }

            @Override
            public void onError(FacebookException e) {
                if (!userLogged) {
                    buildAlertRetry();
                }
                buttonRetry.setVisibility(View.VISIBLE);
                progressBar1.setVisibility(View.GONE);
            }
        });

    }

    private void buildAlertRetry() {
        // Applies the app theme to the activity, then styles the dialog through a
        // ContextThemeWrapper with AlertDialogCustom.
        setTheme(R.style.AppTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage(getResources().getString(R.string.timed_out))
                .setCancelable(false)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                // Re-enables the Facebook button that a tap on it disabled in
                                // loginFacebook.
                                if (btnFacebook != null) {
                                    btnFacebook.setClickable(true);
                                }

                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        // Touching outside closes the dialog without running the OK listener, so the button stays
        // unclickable until onResume.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the automatic path the button stays as it is.
        if (!userLogged) {
            btnFacebook.setClickable(true);
        }

    }

    @Click(R.id.buttonRetry)
    public void retry() {
        // Retry requires at least one of the GPS or network location providers to be enabled;
        // otherwise it only shows the dialog that offers the location settings. The automatic path
        // swaps the retry button for the progress bar and logs in again, and the manual path
        // rebuilds the pager.
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            buildAlertMessageNoGps();
        } else {
            if (userLogged) {
                buttonRetry.setVisibility(View.GONE);
                progressBar1.setVisibility(View.VISIBLE);
                loginFacebook(null);
            } else {
                setupLoginScreen();
            }
        }
    }

    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage(getResources().getString(R.string.no_gps))
                .setCancelable(false)
                .setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                // Opens the system location settings; nothing here retries when
                                // the user comes back.
                                startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        ImageView iv;
        TextView tv;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Putting the page number in the arguments Bundle lets it survive when the framework
            // recreates the fragment through the empty public constructor.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_login, container, false);
            Bundle args = getArguments();
            tv = (TextView) rootView.findViewById(R.id.section_label);
            iv = (ImageView) rootView.findViewById(R.id.tela);
            int index = args.getInt(ARG_SECTION_NUMBER);
            String userLanguage = Locale.getDefault().getDisplayLanguage().toLowerCase();
            // Uses the outer class's static map; "español" gives "spa", and an unlisted language
            // gives "eng".
            applyImageAndText(index, (mapLanguages.get(userLanguage) == null) ? mapLanguages.get("default") : mapLanguages.get(userLanguage), tv, iv);
            return rootView;
        }

        public void applyImageAndText(int index, String country, TextView text, ImageView img) {
            Activity activity = getActivity();
            String imgBase;
            // Page 0 shows the mperto image, page 1 the perfil image and page 2 the chat image;
            // any other index reuses perfil.
            switch (index) {
                case 0:
                    imgBase = "introducao_mperto_";
                    break;
                case 1:
                    imgBase = "introducao_perfil_";
                    break;
                case 2:
                    imgBase = "introducao_chat_";
                    break;
                default:
                    imgBase = "introducao_perfil_";

            }
            // Index 2 with suffix "fr" looks up drawable introducao_chat_fr; getIdentifier returns
            // 0 when that drawable does not exist.
            String imgName = imgBase + country;
            int drawableID = getResources().getIdentifier(imgName, "drawable", activity.getPackageName());
            img.setBackgroundResource(drawableID);
            // Page index 2 loads string resource tutorial3.
            String txtName = "tutorial" + (index + 1);
            int textID = getResources().getIdentifier(txtName, "string", activity.getPackageName());
            text.setText(textID);


        }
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
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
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
            return null;
        }
    }

}
