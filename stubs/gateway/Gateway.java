/*
 * Stand-in for the app's backend, "the gateway", which can't be had here. Written for this project
 * from the requests the app sends and the replies its decoders read (shared/gateway-protocol.md).
 * It keeps accounts, wallets, test results and delivered notifications in memory; its content
 * (courses, questions, videos, prices, help, countries) comes from gateway-data.xml beside it.
 * Nothing over HTTP adds funds: the payment page is a billing service, and here it only says that
 * payments are not available. Only a caller's own creditWallet() gives an account money.
 *
 * Run by itself:  java stubs/gateway/Gateway.java [data file] (serves http://127.0.0.1:8765/)
 * In-process:     Gateway g = new Gateway(); g.start(); ... g.stop();
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Gateway {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8765;
    public static final String DEFAULT_DATA = "stubs/gateway/gateway-data.xml";

    /** One registered user. */
    public static class Account {
        public String email, name, gender, dob, phone, country, state, password, token;
        public int wallet;
    }

    /** One finished MCQ test as update_mcq_test reports it. */
    public static class Result {
        public String user, course, stream, subject, topic;
        public int total, right;
    }

    private final Document data;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Result> results = new ArrayList<>();
    private final Set<String> notified = new HashSet<>();
    private final List<String> log = new ArrayList<>();
    private int released, minimum;
    private HttpServer server;
    private String root;

    public Gateway() throws Exception {
        this(new File(DEFAULT_DATA));
    }

    public Gateway(File dataFile) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        Element top = data.getDocumentElement();
        released = Integer.parseInt(top.getAttribute("released"));
        minimum = Integer.parseInt(top.getAttribute("minimum"));
    }

    public static void main(String[] args) throws Exception {
        Gateway gateway = new Gateway(new File(args.length > 0 ? args[0] : DEFAULT_DATA));
        gateway.start();
        System.out.println("Gateway stand-in serving " + gateway.root);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        root = "http://" + HOST + ":" + PORT + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** The newest app version, and the oldest one still allowed to run. */
    public synchronized void setVersions(int releasedVersion, int minimumVersion) {
        released = releasedVersion;
        minimum = minimumVersion;
    }

    /** Adds money to an account's wallet; no request can do this. */
    public synchronized void creditWallet(String email, int amount) {
        accounts.get(email).wallet += amount;
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    public synchronized List<Result> results() {
        return new ArrayList<>(results);
    }

    /** The access log: each request's method and raw URL, as they arrived. */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        // A form body (the app posts passwords this way) adds to the query's fields.
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!form.isEmpty()) {
            q.putAll(query(form));
        }
        String body;
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        synchronized (this) {
            log.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery());
            if (path.equals("/gateway") || path.equals("/newgateway")) {
                body = reply(q.getOrDefault("stype", ""), q);
                status = body == null ? 403 : 200;
            } else if (path.startsWith("/pages/")) {
                body = page(path.substring("/pages/".length()), q);
                type = "text/html; charset=UTF-8";
            } else {
                body = null;
                status = 404;
            }
        }
        if (body == null) {
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The XML reply to one gateway request, or null for a request whose token does not match. */
    private String reply(String stype, Map<String, String> q) {
        switch (stype) {
            case "get_app_info": return appInfo(q);
            case "validateLogin": return validateLogin(q);
            case "get_account_info": return accountInfo(q);
            case "list_country": return rows(children(data.getDocumentElement(), "country"), "country", "name", "ccode", "mcode");
            case "list_state": return rows(children(find(children(data.getDocumentElement(), "country"), "ccode", q.get("ccode")), "state"), "state", "name");
            case "register_account": return register(q);
            case "get_help_content": return help(q.get("topic"));
            case "get_course_list": return rows(children(catalogue("main"), "course"), "course", "id", "name");
            case "get_streams_list": return rows(streams("main", q.get("course")), "stream", "id", "name");
            case "get_subject_list": return rows(subjects("main", q.get("stream")), "subject", "id", "name");
            case "get_topic_list": return rows(topics("main", q, q.getOrDefault("qtype", "answer")), "topic", "id", "name");
            case "get_concept_topic_list": return rows(topics("main", q, "concept"), "topic", "id", "name");
            case "list_mcq": return listMcq(q);
            case "list_saq": return listSaq(q);
            case "list_concept_videos": return videos(q, "conceptvideo", "topics", "topic");
            case "list_answer_videos": return videos(q, "answervideo", "videos", "video");
            case "get_al_course_list": return rows(children(catalogue("al"), "course"), "course", "id", "name");
            case "get_al_streams_list": return rows(streams("al", q.get("course")), "stream", "id", "name");
            case "get_al_subject_list": return rows(subjects("al", q.get("stream")), "subject", "id", "name");
            case "get_al_topic_list": return rows(topics("al", q, null), "topic", "id", "name");
            case "list_audio_lessons": return rows(children(topic("al", q), "audiolesson"), "audiolesson", "id", "reader", "voice");
            case "get_audio_lesson_info": return lessonPages(q.get("id"));
            case "get_media_info": return media(q.get("video_id"));
            case "get_support_price": return "<ROOT><price" + attr("amount", String.valueOf(price(q.get("type")))) + "/></ROOT>";
            case "update_support_view": return purchase(q);
            case "update_mcq_test": return recordResult(q);
            case "get_notification": return notification(q);
            default: return "<ROOT/>";
        }
    }

    private String appInfo(Map<String, String> q) {
        int version = Integer.parseInt(q.getOrDefault("app_version", "0"));
        Element top = data.getDocumentElement();
        String[][] pages = {{"signupPage", "signup"}, {"resetPage", "reset"}, {"examPage", "exam"},
                {"referalPage", "referral"}, {"settingsPage", "settings"}, {"feedbackPage", "feedback"},
                {"aboutPage", "about"}, {"etuitionPage", "etuition"}, {"etuitionPageNew", "etuition-new"},
                {"paymentPage", "payment"}, {"reporterrorPage", "report-error"}, {"homeBannerUrl", "banner"}};
        StringBuilder sb = new StringBuilder("<ROOT><configuration");
        sb.append(attr("releasedVersion", String.valueOf(released)))
                .append(attr("updateAvailable", String.valueOf(version < released)))
                .append(attr("forceUpdate", String.valueOf(version < minimum)))
                .append(attr("updateMessage", top.getAttribute("updateMessage")))
                .append(attr("appUrl", top.getAttribute("appUrl")));
        for (String[] page : pages) {
            sb.append(attr(page[0], root + "pages/" + page[1]));
        }
        // No ad service here, so the ad ids stay empty.
        sb.append(attr("BannerAdId1", "")).append(attr("BannerAdId2", "")).append(attr("videoAdId", ""));
        return sb.append("/><message>").append(esc(version < released ? "Update available" : "Up to date"))
                .append("</message></ROOT>").toString();
    }

    private String validateLogin(Map<String, String> q) {
        Account a = accounts.get(q.get("userName"));
        if (a == null || !a.password.equals(q.get("password"))) {
            return "<ROOT><status status=\"rejected\" message=\"Wrong login id or password\" authToken=\"\"/></ROOT>";
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        return "<ROOT><status status=\"accepted\" message=\"Welcome\"" + attr("authToken", a.token) + "/></ROOT>";
    }

    /** The account the request's user_id and authToken name, or null when they don't match. */
    private Account signedIn(Map<String, String> q) {
        Account a = accounts.get(q.get("user_id"));
        return a != null && a.token != null && a.token.equals(q.get("authToken")) ? a : null;
    }

    private String accountInfo(Map<String, String> q) {
        Account a = signedIn(q);
        if (a == null) {
            return null;
        }
        // Every account pays per view from its wallet, so the app shows it the real prices.
        return "<ROOT><account" + attr("name", a.name) + attr("walletFund", String.valueOf(a.wallet))
                + attr("bonusFund", "0") + attr("premium", "true") + attr("medium", "ENGLISH") + "/></ROOT>";
    }

    private String register(Map<String, String> q) {
        String email = q.get("email"), phone = q.get("phone"), password = q.get("password");
        if (email == null || email.isEmpty() || phone == null || password == null || password.isEmpty()) {
            return status("failure", "5", "Incomplete request");
        }
        if (accounts.containsKey(email)) {
            return status("failure", "1", "Email already registered");
        }
        for (Account other : accounts.values()) {
            if (other.phone.equals(phone)) {
                return status("failure", "2", "Mobile number already registered");
            }
        }
        Account a = new Account();
        a.email = email;
        a.name = q.get("fullname");
        a.gender = q.get("gender");
        a.dob = q.get("dob");
        a.phone = phone;
        a.country = q.get("country");
        a.state = q.get("state");
        a.password = password;
        accounts.put(email, a);
        return status("success", "0", "Account created");
    }

    private static String status(String msg, String rcode, String rmsg) {
        return "<ROOT><status" + attr("msg", msg) + attr("rcode", rcode) + attr("rmsg", rmsg) + "/></ROOT>";
    }

    private String help(String topic) {
        Element h = find(children(data.getDocumentElement(), "help"), "topic", topic);
        return h == null ? "<ROOT/>" : "<help" + attr("topic_id", topic) + ">" + esc(h.getTextContent()) + "</help>";
    }

    private Element catalogue(String name) {
        return find(children(data.getDocumentElement(), "catalogue"), "name", name);
    }

    private List<Element> streams(String catalogue, String course) {
        return children(find(children(catalogue(catalogue), "course"), "name", course), "stream");
    }

    /** Subjects of every stream of that name (the request names no course). */
    private List<Element> subjects(String catalogue, String stream) {
        List<Element> out = new ArrayList<>();
        for (Element c : children(catalogue(catalogue), "course")) {
            out.addAll(children(find(children(c, "stream"), "name", stream), "subject"));
        }
        return out;
    }

    /** Topics of the subject asked for that are listed for this kind of content (null: all). */
    private List<Element> topics(String catalogue, Map<String, String> q, String kind) {
        List<Element> out = new ArrayList<>();
        for (Element t : children(find(subjects(catalogue, q.get("stream")), "id", q.get("subject_id")), "topic")) {
            if (kind == null || Arrays.asList(t.getAttribute("lists").split(" ")).contains(kind)) {
                out.add(t);
            }
        }
        return out;
    }

    /** The topic that the request's course, stream, subject and topic names lead to, or null. */
    private Element topic(String catalogue, Map<String, String> q) {
        Element stream = find(streams(catalogue, q.get("course")), "name", q.get("stream"));
        return find(children(find(children(stream, "subject"), "name", q.get("subject")), "topic"), "name", q.get("topic"));
    }

    private static int total(Map<String, String> q) {
        try {
            return Integer.parseInt(q.get("total"));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    private String listMcq(Map<String, String> q) {
        List<Element> mcqs = children(topic("main", q), "mcq");
        mcqs = mcqs.subList(0, Math.min(total(q), mcqs.size()));
        StringBuilder sb = new StringBuilder("<ROOT><questions" + attr("total", String.valueOf(mcqs.size())) + "/>");
        for (Element m : mcqs) {
            sb.append("<mcqitem><question").append(attr("answer", m.getAttribute("answer")))
                    .append(attr("time", m.getAttribute("time"))).append(attr("mark", m.getAttribute("mark")))
                    .append(attr("videoid", m.getAttribute("videoid")))
                    .append(attr("questionid", m.getAttribute("questionid"))).append(">")
                    .append(esc(children(m, "question").get(0).getTextContent())).append("</question>");
            for (Element o : children(m, "option")) {
                sb.append("<option>").append(esc(o.getTextContent())).append("</option>");
            }
            sb.append("</mcqitem>");
        }
        return sb.append("</ROOT>").toString();
    }

    private String listSaq(Map<String, String> q) {
        boolean videoOnly = "true".equals(q.get("showvideoonly"));
        List<Element> saqs = new ArrayList<>();
        for (Element s : children(topic("main", q), "saq")) {
            if (saqs.size() < total(q) && (!videoOnly || !s.getAttribute("videoid").equals("0"))) {
                saqs.add(s);
            }
        }
        StringBuilder sb = new StringBuilder("<ROOT><questions" + attr("total", String.valueOf(saqs.size())) + "/>");
        for (Element s : saqs) {
            sb.append("<saqitem><question").append(attr("videoid", s.getAttribute("videoid"))).append(">")
                    .append(esc(s.getTextContent())).append("</question></saqitem>");
        }
        return sb.append("</ROOT>").toString();
    }

    private String videos(Map<String, String> q, String kind, String head, String row) {
        List<Element> list = children(topic("main", q), kind);
        list = list.subList(0, Math.min(total(q), list.size()));
        return "<ROOT><" + head + attr("total", String.valueOf(list.size())) + "/>"
                + rows(list, row, "title", "videoid").replace("<ROOT>", "");
    }

    private String lessonPages(String id) {
        for (Element lesson : elements(data.getDocumentElement(), "audiolesson")) {
            if (lesson.getAttribute("id").equals(id)) {
                StringBuilder sb = new StringBuilder("<ROOT>");
                for (Element p : children(lesson, "page")) {
                    sb.append("<page").append(attr("no", p.getAttribute("no")))
                            .append(attr("pageURL", root + p.getAttribute("pageURL")))
                            .append(attr("mediaURL", root + p.getAttribute("mediaURL"))).append("/>");
                }
                return sb.append("</ROOT>").toString();
            }
        }
        return "<ROOT/>";
    }

    private String media(String videoId) {
        Element m = find(children(data.getDocumentElement(), "media"), "videoid", videoId);
        return m == null ? "<ROOT/>" : "<ROOT><media" + attr("url", root + m.getAttribute("url")) + "/></ROOT>";
    }

    private int price(String type) {
        Element p = find(children(data.getDocumentElement(), "price"), "type", type);
        return p == null ? 0 : Integer.parseInt(p.getAttribute("amount"));
    }

    /** Charges price x quantity to the wallet, when the wallet covers it. */
    private String purchase(Map<String, String> q) {
        Account a = signedIn(q);
        if (a == null) {
            return null;
        }
        int quantity;
        try {
            quantity = Integer.parseInt(q.get("quantity"));
        } catch (NumberFormatException e) {
            return "<ROOT><price status=\"failed\" message=\"Invalid quantity\"/></ROOT>";
        }
        int cost = price(q.get("type")) * quantity;
        if (cost > a.wallet) {
            return "<ROOT><price status=\"failed\"" + attr("message", "Insufficient wallet balance: Rs. "
                    + cost + " needed, Rs. " + a.wallet + " available.") + "/></ROOT>";
        }
        a.wallet -= cost;
        return "<ROOT><price status=\"success\"" + attr("message", "Rs. " + cost + " charged") + "/></ROOT>";
    }

    private String recordResult(Map<String, String> q) {
        Account a = signedIn(q);
        if (a == null) {
            return null;
        }
        Result r = new Result();
        r.user = a.email;
        r.course = q.get("course");
        r.stream = q.get("stream");
        r.subject = q.get("subject");
        r.topic = q.get("topic");
        r.total = Integer.parseInt(q.get("total_questions"));
        r.right = Integer.parseInt(q.get("right_answers"));
        results.add(r);
        return "<ROOT><status status=\"success\"/></ROOT>";
    }

    /** Each notification goes to each user once. */
    private String notification(Map<String, String> q) {
        Account a = signedIn(q);
        if (a == null) {
            return null;
        }
        for (Element n : children(data.getDocumentElement(), "notification")) {
            String key = a.email + "\n" + n.getAttribute("title");
            if (notified.add(key)) {
                return "<ROOT><notification" + attr("title", n.getAttribute("title"))
                        + attr("message", n.getAttribute("message")) + "/></ROOT>";
            }
        }
        return "<ROOT/>";
    }

    /** The web pages the configuration names. */
    private String page(String name, Map<String, String> q) {
        StringBuilder sb = new StringBuilder("<html><head><title>" + esc(name) + "</title></head><body>");
        if (name.equals("payment")) {
            sb.append("<p>Payments are not available here.</p>");
        } else if (name.equals("exam")) {
            Account a = signedIn(q);
            sb.append("<h3>Your results</h3>");
            for (Result r : results) {
                if (a != null && r.user.equals(a.email)) {
                    sb.append("<p>").append(esc(r.subject + " / " + r.topic + ": " + r.right + " of " + r.total))
                            .append("</p>");
                }
            }
        } else {
            sb.append("<h3>").append(esc(name)).append("</h3>");
            for (Map.Entry<String, String> e : q.entrySet()) {
                sb.append("<p>").append(esc(e.getKey() + ": " + e.getValue())).append("</p>");
            }
        }
        return sb.append("</body></html>").toString();
    }

    private static String rows(List<Element> list, String tag, String... attrs) {
        StringBuilder sb = new StringBuilder("<ROOT>");
        for (Element e : list) {
            sb.append("<").append(tag);
            for (String a : attrs) {
                sb.append(attr(a, e.getAttribute(a)));
            }
            sb.append("/>");
        }
        return sb.append("</ROOT>").toString();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        if (parent == null) {
            return out;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList all = parent.getElementsByTagName(tag);
        for (int i = 0; i < all.getLength(); i++) {
            out.add((Element) all.item(i));
        }
        return out;
    }

    private static Element find(List<Element> list, String attr, String value) {
        for (Element e : list) {
            if (e.getAttribute(attr).equals(value)) {
                return e;
            }
        }
        return null;
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + esc(value == null ? "" : value) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
