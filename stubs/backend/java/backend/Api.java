// Stand-in for the app's server, for tests and the start command: the route table (path -> handler)
// of every endpoint in shared/docs/server.md, each answer computed from Backend's store, and the
// shared JSON shapes (account, profile, post, page summary, comment, notification) built once each.
package backend;

import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

class Api {

    interface H {
        Object run(JSONObject p, JSONObject me) throws Exception;
    }

    static final String A = "/data/actu/api/";
    static final String[] PROFILE = {"nom", "ipost", "profil", "cover", "repere", "certifier", "isapp", "type", "sous_type", "ctype",
            "commentaire", "email", "tel", "facebook", "whatsapp", "web", "extension", "licence", "post_visible", "auth_follow", "auth_search",
            "auth_tag", "auth_confirm_mail", "auth_zone_connexion", "recup_email", "recup_tel", "lang", "lang_code", "pays", "pays_code",
            "pays_location", "prefecture", "ville", "zone", "zone_lat", "zone_long", "location_lat", "location_long", "competence", "cv",
            "diplome", "domaine", "etude", "pp", "xnom", "code_naf", "creation", "juridique", "secteur", "siret", "time_in", "time_out",
            "isboutique", "categorie", "ptype"};
    static final String[] POST = {"key", "id", "type", "timestamp", "title", "commentaire", "url", "cover", "img", "file", "file_type",
            "size", "width", "height", "color", "subtitle", "content", "base", "link_data", "poster", "duration", "sizeof", "action",
            "ismusic", "objet", "prix", "devise", "tel", "expire_date", "email", "competence", "diplome", "etude", "temps", "event_date",
            "event_heure", "event_tel", "event_url", "event_zone", "event_lieu_lat", "event_lieu_long", "btn_text", "btn_visible", "nbr",
            "share_type", "share_ipost", "share_date", "set_comment", "set_satut", "set_share", "set_zone"};
    static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[] t = {"img", "img", "text", "txt", "vid", "vid", "link", "link", "doc", "doc", "ec", "ec", "emploie", "emploie",
                "carousel.simple", "carousel_1", "event.simple", "event_1"};
        for (int i = 0; i < t.length; i += 2) TYPES.put(t[i], t[i + 1]);
    }

    final Backend b;
    final Map<String, H> routes = new HashMap<>();
    int seq = 1000;

    Api(Backend b) {
        this.b = b;
        auth();
        social();
        publish();
        pages();
        settings();
        services();
    }

    void on(String path, H h) {
        routes.put(path.startsWith("/") ? path : A + path, h);
    }

    MockResponse answer(String path, JSONObject p) throws Exception {
        if (path.startsWith("/media/")) {
            byte[] f = b.file(path);
            if (f == null) return new MockResponse().setResponseCode(404);
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            String type = ext.equals("pdf") ? "application/pdf" : ext.equals("mp4") ? "video/mp4" : ext.matches("mp3|m4a|aac|3gp|ogg")
                    ? "audio/" + ext : ext.equals("png") ? "image/png" : "image/jpeg";
            return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(f));
        }
        if (path.equals("/generate_204")) return new MockResponse().setResponseCode(204);
        if (path.equals("/")) {
            String country = System.getProperty("backend.country", "France");
            return json(new JSONObject().put("success", true).put("country", country)
                    .put("country_code", System.getProperty("backend.country_code", country.equals("France") ? "FR" : country.substring(0, 2).toUpperCase()))
                    .put("city", System.getProperty("backend.city", "Paris")).put("ip", "127.0.0.1"));
        }
        H h = routes.get(path);
        if (h == null) return new MockResponse().setResponseCode(404).setBody("no route " + path);
        JSONObject me = me(p);
        if (path.startsWith(A) && me == null && !path.endsWith("get_url_content.php")) return new MockResponse().setResponseCode(401).setBody("session");
        b.now = System.currentTimeMillis() / 1000;
        Object r = h.run(p, me);
        if (r instanceof MockResponse) return (MockResponse) r;
        if (r instanceof JSONObject || r instanceof JSONArray) return json(r);
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(r == null ? "" : String.valueOf(r));
    }

    static MockResponse json(Object o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }

    // ---------------------------------------------------------------- store helpers

    /** The account named by the session fields: serie+timbre of an account, else a login session key. */
    JSONObject me(JSONObject p) {
        for (JSONObject a : list("accounts")) {
            if (!p.optString("serie").isEmpty() && a.optString("serie").equals(p.optString("serie")) && a.optString("timbre").equals(p.optString("timbre"))) return a;
        }
        String ip = b.sessions.get(p.optString("key"));
        return ip == null || ip.isEmpty() ? null : acct(ip);
    }

    JSONObject acct(String ipost) {
        JSONObject a = b.find("accounts", "ipost", ipost);
        return a != null ? a : b.find("accounts", "repere", ipost);
    }

    List<JSONObject> list(String c) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = b.all(c);
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    void remove(String c, String field, String value) {
        JSONArray a = b.all(c);
        for (int i = a.length() - 1; i >= 0; i--) if (a.optJSONObject(i).optString(field).equals(value)) a.remove(i);
    }

    JSONObject pair(String c, String f1, String v1, String f2, String v2) {
        for (JSONObject o : list(c)) if (o.optString(f1).equals(v1) && o.optString(f2).equals(v2)) return o;
        return null;
    }

    int count(String c, String field, String value) {
        int n = 0;
        for (JSONObject o : list(c)) if (o.optString(field).equals(value)) n++;
        return n;
    }

    boolean follows(String from, String to) {
        return pair("follows", "from", from, "to", to) != null;
    }

    /** Newest first; of equal times, the one stored last first. */
    static List<JSONObject> newest(List<JSONObject> l, String field) {
        Collections.reverse(l);
        Collections.sort(l, (x, y) -> Long.compare(y.optLong(field), x.optLong(field)));
        return l;
    }

    /** The slice [cursor, cursor+size) of l; an empty array ends the client's paging. */
    static JSONArray page(List<?> l, JSONObject p, int size) {
        JSONArray out = new JSONArray();
        int from = Math.max(0, p.optInt("cursor"));
        for (int i = from; i < Math.min(l.size(), from + size); i++) out.put(l.get(i));
        return out;
    }

    static boolean has(JSONObject o, String q, String... fields) {
        for (String f : fields) if (o.optString(f).toLowerCase().contains(q.toLowerCase())) return true;
        return false;
    }

    static JSONObject obj(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    String key(String prefix) {
        return prefix + (++seq) + UUID.randomUUID().toString().substring(0, 6);
    }

    /** Keeps a base64 upload and gives the relative path it is served at ("" when there is none). */
    String save(String base64, String name) {
        if (base64 == null || base64.isEmpty() || base64.equals("null")) return "";
        try {
            String b64 = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
            String path = "media/" + key("f") + "_" + (name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
            b.media.put(path, Base64.getMimeDecoder().decode(b64));
            return path;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    JSONObject session(String ipost) throws Exception {
        String k = UUID.randomUUID().toString();
        b.sessions.put(k, ipost);
        return new JSONObject().put("session_key", k).put("session_time", String.valueOf(b.now));
    }

    // ---------------------------------------------------------------- shapes

    /** The account object Login/DatabaseManager.updateconfig store. */
    static JSONObject account(JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        for (String f : new String[]{"ipost", "profil", "serie", "timbre", "email", "pays", "nom", "directive", "cover", "repere"}) o.put(f, a.optString(f));
        return o;
    }

    /** Profile/config object of get_page_data.php and getipostdata.php. */
    JSONObject profile(JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        for (String f : PROFILE) o.put(f, a.optString(f));
        if (o.getString("certifier").isEmpty()) o.put("certifier", "0");
        if (o.getString("isapp").isEmpty()) o.put("isapp", "0");
        for (String f : new String[]{"zone_lat", "zone_long", "location_lat", "location_long"}) if (o.getString(f).isEmpty()) o.put(f, "0"); // Zone: "0" = no position
        String ip = a.getString("ipost");
        o.put("insuivre", String.valueOf(count("follows", "to", ip))).put("outsuivre", String.valueOf(count("follows", "from", ip)));
        int likes = 0;
        for (JSONObject p : list("posts")) if (p.optString("x_ipost").equals(ip) && p.optString("type").equals("vid")) likes += count("likes", "key", p.optString("key"));
        return o.put("watch_like", String.valueOf(likes)).put("key", ip);
    }

    /** Page summary (explore, search, tags, shops, contacts); isboutique only for shops, as the lists open page_ec when it is present. */
    JSONObject summary(JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        for (String f : new String[]{"ipost", "nom", "profil", "cover", "repere", "pays", "ville", "isapp", "type", "ctype", "categorie"}) o.put(f, a.optString(f));
        return o.put("certifier", a.optString("certifier", "0")).put("insuivre", String.valueOf(count("follows", "to", a.getString("ipost"))))
                .putOpt("isboutique", a.opt("isboutique")).put("pays_location", a.optString("pays")).put("id", a.getString("ipost"));
    }

    /** Post object as Adp_panel_actu and the view holders read it. */
    JSONObject post(JSONObject s, JSONObject me) throws Exception {
        JSONObject o = new JSONObject();
        for (String f : POST) {
            Object v = s.opt(f);
            o.put(f, v == null ? "" : String.valueOf(v));
        }
        if (o.getString("id").isEmpty()) o.put("id", s.getString("key"));
        if (s.opt("content") instanceof JSONArray) {
            JSONArray c = new JSONArray(s.getJSONArray("content").toString());
            for (int i = 0; i < c.length(); i++) {
                Object cv = c.getJSONObject(i).opt("cover");
                if (cv instanceof JSONObject) c.getJSONObject(i).put("cover", cv.toString());
                c.getJSONObject(i).put("base", url(c.getJSONObject(i).optString("base")));
            }
            o.put("content", c.toString());
        }
        for (String f : new String[]{"share_type", "set_comment", "set_share", "set_satut", "set_zone", "btn_visible", "nbr", "devise", "etude", "temps"}) {
            if (o.getString(f).isEmpty()) o.put(f, "0");
        }
        String k = s.getString("key"), mine = me == null ? "" : me.getString("ipost");
        JSONObject owner = acct(s.optString("x_ipost"));
        o.put("x_ipost", s.optString("x_ipost")).put("x_name", owner == null ? "" : owner.optString("nom"))
                .put("x_profil", owner == null ? "" : owner.optString("profil")).put("certifier", owner == null ? "0" : owner.optString("certifier", "0"))
                .put("pays", owner == null ? "" : owner.optString("pays")).put("pays_location", owner == null ? "" : owner.optString("pays"))
                .put("ville", owner == null ? "" : owner.optString("ville")).put("like", String.valueOf(count("likes", "key", k)))
                .put("like_in", String.valueOf(pair("likes", "ipost", mine, "key", k) != null))
                .put("incomment", String.valueOf(count("comments", "post", k))).put("inshare", String.valueOf(count("posts", "orig", k)))
                .put("inevent", String.valueOf(count("interacts", "key", k))).put("btn_in", pair("interacts", "ipost", mine, "key", k) != null)
                .put("vue", String.valueOf(count("views", "key", k))).put("isparent", String.valueOf(s.optString("x_ipost").equals(mine) && !o.getString("share_type").equals("1")))
                .put("isfollow", follows(mine, s.optString("x_ipost"))).put("sizeof", o.getString("sizeof").isEmpty() ? o.getString("size") : o.getString("sizeof"));
        JSONObject sh = acct(s.optString("share_ipost"));
        o.put("share_nom", sh == null ? "" : sh.optString("nom")).put("share_profil", sh == null ? "" : sh.optString("profil"))
                .put("share_certifier", sh == null ? "0" : sh.optString("certifier", "0"));
        for (String f : new String[]{"img", "cover", "poster", "file", "x_profil", "share_profil"}) o.put(f, url(o.getString(f)));
        // The link holder (adp/generate/StructLink) labels and opens the post's link from "link".
        if (o.getString("type").equals("link")) o.put("link", o.getString("url"));
        // A post without a url of its own has none: getPostOPtion then shares the app's link to it.
        if (o.getString("url").isEmpty()) o.remove("url");
        return o;
    }

    /** Media as the feed's image loaders take it (ImageGen, BitmapGen use it as given): a full URL. */
    static String url(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : "https://media.example/" + path;
    }

    JSONArray posts(List<JSONObject> l, JSONObject p, int size, JSONObject me) throws Exception {
        JSONArray raw = page(l, p, size), out = new JSONArray();
        for (int i = 0; i < raw.length(); i++) out.put(post(raw.getJSONObject(i), me));
        return out;
    }

    /** Posts visible to me (setting ext: 0 public, 1 followers, 2 owner only), newest first, filtered by type ("" = any). */
    List<JSONObject> visible(JSONObject me, String type) {
        List<JSONObject> l = new ArrayList<>();
        String mine = me == null ? "" : me.optString("ipost");
        for (JSONObject p : list("posts")) {
            String ext = p.optString("set_satut", "0"), owner = p.optString("x_ipost");
            boolean ok = owner.equals(mine) || ext.equals("0") || ext.isEmpty() || (ext.equals("1") && follows(mine, owner));
            if (ok && (type.isEmpty() || p.optString("type").equals(type))) l.add(p);
        }
        return newest(l, "timestamp");
    }

    JSONObject comment(JSONObject c, JSONObject me) throws Exception {
        JSONObject a = acct(c.getString("ipost"));
        JSONObject o = new JSONObject().put("key", c.getString("key")).put("ipost", c.getString("ipost"))
                .put("nom", a == null ? "" : a.optString("nom")).put("profil", a == null ? "" : url(a.optString("profil")))
                .put("certifier", a == null ? "0" : a.optString("certifier", "0")).put("date", c.optString("date"))
                .put("type", c.optString("type", "0")).put("value", c.optString("value")).put("duration", c.optString("duration"))
                .put("post", c.optString("post")).put("tag", String.valueOf(c.opt("tag") == null ? "[]" : c.opt("tag")))
                .put("isparent", me != null && c.getString("ipost").equals(me.getString("ipost")))
                .put("reponse", String.valueOf(count("comments", "reponse_to", c.getString("key"))));
        if (!c.optString("reponse_to").isEmpty()) o.put("isreponse", c.getString("reponse_to"));
        return o;
    }

    JSONObject notification(JSONObject n) throws Exception {
        JSONObject o = new JSONObject();
        for (String f : new String[]{"id", "type", "action", "key", "post", "emet", "comment", "value", "cover", "icon", "date"}) o.put(f, n.optString(f));
        return o;
    }

    JSONArray unread(String ipost) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject n : newest(list("notifications"), "date")) {
            if (n.optString("to").equals(ipost) && !n.optString("read").equals("1")) out.put(notification(n));
        }
        return out;
    }

    /** Stores a notification for 'to' (never for the author himself) and pushes the badge. */
    void notify(String to, JSONObject me, String type, String postKey, String commentKey, String text) throws Exception {
        if (to.isEmpty() || to.equals(me.getString("ipost")) || acct(to) == null) return;
        JSONObject post = b.find("posts", "key", postKey);
        String cover = post == null ? "" : post.optString("cover", post.optString("img"));
        JSONObject n = new JSONObject().put("id", key("n")).put("to", to).put("type", type).put("key", postKey).put("post", postKey)
                .put("emet", me.getString("ipost")).put("comment", commentKey).put("value", me.optString("nom") + " " + text)
                .put("cover", cover).put("icon", me.optString("profil")).put("date", b.now).put("read", "0")
                .put("action", type.startsWith("comment") ? new JSONObject().put("key", postKey).put("comment", commentKey)
                        .put("emet", me.getString("ipost")).put("cover", cover).toString() : "");
        b.all("notifications").put(n);
        b.push(to);
    }

    // ---------------------------------------------------------------- routes

    void auth() {
        on("/api/getconnect_email.php", (p, me) -> {
            JSONObject a = byEmail(p.optString("email"));
            if (a == null) return new JSONObject().put("return", "none");
            JSONObject s = session("");
            b.sessions.put(s.getString("session_key"), "?" + a.getString("ipost"));
            return s.put("return", "connect");
        });
        on("/api/connect_to_pass.php", (p, me) -> {
            JSONObject a = byEmail(p.optString("email"));
            String pending = b.sessions.get(p.optString("key"));
            if (a == null || pending == null || !a.optString("pass").equals(p.optString("pass"))) return new JSONObject().put("return", "error");
            if (a.optString("auth_confirm_mail").equals("1")) {
                b.sessions.put(p.optString("key"), "#" + a.getString("ipost"));
                return new JSONObject().put("return", "email_connect");
            }
            b.sessions.put(p.optString("key"), a.getString("ipost"));
            return new JSONObject().put("return", "connect").put("account_data", account(a).toString());
        });
        on("/api/confirm_email_to_pass.php", (p, me) -> {
            String pending = b.sessions.get(p.optString("key"));
            if (pending == null || !pending.startsWith("#")) return new JSONObject().put("return", "time_out");
            JSONObject a = acct(pending.substring(1));
            if (!a.optString("code").equals(p.optString("email").trim())) return new JSONObject().put("return", "code_error");
            b.sessions.put(p.optString("key"), a.getString("ipost"));
            return new JSONObject().put("return", "connect").put("account_data", account(a).toString());
        });
        on("/api/getprofil.php", (p, me) -> {
            JSONArray out = new JSONArray();
            String ip = p.optString("ip").trim();
            for (JSONObject a : list("accounts")) {
                if (ip.isEmpty() || !(a.optString("ipost").equalsIgnoreCase(ip) || a.optString("email").equalsIgnoreCase(ip) || a.optString("repere").equalsIgnoreCase(ip))) continue;
                JSONObject o = new JSONObject().put("profil", a.optString("profil")).put("nom", a.optString("nom")).put("ipost", a.getString("ipost"))
                        .put("certifier", a.optString("certifier", "0")).put("connector", mask(a.optString("email")));
                if (!a.optString("recup_email").isEmpty()) o.put("recup_email", mask(a.optString("recup_email")));
                out.put(o);
            }
            return out;
        });
        on("/api/getopencode.php", (p, me) -> {
            JSONObject a = acct(p.optString("ipost"));
            String to = a == null ? "" : a.optString(p.optString("type").equals("1") ? "recup_email" : "email");
            if (to.isEmpty()) return new JSONObject().put("return", "expired");
            a.put("code_open", "1");
            return new JSONObject().put("return", "true");
        });
        on("/api/setopencode.php", (p, me) -> {
            JSONObject a = acct(p.optString("ipost"));
            boolean ok = a != null && a.optString("code_open").equals("1") && a.optString("code").equals(p.optString("code").trim());
            return new JSONObject().put("return", ok ? "true" : "pass");
        });
        on("/api/setopencodeaccount.php", (p, me) -> {
            JSONObject a = acct(p.optString("ipost"));
            if (a == null || !a.optString("code_open").equals("1") || !a.optString("code").equals(p.optString("code").trim())) {
                return new JSONObject().put("return", "none");
            }
            a.put("pass", p.optString("pass")).remove("code_open");
            JSONObject o = account(a).put("return", "true");
            JSONObject s = session(a.getString("ipost"));
            return o.put("session_key", s.get("session_key")).put("session_time", s.get("session_time"));
        });
        // Old login: the browser opens connect_url (the sign-in page, answered by connect.php with
        // email and pass), then the app asks getipinfo.php with the same session.
        on("/gim/log/getconnectid.php", (p, me) -> {
            JSONObject s = session("");
            return s.put("connect_url", "https://api.app.example/gim/log/connect.php?session_key=" + s.getString("session_key"));
        });
        on("/gim/log/connect.php", (p, me) -> {
            JSONObject a = byEmail(p.optString("email"));
            if (a == null || !b.sessions.containsKey(p.optString("session_key")) || !a.optString("pass").equals(p.optString("pass"))) return "error";
            b.sessions.put(p.optString("session_key"), a.getString("ipost"));
            return "connect";
        });
        on("/gim/log/getipinfo.php", (p, me) -> {
            String ip = b.sessions.get(p.optString("serie"));
            JSONObject a = ip == null || ip.isEmpty() ? null : acct(ip);
            return a == null ? new JSONObject().put("return", "none") : account(a);
        });
    }

    JSONObject byEmail(String email) {
        for (JSONObject a : list("accounts")) if (!email.trim().isEmpty() && a.optString("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    static String mask(String email) {
        int at = email.indexOf('@');
        return at < 2 ? email : email.charAt(0) + "***" + email.substring(at - 1);
    }

    void social() {
        on("config/get_page_data.php", (p, me) -> profile(me));
        on("set/set_firebase.php", (p, me) -> {
            me.put("token", p.optString("token"));
            return "";
        });
        on("set/ip_location.php", (p, me) -> {
            me.put("ip_country", p.optString("country"));
            return "";
        });
        on("set/setLocation.php", (p, me) -> {
            me.put("location_lat", p.optString("lat")).put("location_long", p.optString("long"));
            if (!p.optString("ville").isEmpty()) me.put("ville", p.optString("ville"));
            return "";
        });
        on("get/getnotifcount.php", (p, me) -> String.valueOf(unread(me.getString("ipost")).length()));
        on("get/getnotification.php", (p, me) -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject n : newest(list("notifications"), "date")) if (n.optString("to").equals(me.getString("ipost"))) mine.add(n);
            JSONArray raw = page(mine, p, 20), out = new JSONArray();
            for (int i = 0; i < raw.length(); i++) out.put(notification(raw.getJSONObject(i).put("read", "1")));
            return out;
        });
        on("getstruct.php", (p, me) -> posts(visible(me, ""), p, 20, me));
        on("getkeypost.php", (p, me) -> {
            for (JSONObject o : visible(me, "")) if (o.getString("key").equals(p.optString("ckey"))) return new JSONArray().put(post(o, me));
            return new JSONArray();
        });
        on("getwatchactu.php", (p, me) -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : visible(me, "vid")) if (!p.optString("type").equals("follow") || follows(me.getString("ipost"), o.optString("x_ipost"))) l.add(o);
            return posts(l, p, 10, me);
        });
        on("set/setwatchview.php", (p, me) -> {
            if (pair("views", "ipost", me.getString("ipost"), "key", p.optString("ckey")) == null) {
                b.all("views").put(new JSONObject().put("ipost", me.getString("ipost")).put("key", p.optString("ckey")));
            }
            return "";
        });
        on("set/setlike.php", (p, me) -> {
            String k = p.optString("ckey");
            JSONObject like = pair("likes", "ipost", me.getString("ipost"), "key", k);
            JSONObject post = b.find("posts", "key", k);
            if (like != null) {
                JSONArray a = b.all("likes");
                for (int i = a.length() - 1; i >= 0; i--) if (a.getJSONObject(i) == like) a.remove(i);
            } else {
                b.all("likes").put(new JSONObject().put("ipost", me.getString("ipost")).put("key", k));
                if (post != null) notify(post.optString("x_ipost"), me, "txt", k, "", "aime votre publication");
            }
            return "";
        });
        on("set/reposte_post.php", (p, me) -> {
            JSONObject orig = b.find("posts", "key", p.optString("ckey"));
            if (orig == null || orig.optString("set_share").equals("1")) return new MockResponse().setResponseCode(403);
            // As adp/generate/GivData reads a repost: share_* the original author, timestamp the original's time, share_date the repost's.
            JSONObject r = new JSONObject(orig.toString()).put("key", key("p")).put("id", String.valueOf(++seq)).put("x_ipost", me.getString("ipost"))
                    .put("share_type", "1").put("share_ipost", orig.optString("x_ipost")).put("share_date", b.now).put("orig", orig.getString("key"));
            b.all("posts").put(r);
            return "true";
        });
        on("set/delete_post.php", (p, me) -> {
            JSONObject post = b.find("posts", "key", p.optString("ckey"));
            if (post == null || !post.optString("x_ipost").equals(me.getString("ipost"))) return new MockResponse().setResponseCode(403);
            remove("posts", "key", post.getString("key"));
            remove("comments", "post", post.getString("key"));
            return "true";
        });
        on("set/setfollow.php", (p, me) -> {
            String to = p.optString("ip_w"), mine = me.getString("ipost");
            if (acct(to) == null || to.equals(mine)) return new MockResponse().setResponseCode(404);
            JSONArray a = b.all("follows");
            for (int i = a.length() - 1; i >= 0; i--) if (a.getJSONObject(i).optString("from").equals(mine) && a.getJSONObject(i).optString("to").equals(to)) a.remove(i);
            if (p.optString("ip_sel").equals("0")) {
                a.put(new JSONObject().put("from", mine).put("to", to));
                JSONObject n = new JSONObject().put("id", key("n")).put("to", to).put("type", "connect_txt").put("key", mine).put("post", "")
                        .put("emet", mine).put("comment", "").put("value", me.optString("nom") + " vous suit").put("cover", "")
                        .put("icon", me.optString("profil")).put("date", b.now).put("read", "0").put("action", "");
                b.all("notifications").put(n);
                b.push(to);
            }
            return "";
        });
        on("get/getcomment.php", (p, me) -> comments(p.optString("ckey"), "post", p, 20, me, true));
        on("get/getcommentans.php", (p, me) -> comments(p.optString("ckey"), "reponse_to", p, 10, me, false));
        on("set/set_cmt.php", (p, me) -> addComment(p, me, "0", p.optString("cmt"), ""));
        on("set/set_audio_cmt.php", (p, me) -> addComment(p, me, "1", save(p.optString("file"), p.optString("file_name", "audio.m4a")), p.optString("time")));
        on("set/del_cmt.php", (p, me) -> {
            JSONObject c = b.find("comments", "key", p.optString("ckey"));
            JSONObject post = c == null ? null : b.find("posts", "key", c.optString("post"));
            boolean mine = c != null && (c.optString("ipost").equals(me.getString("ipost")) || (post != null && post.optString("x_ipost").equals(me.getString("ipost"))));
            if (!mine) return new MockResponse().setResponseCode(403);
            remove("comments", "reponse_to", c.getString("key"));
            remove("comments", "key", c.getString("key"));
            return "true";
        });
        on("moteur/get_tag_page.php", (p, me) -> {
            String q = p.optString("url").replace("@", "").trim();
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject a : list("accounts")) if (has(a, q, "nom", "ipost")) l.add(summary(a));
            return page(l, new JSONObject(), 10);
        });
        on("moteur/get_url_content.php", (p, me) -> {
            String url = p.optString("url").trim(), host = "";
            try {
                host = new URI(url.contains("://") ? url : "https://" + url).getHost();
            } catch (Exception ignored) {
            }
            if (host == null || host.isEmpty()) return new JSONObject().put("title", "").put("title_r", "").put("meta", "{}");
            JSONObject meta = new JSONObject().put("description", url).put("og:image", "").put("twitter:title", host)
                    .put("twitter:description", url).put("twitter:image", "").put("msapplication-TileImage", "");
            return new JSONObject().put("title", host).put("title_r", host).put("meta", meta.toString());
        });
        on("set/set_event_interact.php", (p, me) -> {
            JSONObject i = pair("interacts", "ipost", me.getString("ipost"), "key", p.optString("ckey"));
            if (p.optString("type").equals("add") && i == null) {
                b.all("interacts").put(new JSONObject().put("ipost", me.getString("ipost")).put("key", p.optString("ckey")));
            }
            if (p.optString("type").equals("remove") && i != null) {
                JSONArray a = b.all("interacts");
                for (int n = a.length() - 1; n >= 0; n--) if (a.getJSONObject(n) == i) a.remove(n);
            }
            return "";
        });
        on("getstatut.php", (p, me) -> {
            JSONArray out = new JSONArray();
            for (JSONObject a : statutAccounts(me)) {
                List<JSONObject> s = statuts(a.getString("ipost"));
                JSONObject last = s.get(0);
                out.put(new JSONObject().put("ipost", a.getString("ipost")).put("nom", a.optString("nom")).put("profil", a.optString("profil"))
                        .put("certifier", a.optString("certifier", "0")).put("cover", last.optString("lien")).put("type", last.optString("type"))
                        .put("color", last.optString("color")).put("commentaire", last.optString("commentaire")).put("lien", last.optString("lien"))
                        .put("nbr", String.valueOf(s.size())));
            }
            return out;
        });
        on("get/getstatutdata.php", (p, me) -> {
            JSONObject out = new JSONObject();
            for (JSONObject a : statutAccounts(me)) {
                JSONObject items = new JSONObject();
                for (JSONObject s : statuts(a.getString("ipost"))) {
                    JSONObject o = new JSONObject();
                    for (String f : new String[]{"ckey", "ipost", "type", "color", "commentaire", "lien", "timestamp"}) o.put(f, s.optString(f));
                    items.put(s.getString("ckey"), o.put("key", s.getString("ckey")).put("parent", s.optString("ipost").equals(me.getString("ipost")))
                            .put("incomment", String.valueOf(count("comments", "post", s.getString("ckey"))))
                            .put("invue", String.valueOf(count("views", "key", s.getString("ckey")))));
                }
                out.put(a.getString("ipost"), items);
            }
            return out;
        });
        on("set/delete_statut.php", (p, me) -> {
            JSONObject s = b.find("statuts", "ckey", p.optString("ckey"));
            if (s == null || !s.optString("ipost").equals(me.getString("ipost"))) return new MockResponse().setResponseCode(403);
            remove("statuts", "ckey", s.getString("ckey"));
            return "true";
        });
        on("getcontact.php", (p, me) -> {
            boolean followers = p.optString("type").equals("follow");
            JSONArray out = new JSONArray();
            for (JSONObject f : list("follows")) {
                JSONObject a = f.optString(followers ? "to" : "from").equals(me.getString("ipost")) ? acct(f.optString(followers ? "from" : "to")) : null;
                if (a != null) out.put(summary(a));
            }
            return out;
        });
    }

    JSONArray comments(String k, String field, JSONObject p, int size, JSONObject me, boolean top) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : list("comments")) if (c.optString(field).equals(k) && (!top || c.optString("reponse_to").isEmpty())) l.add(c);
        newest(l, "date");
        if (!top) Collections.reverse(l);
        JSONArray raw = page(l, p, size), out = new JSONArray();
        for (int i = 0; i < raw.length(); i++) out.put(comment(raw.getJSONObject(i), me));
        return out;
    }

    Object addComment(JSONObject p, JSONObject me, String type, String value, String duration) throws Exception {
        String k = p.optString("ckey");
        JSONObject post = b.find("posts", "key", k);
        boolean statut = b.find("statuts", "ckey", k) != null;
        if ((post == null && !statut) || (post != null && post.optString("set_comment").equals("1"))) return new MockResponse().setResponseCode(403);
        boolean rep = p.optString("isrep").equals("1") || p.optString("isrep").equals("true");
        JSONArray tag = new JSONArray();
        try {
            tag = new JSONArray(p.optString("tag", "[]"));
        } catch (Exception ignored) {
        }
        JSONObject c = new JSONObject().put("key", key("c")).put("post", k).put("ipost", me.getString("ipost")).put("type", type)
                .put("value", value).put("duration", duration).put("date", b.now).put("tag", tag).put("reponse_to", rep ? p.optString("iskey") : "");
        b.all("comments").put(c);
        String owner = post != null ? post.optString("x_ipost") : b.find("statuts", "ckey", k).optString("ipost");
        notify(owner, me, "comment", k, c.getString("key"), "a commenté votre publication");
        if (rep && !p.optString("isipost").equals(owner)) notify(p.optString("isipost"), me, "comment_rep", k, c.getString("key"), "a répondu à votre commentaire");
        for (int i = 0; i < tag.length(); i++) {
            // getCommentData sends each mention as the page summary the user picked.
            String to = tag.optJSONObject(i) != null ? tag.getJSONObject(i).optString("ipost") : tag.optString(i);
            if (!to.equals(owner)) notify(to, me, "comment_mention", k, c.getString("key"), "vous a mentionné");
        }
        return comment(c, me);
    }

    List<JSONObject> statuts(String ipost) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : list("statuts")) if (s.optString("ipost").equals(ipost)) l.add(s);
        return newest(l, "timestamp");
    }

    /** Me first, then the accounts I follow, each only if it has statuts. */
    List<JSONObject> statutAccounts(JSONObject me) {
        List<JSONObject> l = new ArrayList<>();
        if (!statuts(me.optString("ipost")).isEmpty()) l.add(me);
        for (JSONObject f : list("follows")) {
            JSONObject a = f.optString("from").equals(me.optString("ipost")) ? acct(f.optString("to")) : null;
            if (a != null && !statuts(a.optString("ipost")).isEmpty()) l.add(a);
        }
        return l;
    }

    void publish() {
        for (Map.Entry<String, String> t : TYPES.entrySet()) {
            on("post/type." + t.getKey() + ".php", (p, me) -> {
                JSONObject o = new JSONObject().put("key", key("p")).put("id", String.valueOf(++seq)).put("x_ipost", me.getString("ipost")).put("timestamp", b.now);
                String type = t.getValue();
                if (type.equals("event_1") && p.optString("typo").equals("article")) type = "article_1";
                b.all("posts").put(fill(o.put("type", type), p));
                return "";
            });
        }
        on("post/up.event.simple.php", (p, me) -> update(p, me, true));
        on("post/up.post.php", (p, me) -> update(p, me, false));
        for (String kind : new String[]{"img", "vid", "text"}) {
            on("post/statut." + kind + ".php", (p, me) -> {
                String lien = save(p.optString("file"), p.optString("file_name", "statut"));
                JSONObject s = new JSONObject().put("ckey", key("s")).put("ipost", me.getString("ipost")).put("type", kind.equals("vid") ? "video" : kind)
                        .put("lien", lien).put("poster", save(p.optString("img_file"), p.optString("img_name", "poster.jpg")))
                        .put("color", p.optString("color")).put("commentaire", p.optString("cmt")).put("timestamp", b.now);
                b.all("statuts").put(s);
                return "";
            });
        }
        on("config/v1/get_text_back.php", (p, me) -> {
            JSONArray out = new JSONArray();
            for (int i = 0; i < b.all("backgrounds").length(); i++) {
                String s = b.all("backgrounds").getString(i);
                out.put(s.startsWith("http") ? s : "https://media.example/" + s);
            }
            return out;
        });
    }

    /** Copies an upload body into a stored post: files decoded and kept, settings split out. */
    JSONObject fill(JSONObject o, JSONObject p) throws Exception {
        for (String f : new String[]{"title", "url", "objet", "prix", "devise", "tel", "email", "competence", "diplome", "etude", "nbr"}) {
            if (p.has(f)) o.put(f, p.getString(f));
        }
        if (p.has("cmt")) o.put("commentaire", p.getString("cmt"));
        if (p.has("time")) o.put("temps", p.getString("time"));
        if (p.has("datex")) o.put("expire_date", p.getString("datex"));
        if (p.has("color")) o.put("color", p.getString("color"));
        if (p.has("action")) o.put("action", p.getString("action"));
        if (p.has("meta")) o.put("link_data", p.getString("meta"));
        for (String f : new String[]{"date", "heure", "tel", "url", "zone"}) if (p.has(f) && o.optString("type").matches("event_1|article_1")) o.put("event_" + f, p.getString(f));
        if (p.has("zone_lat")) o.put("event_lieu_lat", p.optString("zone_lat")).put("event_lieu_long", p.optString("zone_long"));
        if (p.has("action_btn_txt")) o.put("btn_text", p.getString("action_btn_txt")).put("btn_visible", p.optString("action_stat"));
        if (p.has("setting")) {
            JSONObject s = obj(p.optString("setting"));
            o.put("set_comment", s.optString("auth_comment", "0")).put("set_share", s.optString("auth_repost", "0"))
                    .put("set_satut", s.optString("ext", "0")).put("set_zone", s.optString("zone", "0"));
            if (s.has("color")) o.put("color", s.optString("color"));
        }
        String type = o.optString("type"), detail = p.optString("imagedetail", p.optString("details"));
        if (!detail.isEmpty()) o.put(type.equals("vid") ? "sizeof" : "size", detail);
        if (!detail.isEmpty() && type.equals("vid")) o.put("duration", obj(detail).optString("duration"));
        if (type.equals("vid") && p.has("type")) o.put("categorie", p.getString("type"));
        String file = save(p.optString("file"), p.optString("file_name", type));
        if (!file.isEmpty()) {
            o.put("file", file).put("file_type", type.matches("event_1|article_1") ? p.optString("type", "img") : type.equals("doc") ? "pdf" : type);
            if (!type.matches("vid|doc")) o.put("img", file).put("cover", file);
        }
        String poster = save(p.optString("img_file", p.optString("cover")), p.optString("img_name", "cover.jpg"));
        if (!poster.isEmpty()) o.put("poster", poster).put("img", poster).put("cover", poster);
        if (p.has("cars")) {
            JSONArray cars = new JSONArray(p.getString("cars")), content = new JSONArray();
            for (int i = 0; i < cars.length(); i++) {
                JSONObject c = cars.getJSONObject(i);
                String base = save(c.optString("base"), c.optString("name", "car.jpg"));
                content.put(new JSONObject().put("base", base).put("title", c.optString("title")).put("subtitle", c.optString("subtitle"))
                        .put("url", c.optString("url")).put("color", c.optString("color")).put("cover", c.optString("cover", "{}")));
            }
            o.put("content", content).put("nbr", String.valueOf(content.length()));
            if (o.optString("cover").isEmpty() && content.length() > 0) o.put("cover", content.getJSONObject(0).getString("base"));
        }
        return o;
    }

    Object update(JSONObject p, JSONObject me, boolean event) throws Exception {
        JSONObject o = b.find("posts", "key", p.optString("ckey"));
        if (o == null || !o.optString("x_ipost").equals(me.getString("ipost"))) return new MockResponse().setResponseCode(403);
        if (event) p.remove("type");
        p.remove("key");
        fill(o, p);
        return "";
    }

    void pages() {
        on("get/getipostdata.php", (p, me) -> {
            JSONObject a = acct(p.optString("ip"));
            return a == null ? new JSONObject() : profile(a);
        });
        on("getipoststruct.php", (p, me) -> {
            String t = p.optString("type"), type = t.equals("ecom") ? "ec" : t.equals("watch") ? "vid" : t.equals("doc") ? "doc" : "";
            return posts(owned(visible(me, type), p.optString("ip")), p, 10, me);
        });
        on("getipostwatch.php", (p, me) -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : owned(visible(me, "vid"), p.optString("ip"))) {
                String t = p.optString("type");
                if (t.equals("watch_zik") ? o.optString("ismusic").equals("1") : t.equals("watch_x") ? o.optString("share_type").equals("1") : true) l.add(o);
            }
            return posts(l, p, 12, me);
        });
        on("get/get_ec_shop.php", (p, me) -> posts(owned(visible(me, "ec"), p.optString("ip")), p, 20, me));
        on("getpage.php", (p, me) -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject a : list("accounts")) {
                String sel = p.optString("select");
                if (sel.matches("|Tout|All") || sel.equalsIgnoreCase(a.optString("categorie"))) l.add(summary(a));
            }
            return page(l, p, 10);
        });
        on("get/search.post.php", (p, me) -> {
            String type = new String[]{"", "vid", "ec", "emploie"}[Math.max(0, Math.min(3, p.optInt("type")))];
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : visible(me, type)) if (!p.optString("search").trim().isEmpty() && has(o, p.optString("search").trim(), "title", "commentaire", "objet")) l.add(o);
            return posts(l, p, 10, me);
        });
        on("get/search.page.php", (p, me) -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject a : list("accounts")) {
                if (!p.optString("search").trim().isEmpty() && has(a, p.optString("search").trim(), "nom", "ipost")
                        && (p.optInt("type") == 0 || a.optString("isboutique").equals("1"))) l.add(summary(a));
            }
            return page(l, p, 10);
        });
        on("get/search.ec.php", (p, me) -> {
            // compte 1 = certified sellers only; date 1 = last 7 days, 2 = last 30 days.
            long since = p.optInt("date") == 1 ? b.now - 7 * 86400 : p.optInt("date") == 2 ? b.now - 30 * 86400 : 0;
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : visible(me, "ec")) {
                JSONObject seller = acct(o.optString("x_ipost"));
                if (has(o, p.optString("search").trim(), "title", "commentaire", "objet") && o.optLong("timestamp") >= since
                        && (p.optInt("compte") != 1 || (seller != null && seller.optString("certifier").equals("1")))) l.add(o);
            }
            return posts(l, p, 40, me);
        });
        on("get/get_ec_data.php", (p, me) -> new JSONObject().put("categorie", b.all("ec_categories")).put("boutiques", shops(new JSONObject(), 100)));
        on("get/get_ec_produit.php", (p, me) -> posts(visible(me, "ec"), p, 20, me));
        on("get/get_ec_post.php", (p, me) -> posts(visible(me, "ec"), p, 20, me));
        on("get/get_ec_boutique.php", (p, me) -> shops(p, 10));
        on("get/getappaccount.php", (p, me) -> {
            JSONArray out = new JSONArray();
            for (JSONObject a : list("accounts")) {
                if (a != me && !a.optString("mere").equals(me.getString("ipost"))) continue;
                JSONObject s = session(a.getString("ipost"));
                out.put(account(a).put("isapp", a.optString("isapp", "0")).put("type", a.optString("type")).put("ptype", a.optString("ptype"))
                        .put("certifier", a.optString("certifier", "0")).put("session_key", s.get("session_key")).put("session_time", s.get("session_time")));
            }
            return out;
        });
        on("set/cree.app.php", (p, me) -> {
            if (p.optString("nom").trim().isEmpty()) return new MockResponse().setResponseCode(400);
            String ip = key("app");
            String mere = p.optString("mere").isEmpty() ? me.getString("ipost") : p.optString("mere");
            JSONObject mother = acct(mere);
            b.all("accounts").put(new JSONObject().put("ipost", ip).put("repere", ip).put("nom", p.optString("nom")).put("type", p.optString("type", "0"))
                    .put("sous_type", p.optString("type", "0")).put("ctype", p.optString("type", "0"))
                    .put("isapp", "1").put("ptype", p.optString("type").equals("0") ? "boutique" : "entreprise").put("isboutique", p.optString("type").equals("0") ? "1" : "0")
                    .put("mere", mother != null && mother.optString("mere").isEmpty() ? mere : me.getString("ipost")).put("serie", "S-" + ip).put("timbre", "T-" + ip)
                    .put("directive", "D-" + ip).put("profil", "").put("cover", "").put("email", "").put("pays", me.optString("pays")).put("certifier", "0"));
            return "";
        });
    }

    static List<JSONObject> owned(List<JSONObject> l, String ip) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : l) if (o.optString("x_ipost").equals(ip)) out.add(o);
        return out;
    }

    JSONArray shops(JSONObject p, int size) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : list("accounts")) if (a.optString("isboutique").equals("1")) l.add(summary(a));
        return page(l, p, size);
    }

    void settings() {
        String[][] maps = {
                {"param_eddit_compte.php", "cmt", "commentaire", "tel", "tel", "fb", "facebook", "web", "web", "email", "email", "wa", "whatsapp"},
                {"param_confident.php", "sh_ext", "extension", "sh_lic", "licence", "sh_post", "post_visible", "auth_sc", "auth_search", "auth_follow", "auth_follow", "auth_tag", "auth_tag"},
                {"param_eddit_zone.php", "pays", "pays", "pays_code", "pays_code", "langue", "lang", "langue_code", "lang_code", "ville", "ville", "prefet", "prefecture", "zone", "zone"},
                {"param_edit_recup.php", "r_email", "recup_email", "r_tel", "recup_tel"},
                {"set_entreprise_config.php", "time_in", "time_in", "time_out", "time_out", "code_naf", "code_naf", "siret", "siret", "juridique", "juridique", "secteur", "secteur", "creation", "creation"},
                {"set_profil_config.php", "nom", "xnom", "diplome", "diplome", "competence", "competence", "statut", "domaine", "etude", "etude"}};
        for (String[] m : maps) {
            on("set/" + m[0], (p, me) -> {
                for (int i = 1; i < m.length; i += 2) if (p.has(m[i])) me.put(m[i + 1], p.getString(m[i]));
                if (m[0].startsWith("set_profil")) {
                    String pp = url(save(p.optString("img"), "pp.jpg")), cv = url(save(p.optString("cv"), "cv.pdf"));
                    if (!pp.isEmpty()) me.put("pp", pp);
                    if (!cv.isEmpty()) me.put("cv", cv);
                }
                return "";
            });
        }
        on("set/param_secu_auth.php", (p, me) -> {
            if (p.has("confirm_mail")) me.put("auth_confirm_mail", p.getString("confirm_mail").equals("true") ? "1" : "0");
            if (p.has("confirm_zone")) me.put("auth_zone_connexion", p.getString("confirm_zone").equals("true") ? "1" : "0");
            return "";
        });
        on("get/verify_pass.php", (p, me) -> new JSONObject().put("response", String.valueOf(me.optString("pass").equals(p.optString("spass")))));
        on("set/set_new_pass.php", (p, me) -> {
            if (!me.optString("pass").equals(p.optString("spass")) || p.optString("npass").isEmpty()) return new JSONObject().put("key", "");
            me.put("pass", p.getString("npass")).put("directive", "D-" + UUID.randomUUID().toString().substring(0, 8));
            return new JSONObject().put("key", me.getString("directive"));
        });
        on("set/eddit_profil_image.php", (p, me) -> {
            String path = url(save(p.optString("file"), p.optString("file_name", "imgbase64.jpg")));
            if (path.isEmpty()) return new MockResponse().setResponseCode(400);
            me.put(p.optString("type").equals("cover") ? "cover" : "profil", path);
            return path;
        });
        on("set/delete_profil_image.php", (p, me) -> {
            String f = p.optString("type").equals("cover") ? "cover" : "profil";
            me.put(f, url("media/default.png"));
            return me.getString(f);
        });
    }

    void services() {
        on("config/v1/get_home_app.php", (p, me) -> b.all("homeapps"));
        on("getstructjob.php", (p, me) -> brief(visible(me, "emploie"), p, false));
        on("getstructdoc.php", (p, me) -> brief(visible(me, "doc"), p, true));
        on("getstructlocal.php", (p, me) -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : visible(me, "")) {
                JSONObject a = acct(o.optString("x_ipost"));
                if (a != null && a.optString("pays").equals(me.optString("pays"))) l.add(o);
            }
            return posts(l, p, 20, me);
        });
        on("get/get_servie_location.php", (p, me) -> {
            JSONArray out = new JSONArray();
            for (JSONObject o : list("places")) if (!o.optString("filter").isEmpty() && o.optString("filter").equals(p.optString("type"))) out.put(place(o));
            return new JSONObject().put("elements", out.toString());
        });
        on("get/get_servie_partner_location.php", (p, me) -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : list("places")) if (!o.optString("secteur").isEmpty() && o.optString("secteur").equals(p.optString("secteur"))) l.add(place(o));
            return page(l, p, 20);
        });
    }

    JSONArray brief(List<JSONObject> l, JSONObject p, boolean doc) throws Exception {
        JSONArray raw = page(l, p, 20), out = new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject o = raw.getJSONObject(i);
            JSONObject r = new JSONObject().put("key", o.getString("key")).put("id", o.optString("id", o.getString("key")))
                    .put("title", o.optString("title")).put("img", o.optString("img", o.optString("cover"))).put("commentaire", o.optString("commentaire"));
            out.put(doc ? r.put("file", "https://content.example/" + o.optString("file")) : r); // AdpAppDOc downloads it as it is
        }
        return out;
    }

    static JSONObject place(JSONObject o) throws Exception {
        JSONObject r = new JSONObject();
        for (String f : new String[]{"id", "lat", "lon", "name", "tel", "email", "whatsapp", "healthcare", "profil", "cover", "repere", "commentaire", "certifier"}) {
            r.put(f, o.optString(f));
        }
        return r.put("tags", String.valueOf(o.opt("tags") == null ? "{}" : o.opt("tags")))
                .put("catalogue", String.valueOf(o.opt("catalogue") == null ? "[]" : o.opt("catalogue")));
    }
}
