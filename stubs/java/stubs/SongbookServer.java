// A stand-in for the songbook server https://www.songbook.example/, for tests and local runs. It
// serves the sample content in stubs/data over HTTPS on 127.0.0.1:443 and computes the answers of
// the server's scripts (search, organisation check, access to protected songs) from that data.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Files under data/ are served as they are (except data/private/), with repeated slashes in a path
 * read as one and /playlists/... read as /programs/playlists/.... The scripts:
 * <ul>
 * <li>programs/search_rawnew.py?target=Q: the query line, then key, title and best matching line
 * of each hymn (menu.txt, then copyrighted_songs.txt) whose title and lyrics hold every word.</li>
 * <li>programs/verify_app.py?org=&amp;a1=&amp;a2=: the folder name when both answers are accepted
 * for that organisation in data/private/orgs.txt, else "No".</li>
 * <li>programs/get_access_info.py?uri=KEY&amp;org=: an expiry code ("yyyy-MM-dd hh:mm:ssZ", or 0)
 * and a notice, from the organisation's licences in data/private/orgs.txt.</li>
 * <li>programs/get_private_content.py?uri=KEY&amp;org=[&amp;size=][&amp;type=mp3]: the protected
 * page image or MP3 from data/private/ while the licence holds, else 403.</li>
 * <li>ORG/index.py?userCode=: the organisation's page, data/ORG/index.html.</li>
 * </ul>
 * Anything else is 404.
 */
public final class SongbookServer {
    public static final String HOST = "www.songbook.example";
    public static final int PORT = 443;
    /** Password of stubs/songbook.p12, both as key store and as trust store. */
    public static final String PASSWORD = "songbook";

    private static final Pattern ORG_PAGE = Pattern.compile("/([a-z]+)/index\\.py");
    private static final String TEXT = "text/plain; charset=utf-8";
    private static HttpsServer server;
    private static ExecutorService pool;

    private SongbookServer() {
    }

