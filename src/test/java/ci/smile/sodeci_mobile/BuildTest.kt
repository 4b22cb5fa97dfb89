/*
 * Two Robolectric checks. First, the R classes of both package names map every id, layout, array,
 * string and drawable name to the same int. Second, Prefs returns a saved agency list equal to the
 * original when read back with a Gson TypeToken for List<Agence>.
 */
package ci.smile.sodeci_mobile

import ci.smile.sodeci_mobile.entities.Agence
import ci.smile.sodeci_mobile.utils.Prefs
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {

    @Test
    fun bothRClassesHoldTheSameIds() {
        for (kind in listOf("id", "layout", "array", "string", "drawable")) {
            // Reflection reads each static int field into a name-to-value map, so assertEquals
            // catches a missing name as well as a different value.
            val app = Class.forName("ci.smile.sodeci_mobile.R\$$kind").fields.associate { it.name to it.getInt(null) }
            val other = Class.forName("ci.smile.sodecimobile.R\$$kind").fields.associate { it.name to it.getInt(null) }
            assertEquals(app, other)
        }
    }

    @Test
    fun prefsKeepsASavedListForTheCachedScreens() {
        val agences = listOf(Agence(libelle = "Plateau", contact = "0102", latitude = 5.34))
        Prefs.saveData("AllAgence", agences)
        // The TypeToken keeps the element type, so Gson rebuilds Agence objects rather than
        // generic maps.
        val read: List<Agence>? = Prefs.getData("AllAgence", object : TypeToken<List<Agence>>() {}.type)
        assertEquals(agences, read)
    }
}
