/*
 * Stand-in for the app's own quiz server (the SAFE back end), which cannot be reached here. It
 * answers the HTTP API under <root>api/... and the log WebSocket <root>ws/<quiz>/?token=... on one
 * port of 127.0.0.1, with state kept in memory and seeded from data.json (organisations, users,
 * courses with timetables, quizzes, submissions, attendance, chat). It checks the Authorization
 * token it issued at login and the safeversion header, stores what the app sends (submissions,
 * images, logs, attendance marks, chat) and computes replies from that state.
 * Run: java quizserver.QuizServer <port> [data.json]; tests: QuizServer.start(0).
 */
package quizserver;

import com.google.gson.*;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QuizServer extends Dispatcher {
    public static final String APP_VERSION = "a2.9.39";
    /** The app version served; a newer one makes the app's a2.9.39 refused (as after a release). */
    public volatile String appVersion = APP_VERSION;
    static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata"), UTC = TimeZone.getTimeZone("UTC");
    static final int PAGE_SIZE = 10;

    private final MockWebServer web = new MockWebServer();
    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();     // token -> user
    private final Map<String, String[]> keystates = new HashMap<>();    // keystate -> {username, quizId}
    private final Map<String, Long> quizStarts = new HashMap<>();       // username|quiz -> first start ms
    private final Map<String, JsonObject> partials = new HashMap<>();   // username|quiz -> last partial
    private final Map<String, byte[]> images = new LinkedHashMap<>();   // uploaded answer images
    private final Map<String, byte[]> logFiles = new LinkedHashMap<>(); // log/upload files
    private final List<String> logWrites = new ArrayList<>();           // log/write bodies
    private final Map<String, List<String>> socketFrames = new LinkedHashMap<>(); // quiz -> frames
    private final List<JsonObject> studentRequests = new ArrayList<>(), audioTokens = new ArrayList<>(),
            attestations = new ArrayList<>(), downloadAcks = new ArrayList<>();
    private int nextId = 1000;

    private QuizServer(JsonObject data) { this.data = data; }

    // ---------------------------------------------------------------- API for tests and main

    public static QuizServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on 127.0.0.1:port (0 = any free port), seeded from dataFile or data.json on the class path. */
    public static QuizServer start(int port, File dataFile) throws IOException {
        String text;
        if (dataFile != null) text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        else {
            InputStream in = QuizServer.class.getResourceAsStream("data.json");
            if (in == null) in = new FileInputStream(findDataFile());
            try (InputStream is = in) { text = new String(readAll(is), StandardCharsets.UTF_8); }
        }
        QuizServer s = new QuizServer(JsonParser.parseString(text).getAsJsonObject());
        for (String k : new String[]{"submissions", "attendance", "chat", "organisations", "users", "courses", "quizzes"})
            if (!s.data.has(k)) s.data.add(k, new JsonArray());
        for (JsonElement e : s.data.getAsJsonArray("submissions")) s.grade(e.getAsJsonObject());
        for (JsonElement e : s.data.getAsJsonArray("chat")) s.nextId = Math.max(s.nextId, e.getAsJsonObject().get("messageId").getAsInt() + 1);
        s.web.setDispatcher(s);
        s.web.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    /** data.json when it is not on the class path: property quizserver.data, else stubs/server/quizserver/ above the classes or the working dir. */
    private static File findDataFile() throws IOException {
        if (System.getProperty("quizserver.data") != null) return new File(System.getProperty("quizserver.data"));
        List<File> starts = new ArrayList<>();
        try { starts.add(new File(QuizServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception ignored) { }
        starts.add(new File("").getAbsoluteFile());
        for (File d : starts)
            for (; d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/server/quizserver/data.json");
                if (f.isFile()) return f;
            }
        throw new FileNotFoundException("quizserver/data.json");
    }

    public static void main(String[] args) throws Exception {
        QuizServer s = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("Quiz server at " + s.url());
        Thread.currentThread().join();
    }

    /** "http://127.0.0.1:<port>/" (the app's root URL; the API is under api/). */
    public String url() { return "http://127.0.0.1:" + web.getPort() + "/"; }

    public void stop() throws IOException { web.shutdown(); }

    /** The whole state (seed plus everything stored since): users, courses, quizzes, submissions, attendance, chat. */
    public synchronized JsonObject state() { return data; }

    public synchronized JsonArray submissions() { return data.getAsJsonArray("submissions"); }

    public synchronized JsonArray attendance() { return data.getAsJsonArray("attendance"); }

    public synchronized JsonArray chat() { return data.getAsJsonArray("chat"); }

    public synchronized JsonObject user(String emailOrUsername) { return findUser(emailOrUsername); }

    /** Token issued to this user (logs in on the server side), for tests that skip the login screen. */
    public synchronized String tokenFor(String emailOrUsername) { return issueToken(findUser(emailOrUsername)); }

    public synchronized Map<String, byte[]> images() { return images; }

    public synchronized Map<String, byte[]> logFiles() { return logFiles; }

    public synchronized List<String> logWrites() { return logWrites; }

    /** Text frames received on ws/<quiz>/, by quiz id. */
    public synchronized Map<String, List<String>> socketFrames() { return socketFrames; }

    /** Last partial submission of a user for a quiz, or null. */
    public synchronized JsonObject partial(String username, String quizId) { return partials.get(username + "|" + quizId); }

    /** Student requests, audio tokens, attestations and download acks, by that name. */
    public synchronized List<JsonObject> records(String kind) {
        switch (kind) {
            case "student_request": return studentRequests;
            case "audio_tokens": return audioTokens;
            case "attestation": return attestations;
            default: return downloadAcks;
        }
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public synchronized MockResponse dispatch(RecordedRequest r) {
        try {
            return route(r);
        } catch (Exception e) {
            e.printStackTrace();
            return reply(500, detail("Server error: " + e));
        }
    }

    private MockResponse route(RecordedRequest r) throws Exception {
        HttpUrl u = r.getRequestUrl();
        String path = "/" + String.join("/", u.pathSegments());
        String version = r.getHeader("safeversion");
        if (version != null && !version.isEmpty() && !version.equals(appVersion))
            return reply(400, detail("Invalid app version"));
        byte[] bytes = r.getBody().readByteArray();
        String text = new String(bytes, StandardCharsets.UTF_8);
        JsonObject body = new JsonObject();
        String ct = r.getHeader("Content-Type");
        if (ct == null || !ct.startsWith("multipart/")) {
            try { JsonElement el = JsonParser.parseString(text); if (el.isJsonObject()) body = el.getAsJsonObject(); } catch (Exception ignored) { }
        }
        JsonObject me = null;
        String auth = r.getHeader("Authorization");
        if (auth != null && auth.startsWith("Token ")) me = tokens.get(auth.substring(6).trim());

        // Root-relative (R) paths
        if (path.equals("/account/passcode_reset/")) return passcodeReset(body);
        if (path.startsWith("/media/")) return media(path.substring(7), me);
        if (path.startsWith("/ws/")) return socket(path.substring(4).replace("/", ""), u.queryParameter("token"));
        if (!path.startsWith("/api/")) return reply(404, detail("Not found."));
        String p = path.substring(5);
        String[] seg = p.split("/");

        // Endpoints that take no token (or carry their own)
        switch (p) {
            case "organization/list/": return organisations();
            case "account/login/": return login(body);
            case "account/google-login/": return googleLogin(body);
            case "account/verify-attestation/": body.addProperty("user", str(me, "username")); attestations.add(body); return reply(200, ok("Attestation received"));
            case "log/write/": logWrites.add(text); return reply(200, detail("Log saved"));
            case "quiz/uploadImage/": return upload(ct, bytes, "ansimage", images, "Image saved");
            case "log/upload/": return upload(ct, bytes, "file", logFiles, "Log file saved");
        }
        if (p.equals("course/register/") && !body.has("roll_num") && !body.has("name")) return registerByEmail(body, me);
        if (seg.length == 3 && seg[0].equals("quiz") && seg[1].equals("qqc")) return qqc(seg[2], me);
        if (seg.length == 3 && seg[0].equals("quiz") && seg[2].equals("submit")) return submit(seg[1], body, me);

        if (me == null) return reply(401, detail(auth == null ? "Authentication credentials were not provided." : "Invalid token."));
        switch (p) {
            case "course/": return courses(me);
            case "course/register/": return registerWithRoll(body, me);
            case "account/profile-update/": return profile(r.getMethod(), body, me);
            case "student_request/": return studentRequest(body, me);
            case "account/change-password/": return changePassword(body, me);
            case "chat/messages/": return chatMessages(body, me);
            case "chat/send/": return chatSend(body, me);
            case "chat/delete/": return chatDelete(body, me);
            case "chat/chat_notification_view/": return chatNotifications(body, me);
            case "attendance/": return markAttendance(body, me);
            case "attendance/attendance_list/": return attendanceList(body, me);
            case "attendance/upload_audio_loc_tokens/": return audioToken(body, me);
            case "quiz/course-submission-history/": return courseHistory(u, me);
        }
        if (seg.length == 3 && seg[0].equals("course") && seg[2].equals("fetch")) return courseQuizzes(seg[1], me);
        if (seg.length == 3 && seg[0].equals("quiz") && seg[1].equals("course-submission-history")) return submissionHistory(seg[2], u, me);
        if (seg.length == 4 && seg[0].equals("quiz") && seg[1].equals("submissions") && seg[3].equals("detail")) return submissionDetail(seg[2], me);
        if (seg.length == 3 && seg[0].equals("quiz")) {
            if (seg[2].equals("downloadable-quizzes")) return downloadable(seg[1], me);
            if (seg[2].equals("partial_submission")) return partialSubmission(seg[1], body, me);
            JsonObject quiz = quiz(seg[1]);
            if (quiz == null) return reply(404, detail("Quiz not found"));
            if (!mayTake(me, quiz)) return reply(403, detail("You are not registered for this course"));
            switch (seg[2]) {
                case "auth": return quizAuth(r.getMethod(), quiz, me);
                case "fetch": return fetch(quiz, me);
                case "authenticate": return authenticate(quiz, me);
                case "info": return info(quiz, me, auth.substring(6).trim());
                case "download": return download(quiz, me);
                case "downloadack": JsonObject a = new JsonObject(); a.addProperty("user", str(me, "username")); a.addProperty("quiz", str(quiz, "id")); downloadAcks.add(a); return reply(200, ok("Acknowledged"));
                case "statistics": return statistics(quiz, me);
            }
        }
        return reply(404, detail("Not found."));
    }

    // ---------------------------------------------------------------- sign-in

    private MockResponse organisations() {
        JsonObject o = new JsonObject();
        o.add("results", data.getAsJsonArray("organisations").deepCopy());
        return reply(200, o);
    }

    private MockResponse login(JsonObject b) {
        if (b.has("version") && !appVersion.equals(str(b, "version"))) return reply(400, detail("Invalid app version"));
        if (b.has("token_id")) return googleLogin(b);
        if (b.has("email_id")) {
            JsonObject u = findUser(str(b, "email_id"));
            if (u == null) return reply(400, detail("No account is registered with this e-mail id"));
            if (!str(u, "passcode").equals(str(b, "passcode"))) {
                JsonObject o = detail("Incorrect passcode");
                o.addProperty("success", false);
                return reply(200, o);
            }
            if (b.has("device_reg_token")) u.add("device_reg_token", b.get("device_reg_token"));
            return reply(200, session(u));
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "username").equals(str(b, "username")) && str(u, "password").equals(str(b, "password"))
                    && (!b.has("organization") || str(u, "organisation").equals(str(b, "organization"))))
                return reply(200, session(u));
        }
        return reply(400, detail("Unable to log in with provided credentials."));
    }

    private MockResponse googleLogin(JsonObject b) {
        String t = str(b, "token_id");
        for (JsonElement e : data.getAsJsonArray("users"))
            if (!t.isEmpty() && t.equals(str(e.getAsJsonObject(), "google_token"))) {
                if (b.has("device_reg_token")) e.getAsJsonObject().add("device_reg_token", b.get("device_reg_token"));
                return reply(200, session(e.getAsJsonObject()));
            }
        return reply(400, detail("This Google account is not registered"));
    }

    private JsonObject session(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("token", issueToken(u));
        for (String k : new String[]{"id", "username", "name", "rollno"}) o.addProperty(k, str(u, k));
        o.addProperty("organisation", orgName(str(u, "organisation")));
        o.addProperty("isInstructor", bool(u, "isInstructor"));
        return o;
    }

    private String issueToken(JsonObject u) {
        if (u == null) return null;
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u);
        return t;
    }

    private MockResponse passcodeReset(JsonObject b) {
        JsonObject u = findUser(str(b, "email_id"));
        JsonObject o = new JsonObject();
        if (u == null) {
            o.addProperty("success", false);
            o.addProperty("detail", "No account is registered with this e-mail id");
        } else {
            u.addProperty("passcode", newPasscode());
            o.addProperty("success", true);
            o.addProperty("detail", "A new passcode has been sent to " + str(u, "email"));
        }
        return reply(200, o);
    }

    private MockResponse registerByEmail(JsonObject b, JsonObject me) {
        JsonObject course = courseBy("registration_code", str(b, "course_registration_code"));
        if (course == null) return reply(400, detail("Invalid course registration code"));
        String email = str(b, "email_id").toLowerCase(Locale.ROOT);
        JsonObject u = findUser(email);  // ProfileDetailsActivity sends the username here
        boolean isEmail = email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        if (u == null && !isEmail) u = me;
        if (u == null) {
            if (!isEmail) return reply(400, detail("Invalid e-mail id"));
            u = new JsonObject();
            u.addProperty("id", String.valueOf(nextId++));
            u.addProperty("username", email);
            u.addProperty("email", email);
            u.addProperty("passcode", newPasscode());
            u.addProperty("organisation", "");
            u.addProperty("password", "");
            u.addProperty("name", email.substring(0, email.indexOf('@')));
            u.addProperty("rollno", "");
            u.addProperty("isInstructor", false);
            u.add("courses", new JsonArray());
            data.getAsJsonArray("users").add(u);
        }
        JsonObject o = new JsonObject();
        boolean added = enrol(u, course);
        o.addProperty("success", added);
        o.addProperty("detail", added ? "Registered for " + str(course, "code") + ". The passcode has been sent to " + str(u, "email")
                : "Already registered for " + str(course, "code"));
        return reply(200, o);
    }

    private MockResponse registerWithRoll(JsonObject b, JsonObject me) {
        JsonObject course = courseBy("registration_code", str(b, "course_registration_code"));
        JsonObject o = new JsonObject();
        JsonArray d = new JsonArray();
        if (course == null) {
            o.addProperty("success", false);
            d.add("Invalid course registration code");
        } else {
            if (!str(b, "roll_num").isEmpty()) me.addProperty("rollno", str(b, "roll_num"));
            if (!str(b, "name").isEmpty()) me.addProperty("name", str(b, "name"));
            boolean added = enrol(me, course);
            o.addProperty("success", added);
            d.add(added ? "Registered for " + str(course, "code") : "Already registered for " + str(course, "code"));
        }
        o.add("detail", d);
        return reply(200, o);
    }

    private boolean enrol(JsonObject u, JsonObject course) {
        JsonArray cs = u.getAsJsonArray("courses");
        JsonPrimitive code = new JsonPrimitive(str(course, "code"));
        if (cs.contains(code)) return false;
        cs.add(code);
        return true;
    }

    private MockResponse qqc(String code, JsonObject me) {
        JsonObject quiz = null;
        for (JsonElement e : data.getAsJsonArray("quizzes"))
            if (code.equals(str(e.getAsJsonObject(), "qqc"))) quiz = e.getAsJsonObject();
        if (quiz == null) return reply(400, detail("Invalid quick quiz code"));
        JsonObject o = new JsonObject();
        o.addProperty("safe_uuid", str(quiz, "id"));
        o.addProperty("zip_password", str(quiz, "password"));
        if (bool(quiz, "anonymous")) {
            JsonObject anon = new JsonObject();
            String id = String.valueOf(nextId++);
            anon.addProperty("id", id);
            anon.addProperty("username", "anonymous" + id);
            anon.addProperty("name", "Anonymous");
            anon.addProperty("email", "");
            anon.addProperty("rollno", "");
            anon.addProperty("isInstructor", false);
            anon.addProperty("anonymous_quiz", str(quiz, "id"));
            anon.add("courses", new JsonArray());
            o.addProperty("token", issueToken(anon));
        } else if (me == null) {
            return reply(401, detail("Please log in to take this quiz"));
        } else if (!mayTake(me, quiz)) {
            return reply(400, detail("You are not registered for " + str(quiz, "course")));
        }
        return reply(200, o);
    }

    // ---------------------------------------------------------------- home screen

    private MockResponse courses(JsonObject me) {
        JsonArray res = new JsonArray();
        for (JsonElement c : me.getAsJsonArray("courses")) {
            JsonObject course = courseBy("code", c.getAsString());
            if (course == null) continue;
            JsonObject copy = course.deepCopy();
            copy.remove("registration_code");
            copy.remove("location");
            res.add(copy);
        }
        JsonObject o = new JsonObject();
        o.addProperty("error", 0);
        o.add("result", res);
        return reply(200, o);
    }

    private MockResponse profile(String method, JsonObject b, JsonObject me) {
        JsonObject o = new JsonObject();
        if ("POST".equals(method)) {
            if (b.has("name") && !str(b, "name").trim().isEmpty()) me.addProperty("name", str(b, "name").trim());
            if (b.has("rollno") && !str(b, "rollno").trim().isEmpty()) me.addProperty("rollno", str(b, "rollno").trim());
            o.addProperty("success", true);
            o.addProperty("detail", "Profile updated");
        }
        o.addProperty("email", str(me, "email"));
        o.addProperty("name", str(me, "name"));
        o.addProperty("rollno", str(me, "rollno"));
        return reply(200, o);
    }

    private MockResponse studentRequest(JsonObject b, JsonObject me) {
        String type = str(b, "req_type");
        boolean valid = (type.equals("email_change") && !str(b, "new_email_id").isEmpty())
                || (type.equals("rollNo_change") && !str(b, "new_roll_no").isEmpty());
        if (valid) {
            JsonObject rec = b.deepCopy();
            rec.addProperty("user", str(me, "username"));
            studentRequests.add(rec);
        }
        return reply(200, result(valid, valid ? "Your request has been sent to the instructor" : "Invalid request"));
    }

    private MockResponse changePassword(JsonObject b, JsonObject me) {
        String pw = str(b, "newPassword");
        if (pw.length() < 4) return reply(400, detail("Password is too short"));
        me.addProperty("password", pw);
        return reply(200, ok("Password changed"));
    }

    // ---------------------------------------------------------------- chat

    private MockResponse chatMessages(JsonObject b, JsonObject me) {
        int courseId = intOf(b, "courseId");
        String quizUuid = b.has("quizUuid") && !b.get("quizUuid").isJsonNull() ? str(b, "quizUuid") : null;
        JsonArray msgs = new JsonArray();
        Set<Integer> notify = new TreeSet<>();
        for (JsonElement e : data.getAsJsonArray("chat")) {
            JsonObject m = e.getAsJsonObject();
            if (!visible(m, me, courseId, quizUuid, b.has("receiver") ? str(b, "receiver") : null)) continue;
            msgs.add(view(m, me));
            if (quizUuid != null && !str(m, "sender").equals(str(me, "username"))) notify.add(m.get("questionId").getAsInt());
        }
        JsonObject o = new JsonObject();
        o.add("messages", msgs);
        JsonArray n = new JsonArray();
        notify.forEach(n::add);
        o.add("notification", n);
        return reply(200, o);
    }

    private MockResponse chatSend(JsonObject b, JsonObject me) {
        String text = str(b, "messageText").trim();
        JsonObject course = courseBy("id", str(b, "courseId"));
        if (text.isEmpty()) return reply(200, result(false, "Empty message"));
        if (course == null || !inCourse(me, course)) return reply(200, result(false, "You are not registered for this course"));
        JsonObject m = new JsonObject();
        m.addProperty("messageId", nextId++);
        m.addProperty("courseId", course.get("id").getAsInt());
        if (b.has("quizUuid") && !b.get("quizUuid").isJsonNull()) m.addProperty("quizUuid", str(b, "quizUuid"));
        else m.add("quizUuid", JsonNull.INSTANCE);
        m.addProperty("questionId", b.has("questionId") && !b.get("questionId").isJsonNull() ? intOf(b, "questionId") : -1);
        m.addProperty("sender", str(me, "username"));
        if (b.has("receiver")) {
            JsonObject rcv = userByName(str(b, "receiver"));
            m.addProperty("receiver", rcv != null ? str(rcv, "username") : str(b, "receiver"));
        }
        m.addProperty("messageText", text);
        m.addProperty("sentDateTime", iso(new Date()));
        m.addProperty("colorTag", b.has("colorTag") ? str(b, "colorTag") : "#FFD580");
        m.addProperty("isDeleted", false);
        data.getAsJsonArray("chat").add(m);
        JsonObject o = result(true, "Message sent");
        JsonArray msgs = new JsonArray();
        msgs.add(view(m, me));
        o.add("messages", msgs);
        return reply(200, o);
    }

    private MockResponse chatDelete(JsonObject b, JsonObject me) {
        int id = intOf(b, "messageId");
        for (JsonElement e : data.getAsJsonArray("chat")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("messageId").getAsInt() != id) continue;
            // In a quiz's chat the student deletes (dismisses) the instructor's messages; elsewhere only one's own.
            boolean quizChat = m.has("quizUuid") && !m.get("quizUuid").isJsonNull();
            if (!quizChat && !str(m, "sender").equals(str(me, "username")) && !bool(me, "isInstructor"))
                return reply(403, detail("You can only delete your own messages"));
            m.addProperty("isDeleted", true);
            return reply(200, ok("Message deleted"));
        }
        return reply(404, detail("Message not found"));
    }

    private MockResponse chatNotifications(JsonObject b, JsonObject me) {
        int courseId = intOf(b, "courseId");
        int last = b.has("lastMsgId") ? intOf(b, "lastMsgId") : -1;
        String quizUuid = str(b, "quizUuid");
        JsonArray msgs = new JsonArray(), notify = new JsonArray(), updated = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("chat")) {
            JsonObject m = e.getAsJsonObject();
            if (!visible(m, me, courseId, quizUuid, null)) continue;
            if (m.get("messageId").getAsInt() > last) {
                msgs.add(view(m, me));
                JsonPrimitive q = new JsonPrimitive(m.get("questionId").getAsInt());
                if (!str(m, "sender").equals(str(me, "username")) && !notify.contains(q)) notify.add(q);
            } else if (bool(m, "isDeleted")) {
                JsonObject up = new JsonObject();
                up.add("messageId", m.get("messageId"));
                up.add("questionId", m.get("questionId"));
                up.addProperty("isDeleted", true);
                up.addProperty("colorTag", str(m, "colorTag"));
                updated.add(up);
            }
        }
        JsonObject o = new JsonObject();
        o.add("messages", msgs);
        o.add("notification", notify);
        o.add("updated", updated);
        return reply(200, o);
    }

    /** Course chat (quizUuid null): between the user and the receiver; quiz chat: own messages and the instructors'. */
    private boolean visible(JsonObject m, JsonObject me, int courseId, String quizUuid, String receiver) {
        if (m.get("courseId").getAsInt() != courseId) return false;
        String mq = m.has("quizUuid") && !m.get("quizUuid").isJsonNull() ? str(m, "quizUuid") : null;
        if (!Objects.equals(mq, quizUuid)) return false;
        String self = str(me, "username"), sender = str(m, "sender");
        if (quizUuid == null) {
            JsonObject other = receiver == null ? null : userByName(receiver);
            String o = other == null ? receiver : str(other, "username");
            return (sender.equals(self) && (o == null || o.equals(str(m, "receiver"))))
                    || (str(m, "receiver").equals(self) && (o == null || o.equals(sender)));
        }
        if (bool(me, "isInstructor") || sender.equals(self)) return true;
        JsonObject su = findUser(sender);
        return su != null && bool(su, "isInstructor");
    }

    private JsonObject view(JsonObject m, JsonObject me) {
        boolean out = str(m, "sender").equals(str(me, "username"));
        JsonObject su = findUser(str(m, "sender"));
        JsonObject v = new JsonObject();
        v.add("messageId", m.get("messageId"));
        v.addProperty("senderDisplayName", out ? "You" : su != null ? str(su, "name") : str(m, "sender"));
        v.add("courseId", m.get("courseId"));
        v.add("questionId", m.get("questionId"));
        v.addProperty("messageText", bool(m, "isDeleted") ? "This message was deleted" : str(m, "messageText"));
        v.addProperty("isOutgoingMessage", out);
        v.addProperty("isDeleted", bool(m, "isDeleted"));
        v.addProperty("sentDateTime", str(m, "sentDateTime"));
        v.addProperty("colorTag", str(m, "colorTag"));
        return v;
    }

    // ---------------------------------------------------------------- quiz taking

    private MockResponse courseQuizzes(String courseKey, JsonObject me) {
        JsonObject course = courseBy("id", courseKey);
        if (course == null) course = courseBy("code", courseKey);
        JsonObject o = new JsonObject();
        JsonArray qs = new JsonArray();
        if (course == null || !inCourse(me, course)) {
            o.addProperty("error", 1);
            o.addProperty("message", "You are not registered for this course");
        } else {
            long now = System.currentTimeMillis();
            for (JsonObject q : quizzesOf(str(course, "code"))) {
                if (parseIso(str(q, "start_time")) > now || ended(q, now)) continue;
                JsonObject i = new JsonObject();
                i.addProperty("id", str(q, "id"));
                i.addProperty("description", str(q, "name") + ": " + str(q, "description"));
                i.addProperty("time_remain", remainingSeconds(q, me, now));
                qs.add(i);
            }
            o.addProperty("error", 0);
            o.addProperty("message", qs.size() == 0 ? "No quiz is running now" : "");
        }
        o.add("quizzes", qs);
        return reply(200, o);
    }

    private MockResponse quizAuth(String method, JsonObject quiz, JsonObject me) {
        long now = System.currentTimeMillis();
        if (parseIso(str(quiz, "start_time")) > now) return reply(400, detail("Quiz not started"));
        if (ended(quiz, now)) return reply(400, detail("Quiz is over"));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if ("GET".equals(method)) o.addProperty("keystate", keystate(me, quiz));
        else quizStarts.putIfAbsent(str(me, "username") + "|" + str(quiz, "id"), now);
        return reply(200, o);
    }

    private MockResponse fetch(JsonObject quiz, JsonObject me) {
        long now = System.currentTimeMillis();
        if (parseIso(str(quiz, "start_time")) > now && !bool(me, "isInstructor")) return reply(400, detail("Quiz not started"));
        quizStarts.putIfAbsent(str(me, "username") + "|" + str(quiz, "id"), now);
        return reply(200, quizContent(quiz));
    }

    /** The fetch reply: times, configuration and the modules without answers (also quizInstances/quiz.json in the zip). */
    private JsonObject quizContent(JsonObject quiz) {
        JsonObject o = new JsonObject();
        o.addProperty("start_time", str(quiz, "start_time"));
        o.addProperty("current_time", iso(new Date()));
        if (quiz.has("end_time") && !quiz.get("end_time").isJsonNull()) o.addProperty("end_time", str(quiz, "end_time"));
        else o.add("end_time", JsonNull.INSTANCE);
        JsonArray mods = quiz.getAsJsonArray("question_modules").deepCopy();
        for (JsonElement m : mods)
            for (JsonElement q : m.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject qo = q.getAsJsonObject();
                for (String k : new String[]{"answers", "answer_explanation", "submitted_response", "marks_obtained", "rubrics", "comments"}) qo.remove(k);
                absoluteMeta(qo, quiz);
            }
        o.add("question_modules", mods);
        o.add("configuration", quiz.getAsJsonObject("configuration").deepCopy());
        return o;
    }

    private void absoluteMeta(JsonObject q, JsonObject quiz) {
        if (!q.has("meta")) return;
        for (JsonElement a : q.getAsJsonArray("meta")) {
            JsonObject ao = a.getAsJsonObject();
            if (!str(ao, "url").contains("://")) ao.addProperty("url", url() + "media/" + str(quiz, "id") + "/" + str(ao, "url"));
        }
    }

    private MockResponse authenticate(JsonObject quiz, JsonObject me) {
        long now = System.currentTimeMillis();
        boolean started = parseIso(str(quiz, "start_time")) <= now;
        if (started) quizStarts.putIfAbsent(str(me, "username") + "|" + str(quiz, "id"), now);
        JsonObject o = new JsonObject();
        o.addProperty("rem_time", String.valueOf(started ? remainingSeconds(quiz, me, now) : quiz.get("duration").getAsLong()));
        o.addProperty("is_started", started);
        o.addProperty("is_finished", ended(quiz, now) || submissionOf(str(me, "username"), str(quiz, "id")) != null);
        return reply(200, o);
    }

    /** Seconds left for this user: from their first start plus the duration, capped by the quiz end; -1 = unlimited. */
    private long remainingSeconds(JsonObject quiz, JsonObject me, long now) {
        long end = quiz.has("end_time") && !quiz.get("end_time").isJsonNull() ? parseIso(str(quiz, "end_time")) : Long.MAX_VALUE;
        long dur = quiz.get("duration").getAsLong();
        Long st = quizStarts.get(str(me, "username") + "|" + str(quiz, "id"));
        if (dur >= 0) end = Math.min(end, (st != null ? st : now) + dur * 1000);
        return end == Long.MAX_VALUE ? -1 : Math.max(0, (end - now) / 1000);
    }

    private boolean ended(JsonObject quiz, long now) {
        return quiz.has("end_time") && !quiz.get("end_time").isJsonNull() && parseIso(str(quiz, "end_time")) <= now;
    }

    private String keystate(JsonObject me, JsonObject quiz) {
        for (Map.Entry<String, String[]> e : keystates.entrySet())
            if (e.getValue()[0].equals(str(me, "username")) && e.getValue()[1].equals(str(quiz, "id"))) return e.getKey();
        String k = "ks" + UUID.randomUUID().toString().replace("-", "");
        keystates.put(k, new String[]{str(me, "username"), str(quiz, "id")});
        return k;
    }

    // ---------------------------------------------------------------- submission

    private MockResponse partialSubmission(String key, JsonObject b, JsonObject me) {
        String[] ks = keystates.get(key);
        JsonObject quiz = quiz(ks != null ? ks[1] : key);
        if (quiz == null) return reply(404, detail("Quiz not found"));
        if (!b.has("quizData") || !b.get("quizData").isJsonArray()) return reply(400, detail("quizData missing"));
        partials.put(str(me, "username") + "|" + str(quiz, "id"), b);
        return reply(200, detail("Partial responses saved"));
    }

    private MockResponse submit(String key, JsonObject b, JsonObject me) {
        String[] ks = keystates.get(key);
        JsonObject quiz = quiz(ks != null ? ks[1] : key);
        JsonObject user = ks != null ? findUser(ks[0]) : me;
        if (user == null && ks != null) for (JsonObject t : tokens.values()) if (str(t, "username").equals(ks[0])) user = t;
        if (quiz == null) return reply(404, detail("Quiz not found"));
        if (user == null) return reply(401, detail("Invalid submission key"));
        if (!b.has("quizData") || !b.get("quizData").isJsonArray()) return reply(400, detail("Invalid submission: quizData missing"));
        JsonObject s = submissionOf(str(user, "username"), str(quiz, "id"));
        if (s == null) {
            s = new JsonObject();
            s.addProperty("id", nextId++);
            data.getAsJsonArray("submissions").add(s);
        }
        s.addProperty("user", str(user, "username"));
        s.addProperty("quiz", str(quiz, "id"));
        s.addProperty("submitted_at", iso(new Date()));
        for (String k : new String[]{"quizData", "quizLog", "submissionTime", "device_reg_token", "seconds_since_mark"})
            if (b.has(k)) s.add(k, b.get(k));
        grade(s);
        return reply(200, detail("Responses saved"));
    }

    private MockResponse upload(String ct, byte[] bytes, String field, Map<String, byte[]> store, String msg) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
        if (!m.find()) return reply(400, detail("Multipart body expected"));
        String all = new String(bytes, StandardCharsets.ISO_8859_1), sep = "--" + m.group(1);
        for (String part : all.split(Pattern.quote(sep))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            if (!head.contains("name=\"" + field + "\"")) continue;
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String name = fn.find() ? fn.group(1) : field + nextId++;
            name = name.substring(name.lastIndexOf('/') + 1);
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            store.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            return reply(200, ok(msg));
        }
        return reply(400, detail("Field " + field + " missing"));
    }

    private MockResponse socket(String quizId, String token) {
        if (token == null || !tokens.containsKey(token)) return reply(401, detail("Invalid token."));
        List<String> frames = socketFrames.computeIfAbsent(quizId, k -> new ArrayList<>());
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (QuizServer.this) { frames.add(text); }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response r) { }
        });
    }

    private MockResponse media(String rest, JsonObject me) {
        byte[] b = null;
        String type = "application/octet-stream";
        if (rest.startsWith("uploads/")) {
            if (me == null) return reply(401, detail("Invalid token."));
            b = images.get(rest.substring(8));
            type = "image/jpeg";
        } else {
            int i = rest.indexOf('/');
            JsonObject q = i < 0 ? null : quiz(rest.substring(0, i));
            if (q != null && q.has("attachments") && q.getAsJsonObject("attachments").has(rest.substring(i + 1))) {
                b = str(q.getAsJsonObject("attachments"), rest.substring(i + 1)).getBytes(StandardCharsets.UTF_8);
                type = rest.endsWith(".svg") ? "image/svg+xml" : type;
            }
        }
        if (b == null) return reply(404, detail("Not found."));
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", type).setBody(new Buffer().write(b));
    }

    // ---------------------------------------------------------------- offline quizzes

    private MockResponse downloadable(String courseKey, JsonObject me) {
        JsonObject course = courseBy("code", courseKey);
        if (course == null) course = courseBy("id", courseKey);
        JsonObject o = new JsonObject();
        JsonArray qs = new JsonArray();
        if (course == null || !inCourse(me, course)) o.addProperty("error", 1);
        else {
            o.addProperty("error", 0);
            long now = System.currentTimeMillis();
            for (JsonObject q : quizzesOf(str(course, "code"))) {
                if (ended(q, now) || bool(q, "anonymous")) continue;
                JsonObject i = new JsonObject();
                i.addProperty("id", str(q, "id"));
                i.addProperty("name", str(q, "name"));
                i.addProperty("duration", q.get("duration").getAsLong());
                i.addProperty("description", (bool(course, "enter_classroom") && bool(q, "classroom") ? "ENTER CLASSROOM " : "") + str(q, "description"));
                i.addProperty("isInstructor", bool(me, "isInstructor"));
                qs.add(i);
            }
        }
        o.add("quizzes", qs);
        return reply(200, o);
    }

    private MockResponse info(JsonObject quiz, JsonObject me, String token) {
        JsonObject o = new JsonObject();
        long now = System.currentTimeMillis();
        o.addProperty("safe_uuid", str(quiz, "id"));
        o.addProperty("name", str(quiz, "name"));
        o.addProperty("description", str(quiz, "description"));
        o.addProperty("total_seconds", String.valueOf(quiz.get("duration").getAsLong()));
        o.addProperty("keystate", keystate(me, quiz));
        o.addProperty("published_time", str(quiz, "published_time"));
        o.add("qr_password", JsonNull.INSTANCE);
        JsonArray mods = new JsonArray();
        for (JsonElement m : quiz.getAsJsonArray("question_modules")) mods.add(str(m.getAsJsonObject(), "module_number"));
        o.addProperty("chosen_modules", mods.toString());
        // No "endtime": the app sets it itself from the rem_time of quiz/<id>/authenticate/.
        o.addProperty("enable_security", !quiz.has("enable_security") || bool(quiz, "enable_security"));
        if (bool(me, "isInstructor")) o.addProperty("password", str(quiz, "password"));
        o.addProperty("isInstructor", bool(me, "isInstructor"));
        o.addProperty("login_token", token);
        o.addProperty("login_required", !bool(quiz, "anonymous"));
        o.addProperty("is_long_quiz", quiz.get("duration").getAsLong() > 3 * 3600);
        o.addProperty("start_time", String.valueOf(parseIso(str(quiz, "start_time")) / 1000));
        o.addProperty("server_time", String.valueOf(now / 1000));
        o.addProperty("retries", "0");
        o.addProperty("partial_submission_interval", "240");
        return reply(200, o);
    }

    private MockResponse download(JsonObject quiz, JsonObject me) throws Exception {
        File dir = Files.createTempDirectory("quizzip").toFile();
        File zip = new File(dir, str(quiz, "id") + ".zip");
        try {
            ZipFile zf = new ZipFile(zip);
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("quizInstances/quiz.json", new GsonBuilder().serializeNulls().create().toJson(quizContentOffline(quiz)).getBytes(StandardCharsets.UTF_8));
            if (quiz.has("attachments"))
                for (Map.Entry<String, JsonElement> a : quiz.getAsJsonObject("attachments").entrySet())
                    files.put("quizInstances/" + a.getKey(), a.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipParameters zp = new ZipParameters();
                zp.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                zp.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                zp.setEncryptFiles(true);
                zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zp.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zp.setPassword(str(quiz, "password"));
                zp.setSourceExternalStream(true);
                zp.setFileNameInZip(f.getKey());
                zf.addStream(new ByteArrayInputStream(f.getValue()), zp);
            }
            byte[] bytes = Files.readAllBytes(zip.toPath());
            int count = 1;
            for (JsonObject a : downloadAcks) if (str(a, "quiz").equals(str(quiz, "id")) && str(a, "user").equals(str(me, "username"))) count++;
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/zip")
                    .setHeader("filename", zip.getName()).setHeader("count_downloads", String.valueOf(count))
                    .setBody(new Buffer().write(bytes));
        } finally {
            zip.delete();
            dir.delete();
        }
    }

    /** In the zip, attachment urls stay relative to quizInstances/. */
    private JsonObject quizContentOffline(JsonObject quiz) {
        JsonObject o = quizContent(quiz);
        String prefix = url() + "media/" + str(quiz, "id") + "/";
        for (JsonElement m : o.getAsJsonArray("question_modules"))
            for (JsonElement q : m.getAsJsonObject().getAsJsonArray("questions"))
                if (q.getAsJsonObject().has("meta"))
                    for (JsonElement a : q.getAsJsonObject().getAsJsonArray("meta"))
                        a.getAsJsonObject().addProperty("url", str(a.getAsJsonObject(), "url").replace(prefix, ""));
        return o;
    }

    // ---------------------------------------------------------------- attendance

    private MockResponse markAttendance(JsonObject b, JsonObject me) {
        JsonObject course = courseBy("code", str(b, "course"));
        if (course == null) return reply(400, detail("No such course: " + str(b, "course")));
        if (!inCourse(me, course)) return reply(400, detail("You are not registered for " + str(course, "code")));
        long marked = System.currentTimeMillis() - 1000L * Math.max(0, intOf(b, "seconds_since_mark"));
        String slot = currentSlot(course, marked);
        if (slot == null) return reply(400, detail("No class of " + str(course, "code") + " is running now"));
        SimpleDateFormat df = fmt("dd-MM-yyyy", IST), tf = fmt("HH:mm:ss", IST);
        String date = df.format(new Date(marked));
        for (JsonElement e : data.getAsJsonArray("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "user").equals(str(me, "username")) && str(a, "course").equals(str(course, "code")) && slot.equals(str(a, "slot"))) {
                JsonObject o = new JsonObject();
                o.addProperty("success", false);
                JsonArray err = new JsonArray();
                err.add("Attendance already marked for this class");
                o.add("errors", err);
                return reply(200, o);
            }
        }
        JsonArray reasons = new JsonArray();
        boolean located = b.has("latitude") && !b.get("latitude").isJsonNull() && b.has("longitude") && !b.get("longitude").isJsonNull();
        if (!located) reasons.add("Location not available");
        else if (course.has("location")) {
            JsonObject loc = course.getAsJsonObject("location");
            double d = distanceMeters(b.get("latitude").getAsDouble(), b.get("longitude").getAsDouble(),
                    loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble());
            if (d > loc.get("radius_m").getAsDouble()) reasons.add("Too far from the classroom (" + Math.round(d) + " m)");
        }
        String state = reasons.size() > 0 ? "VERIFICATION_FAILED"
                : bool(course, "attendance_image") || bool(course, "instructor_hotspot") ? "VERIFICATION_PENDING" : "VERIFIED";
        JsonObject a = new JsonObject();
        a.addProperty("user", str(me, "username"));
        a.addProperty("course", str(course, "code"));
        a.addProperty("date", date);
        a.addProperty("time", tf.format(new Date(marked)));
        a.addProperty("state", state);
        a.add("failure_reasons", reasons);
        a.addProperty("slot", slot);
        a.addProperty("client_time", str(b, "client_time"));
        if (located) { a.add("latitude", b.get("latitude")); a.add("longitude", b.get("longitude")); }
        data.getAsJsonArray("attendance").add(a);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("state", state);
        return reply(200, o);
    }

    /** "yyyy-MM-dd HH:mm" start of the course slot (Asia/Kolkata) holding the instant, or null. */
    private String currentSlot(JsonObject course, long at) {
        SimpleDateFormat day = fmt("yyyy-MM-dd", IST), hm = fmt("HH:mm", IST), dow = fmt("EEE", IST);
        String d = day.format(new Date(at)), t = hm.format(new Date(at));
        if (d.compareTo(str(course, "start_date")) < 0 || d.compareTo(str(course, "end_date")) > 0) return null;
        if (course.has("weekly_schedule"))
            for (JsonElement e : course.getAsJsonArray("weekly_schedule")) {
                JsonObject s = e.getAsJsonObject();
                if (str(s, "day").equalsIgnoreCase(dow.format(new Date(at))) && inSlot(t, s)) return d + " " + str(s, "stime");
            }
        if (course.has("extra_class_schedule"))
            for (JsonElement e : course.getAsJsonArray("extra_class_schedule")) {
                JsonObject s = e.getAsJsonObject();
                if (str(s, "date").equals(d) && inSlot(t, s)) return d + " " + str(s, "stime");
            }
        return null;
    }

    private static boolean inSlot(String t, JsonObject s) {
        return pad(str(s, "stime")).compareTo(t) <= 0 && t.compareTo(pad(str(s, "etime"))) <= 0;
    }

    private static String pad(String hm) { return hm.length() == 4 ? "0" + hm : hm; }

    private static double distanceMeters(double la1, double lo1, double la2, double lo2) {
        double r = 6371000, dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private MockResponse attendanceList(JsonObject b, JsonObject me) {
        SimpleDateFormat df = fmt("dd-MM-yyyy", IST);
        long from = 0, to = Long.MAX_VALUE;
        try { from = df.parse(str(b, "start_date")).getTime(); } catch (ParseException ignored) { }
        try { to = df.parse(str(b, "end_date")).getTime() + 86400000L - 1; } catch (ParseException ignored) { }
        JsonArray arr = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "user").equals(str(me, "username")) || !str(a, "course").equals(str(b, "course"))) continue;
            long d;
            try { d = df.parse(str(a, "date")).getTime(); } catch (ParseException ex) { continue; }
            if (d < from || d > to) continue;
            JsonObject v = new JsonObject();
            for (String k : new String[]{"date", "time", "state"}) v.addProperty(k, str(a, k));
            v.add("failure_reasons", a.has("failure_reasons") ? a.get("failure_reasons").deepCopy() : new JsonArray());
            arr.add(v);
        }
        JsonObject o = new JsonObject();
        o.add("attendance_array", arr);
        o.addProperty("user_id", Integer.parseInt(str(me, "id")));
        return reply(200, o);
    }

    private MockResponse audioToken(JsonObject b, JsonObject me) {
        JsonObject course = courseBy("code", str(b, "course"));
        if (!bool(me, "isInstructor") || course == null || !inCourse(me, course))
            return reply(403, detail("Only the course instructor can upload tokens"));
        if (str(b, "token").isEmpty()) return reply(200, result(false, "Token missing"));
        JsonObject rec = b.deepCopy();
        rec.addProperty("user", str(me, "username"));
        audioTokens.add(rec);
        return reply(200, result(true, "Token saved"));
    }

    // ---------------------------------------------------------------- history and statistics

    private MockResponse courseHistory(HttpUrl u, JsonObject me) {
        List<JsonObject> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : data.getAsJsonArray("submissions")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject q = quiz(str(s, "quiz"));
            if (!str(s, "user").equals(str(me, "username")) || q == null || !seen.add(str(q, "course"))) continue;
            JsonObject c = courseBy("code", str(q, "course"));
            JsonObject row = new JsonObject();
            row.add("id", c.get("id"));
            row.addProperty("name", str(c, "code"));
            row.addProperty("description", str(c, "name"));
            rows.add(row);
        }
        return page(rows, u);
    }

    private MockResponse submissionHistory(String courseId, HttpUrl u, JsonObject me) {
        JsonObject c = courseBy("id", courseId);
        if (c == null) return reply(404, detail("Course not found"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("submissions")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject q = quiz(str(s, "quiz"));
            if (!str(s, "user").equals(str(me, "username")) || q == null || !str(q, "course").equals(str(c, "code"))) continue;
            JsonObject row = new JsonObject();
            row.add("submission_id", s.get("id"));
            row.addProperty("uuid", str(q, "id"));
            row.addProperty("quiz", str(q, "name"));
            row.addProperty("submitted_at", str(s, "submitted_at"));
            row.add("total_marks", s.get("total_marks"));
            row.add("marks_obtained", s.get("marks_obtained"));
            row.addProperty("allow_submissions", false);
            row.addProperty("display_statistics", bool(q, "display_statistics"));
            row.addProperty("enable_interaction", bool(q, "enable_interaction"));
            rows.add(row);
        }
        rows.sort((a, b) -> str(b, "submitted_at").compareTo(str(a, "submitted_at")));
        return page(rows, u);
    }

    /** Pages start at 0, as the app asks for them. */
    private MockResponse page(List<JsonObject> rows, HttpUrl u) {
        int n;
        try { n = Integer.parseInt(u.queryParameter("page") == null ? "0" : u.queryParameter("page")); } catch (NumberFormatException e) { n = -1; }
        if (n < 0) return reply(404, detail("Invalid page."));  // past the end: empty page, next null
        JsonArray res = new JsonArray();
        for (int i = n * PAGE_SIZE; i < Math.min(rows.size(), (n + 1) * PAGE_SIZE); i++) res.add(rows.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("count", rows.size());
        o.add("results", res);
        if ((n + 1) * PAGE_SIZE < rows.size()) o.addProperty("next", u.newBuilder().setQueryParameter("page", String.valueOf(n + 1)).build().toString());
        else o.add("next", JsonNull.INSTANCE);
        return reply(200, o);
    }

    private MockResponse submissionDetail(String id, JsonObject me) {
        JsonObject s = null;
        for (JsonElement e : data.getAsJsonArray("submissions")) if (str(e.getAsJsonObject(), "id").equals(id)) s = e.getAsJsonObject();
        JsonObject quiz = s == null ? null : quiz(str(s, "quiz"));
        if (quiz == null || !(str(s, "user").equals(str(me, "username")) || (bool(me, "isInstructor") && mayTake(me, quiz))))
            return reply(404, detail("Submission not found"));
        Map<Integer, String> resp = responses(s);
        JsonObject marks = s.getAsJsonObject("marks");
        JsonArray mods = quiz.getAsJsonArray("question_modules").deepCopy();
        for (JsonElement m : mods)
            for (JsonElement qe : m.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject q = qe.getAsJsonObject();
                int qid = q.get("question").getAsInt();
                absoluteMeta(q, quiz);
                String r = resp.get(qid);
                JsonElement sub = submitted(q, r);
                if (sub != null) q.add("submitted_response", sub);
                if (marks != null && marks.has(String.valueOf(qid))) q.add("marks_obtained", marks.get(String.valueOf(qid)));
            }
        JsonObject o = new JsonObject();
        o.addProperty("allow_submissions", false);
        o.add("modules", mods);
        return reply(200, o);
    }

    /** The stored response string in the shape the review screens read. */
    private JsonElement submitted(JsonObject q, String r) {
        String type = str(q, "type");
        JsonArray arr = new JsonArray();
        if (r == null || r.trim().isEmpty())
            return type.equals("FLOAT_TYPE") || type.equals("FILL_IN_THE_BLANKS_TYPE_S") || type.equals("FILL_IN_THE_BLANKS_TYPE") || type.equals("MATCH_ANSWER_TYPE") ? null : arr;
        switch (type) {
            case "SINGLE_CORRECT_ANSWER": case "MULTIPLE_CHOICE": case "INTEGER_ANSWER":
                for (String t : r.trim().split("\\s+")) try { arr.add(Long.parseLong(t)); } catch (NumberFormatException ignored) { }
                return arr;
            case "FLOAT_TYPE":
                try { return new JsonPrimitive(Double.parseDouble(r.trim())); } catch (NumberFormatException e) { return null; }
            case "IMAGE_ANSWER_TYPE":
                for (String t : r.split(",")) if (!t.trim().isEmpty()) arr.add(url() + "media/uploads/" + t.trim().substring(t.trim().lastIndexOf('/') + 1));
                return arr;
            default:
                return new JsonPrimitive(r);
        }
    }

    private MockResponse statistics(JsonObject quiz, JsonObject me) {
        if (!bool(quiz, "display_statistics") && !bool(me, "isInstructor")) return reply(403, detail("Statistics are not available for this quiz"));
        List<JsonObject> subs = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("submissions")) if (str(e.getAsJsonObject(), "quiz").equals(str(quiz, "id"))) subs.add(e.getAsJsonObject());
        JsonArray qstats = new JsonArray();
        for (JsonElement m : quiz.getAsJsonArray("question_modules")) {
            JsonArray qs = m.getAsJsonObject().getAsJsonArray("questions");
            for (int i = 0; i < qs.size(); i++) {
                JsonObject q = qs.get(i).getAsJsonObject();
                int qid = q.get("question").getAsInt();
                int right = 0, wrong = 0, none = 0;
                Map<String, Integer> chosen = new LinkedHashMap<>();
                JsonArray opts = q.has("options") ? q.getAsJsonArray("options") : new JsonArray();
                for (int k = 0; k < opts.size(); k++) chosen.put(String.valueOf((char) ('A' + k)), 0);
                for (JsonObject s : subs) {
                    String r = responses(s).get(qid);
                    if (r == null || r.trim().isEmpty()) { none++; continue; }
                    double got = s.getAsJsonObject("marks").has(String.valueOf(qid)) ? s.getAsJsonObject("marks").get(String.valueOf(qid)).getAsDouble() : 0;
                    if (got >= q.get("max_marks").getAsDouble()) right++; else wrong++;
                    if (opts.size() > 0) for (String t : r.trim().split("\\s+")) try {
                        String label = String.valueOf((char) ('A' + Integer.parseInt(t)));
                        if (chosen.containsKey(label)) chosen.put(label, chosen.get(label) + 1);
                    } catch (NumberFormatException ignored) { }
                }
                String type = str(q, "type");
                JsonObject st = new JsonObject();
                st.addProperty("question_number", str(m.getAsJsonObject(), "module_number") + (qs.size() > 1 ? String.valueOf((char) ('a' + i)) : ""));
                st.addProperty("question", str(q, "description"));
                st.addProperty("marks", q.get("max_marks").getAsDouble());
                st.addProperty("right_student", right);
                st.addProperty("wrong_student", wrong);
                st.addProperty("no_response", none);
                st.addProperty("question_id", qid);
                st.addProperty("num_options", opts.size());
                st.addProperty("question_type", type.equals("SINGLE_CORRECT_ANSWER") ? "single_choice" : type.equals("MULTIPLE_CHOICE") ? "multiple_choice"
                        : type.equals("IMAGE_ANSWER_TYPE") ? "image_answer" : type.toLowerCase(Locale.ROOT));
                st.addProperty("option_chosen_count", new Gson().toJson(chosen));
                st.addProperty("answer", answerText(q));
                qstats.add(st);
            }
        }
        double total = totalMarks(quiz), sum = 0, sq = 0, min = subs.isEmpty() ? 0 : Double.MAX_VALUE, max = 0;
        Map<String, Integer> freq = new LinkedHashMap<>();
        for (int b = 0; b < 5; b++) freq.put(fmtNum(total * b / 5) + "-" + fmtNum(total * (b + 1) / 5), 0);
        List<String> keys = new ArrayList<>(freq.keySet());
        for (JsonObject s : subs) {
            double v = s.get("marks_obtained").getAsDouble();
            sum += v; sq += v * v; min = Math.min(min, v); max = Math.max(max, v);
            String k = keys.get(total <= 0 ? 0 : Math.min(4, (int) Math.floor(v / total * 5)));
            freq.put(k, freq.get(k) + 1);
        }
        int n = subs.size();
        double avg = n == 0 ? 0 : sum / n, sd = n == 0 ? 0 : Math.sqrt(Math.max(0, sq / n - avg * avg));
        JsonObject ov = new JsonObject();
        ov.addProperty("submitted_quiz", String.valueOf(n));
        ov.addProperty("quiz_marks_average", fmtNum(avg));
        ov.addProperty("min_marks_obtained", fmtNum(min));
        ov.addProperty("max_marks_obtained", fmtNum(max));
        ov.addProperty("quiz_marks_standard_deviation", fmtNum(sd));
        ov.addProperty("freq_marks", new Gson().toJson(freq));
        JsonObject o = new JsonObject();
        o.add("questionsstat", qstats);
        o.add("quiz_stats_overall", ov);
        return reply(200, o);
    }

    private static String answerText(JsonObject q) {
        if (!q.has("answers") || q.get("answers").isJsonNull()) return "NA";
        JsonElement a = q.get("answers");
        JsonArray opts = q.has("options") ? q.getAsJsonArray("options") : null;
        if (opts != null && a.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement e : a.getAsJsonArray()) {
                JsonArray set = e.isJsonArray() ? e.getAsJsonArray() : null;
                if (set == null) { set = new JsonArray(); set.add(e); }
                for (JsonElement i : set) sb.append(sb.length() > 0 ? ", " : "").append((char) ('A' + i.getAsInt()));
                if (e.isJsonArray()) break;
            }
            return sb.toString();
        }
        return a.isJsonPrimitive() ? a.getAsString() : a.toString();
    }

    // ---------------------------------------------------------------- grading

    /** Sets marks (per question id), marks_obtained and total_marks on a stored submission. */
    private void grade(JsonObject s) {
        JsonObject quiz = quiz(str(s, "quiz"));
        if (quiz == null) return;
        Map<Integer, String> resp = responses(s);
        JsonObject marks = new JsonObject();
        double got = 0;
        for (JsonElement m : quiz.getAsJsonArray("question_modules"))
            for (JsonElement qe : m.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject q = qe.getAsJsonObject();
                int qid = q.get("question").getAsInt();
                String r = resp.get(qid);
                if (str(q, "type").equals("IMAGE_ANSWER_TYPE") && r != null && !r.isEmpty()) continue; // graded by hand
                double v = r != null && correct(q, r.trim()) ? q.get("max_marks").getAsDouble() : 0;
                marks.addProperty(String.valueOf(qid), v);
                got += v;
            }
        s.add("marks", marks);
        s.addProperty("marks_obtained", got);
        s.addProperty("total_marks", totalMarks(quiz));
    }

    private static boolean correct(JsonObject q, String r) {
        if (r.isEmpty() || !q.has("answers") || q.get("answers").isJsonNull()) return false;
        JsonElement a = q.get("answers");
        try {
            switch (str(q, "type")) {
                case "SINGLE_CORRECT_ANSWER":
                case "INTEGER_ANSWER":
                    long v = Long.parseLong(r);
                    for (JsonElement e : a.getAsJsonArray()) if (e.getAsLong() == v) return true;
                    return false;
                case "MULTIPLE_CHOICE":
                    Set<Long> picked = new TreeSet<>();
                    for (String t : r.split("\\s+")) picked.add(Long.parseLong(t));
                    for (JsonElement set : a.getAsJsonArray()) {
                        Set<Long> want = new TreeSet<>();
                        for (JsonElement e : set.isJsonArray() ? set.getAsJsonArray() : a.getAsJsonArray()) want.add(e.getAsLong());
                        if (want.equals(picked)) return true;
                    }
                    return false;
                case "FLOAT_TYPE":
                    double d = Double.parseDouble(r);
                    for (JsonElement e : a.getAsJsonArray()) {
                        JsonObject range = e.getAsJsonObject();
                        if (range.get("min_val").getAsDouble() <= d && d <= range.get("max_val").getAsDouble()) return true;
                    }
                    return false;
                case "FILL_IN_THE_BLANKS_TYPE_S":
                    for (JsonElement e : a.getAsJsonArray()) if (e.getAsString().trim().equalsIgnoreCase(r)) return true;
                    return false;
                case "FILL_IN_THE_BLANKS_TYPE":
                    JsonObject blanks = JsonParser.parseString(r).getAsJsonObject();
                    JsonArray alts = a.getAsJsonArray();
                    for (int i = 0; i < alts.size(); i++) {
                        String given = blanks.has(String.valueOf(i)) ? blanks.get(String.valueOf(i)).getAsString().trim() : "";
                        boolean okBlank = false;
                        for (String alt : alts.get(i).getAsString().split(",")) okBlank |= alt.trim().equalsIgnoreCase(given);
                        if (!okBlank) return false;
                    }
                    return true;
                case "MATCH_ANSWER_TYPE":
                    return JsonParser.parseString(r).equals(JsonParser.parseString(a.getAsString()));
                default:
                    return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** question id -> response, from quizData elements {"question", "response"} (or full question objects). */
    private static Map<Integer, String> responses(JsonObject s) {
        Map<Integer, String> m = new HashMap<>();
        if (s.has("quizData") && s.get("quizData").isJsonArray())
            for (JsonElement e : s.getAsJsonArray("quizData")) {
                JsonObject q = e.isJsonObject() ? e.getAsJsonObject() : null;
                if (q == null || !q.has("question")) continue;
                try {
                    m.put(q.get("question").getAsInt(), q.has("response") && !q.get("response").isJsonNull()
                            ? (q.get("response").isJsonPrimitive() ? q.get("response").getAsString() : q.get("response").toString()) : null);
                } catch (RuntimeException ignored) { }
            }
        return m;
    }

    private static double totalMarks(JsonObject quiz) {
        double t = 0;
        for (JsonElement m : quiz.getAsJsonArray("question_modules"))
            for (JsonElement q : m.getAsJsonObject().getAsJsonArray("questions")) t += q.getAsJsonObject().get("max_marks").getAsDouble();
        return t;
    }

    // ---------------------------------------------------------------- lookups and helpers

    private JsonObject findUser(String key) {
        if (key == null) return null;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (key.equalsIgnoreCase(str(u, "email")) || key.equals(str(u, "username"))) return u;
        }
        return null;
    }

    private JsonObject userByName(String name) {
        JsonObject u = findUser(name);
        if (u != null) return u;
        for (JsonElement e : data.getAsJsonArray("users")) if (str(e.getAsJsonObject(), "name").equals(name)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject courseBy(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("courses"))
            if ((key.equals("registration_code") ? str(e.getAsJsonObject(), key).equalsIgnoreCase(value) : str(e.getAsJsonObject(), key).equals(value)) && !value.isEmpty()) return e.getAsJsonObject(); // the app's code fields type in capitals
        return null;
    }

    /** By id, ignoring case: QuizSelection upper-cases the id the student types. */
    private JsonObject quiz(String id) {
        for (JsonElement e : data.getAsJsonArray("quizzes")) if (str(e.getAsJsonObject(), "id").equalsIgnoreCase(id)) return e.getAsJsonObject();
        return null;
    }

    private List<JsonObject> quizzesOf(String code) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("quizzes")) if (str(e.getAsJsonObject(), "course").equals(code)) l.add(e.getAsJsonObject());
        return l;
    }

    private JsonObject submissionOf(String username, String quizId) {
        for (JsonElement e : data.getAsJsonArray("submissions")) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "user").equals(username) && str(s, "quiz").equals(quizId)) return s;
        }
        return null;
    }

    private static boolean inCourse(JsonObject u, JsonObject course) {
        return u.has("courses") && u.getAsJsonArray("courses").contains(new JsonPrimitive(str(course, "code")));
    }

    private static boolean mayTake(JsonObject u, JsonObject quiz) {
        if (str(quiz, "id").equals(str(u, "anonymous_quiz"))) return true;
        return u.has("courses") && u.getAsJsonArray("courses").contains(new JsonPrimitive(str(quiz, "course")));
    }

    private String orgName(String id) {
        for (JsonElement e : data.getAsJsonArray("organisations")) if (str(e.getAsJsonObject(), "id").equals(id)) return str(e.getAsJsonObject(), "name");
        return id;
    }

    private static String newPasscode() { return String.format(Locale.ROOT, "%04dlo", new Random().nextInt(10000)); }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : Boolean.parseBoolean(e.getAsString()));
    }

    private static int intOf(JsonObject o, String k) {
        try { return (int) Double.parseDouble(str(o, k)); } catch (NumberFormatException e) { return -1; }
    }

    private static SimpleDateFormat fmt(String p, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
        f.setTimeZone(tz);
        return f;
    }

    static String iso(Date d) { return fmt("yyyy-MM-dd'T'HH:mm:ss'Z'", UTC).format(d); }

    static long parseIso(String s) {
        try { return fmt("yyyy-MM-dd'T'HH:mm:ss'Z'", UTC).parse(s).getTime(); } catch (ParseException e) { return Long.MAX_VALUE; }
    }

    private static String fmtNum(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v); }

    private static JsonObject detail(String msg) { JsonObject o = new JsonObject(); o.addProperty("detail", msg); return o; }

    private static JsonObject ok(String msg) { return result(true, msg); }

    private static JsonObject result(boolean success, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("detail", msg);
        return o;
    }

    private static MockResponse reply(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(body));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
