/*
 * Builds the shared-preference file name and key strings by prefixing one package string, so all
 * keys share one namespace; each value is fixed once, when the object initializes, in declaration
 * order.
 */
package ci.smile.sodeci_mobile.constants

object PrefConstants {

    /** A string representation of the package used to build the preference keys */
    private var PREFS_PACKAGE = "ci.smile.sde_mobile.preferences"

    /** A string representation of the preferences name */
    var PREFS_NAME = "$PREFS_PACKAGE.PREFS_NAME"
        private set

    /** A string representation of the preferences key */
    var PREFS_KEY = "$PREFS_PACKAGE.PREFS_KEY"
        private set

    /** A string representation of the default language preference key */
    var PREFS_DEFAULT_LANGUAGE = "$PREFS_PACKAGE.PREFS_DEFAULT_LANGUAGE"
        private set
}
