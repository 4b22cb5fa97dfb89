/*
 * Handles a tap on a OneSignal notification by reading typePush, idTypePush and actualiser from
 * its additional data and choosing one of four content kinds: network info, flash info, reflex
 * tips or service. Each branch builds an entity from the notification title, body and extra fields
 * and merges it into the list cached in Prefs under that kind's key. It then starts MainActivity
 * with the extras pushTyp, actualise, idContent and isPush. Prefs is always written before the
 * activity starts. If App.appContext is null, the cache is still updated but no screen opens.
 */
package ci.smile.sodeci_mobile.utils

import android.content.Intent
import android.util.Log
import ci.smile.sodeci_mobile.App
import ci.smile.sodeci_mobile.activities.MainActivity
import ci.smile.sodeci_mobile.entities.BonReflexe
import ci.smile.sodeci_mobile.entities.ConseilItem
import ci.smile.sodeci_mobile.entities.DetailService
import ci.smile.sodeci_mobile.entities.FlashInfo
import ci.smile.sodeci_mobile.entities.InfoReseaux
import ci.smile.sodeci_mobile.entities.ServiceDto
import ci.smile.sodeci_mobile.entities.SousRubriqueBonReflexesDtoItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal
import com.orhanobut.logger.Logger
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class OneSignalNotificationOpenedHandler : OneSignal.NotificationOpenedHandler {
    override fun notificationOpened(result: OSNotificationOpenResult?) {
        // Read here but used only at the end, to log which action button was pressed.
        val actionType = result?.action?.type
        // Gson serialises the JSONObject through its internal map, which is why later lookups go
        // through "nameValuePairs". A notification without additional data reads as an empty one.
        val data = Gson().toJson(result?.notification?.payload?.additionalData ?: JSONObject())
        val jObject = JSONObject(data)
        Logger.json(Gson().toJson(result?.notification?.payload))
        Logger.json(Gson().toJson(jObject))
        val body = result?.notification?.payload?.body
        Log.d("body", body.toString())
        val titre = result?.notification?.payload?.title
        Log.d("titre", titre.toString())
        // org.json optString gives an empty string for a missing key, so these are null only when
        // result, payload or additionalData is null; typePush is then empty.
        val typePush = result?.notification?.payload?.additionalData?.optString("typePush") ?: ""
        Log.d("typPush", typePush)
        val idTypePush = result?.notification?.payload?.additionalData?.optString("idTypePush")
        Log.d("idTypePush", idTypePush.toString())
        val actualiser = result?.notification?.payload?.additionalData?.optString("actualiser")
        Log.d("Actualiser", actualiser.toString())

        // Branches are tried in this order and match on a substring of the lowercased typePush, so
        // the first match wins. An empty typePush matches none.
        if (typePush.toLowerCase().contains("info réseau")) {

            // The intent is started from the application context, not from an Activity, so Android
            // requires FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT brings a running MainActivity
            // forward instead of stacking a new one.
            val intent = Intent(App.appContext, MainActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

            val newInfoList = ArrayList<InfoReseaux>()
            val type = object : TypeToken<Collection<InfoReseaux>>() {}.type
            // Null when nothing is cached yet, which sends the merge below to its append-only
            // path.
            val mInfo = Prefs.getData("InfoReseaux", type) as MutableList<InfoReseaux>?

            // The payload is the Gson form of a JSONObject, so the content sits under "nameValuePairs"
            val jsonObj = jObject.optJSONObject("nameValuePairs")
            val datasJson = jsonObj?.optJSONObject("datas")
            val values = datasJson?.optJSONArray("values")
            val firstValue = values?.optJSONObject(0)
            val nameValuePair = firstValue?.optJSONObject("nameValuePairs")
            // Null if any level from datas through values[0] is missing, so the entry is then
            // saved without a title.
            val title = nameValuePair?.optString("titre")

            intent.putExtra("pushTyp", "infoR")
            intent.putExtra("actualise", actualiser)
            intent.putExtra("idContent", idTypePush)
            intent.putExtra("isPush", true)

            val newInfoPush = ArrayList<InfoReseaux>()
            val strDateValue = jObject.optJSONObject("nameValuePairs")?.optJSONObject("datas")
                ?.optJSONArray("values")?.optJSONObject(0)
                ?.optJSONObject("nameValuePairs")?.optString("dateCreationCommunique")
            val info = InfoReseaux(title, strDateValue, null, null, null, body, null, null)

            // Replace the cached entry with the pushed one, or append it
            if (mInfo != null && mInfo.isNotEmpty()) {
                for (mI in mInfo) {
                    // idTypePush must be a numeric string whenever the cache is non-empty. For
                    // example, cached ids [3, 7] with idTypePush "7" give [3, pushed entry]; the
                    // cached order is kept.
                    if (mI.idInfoReseaux != idTypePush!!.toInt())
                        newInfoList.add(mI)
                    else newInfoList.add(info)
                }
            } else newInfoList.add(info)

            // This covers a non-empty cache that held no entry with the pushed id. For example,
            // cached ids [3, 5] with idTypePush "7" end as [3, 5, pushed entry].
            if (!newInfoList.contains(info))
                newInfoList.add(info)

            // InfoReseauxPush always holds only the latest pushed item, because each push
            // overwrites it with a one-element list.
            newInfoPush.add(info)
            Prefs.saveData("InfoReseauxPush", newInfoPush)
            Prefs.saveData("InfoReseaux", newInfoList)
            App.appContext?.startActivity(intent)

        } else if (typePush.toLowerCase().contains("flash info")) {

            val intent = Intent(App.appContext, MainActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

            intent.putExtra("pushTyp", "flash")
            intent.putExtra("actualise", actualiser)
            intent.putExtra("idContent", idTypePush)
            intent.putExtra("isPush", true)

            // The flash entry is stamped with the device clock at the moment of opening, formatted
            // as day/month/year and 24-hour hours:minutes. The send time is not used.
            val df = SimpleDateFormat("dd/MM/yyyy")
            val tf = SimpleDateFormat("HH:mm")
            val date = df.format(Date())
            val heure = tf.format(Date())

            val mNewFlashInfo =
                FlashInfo(date, body, idTypePush?.toInt(), null, heure)

            // Holds null when idTypePush is absent. A non-numeric id makes toInt throw before
            // anything is saved.
            Prefs.saveData(
                "currentFlashID",
                idTypePush?.toInt()
            )

            val newFlashInfoList = ArrayList<FlashInfo>()
            val type = object : TypeToken<Collection<FlashInfo>>() {}.type
            val mflash = Prefs.getData("FlashInfo", type) as MutableList<FlashInfo>?

            // Replace the cached entry with the pushed one, or append it
            if (mflash != null && mflash.isNotEmpty()) {
                for (mF in mflash) {
                    // Both sides are nullable Ints, so a null idTypePush matches only cached
                    // entries whose id is also null.
                    if (mF.idFlashInfo != idTypePush?.toInt())
                        newFlashInfoList.add(mF)
                    else newFlashInfoList.add(mNewFlashInfo)
                }
            } else
                newFlashInfoList.add(mNewFlashInfo)

            if (!newFlashInfoList.contains(mNewFlashInfo))
                newFlashInfoList.add(mNewFlashInfo)

            Prefs.saveData("FlashInfo", newFlashInfoList)
            App.appContext?.startActivity(intent)


        } else if (typePush.toLowerCase().contains("reflexe")) {

            val intent = Intent(App.appContext, MainActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

            intent.putExtra("pushTyp", "reflexe")
            intent.putExtra("actualise", actualiser)
            intent.putExtra("idContent", idTypePush)
            intent.putExtra("isPush", true)

            val newSousRubriqueList = ArrayList<BonReflexe>()
            val typeReflexe = object : TypeToken<Collection<BonReflexe>>() {}.type
            val mBonReflexes = Prefs.getData(
                "AllBonReflexe",
                typeReflexe
            ) as MutableList<BonReflexe>?
            Logger.d("SAVED BON REFLEXE SIZE " + mBonReflexes?.size)
            // Reflex pushes must carry a numeric idSousCategorie, or toInt throws before any cache
            // is written.
            val sousCategorieId =
                result?.notification?.payload?.additionalData?.optString("idSousCategorie")?.toInt()
            Prefs.saveData(
                "newPushId",
                sousCategorieId
            )
            // Kept as a string and compared with idRubrique.toString() below. A cached rubrique
            // with a null id therefore matches only the literal "null".
            val idCat = result?.notification?.payload?.additionalData?.optString("idCategorie")
            Prefs.saveData("pushIdRub", idCat)
            val conseilItem = ConseilItem(body, idTypePush?.toInt(), null)
            // The title is expected as "<prefix>: <sub-section name>"; without a colon it is the name
            val titleSplit = titre!!.split(":").getOrElse(1) { titre }.trim()
            val sousRubriqueBonReflexesDto =
                SousRubriqueBonReflexesDtoItem(
                    mutableListOf(conseilItem),
                    sousCategorieId,
                    titleSplit,
                    null
                )

            if (mBonReflexes != null && mBonReflexes.isNotEmpty()) {

                // Every cached rubrique is rebuilt, and a sub-section with the pushed id is
                // replaced in whichever rubrique holds it, not only in rubrique idCat. A rubrique
                // whose sub-section list is null comes out with an empty list.
                mBonReflexes.forEach {
                    val listSousRubrique = ArrayList<SousRubriqueBonReflexesDtoItem>()
                    var state = false
                    it.sousRubriqueBonReflexesDto?.forEach {
                        // The sub-section items must be non-null, because the !! on it throws for
                        // a null item.
                        if (it?.idSousRubrique != sousCategorieId)
                            listSousRubrique.add(it!!)
                        else {
                            listSousRubrique.add(sousRubriqueBonReflexesDto)
                            state = true
                        }
                    }
                    // The pushed rubrique that lacked the sub-section gets it at the end of its list.
                    if (!state && it.idRubrique.toString() == idCat)
                        listSousRubrique.add(sousRubriqueBonReflexesDto)
                    // Keeps the rubrique's id and name; only its sub-section list is new.
                    val rub = BonReflexe(
                        it.idRubrique,
                        listSousRubrique,
                        it.rubrique
                    )

                    newSousRubriqueList.add(rub)

                }

            }
            // When the pushed rubrique is not cached, an entry with its id and no name, holding
            // only the pushed sub-section, is added at the end.
            if (newSousRubriqueList.none { it.idRubrique.toString() == idCat }) {
                val nRubrique = BonReflexe(
                    idCat?.toIntOrNull(),
                    mutableListOf(sousRubriqueBonReflexesDto),
                    null
                )
                newSousRubriqueList.add(nRubrique)
            }

            Logger.d("NEW SAVED BON REFLEXE SIZE " + newSousRubriqueList.size)
            Prefs.saveData("AllBonReflexe", newSousRubriqueList)
            App.appContext?.startActivity(intent)

        } else if (typePush.toLowerCase().contains("service")) {
            val intent = Intent(App.appContext, MainActivity::class.java)

            val newSearch = ArrayList<DetailService>()
            val type = object : TypeToken<Collection<DetailService>>() {}.type
            val mSearch = Prefs.getData("DetailService", type) as MutableList<DetailService>?
            var libelle = ""
            // Service pushes reuse idCategorie as the service id, and it must be numeric for
            // toInt.
            val serviceId = result?.notification?.payload?.additionalData?.optString("idCategorie")?.toInt()
            // Look up the service label among the cached services
            mSearch?.forEach {
                if (it.serviceDto?.idService == serviceId)
                    libelle = it.serviceDto?.libelleService!!
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra("pushTyp", "service")
            intent.putExtra("actualise", actualiser)
            intent.putExtra("idContent", idTypePush)
            intent.putExtra("isPush", true)

            val pushServiceId =
                result?.notification?.payload?.additionalData?.optString("idCategorie")
            Prefs.saveData("servicePushId", pushServiceId)
            // The title is cut at the colon the same way as for reflex pushes and needs a non-null
            // titre. The service label comes from the cached lookup above.
            val mService = DetailService(
                titre!!.split(":").getOrElse(1) { titre }.trim(),
                serviceId,
                ServiceDto(libelle, serviceId),
                body,
                null,
                idTypePush?.toInt()
            )

            if (mSearch != null && mSearch.isNotEmpty()) {
                Logger.d("ISNOTEMPTY")
                // The pushed detail goes first, and any cached detail with the same
                // idDetailService is dropped. For example, cached ids [4, 9] with idTypePush "9"
                // give [pushed, 4].
                newSearch.add(mService)
                mSearch.forEach {
                    if (it.idDetailService != idTypePush?.toInt()) {
                        newSearch.add(it)
                    }
                }
            } else
                newSearch.add(mService)

            if (!newSearch.contains(mService))
                newSearch.add(mService)

            Prefs.saveData("DetailService", newSearch)
            App.appContext?.startActivity(intent)
        }

        // Logged only when an action button was pressed. A plain tap on the notification body logs
        // nothing here.
        if (actionType === OSNotificationAction.ActionType.ActionTaken)
            Log.i("OneSignalExample", "Button pressed with id: " + result?.action?.actionID)
    }
}
