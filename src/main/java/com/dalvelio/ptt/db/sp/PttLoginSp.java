/*
 * Persists the logged-in user's id and password, the remembered account, display name, attach call
 * id and last known coordinates in a private SharedPreferences file, with one string key per
 * value. A single shared instance is reached through instance(), and init(Context) must run before
 * any getter or setter because the preferences handle is only assigned there. Every setter commits
 * its change at once. Every getter falls back to an empty string, except the two coordinate
 * getters, which fall back to fixed default strings.
 */
package com.dalvelio.ptt.db.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class PttLoginSp {

    private static PttLoginSp pttLoginSp = null;
    /**
     * Stays null until init runs, and every accessor dereferences it.
     */
    SharedPreferences sharedPreferences;

    private final String fileName = "PttLoginSp.ini";
    private final String KEY_PASSWORD = "password";
    private final String KEY_USERID = "userId";
    private final String KEY_NAME = "userName";
    private final String KEY_LAST_LATITUDE = "lastLatitude";
    /**
     * The stored key is spelled "lastLongtude"; changing the string would stop values already
     * saved under it from being read.
     */
    private final String KEY_LAST_LONGITUDE = "lastLongtude";
    private final String KEY_LAST_ACCOUNT = "lastAccount";
    private final String KEY_LAST_PASSWORD = "lastPassword";
    private final String KEY_ATTACH_CALLID = "attachCallId";
    private Context ctx;

    private PttLoginSp() {
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static PttLoginSp instance() {
        if (pttLoginSp == null) {
            synchronized (PttLoginSp.class) {
                pttLoginSp = new PttLoginSp();
            }
        }
        return pttLoginSp;
    }

    public void init(Context ctx) {
        this.ctx = ctx;
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = ctx.getSharedPreferences(fileName, 0);
    }


    /**
     * The remembered values are read before editing because the editor's changes are not visible
     * until commit. Example: the remembered account is "1001" and userId is "1002", so the
     * remembered account, remembered password, name and attach id are all cleared. With the same
     * id "1001" but a different password, only the remembered password is cleared. Both arguments
     * must be non-null, since equals is called on them.
     */
    public void setUserInfo(String userId, String password) {
        String lastAccount = getLastAccount();
        String lastPassword = getLastPassword();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_USERID, userId);
        editor.putString(KEY_PASSWORD, password);
        if (!userId.equals(lastAccount)) {
            editor.putString(KEY_LAST_ACCOUNT, "");
            editor.putString(KEY_LAST_PASSWORD, "");
            editor.putString(KEY_NAME, "");
            editor.putString(KEY_ATTACH_CALLID, "");
        } else if (!password.equals(lastPassword)) {
            editor.putString(KEY_LAST_PASSWORD, "");
        }
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    /**
     * Sets the values that setUserInfo later compares against.
     */
    public void setLastAccountInfo(String account, String password) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LAST_ACCOUNT, account);
        editor.putString(KEY_LAST_PASSWORD, password);
        editor.commit();
    }

    public void setLastPassword(String newPasswd) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LAST_PASSWORD, newPasswd);
        editor.commit();
    }


    public void setName(String name) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_NAME, name);
        editor.commit();
    }


    public void setAttachId(String attachId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_ATTACH_CALLID, attachId);
        editor.commit();
    }

    public void setLastLatitude(String lastLatitude) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LAST_LATITUDE, lastLatitude);
        editor.commit();
    }


    public void setLastLongitude(String lastLongitude) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LAST_LONGITUDE, lastLongitude);
        editor.commit();
    }

    public String getUserId() {
        return sharedPreferences.getString(KEY_USERID, "");
    }

    public String getPassword() {
        return sharedPreferences.getString(KEY_PASSWORD, "");
    }

    public String getLastAccount() {
        return sharedPreferences.getString(KEY_LAST_ACCOUNT, "");
    }

    public String getLastPassword() {
        return sharedPreferences.getString(KEY_LAST_PASSWORD, "");
    }

    public String getName() {
        return sharedPreferences.getString(KEY_NAME, "");
    }

    public String getAttachId() {
        return sharedPreferences.getString(KEY_ATTACH_CALLID, "");
    }

    /**
     * This default is returned whenever no latitude has been stored yet; getLastLongitude does the
     * same with its own default.
     */
    public String getLastLatitude() {
        return sharedPreferences.getString(KEY_LAST_LATITUDE, "39.9");
    }

    public String getLastLongitude() {
        return sharedPreferences.getString(KEY_LAST_LONGITUDE, "116.3");
    }

}
