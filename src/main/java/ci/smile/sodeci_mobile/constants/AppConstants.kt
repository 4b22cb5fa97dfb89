/*
 * Holds app-wide constants; the vars have private setters, so code outside the object can only
 * read them.
 */
package ci.smile.sodeci_mobile.constants

object AppConstants {
    val DATABASE_NAME = "SDE_DB"
    val DATABASE_VERSION = 1L

    var REQUEST_TIMEOUT = 20_000 //20s
        private set
    var NUll_STRING = "champ vide"
        private set

    var LANGUAGE_FRENCH_CODE: String = "fr"
        private set
    var LANGUAGE_ENGLISH_CODE: String = "en"
        private set
}
