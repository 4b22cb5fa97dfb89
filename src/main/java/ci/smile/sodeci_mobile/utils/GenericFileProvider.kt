/*
 * Empty FileProvider subclass giving the app its own provider class name.
 */
package ci.smile.sodeci_mobile.utils

import android.support.v4.content.FileProvider

class GenericFileProvider: FileProvider()
