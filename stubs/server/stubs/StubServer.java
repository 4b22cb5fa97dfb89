/*
 * Stand-in for the four servers the app calls, which can't be had here: the mobile API
 * (/Mobile-Api/mobile/<key>/<secret>/<resource>/<action>), the incidents API (/api/incidents),
 * the bill-payment API (/devuser/PaymentApi/web/...) and the wallet API (/o/token/, /api/...).
 * Written from what the app's request classes send and read. It serves stub-data.json (class path,
 * else stubs/data/stub-data.json), filters by the criteria sent, keeps what is posted, and runs the
 * wallet's cash-out with an OTP that it prints to System.out (standing for the SMS).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final String PAY_ROOT = "/devuser/PaymentApi/web/";
    /** resource/action -> {data-file key, reply items key}. */
    private static final Map<String, String[]> LISTS = new HashMap<>();
    static {
        LISTS.put("agence/getByCriteria", new String[]{"agences", "itemsAgences"});
        LISTS.put("bonReflexe/getByCriteriaRubrique", new String[]{"rubriquesBonReflexe", "itemsRubriqueBonReflexe"});
        LISTS.put("bonReflexe/getByCriteriaBonReflexe", new String[]{"bonReflexes", "itemsBonReflexes"});
        LISTS.put("bonReflexe/getByCriteriaCategorieRubrique", new String[]{"categoriesRubriqueBonReflexe", "itemsCategorieRubriqueBonReflexe"});
        LISTS.put("relationClient/getByCriteria", new String[]{"relationsClient", "itemsRelationClient"});
        LISTS.put("services/getByCriteria", new String[]{"services", "itemsService"});
        LISTS.put("detailService/getByCriteria", new String[]{"detailsService", "itemsDetailCategorieService"});
        LISTS.put("infoReseau/getByCriteria", new String[]{"infosReseau", "itemsInfoReseau"});
        LISTS.put("flashInfo/getByCriteria", new String[]{"flashInfos", "itemsFlashInfo"});
        LISTS.put("quiz/getByCriteria", new String[]{"quiz", "itemsQuiz"});
        LISTS.put("parametre/getByCriteria", new String[]{"parametres", "itemsParametres"});
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Map<String, Integer> balances = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Set<String> paymentTokens = new HashSet<>();
    private final Set<String> walletTokens = new HashSet<>();
    private final List<JsonObject> pending = new ArrayList<>();
    private final List<JsonObject> incidents = new ArrayList<>();
    private final List<JsonObject> proposals = new ArrayList<>();
    private final List<JsonObject> emails = new ArrayList<>();
    private String lastOtp;
    private int cashouts;
    private HttpServer server;
    private ExecutorService executor;

    private StubServer(Reader dataReader) {
        data = new JsonParser().parse(dataReader).getAsJsonObject();
        for (JsonElement w : data.getAsJsonArray("wallets")) {
            JsonObject o = w.getAsJsonObject();
            balances.put(o.get("msisdn").getAsString(), o.get("solde").getAsInt());
            pins.put(o.get("msisdn").getAsString(), o.get("pin").getAsString());
        }
    }

    /** Starts on the given port (0 = a free one), serving /stub-data.json from the class path. */
    public static StubServer start(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stub-data.json");
        if (in == null) in = Files.newInputStream(Paths.get("stubs/data/stub-data.json"));
        return start(port, in);
    }

    private static StubServer start(int port, InputStream in) throws IOException {
        StubServer s;
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            s = new StubServer(r);
        }
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String origin() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Incidents posted so far (request bodies plus their new "id"). */
    public synchronized List<JsonObject> incidents() { return new ArrayList<>(incidents); }

    /** Tips proposed so far (each with its new "idDetailBonReflexe"). */
    public synchronized List<JsonObject> proposals() { return new ArrayList<>(proposals); }

    /** E-mails sent so far, as posted. */
    public synchronized List<JsonObject> emails() { return new ArrayList<>(emails); }

    /** The last OTP "sent" by SMS for a cash-out, or null. */
    public synchronized String lastOtp() { return lastOtp; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer s = args.length > 1 ? start(port, Files.newInputStream(Paths.get(args[1]))) : start(port);
        System.out.println(s.origin());
    }

    // ------------------------------------------------------------------ dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = readAll(ex.getRequestBody());
            JsonObject in = parseObject(body);
            String[] seg = path.split("/");
            if (path.startsWith("/Mobile-Api/mobile/") && seg.length == 7 && method.equals("POST")) {
                reply(ex, 200, mobile(seg[5] + "/" + seg[6], in));
            } else if (path.equals("/api/incidents") && method.equals("POST")) {
                reply(ex, 200, incident(in));
            } else if (path.equals(PAY_ROOT + "login_check") && method.equals("POST")) {
                reply(ex, 200, obj("token", issue(paymentTokens)));
            } else if (path.equals(PAY_ROOT + "api/table_impayes") && method.equals("GET")) {
                if (!authorized(ex, paymentTokens)) {
                    reply(ex, 401, obj("code", 401, "message", "JWT Token not found"));
                } else {
                    reply(ex, 200, bills(path, ex.getRequestURI().getRawQuery()));
                }
            } else if (path.equals("/o/token/") && method.equals("POST")) {
                reply(ex, 200, walletToken(in));
            } else if ((path.equals("/api/merchant/cashout/") || path.equals("/api/merchant/cashout/confirm/")
                    || path.equals("/api/api/balance/")) && method.equals("POST")) {
                if (!authorized(ex, walletTokens)) {
                    reply(ex, 401, obj("detail", "Authentication credentials were not provided."));
                } else if (in == null) {
                    reply(ex, 200, obj("code", "1000", "error", "INVALID_REQUEST"));
                } else if (path.endsWith("confirm/")) {
                    reply(ex, 200, confirm(in));
                } else if (path.endsWith("cashout/")) {
                    reply(ex, 200, cashout(in));
                } else {
                    reply(ex, 200, balance(in));
                }
            } else {
                reply(ex, 404, envelope(true, "404", "Ressource inconnue : " + method + " " + path));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, envelope(true, "500", "Erreur interne : " + e));
        }
    }

    // ------------------------------------------------------------------ mobile API

    private JsonObject mobile(String route, JsonObject in) {
        if (in == null) return envelope(true, "901", "Requête mal formée : corps JSON attendu");
        String[] list = LISTS.get(route);
        if (list != null) {
            JsonArray items = new JsonArray();
            JsonObject criteria = criteria(in);
            JsonArray all = data.getAsJsonArray(list[0]);
            for (JsonElement item : all) {
                if (matches(item.getAsJsonObject(), criteria, all)) items.add(item.deepCopy());
            }
            if (items.size() == 0) return envelope(true, "900", "Liste vide");
            JsonObject r = envelope(false, "800", "Opération effectuée avec succès");
            r.addProperty("count", items.size());
            r.add(list[1], items);
            return r;
        }
        switch (route) {
            case "bonReflexe/proposer": return propose(in);
            case "parametre/sendEmail": return sendEmail(in);
            case "share/encoder": return share(in);
            default: return envelope(true, "404", "Action inconnue : " + route);
        }
    }

    /** The first element of the request's "datas…" list, or an empty object. */
    private static JsonObject criteria(JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (e.getKey().startsWith("datas") && e.getValue().isJsonArray()) {
                JsonArray a = e.getValue().getAsJsonArray();
                if (a.size() > 0 && a.get(0).isJsonObject()) return a.get(0).getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /** Every non-null criterion that names a field of these items must equal the item's value. */
    private static boolean matches(JsonObject item, JsonObject criteria, JsonArray all) {
        for (Map.Entry<String, JsonElement> c : criteria.entrySet()) {
            if (c.getValue().isJsonNull() || !isField(c.getKey(), all)) continue;
            if (!c.getValue().equals(item.get(c.getKey()))) return false;
        }
        return true;
    }

    private static boolean isField(String key, JsonArray all) {
        for (JsonElement item : all) if (item.getAsJsonObject().has(key)) return true;
        return false;
    }

    private JsonObject propose(JsonObject in) {
        JsonArray list = array(in, "datasDetailRubriqueBonReflexe");
        if (list == null || list.size() == 0) return envelope(true, "901", "Aucune proposition reçue");
        JsonArray created = new JsonArray();
        for (JsonElement e : list) {
            JsonObject p = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String astuce = text(p, "astuce");
            Integer rubrique = integer(p, "idRubriqueBonReflexeDto");
            Integer sous = integer(p, "idCategorieBonReflexeDto");
            if (astuce == null || astuce.trim().isEmpty()) return envelope(true, "902", "L'astuce est obligatoire");
            if (rubrique == null || sous == null || !subRubricExists(rubrique, sous)) {
                return envelope(true, "903", "Rubrique ou sous-rubrique inconnue");
            }
            JsonObject item = p.deepCopy();
            item.addProperty("idDetailBonReflexe", proposals.size() + created.size() + 1);
            item.addProperty("statut", "en attente");
            created.add(item);
        }
        for (JsonElement e : created) proposals.add(e.getAsJsonObject());
        JsonObject r = envelope(false, "800", "Proposition enregistrée");
        r.addProperty("count", created.size());
        r.add("itemsDetailRubriqueBonReflexe", created);
        return r;
    }

    private boolean subRubricExists(int rubrique, int sous) {
        for (JsonElement b : data.getAsJsonArray("bonReflexes")) {
            JsonObject o = b.getAsJsonObject();
            if (o.get("idRubrique").getAsInt() != rubrique) continue;
            for (JsonElement s : o.getAsJsonArray("sousRubriqueBonReflexesDto")) {
                if (s.getAsJsonObject().get("idSousRubrique").getAsInt() == sous) return true;
            }
        }
        return false;
    }

    private JsonObject sendEmail(JsonObject in) {
        JsonArray list = array(in, "datasSendEmail");
        JsonObject mail = list != null && list.size() > 0 && list.get(0).isJsonObject() ? list.get(0).getAsJsonObject() : null;
        if (mail == null || blank(text(mail, "destinataires")) || blank(text(mail, "sujet")) || blank(text(mail, "message"))) {
            return envelope(true, "901", "Destinataire, sujet et message sont obligatoires");
        }
        emails.add(mail.deepCopy());
        JsonObject r = envelope(false, "800", "E-mail envoyé");
        r.addProperty("count", 1);
        return r;
    }

    private JsonObject share(JsonObject in) {
        JsonObject c = criteria(in);
        String type = text(c, "type");
        String id = text(c, "identifiant");
        if (blank(type) || blank(id)) return envelope(true, "901", "Type et identifiant obligatoires");
        JsonArray items = new JsonArray();
        items.add(obj("url", origin() + "/share/" + encode(type) + "/" + encode(id)));
        JsonObject r = envelope(false, "800", "Opération effectuée avec succès");
        r.addProperty("count", 1);
        r.add("itemsShare", items);
        return r;
    }

    // ------------------------------------------------------------------ incidents API

    private JsonObject incident(JsonObject in) {
        if (in == null) return envelope(true, "901", "Requête mal formée : corps JSON attendu");
        if (blank(text(in, "descriptionIncident"))) return envelope(true, "902", "La description de l'incident est obligatoire");
        JsonObject kept = in.deepCopy();
        int id = incidents.size() + 1;
        kept.addProperty("id", id);
        incidents.add(kept);
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("titre_incident", text(in, "titreIncident"));
        e.addProperty("description_incident", text(in, "descriptionIncident"));
        e.addProperty("lieux_incident", text(in, "lieuxIncident"));
        e.addProperty("date_incident", text(in, "dateIncident"));
        e.addProperty("heure_incident", text(in, "heureIncident"));
        e.addProperty("photo", text(in, "photo"));
        e.addProperty("contacts", text(in, "contacts"));
        e.addProperty("operationnel", in.has("operationnel") && in.get("operationnel").getAsBoolean());
        e.addProperty("invalide", false);
        e.addProperty("ajoute_le", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
        JsonObject r = envelope(false, "800", "Incident enregistré");
        r.addProperty("count", 1);
        r.add("entity", e);
        return r;
    }

    // ------------------------------------------------------------------ bill-payment API

    private JsonObject bills(String path, String rawQuery) {
        Map<String, String> q = query(rawQuery);
        JsonArray members = new JsonArray();
        for (JsonElement b : data.getAsJsonArray("impayes")) {
            JsonObject bill = b.getAsJsonObject();
            if (q.containsKey("refClient") && !q.get("refClient").equals(text(bill, "refClient"))) continue;
            if (q.containsKey("refFacture") && !q.get("refFacture").equals(text(bill, "refFacture"))) continue;
            JsonObject m = new JsonObject();
            m.addProperty("@id", PAY_ROOT + "api/table_impayes/" + bill.get("refImp").getAsInt());
            m.addProperty("@type", "TableImpayes");
            for (Map.Entry<String, JsonElement> f : bill.entrySet()) m.add(f.getKey(), f.getValue().deepCopy());
            members.add(m);
        }
        JsonObject r = new JsonObject();
        r.addProperty("@context", PAY_ROOT + "api/contexts/TableImpayes");
        r.addProperty("@id", PAY_ROOT + "api/table_impayes");
        r.addProperty("@type", "hydra:Collection");
        r.add("hydra:member", members);
        r.addProperty("hydra:totalItems", members.size());
        r.add("hydra:view", obj("@id", path + (rawQuery == null ? "" : "?" + rawQuery), "@type", "hydra:PartialCollectionView"));
        JsonObject search = obj("@type", "hydra:IriTemplate", "hydra:template", PAY_ROOT + "api/table_impayes{?refClient,refFacture}");
        search.addProperty("hydra:variableRepresentation", "BasicRepresentation");
        JsonArray mapping = new JsonArray();
        for (String v : new String[]{"refClient", "refFacture"}) {
            JsonObject m = obj("@type", "IriTemplateMapping", "variable", v);
            m.addProperty("property", v);
            m.addProperty("required", false);
            mapping.add(m);
        }
        search.add("hydra:mapping", mapping);
        r.add("hydra:search", search);
        return r;
    }

    // ------------------------------------------------------------------ wallet API

    private JsonObject walletToken(JsonObject in) {
        // These errors go out with HTTP 200, because handle always replies 200 on this path. An
        // OAuth 2.0 token endpoint answers invalid_request and unsupported_grant_type with HTTP
        // 400.
        if (in == null) return obj("error", "invalid_request");
        if (!"password".equals(text(in, "grant_type"))) return obj("error", "unsupported_grant_type");
        // Only grant_type is checked, so any username, password and client get a token here. An
        // OAuth 2.0 password grant must validate the resource owner's credentials before it issues
        // one.
        JsonObject r = obj("access_token", issue(walletTokens), "token_type", "Bearer");
        // The expiry is only announced. Issued tokens stay in walletTokens until the server stops,
        // so they never expire here, unlike an OAuth 2.0 access token once its lifetime has
        // passed.
        r.addProperty("expires_in", 36000);
        r.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        r.addProperty("scope", "read write");
        return r;
    }

    private JsonObject cashout(JsonObject in) {
        String msisdn = text(in, "msisdn");
        Integer amount = amount(text(in, "amount"));
        if (amount == null) return obj("code", "1001", "error", "INVALID_AMOUNT");
        if (msisdn == null || !balances.containsKey(msisdn.trim())) return obj("code", "1002", "error", "CUSTOMER_NOT_FOUND");
        msisdn = msisdn.trim();
        if (balances.get(msisdn) < amount) return obj("error", "NOT_ENOUGH_FUND", "code", "1003");
        String otp;
        do otp = String.format("%06d", random.nextInt(1000000)); while (pendingByOtp(otp, null) != null);
        JsonObject p = obj("msisdn", msisdn, "merchant_msisdn", text(in, "merchant_msisdn"));
        p.addProperty("amount", amount);
        p.addProperty("otp", otp);
        p.addProperty("transactionid", String.format("CO%08d", ++cashouts));
        pending.add(p);
        lastOtp = otp;
        System.out.println("OTP for " + msisdn + ": " + otp);
        return obj("Operation", "CASHOUT", "TransactionID", p.get("transactionid").getAsString());
    }

    private JsonObject confirm(JsonObject in) {
        String otp = text(in, "otp");
        JsonObject p = otp == null ? null : pendingByOtp(otp.trim(), text(in, "merchant_msisdn"));
        if (p == null) return obj("code", "1004", "error", "INVALID_OTP");
        pending.remove(p);
        String msisdn = p.get("msisdn").getAsString();
        int amount = p.get("amount").getAsInt();
        if (balances.get(msisdn) < amount) return obj("error", "NOT_ENOUGH_FUND", "code", "1003");
        balances.put(msisdn, balances.get(msisdn) - amount);
        JsonObject r = new JsonObject();
        r.addProperty("amount", amount);
        r.addProperty("fees", "0");
        r.addProperty("Operation", "CASHOUT");
        r.addProperty("transactionid", p.get("transactionid").getAsString());
        r.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        return r;
    }

    private JsonObject pendingByOtp(String otp, String merchant) {
        for (JsonObject p : pending) {
            if (p.get("otp").getAsString().equals(otp)
                    && (merchant == null || merchant.equals(text(p, "merchant_msisdn")))) return p;
        }
        return null;
    }

    private JsonObject balance(JsonObject in) {
        String msisdn = text(in, "msisdn");
        JsonObject r = new JsonObject();
        if (msisdn == null || !balances.containsKey(msisdn.trim())) {
            r.addProperty("code", 1002);
            r.addProperty("error", "CUSTOMER_NOT_FOUND");
        } else if (!pins.get(msisdn.trim()).equals(text(in, "pin"))) {
            r.addProperty("code", 1005);
            r.addProperty("error", "INVALID_PIN");
        } else {
            r.addProperty("solde", balances.get(msisdn.trim()));
            r.addProperty("Operation", "BALANCE");
        }
        return r;
    }

    /** A positive whole amount ("12500"), or null. */
    private static Integer amount(String s) {
        try {
            int a = Integer.parseInt(s == null ? "" : s.trim());
            return a > 0 ? a : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    private String issue(Set<String> tokens) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.add(t);
        return t;
    }

    private static boolean authorized(HttpExchange ex, Set<String> tokens) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") && tokens.contains(h.substring(7).trim());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = new JsonParser().parse(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? null : e.getAsInt();
        } catch (RuntimeException x) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private static JsonObject envelope(boolean hasError, String code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("hasError", hasError);
        r.add("status", obj("code", code, "message", message));
        return r;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    private void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }
}
