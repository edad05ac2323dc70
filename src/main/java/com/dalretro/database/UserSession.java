/*
 * Keeps the signed-in User in a static field that is filled lazily from JSON in preferences and
 * written back by saveUser; clearUser empties both. The getters reload from preferences only while
 * the cached user is null.
 */
package com.dalretro.database;

import android.app.Activity;
import android.text.TextUtils;

import com.dalretro.model.User;
import com.dalretro.util.PrefsHelper;

public class UserSession {

    private static User currentUser;

    public static User getCurrentUser(Activity activity) {
        if(currentUser == null)
            loadUser(activity);
        return currentUser;
    }

    private static void loadUser(Activity activity){
        String userJson = PrefsHelper.getString(activity, User.TAG, null);
        // With nothing stored, currentUser stays null, so getCurrentUser can return null.
        if(userJson != null && !userJson.isEmpty()) {
            currentUser = new User();
            currentUser.loadFromJson(userJson);
        }
    }

    public static void saveUser(Activity activity, User user) {
        currentUser = user;
        String userJson = currentUser.toJson();
        PrefsHelper.putValue(activity, User.TAG, userJson);
    }

    public static void clearUser(Activity activity) {
        PrefsHelper.remove(activity, User.TAG);
        currentUser = null;
    }

    public static boolean isLoggedIn(Activity activity) {
        if(currentUser == null)
            loadUser(activity);
        // Being logged in needs a user with a non-empty username and password, not merely a stored
        // user.
        return currentUser != null && !TextUtils.isEmpty(currentUser.getUsername()) && !TextUtils.isEmpty(currentUser.getPassword());
    }

    public static boolean isReady(Activity activity) {
        if(currentUser == null)
            loadUser(activity);
        // Needs a stored user, since loadUser can leave currentUser null.
        return currentUser.isHasActiveSubscription();
    }

}
