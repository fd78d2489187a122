/*
 * Stores and reads a few user values in one private preferences file: a token string, a
 * countdown's remaining milliseconds together with a saved time, and a pause flag. Every method
 * reopens the same file by name through the private helper, and every write uses apply, which
 * returns before the data reaches disk.
 */
package com.dorsanex.tramites_mx.utils

import android.content.Context
import android.content.SharedPreferences

import com.dorsanex.tramites_mx.Constants

class UserSharedPreferences {

    companion object {
        private fun getSharedPreferences(ctx: Context): SharedPreferences {
            return ctx.getSharedPreferences(Constants.PREFERENCES_CONFIG_NAME, Context.MODE_PRIVATE)
        }

        fun getFCMToken(ctx: Context): String? {
            val sharedPreferences = getSharedPreferences(ctx)
            // Returns an empty string, not null, when no token has been saved. Passing a null
            // token to saveFCMToken removes the key, so reads also fall back to empty.
            return sharedPreferences.getString(Constants.FCM, "")
        }

        fun saveFCMToken(ctx: Context, token: String?) {
            getSharedPreferences(ctx).edit().putString(Constants.FCM, token).apply()
        }

        /**
         * getTimeLeft and getPreviousTime read these two values back, and both default to 0 when
         * nothing was saved.
         */
        fun saveTimerState(ctx: Context, millisLeft: Long, currentTime: Long) {
            getSharedPreferences(ctx).edit().putLong(Constants.COUNT_DOWN_TIME_LEFT, millisLeft).apply()

            getSharedPreferences(ctx).edit().putLong(Constants.COUNT_DOWN_PREV_TIME, currentTime).apply()
        }

        fun getTimeLeft(ctx: Context) : Long {
            return getSharedPreferences(ctx).getLong(Constants.COUNT_DOWN_TIME_LEFT, 0)
        }

        fun getPreviousTime(ctx: Context) : Long {
            return getSharedPreferences(ctx).getLong(Constants.COUNT_DOWN_PREV_TIME, 0)
        }

        fun setFromPause(ctx: Context, fromPause: Boolean) {
            getSharedPreferences(ctx).edit().putBoolean(Constants.FROM_BACKGROUND, fromPause).apply()
        }

        /**
         * Defaults to false when setFromPause has never been called.
         */
        fun getFromPause(ctx: Context) : Boolean {
            return getSharedPreferences(ctx).getBoolean(Constants.FROM_BACKGROUND, false)
        }
    }
}
