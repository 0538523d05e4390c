package com.tormetra.spicymusic.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Typed access to the Preferences keys. Key strings and defaults mirror Preferences and must stay
 * in sync.
 */
public final class Preferences_
    extends SharedPreferencesHelper
{

    private Context context_;

    public Preferences_(Context context) {
        // Uses the default SharedPreferences file, not a file of its own.
        super(PreferenceManager.getDefaultSharedPreferences(context));
        this.context_ = context;
    }

    /**
     * Changes made through the editor persist only after apply() is called.
     */
    public Preferences_.PreferencesEditor_ edit() {
        return new Preferences_.PreferencesEditor_(getSharedPreferences());
    }

    public BooleanPrefField men() {
        // The second argument is the value returned while the key is unset.
        return booleanField("men", true);
    }

    public BooleanPrefField women() {
        return booleanField("women", true);
    }

    public BooleanPrefField km() {
        return booleanField("km", true);
    }

    public BooleanPrefField vibrate() {
        return booleanField("vibrate", true);
    }

    public BooleanPrefField music() {
        return booleanField("music", true);
    }

    public IntPrefField distancia() {
        return intField("distancia", 50);
    }

    public IntPrefField minAge() {
        return intField("minAge", 0);
    }

    public IntPrefField maxAge() {
        return intField("maxAge", 0);
    }

    public IntPrefField likes() {
        return intField("likes", 0);
    }

    public StringPrefField date() {
        return stringField("date", "");
    }

    /**
     * Editor fields carry no defaults. Their key strings must match the reader accessors above.
     */
    public final static class PreferencesEditor_
        extends EditorHelper<Preferences_.PreferencesEditor_>
    {


        PreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<Preferences_.PreferencesEditor_> men() {
            return booleanField("men");
        }

        public BooleanPrefEditorField<Preferences_.PreferencesEditor_> women() {
            return booleanField("women");
        }

        public BooleanPrefEditorField<Preferences_.PreferencesEditor_> km() {
            return booleanField("km");
        }

        public BooleanPrefEditorField<Preferences_.PreferencesEditor_> vibrate() {
            return booleanField("vibrate");
        }

        public BooleanPrefEditorField<Preferences_.PreferencesEditor_> music() {
            return booleanField("music");
        }

        public IntPrefEditorField<Preferences_.PreferencesEditor_> distancia() {
            return intField("distancia");
        }

        public IntPrefEditorField<Preferences_.PreferencesEditor_> minAge() {
            return intField("minAge");
        }

        public IntPrefEditorField<Preferences_.PreferencesEditor_> maxAge() {
            return intField("maxAge");
        }

        public IntPrefEditorField<Preferences_.PreferencesEditor_> likes() {
            return intField("likes");
        }

        public StringPrefEditorField<Preferences_.PreferencesEditor_> date() {
            return stringField("date");
        }

    }

}
