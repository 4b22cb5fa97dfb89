/*
 * Holds the endpoint addresses for the main mobile API, incident reporting, bill payment and
 * wallet payment, and every field has a private setter, so callers only read them. Property
 * initializers run first, top to bottom, and then the init block reassigns every field, so callers
 * see the values set in init. In init, the bill and wallet groups are built by concatenating a
 * root with a path suffix, so each root must be assigned before the fields derived from it.
 */
package ci.smile.sodeci_mobile.constants

object UrlConstants {
    private var URL_ROOT =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/"
    /**
     * The init block overwrites this initializer value on first access to the object, so changing
     * a URL here alone has no effect; edit the matching assignment in init as well.
     */
    var URL_RELATION_CLIENT_GET =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/relationClient/getByCriteria"
        private set
    var URL_SERVICE_GET =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/services/getByCriteria"
        private set
    var URL_DETAIL_SERVICE_GET =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/detailService/getByCriteria"
        private set
    var URL_INFO_RESEAU =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/infoReseau/getByCriteria"
        private set
    var URL_RUBRIQUE_BON_REFLEXE =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/bonReflexe/getByCriteriaRubrique"
        private set
    var URL_BON_REFLEXE =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/bonReflexe/getByCriteriaBonReflexe"
        private set
    var URL_AGENCE =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/agence/getByCriteria"
        private set
    var URL_FLASH_INFO =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/flashInfo/getByCriteria"
        private set
    var URL_QUIZ =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/quiz/getByCriteria"
        private set
    var URL_CATEGORIE_BON_REFLEXE =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/bonReflexe/getByCriteriaCategorieRubrique"
        private set
    var URL_SEND_PROPOSITION_BON_REFLEXE =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/bonReflexe/proposer"
        private set
    /**
     * This is the only endpoint on a host separate from the main mobile API, and init also writes
     * it out in full.
     */
    var URL_INCIDENT =
        "https://incidents-api.example/api/incidents"
        private set
    var URL_SEND_EMAIL =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/parametre/sendEmail"
        private set
    var URL_SHARE =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/share/encoder"
        private set
    var URL_PARAMETER =
        "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/parametre/getByCriteria"
        private set


    //------------------------ BILL PAYMENT ------------------------//
    var URL_PAYMENT_ROOT = "https://203.0.113.10/devuser/PaymentApi/web/"
        private set
    var URL_PAYMENT_TOKEN = "https://203.0.113.10/devuser/PaymentApi/web/login_check"
        private set
    var URL_PAYMENT_IMPAYER = "https://203.0.113.10/devuser/PaymentApi/web/api/table_impayes"
        private set
    /**
     * The URL ends with the query parameter name, so callers append the client reference directly,
     * e.g. "...refClient=" plus 12345 gives "...refClient=12345"; plain concatenation does no URL
     * encoding.
     */
    var URL_IMPAY_BY_REF_CLIENT =
        "https://203.0.113.10/devuser/PaymentApi/web/api/table_impayes?refClient="
        private set
    var URL_IMPAY_BY_REF_FACT =
        "https://203.0.113.10/devuser/PaymentApi/web/api/table_impayes?refFacture="
        private set


    //------------------------ WALLET PAYMENT ------------------------//
    var URL_OOLU_ROOT = "https://wpay.wizall.com/api/"
        private set
    /**
     * Its path is not under URL_OOLU_ROOT, so init spells it out in full instead of deriving it.
     */
    var URL_TOKEN_LOGIN = "https://wpay.wizall.com/o/token/"
        private set
    /**
     * The doubled api segment comes from the root already ending in api/ plus the suffix
     * api/balance/ that init appends.
     */
    var URL_BALANCE = "https://wpay.wizall.com/api/api/balance/"
        private set
    var URL_TRANSAC_HISTORY = "https://wpay.wizall.com/api/distri/historique/"
        private set
    var URL_INIT_PAY = "https://wpay.wizall.com/api/merchant/cashout/"
        private set
    var URL_CONFIRM_PAY = "https://wpay.wizall.com/api/merchant/cashout/confirm/"
        private set


    /**
     * Runs once, when the object is first accessed and after all initializers above; its
     * assignments are the values that stay in effect.
     */
    init {
        URL_ROOT =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/"
        // The main-API URLs are full literals, not built from URL_ROOT, so moving that API to
        // another host means editing each one here and in its initializer.
        URL_RELATION_CLIENT_GET =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/relationClient/getByCriteria"
        URL_SERVICE_GET =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/services/getByCriteria"
        URL_DETAIL_SERVICE_GET =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/detailService/getByCriteria"
        URL_INFO_RESEAU =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/infoReseau/getByCriteria"
        URL_RUBRIQUE_BON_REFLEXE =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/bonReflexe/getByCriteriaRubrique"
        URL_BON_REFLEXE =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/bonReflexe/getByCriteriaBonReflexe"
        URL_AGENCE =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/agence/getByCriteria"
        URL_FLASH_INFO =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/flashInfo/getByCriteria"
        URL_QUIZ =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/quiz/getByCriteria"
        URL_CATEGORIE_BON_REFLEXE =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/bonReflexe/getByCriteriaCategorieRubrique"
        URL_SEND_PROPOSITION_BON_REFLEXE =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/bonReflexe/proposer"
        URL_INCIDENT =
            "https://incidents-api.example/api/incidents"
        URL_SEND_EMAIL =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/parametre/sendEmail"
        URL_SHARE =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/share/encoder"
        URL_PARAMETER =
            "https://api.example:8080/Mobile-Api/mobile/YOUR_API_KEY/YOUR_API_SECRET/parametre/getByCriteria"


        //------------------------ BILL PAYMENT ------------------------//
        URL_PAYMENT_ROOT = "https://203.0.113.10/devuser/PaymentApi/web/"
        // Reads URL_PAYMENT_ROOT as just assigned, so the root line must stay above these; with a
        // root ending in web/, the suffix login_check yields .../web/login_check with a single
        // slash, since the suffixes carry no leading slash.
        URL_PAYMENT_TOKEN = URL_PAYMENT_ROOT + "login_check"
        URL_PAYMENT_IMPAYER = URL_PAYMENT_ROOT + "api/table_impayes"
        URL_IMPAY_BY_REF_CLIENT = URL_PAYMENT_ROOT + "api/table_impayes?refClient="
        URL_IMPAY_BY_REF_FACT = URL_PAYMENT_ROOT + "api/table_impayes?refFacture="


        //------------------------ WALLET PAYMENT ------------------------//
        URL_OOLU_ROOT = "https://wpay.wizall.com/api/"
        URL_TOKEN_LOGIN = "https://wpay.wizall.com/o/token/"
        // Built from the root assigned just above; all wallet suffixes end in a slash, so the
        // resulting URLs do too, e.g. the root plus distri/historique/ ends in historique/.
        URL_BALANCE = URL_OOLU_ROOT + "api/balance/"
        URL_TRANSAC_HISTORY = URL_OOLU_ROOT + "distri/historique/"
        URL_INIT_PAY = URL_OOLU_ROOT + "merchant/cashout/"
        URL_CONFIRM_PAY = URL_OOLU_ROOT + "merchant/cashout/confirm/"
    }
}