    /** Starts the server, or returns the one already running; makes stubs/songbook.p12 if missing. */
    public static synchronized HttpsServer start() throws IOException {
        if (server != null) return server;
        SSLContext ssl = sslContext(keyStore());
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, PORT), 32);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", SongbookServer::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "songbook-stub");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        // The dispatcher thread takes its daemon flag from the thread that starts it: started
        // from a daemon thread, it does not keep a test JVM alive.
        Thread starter = new Thread(s::start, "songbook-stub-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
        return s;
    }

    /** Stops the server if it runs; start() may be called again afterwards. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        pool = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(SongbookServer::stop));
        System.out.println("Songbook stand-in: https://" + HOST + "/ on 127.0.0.1:" + PORT + ", serving "
                + data().toAbsolutePath().normalize());
        Thread.currentThread().join();
    }

    /** The stubs folder: -Dsongbook.stubs, else ./stubs when it holds data/, else the current folder. */
    public static Path home() {
        String dir = System.getProperty("songbook.stubs");
        if (dir != null) return Paths.get(dir);
        Path stubs = Paths.get("stubs");
        return Files.isDirectory(stubs.resolve("data")) ? stubs : Paths.get(".");
    }

    static Path data() {
        return home().resolve("data");
    }

    /** stubs/songbook.p12, made with the JDK's keytool when missing: CN and SAN www.songbook.example. */
    public static synchronized Path keyStore() throws IOException {
        Path store = home().resolve("songbook.p12");
        if (Files.isRegularFile(store)) return store;
        Path tmp = home().resolve("songbook.p12.tmp");
        Files.deleteIfExists(tmp);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "songbook", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST + ",dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", tmp.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true);
        try {
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0 || !Files.isRegularFile(tmp)) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        Files.move(tmp, store, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return store;
    }

    static SSLContext sslContext(Path store) throws IOException {
        try (InputStream in = Files.newInputStream(store)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 500;
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        try {
            if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
                code = send(ex, 405, TEXT, "Only GET is served\n");
                return;
            }
            if (path.startsWith("/playlists/")) path = "/programs" + path;
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher org = ORG_PAGE.matcher(path);
            if (path.equals("/programs/search_rawnew.py")) {
                code = send(ex, 200, TEXT, search(q.getOrDefault("target", "")));
            } else if (path.equals("/programs/verify_app.py")) {
                code = send(ex, 200, TEXT, verify(q) + "\n");
            } else if (path.equals("/programs/get_access_info.py")) {
                code = accessInfo(ex, q.get("uri"), q.get("org"));
            } else if (path.equals("/programs/get_private_content.py")) {
                code = privateContent(ex, q);
            } else if (org.matches() && orgName(org.group(1)) != null) {
                code = file(ex, data().resolve(org.group(1)).resolve("index.html"));
            } else if (path.endsWith(".py") || path.startsWith("/private/")) {
                code = send(ex, 404, TEXT, "Not found\n");
            } else {
                code = file(ex, data().resolve(path.substring(1)));
            }
        } catch (IllegalArgumentException e) {
            code = send(ex, 400, TEXT, "Bad request: " + e.getMessage() + "\n");
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, "Server error: " + e + "\n");
        } finally {
            if (Boolean.getBoolean("songbook.log")) System.err.println("songbook " + code + " " + ex.getRequestURI());
            ex.close();
        }
    }

    static int send(HttpExchange ex, int code, String type, String body) throws IOException {
        return send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return code;
    }

    /** A file under data/, outside data/private/, with a content type from its extension. */
    static int file(HttpExchange ex, Path f) throws IOException {
        Path root = data().toAbsolutePath().normalize();
        Path p = f.toAbsolutePath().normalize();
        if (!p.startsWith(root) || p.startsWith(root.resolve("private")) || !Files.isRegularFile(p)) {
            return send(ex, 404, TEXT, "Not found\n");
        }
        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type;
        switch (ext) {
            case "txt": type = TEXT; break;
            case "html": type = "text/html; charset=utf-8"; break;
            case "xml": type = "application/xml; charset=utf-8"; break;
            case "png": type = "image/png"; break;
            case "mp3": type = "audio/mpeg"; break;
            case "pdf": type = "application/pdf"; break;
            case "pptx": type = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; break;
            default: type = "application/octet-stream";
        }
        return send(ex, 200, type, Files.readAllBytes(p));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The lines of a data file, or none when it is missing. */
    static List<String> lines(String rel) {
        try {
            Path p = data().resolve(rel);
            return Files.isRegularFile(p) ? Files.readAllLines(p, StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** Key and title of each hymn: the menu.txt entries, then the protected songs ("_cr_" + key). */
    static List<String[]> catalogue() {
        List<String[]> hymns = new ArrayList<>();
        List<String> menu = lines("programs/menu.txt");
        int count = menu.isEmpty() ? 0 : Integer.parseInt(menu.get(0).trim());
        for (int i = 0; i < count; i++) hymns.add(new String[] {menu.get(1 + 5 * i), menu.get(2 + 5 * i)});
        for (String line : lines("programs/copyrighted_songs.txt")) {
            int tab = line.indexOf('\t');
            if (tab > 0) hymns.add(new String[] {"_cr_" + line.substring(0, tab).trim(), line.substring(tab + 1).trim()});
        }
        return hymns;
    }

    static String[] protectedSong(String key) {
        for (String[] hymn : catalogue()) if (hymn[0].startsWith("_cr_") && hymn[0].equals(key)) return hymn;
        return null;
    }

    /**
     * The query (as the app sent it, decoded), then per hit its key, title and matching line: the
     * lyrics line holding most of the words (the first of equals), or the title if none does. The
     * lyrics are the text file's non-blank lines after the title and the two credit lines.
     */
    static String search(String query) {
        query = query.replaceAll("[\r\n]+", " ");
        StringBuilder out = new StringBuilder(query).append('\n');
        List<String> words = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) if (!w.isEmpty()) words.add(w);
        if (words.isEmpty()) return out.toString();
        for (String[] hymn : catalogue()) {
            List<String> lyrics = new ArrayList<>();
            for (String line : lines("programs/text/" + hymn[0] + ".txt")) if (!line.isBlank()) lyrics.add(line.trim());
            lyrics = lyrics.subList(Math.min(3, lyrics.size()), lyrics.size());
            String all = (hymn[1] + "\n" + String.join("\n", lyrics)).toLowerCase(Locale.ROOT);
            if (!words.stream().allMatch(all::contains)) continue;
            String best = hymn[1];
            long bestCount = 0;
            for (String line : lyrics) {
                String lower = line.toLowerCase(Locale.ROOT);
                long n = words.stream().filter(lower::contains).count();
                if (n > bestCount) {
                    best = line;
                    bestCount = n;
                }
            }
            out.append(hymn[0]).append('\n').append(hymn[1]).append('\n').append(best).append('\n');
        }
        return out.toString();
    }

    /** data/private/orgs.txt: per "folder: " block, its "key: value" lines, several per key allowed. */
    static Map<String, Map<String, List<String>>> orgRules() {
        Map<String, Map<String, List<String>>> orgs = new LinkedHashMap<>();
        Map<String, List<String>> current = null;
        for (String line : lines("private/orgs.txt")) {
            int colon = line.indexOf(": ");
            if (line.startsWith("#") || colon < 0) continue;
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 2).trim();
            if (key.equals("folder")) orgs.put(value, current = new LinkedHashMap<>());
            else if (current != null) current.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return orgs;
    }

    /** The folder's name from org_info.txt, or null for an unknown folder. */
    static String orgName(String folder) {
        String name = null;
        for (String line : lines("programs/org_info.txt")) {
            if (line.startsWith("name: ")) name = line.substring(6).trim();
            else if (line.startsWith("folder: ") && line.substring(8).trim().equals(folder)) return name;
        }
        return null;
    }

    static String normalize(String answer) {
        return answer == null ? "" : answer.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    static boolean accepted(List<String> answers, String given) {
        if (answers == null) return false;
        for (String options : answers) {
            for (String option : options.split("\\|")) {
                if (!normalize(option).isEmpty() && normalize(option).equals(normalize(given))) return true;
            }
        }
        return false;
    }

    static String verify(Map<String, String> q) {
        String org = q.getOrDefault("org", "");
        Map<String, List<String>> rules = orgRules().get(org);
        if (rules == null) return "No";
        boolean ok = accepted(rules.get("answer 1"), q.get("a1")) && accepted(rules.get("answer 2"), q.get("a2"));
        return ok ? org : "No";
    }

    /** The day the organisation's licence for the song ends (at 11:00 UTC), or null without one. */
    static LocalDate licenceEnd(String org, String key) {
        Map<String, List<String>> rules = org == null ? null : orgRules().get(org);
        if (rules == null) return null;
        for (String access : rules.getOrDefault("access", List.of())) {
            String[] parts = access.split("\\s+");
            if (parts.length == 2 && parts[0].equals(key)) {
                return LocalDate.now(ZoneOffset.UTC).plusDays(Integer.parseInt(parts[1]));
            }
        }
        return null;
    }

    static boolean licenceHolds(LocalDate end) {
        return end != null && end.atTime(11, 0).toInstant(ZoneOffset.UTC).isAfter(Instant.now());
    }

    /** First line the expiry code that ScheduledItem.setExpiry parses (or 0), second the notice. */
    static int accessInfo(HttpExchange ex, String key, String org) throws IOException {
        String[] song = protectedSong(key);
        if (song == null) return send(ex, 404, TEXT, "Not a protected song\n");
        LocalDate end = licenceEnd(org, key);
        String name = end == null ? null : orgName(org);
        if (name == null) name = org;
        String answer;
        if (end == null) {
            answer = "0\n" + song[1] + " is protected by copyright: choose an organisation that holds a licence for it.\n";
        } else if (licenceHolds(end)) {
            answer = end + " 11:00:00+0000\n" + song[1] + " is used by permission, licensed to " + name + " until "
                    + end + ".\n";
        } else {
            answer = end + " 11:00:00+0000\nThe licence of " + name + " for " + song[1] + " ended on " + end + ".\n";
        }
        return send(ex, 200, TEXT, answer);
    }

    static int privateContent(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = q.get("uri");
        if (protectedSong(key) == null) return send(ex, 404, TEXT, "Not a protected song\n");
        if (!licenceHolds(licenceEnd(q.get("org"), key))) return send(ex, 403, TEXT, "No licence for this song\n");
        Path file;
        String size = q.getOrDefault("size", "");
        if ("mp3".equals(q.get("type"))) {
            file = data().resolve("private/audio/" + key + ".mp3");
        } else if (size.isEmpty() || size.equals("regular")) {
            file = data().resolve("private/pages/" + key + ".png");
        } else if (size.equals("narrow") || size.equals("wide") || size.equals("superwide")) {
            file = data().resolve("private/pages/" + size + "/" + key + ".png");
        } else {
            return send(ex, 404, TEXT, "No such size\n");
        }
        if (!Files.isRegularFile(file)) return send(ex, 404, TEXT, "Not found\n");
        return send(ex, 200, file.toString().endsWith(".mp3") ? "audio/mpeg" : "image/png", Files.readAllBytes(file));
    }
}
