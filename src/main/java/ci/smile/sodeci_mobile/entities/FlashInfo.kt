/*
 * Carries one flash info item from JSON, with its creation date and creation hour kept as two
 * separate strings.
 */
package ci.smile.sodeci_mobile.entities

import com.google.gson.annotations.SerializedName

/**
 * Nullable properties with null defaults mean that any key absent from the payload stays null.
 */
data class FlashInfo(

        @field:SerializedName("dateCreation") val dateCreation:String? = null,
        @field:SerializedName("contenuFlashInfo") val contenuFlashInfo:String? = null,
        @field:SerializedName("idFlashInfo") val idFlashInfo:Int? = null,
        @field:SerializedName("urlShare") val urlShare :String? = null,
        @field:SerializedName("heureCreation") val heureCreation:String? = null,
        @field:SerializedName("max") val max:Int? = null
)
