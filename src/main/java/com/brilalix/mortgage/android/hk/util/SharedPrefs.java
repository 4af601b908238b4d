/*
 * Stores and reads single typed values in one named SharedPreferences file through static methods.
 * init must run first to supply the context and file name, since put and get both open the file
 * from them on every call.
 */
package com.brilalix.mortgage.android.hk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static Context context;
    private static String prefsName;

    public static void init(Context context, String prefsName) {
        SharedPrefs.context = context;
        SharedPrefs.prefsName = prefsName;
    }

    public static <T> boolean put(String key, T value) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The value's own class picks the setter, and since these wrapper classes are final, each
        // test is an exact class match. A null value throws NullPointerException at getClass, and
        // any other type throws RuntimeException before anything is written.
        if (value.getClass().isAssignableFrom(Integer.class)) {
            editor.putInt(key, (Integer) value);
        } else if (value.getClass().isAssignableFrom(String.class)) {
            editor.putString(key, (String) value);
        } else if (value.getClass().isAssignableFrom(Boolean.class)) {
            editor.putBoolean(key, (boolean) value);
        } else if (value.getClass().isAssignableFrom(Long.class)) {
            editor.putLong(key, (long) value);
        } else if (value.getClass().isAssignableFrom(Float.class)) {
            editor.putFloat(key, (float) value);
        } else {
            throw new RuntimeException("Not support type.Please ensure type is in [Integer,String,Boolean,Long,Float]");
        }
        // commit writes synchronously and returns whether it succeeded.
        return editor.commit();
    }

    public static <T> T get(String key, Class<T> tClass) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return getValue(key, tClass, sp);
    }

    @SuppressWarnings("unchecked")
    private static <T> T getValue(String key, Class<T> tClass, SharedPreferences sp) {
        T value;
        if (tClass.isAssignableFrom(Integer.class)) {
            value = (T) (Integer) sp.getInt(key, 0);
        } else if (tClass.isAssignableFrom(String.class)) {
            value = (T) sp.getString(key, null);
        } else if (tClass.isAssignableFrom(Boolean.class)) {
            value = (T) (Boolean) sp.getBoolean(key, false);
        } else if (tClass.isAssignableFrom(Long.class)) {
            value = (T) (Long) sp.getLong(key, 0);
        } else if (tClass.isAssignableFrom(Float.class)) {
            value = (T) (Float) sp.getFloat(key, 0);
        } else {
            value = null;
        }
        return value;
    }
}
