/*
 * Stores string-keyed values in one private SharedPreferences file, saving any object as Gson
 * JSON. init must run before any other call, because every method dereferences the preferences or
 * the editor with !!.
 */
package ci.smile.sodeci_mobile.utils

import android.content.Context
import android.content.SharedPreferences
import ci.smile.sodeci_mobile.constants.PrefConstants
import com.google.gson.Gson
import java.lang.reflect.Type

object Prefs {
   private var sharedPreferences : SharedPreferences? = null
    private var editor : SharedPreferences.Editor? = null
    private var gson: Gson? = Gson()

    fun init(c : Context) {
      sharedPreferences = c.getSharedPreferences(PrefConstants.PREFS_NAME, Context.MODE_PRIVATE)
        editor = sharedPreferences!!.edit()
    }

    fun clearAll() {
        editor!!.clear()
        editor!!.commit()
    }

    fun <T> saveData(objectReference: String, obj: T) {
        editor!!.putString(objectReference, gson!!.toJson(obj))
        // commit writes to disk synchronously before it returns.
        editor!!.commit()
    }

    /**
     * A missing key gives Gson a null string, so the result is null. Pass a full generic Type,
     * such as one from a TypeToken, so that collections keep their element type.
     */
    fun <T> getData(objectReference: String, type: Type) : T? {
        return gson!!.fromJson(sharedPreferences!!.getString(objectReference, null), type)
    }
    fun clearData(objectReference: String) {
        editor!!.remove(objectReference)
        editor!!.commit()
    }



}
