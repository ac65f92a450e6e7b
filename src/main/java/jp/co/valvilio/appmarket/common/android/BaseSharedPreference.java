/*
 * Stores the public, non-final, non-static instance fields of a subclass in a named private
 * SharedPreferences file, with each field's name as its key. The constructor sorts those fields by
 * type into per-type lists once, and load and save walk the same lists. A field of any other type
 * is logged and never stored. Primitives and String map to the matching preference types, while
 * int, boolean and String arrays are kept as JSON array text.
 */
package jp.co.valvilio.appmarket.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 簡易になったSharedPreference
 * フィールドにgetter/setterはなく汎用
 */
public abstract class BaseSharedPreference {


    /**
     * Name of the preferences file that both load and save open with MODE_PRIVATE.
     */
    private final String mName;
    private final Context mContext;

    /**
     * Only the constructor fills these lists. Each one holds fields of exactly one type, and that
     * type picks the accessor and preference call that load and save use.
     */
    private final List<Field> mIntFields = new ArrayList<Field>();
    private final List<Field> mLongFields = new ArrayList<Field>();
    private final List<Field> mBooleanFields = new ArrayList<Field>();
    private final List<Field> mFloatFields = new ArrayList<Field>();
    private final List<Field> mStringFields = new ArrayList<Field>();
    private final List<Field> mIntArrayFields = new ArrayList<Field>();
    private final List<Field> mBooleanArrayFields = new ArrayList<Field>();
    private final List<Field> mStringArrayFields = new ArrayList<Field>();


    public BaseSharedPreference(Context context, String name) {
        mContext = context;
        mName = name;

        // getClass() is the runtime subclass, so getFields sees its public fields and the public
        // ones it inherits. Final and static fields are skipped so that only mutable per-instance
        // values are stored.
        for (Field field : getClass().getFields()) {
            final int mod = field.getModifiers();
            if (!Modifier.isPublic(mod) || Modifier.isFinal(mod) || Modifier.isStatic(mod)) {
                continue;
            }

            final Class<?> type = field.getType();
            if (type.equals(int.class)) {
                mIntFields.add(field);
            } else if (type.equals(long.class)) {
                mLongFields.add(field);
            } else if (type.equals(boolean.class)) {
                mBooleanFields.add(field);
            } else if (type.equals(float.class)) {
                mFloatFields.add(field);
            } else if (type.equals(String.class)) {
                mStringFields.add(field);
            } else if (type.equals(int[].class)) {
                mIntArrayFields.add(field);
            } else if (type.equals(boolean[].class)) {
                mBooleanArrayFields.add(field);
            } else if (type.equals(String[].class)) {
                mStringArrayFields.add(field);
            } else {
                // Types with no list, such as double or List, are reported here and left out of
                // both load and save.
                LogUtil.w(this, field.getName() + " is ignored");
            }
        }
    }

    /**
     * 読み込む。
     * 
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws JSONException
     */
    public final void load() throws Exception {

        LogUtil.i(this, "load");

        final SharedPreferences preferences = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);

        // For primitives the field's current value is the fallback, so a key that was never saved
        // leaves the subclass default in place. For example, an int field initialised to 5 stays 5
        // on first run.
        for (Field field : mIntFields) {
            field.setInt(this, preferences.getInt(field.getName(), field.getInt(this)));
        }

        for (Field field : mLongFields) {
            field.setLong(this, preferences.getLong(field.getName(), field.getLong(this)));
        }

        for (Field field : mFloatFields) {
            field.setFloat(this, preferences.getFloat(field.getName(), field.getFloat(this)));
        }

        for (Field field : mBooleanFields) {
            field.setBoolean(this, preferences.getBoolean(field.getName(), field.getBoolean(this)));
        }

        for (Field field : mStringFields) {
            // Strings fall back to the empty string rather than the field's prior value.
            final String value = preferences.getString(field.getName(), "");
            field.set(this, value);
        }

        for (Field field : mIntArrayFields) {
            // A missing key parses as an empty JSON array and gives a zero-length array. Malformed
            // text or a non-int element makes JSONArray throw, and load then stops with the
            // earlier fields already set.
            final String jsonStr = preferences.getString(field.getName(), "[]");
            final JSONArray json = new JSONArray(jsonStr);

            final int[] array = new int[json.length()];
            for (int i = 0; i < array.length; i++) {
                array[i] = json.getInt(i);
            }

            field.set(this, array);
        }

        for (Field field : mBooleanArrayFields) {
            final String jsonStr = preferences.getString(field.getName(), "[]");
            final JSONArray json = new JSONArray(jsonStr);

            final boolean[] array = new boolean[json.length()];
            for (int i = 0; i < array.length; i++) {
                array[i] = json.getBoolean(i);
            }

            field.set(this, array);
        }

        for (Field field : mStringArrayFields) {
            final String jsonStr = preferences.getString(field.getName(), "[]");
            final JSONArray json = new JSONArray(jsonStr);

            final String[] array = new String[json.length()];
            for (int i = 0; i < array.length; i++) {
                array[i] = json.getString(i);
            }

            field.set(this, array);
        }
    }

    /**
     * 書き込む
     * 
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public final void save() throws Exception {
        LogUtil.i(this, "save");
        // Every put goes into one editor, so nothing is written until commit applies all fields
        // together.
        final SharedPreferences.Editor editor = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE).edit();

        for (Field field : mIntFields) {
            editor.putInt(field.getName(), field.getInt(this));
        }

        for (Field field : mLongFields) {
            editor.putLong(field.getName(), field.getLong(this));
        }

        for (Field field : mBooleanFields) {
            editor.putBoolean(field.getName(), field.getBoolean(this));
        }

        for (Field field : mFloatFields) {
            editor.putFloat(field.getName(), field.getFloat(this));
        }

        for (Field field : mStringFields) {
            editor.putString(field.getName(), (String) field.get(this));
        }

        for (Field field : mIntArrayFields) {
            // Each array is written as JSON text, for example int[]{3, 7} becomes "[3,7]", which
            // is the form load parses back.
            final JSONArray json = new JSONArray();
            final int[] array = (int[]) field.get(this);
            for (int i = 0; i < array.length; i++) {
                json.put(array[i]);
            }

            editor.putString(field.getName(), json.toString());
        }

        for (Field field : mBooleanArrayFields) {
            final JSONArray json = new JSONArray();
            final boolean[] array = (boolean[]) field.get(this);
            for (int i = 0; i < array.length; i++) {
                json.put(array[i]);
            }

            editor.putString(field.getName(), json.toString());
        }

        for (Field field : mStringArrayFields) {
            final JSONArray json = new JSONArray();
            final String[] array = (String[]) field.get(this);
            for (int i = 0; i < array.length; i++) {
                json.put(array[i]);
            }

            editor.putString(field.getName(), json.toString());
        }

        // commit writes synchronously on the calling thread.
        editor.commit();

    }
}
