package com.selledor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the outside servers the app calls, none of which can be reached here: Google Books
 * (www.googleapis.com volumes search and single volume, books.google.com thumbnails), Open Library
 * (openlibrary.org search.json and api/books, covers.openlibrary.org), LibraryThing covers
 * (covers.librarything.com), the web transfer server a user types (http(s)://localhost/transfer),
 * and the licence key server and licensed sync hosts of the string resources
 * (keys.mylibman.example, sync.mylibman.example), which always refuse. Every reply is computed from
 * the request and from catalogue.tsv (on the class path); covers are small PNGs made for the isbn.
 * Listens on 127.0.0.1:80 and 127.0.0.1:443 (TLS with the keystore named by
 * javax.net.ssl.trustStore); the test JVM maps the host names here through stubs/hosts.
 * Run alone after a build: java -Djavax.net.ssl.trustStore=target/stand-in.p12
 * -cp target/test-classes com.selledor.stubs.StandInServer
 */
public final class StandInServer {

    private static final String GB = "https://www.googleapis.com/books/v1/volumes";
    private static final List<String[]> CATALOGUE = new ArrayList<>();
    /** Web transfer libraries: name -> {secretkeymd5, header map, book list}. */
    private static final Map<String, Object[]> LIBRARIES = new LinkedHashMap<>();
    private static HttpServer http;
    private static HttpServer https;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /**
     * Idempotent: binds each port that this server does not hold yet. A port already taken (by a
     * stand-in in another test JVM or class loader) is left to it and tried again on the next call.
     */
    public static synchronized void start() {
        try {
            if (CATALOGUE.isEmpty()) {
                try (InputStream in = StandInServer.class.getResourceAsStream("/catalogue.tsv")) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        if (!line.startsWith("#") && !line.isBlank()) {
                            CATALOGUE.add(line.split("\t"));
                        }
                    }
                }
            }
            if (http == null) {
                http = serve(HttpServer.create(), 80);
            }
            if (https == null) {
                String store = System.getProperty("javax.net.ssl.trustStore", "target/stand-in.p12");
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream ks = new FileInputStream(store)) {
                    keys.load(ks, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create();
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                https = serve(server, 443);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    private static HttpServer serve(HttpServer server, int port) throws Exception {
        try {
            server.bind(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (BindException e) {
            server.stop(0);
            return null;
        }
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void handle(HttpExchange x) {
        Object[] reply;
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            String path = x.getRequestURI().getRawPath();
            Map<String, String> q = new LinkedHashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(host, path, q, body);
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        try {
            byte[] bytes = reply[1] instanceof byte[] ? (byte[]) reply[1] : json(reply[1]).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", reply[1] instanceof byte[] ? "image/png" : "application/json; charset=UTF-8");
            x.sendResponseHeaders((Integer) reply[0], bytes.length);
            x.getResponseBody().write(bytes);
        } catch (Exception e) {
            // client went away
        }
        x.close();
    }

    private static Object[] route(String host, String path, Map<String, String> q, String body) {
        Matcher m;
        String[] book;
        switch (host) {
            case "www.googleapis.com":
                if (path.equals("/books/v1/volumes")) {
                    return googleSearch(q);
                }
                if ((m = Pattern.compile("/books/v1/volumes/(\\w+)").matcher(path)).matches()) {
                    String id = m.group(1);
                    book = find(b -> gbId(b).equals(id));
                    return book == null ? error(404, "The volume ID could not be found.") : ok(volume(book, true));
                }
                break;
            case "books.google.com":
                if (path.equals("/books/content")) {
                    return cover(find(b -> gbId(b).equals(q.get("id"))));
                }
                break;
            case "openlibrary.org":
                if (path.equals("/search.json")) {
                    return openLibrarySearch(q);
                }
                if (path.equals("/api/books")) {
                    return openLibraryBooks(q);
                }
                break;
            case "covers.openlibrary.org":
                if ((m = Pattern.compile("/b/(isbn|olid)/([\\w-]+)\\.jpg", Pattern.CASE_INSENSITIVE).matcher(path)).matches()) {
                    String value = m.group(2);
                    return cover(m.group(1).equalsIgnoreCase("isbn") ? byIsbn(value) : find(b -> olid(b).equalsIgnoreCase(value)));
                }
                break;
            case "covers.librarything.com":
                if ((m = Pattern.compile("/devkey/[^/]+/medium/isbn/([\\dXx-]+)").matcher(path)).matches()) {
                    return cover(byIsbn(m.group(1)));
                }
                break;
            case "keys.mylibman.example": {
                Map<?, ?> r = body.isBlank() ? Map.of() : (Map<?, ?>) new Json(body).value();
                String who = r.get("email") != null ? String.valueOf(r.get("email")) : String.valueOf(r.get("libraryname"));
                String reason = "No licence for " + who + ": key request type " + r.get("type") + " refused, no paid subscription on record";
                return ok(map("error", 2, "errorreason", reason, "msg", reason));
            }
            case "sync.mylibman.example": {
                Map<?, ?> r = body.isBlank() ? Map.of() : (Map<?, ?>) new Json(body).value();
                String what = r.get("books") instanceof List ? "upload of " + ((List<?>) r.get("books")).size() + " books" : "download";
                String reason = "Library '" + r.get("libraryname") + "' is not licensed: server sync " + what + " refused";
                return ok(map("error", 3, "msg", reason, "errorreason", reason));
            }
            case "localhost":
            case "127.0.0.1":
                if (path.equals("/transfer")) {
                    return transfer((Map<?, ?>) new Json(body).value());
                }
                break;
            default:
        }
        return error(404, "Not found: " + host + path);
    }

    // ---- Google Books

    private static Object[] googleSearch(Map<String, String> q) {
        int max = Integer.parseInt(q.getOrDefault("maxResults", "10"));
        int start = Integer.parseInt(q.getOrDefault("startIndex", "0"));
        String lang = q.getOrDefault("langRestrict", "");
        List<String[]> hits = new ArrayList<>();
        Matcher m = Pattern.compile("(\\w+):(?:'([^']*)'|(\\S+))").matcher(q.get("q"));
        List<String[]> terms = new ArrayList<>();
        while (m.find()) {
            terms.add(new String[]{m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3)});
        }
        for (String[] b : CATALOGUE) {
            boolean match = lang.isEmpty() || b[7].equals(lang);
            for (String[] t : terms) {
                match &= t[0].equals("isbn") ? b[0].equals(isbn13(t[1]))
                        : t[0].equals("intitle") ? words(b[1], t[1])
                        : words(b[2], t[1]);
            }
            if (match) {
                hits.add(b);
            }
        }
        List<Object> items = new ArrayList<>();
        for (int i = start; i < Math.min(hits.size(), start + max); i++) {
            items.add(volume(hits.get(i), false));
        }
        return ok(items.isEmpty() ? Map.of() : map("items", items));
    }

    /** A search result, or with detailed the single volume that the details screen reads. */
    private static Map<String, Object> volume(String[] b, boolean detailed) {
        String id = gbId(b);
        Map<String, Object> info = map("title", b[1], "authors", list(b[2]), "publisher", b[3], "publishedDate", b[4]);
        List<Object> ids = new ArrayList<>();
        for (String isbn : isbns(b)) {
            ids.add(map("type", isbn.length() == 10 ? "ISBN_10" : "ISBN_13", "identifier", isbn));
        }
        info.putAll(map("industryIdentifiers", ids, "pageCount", Integer.parseInt(b[5]), "categories", list(b[6]), "language", b[7]));
        if (b[8].equals("1")) {
            info.put("imageLinks", map("thumbnail", "http://books.google.com/books/content?id=" + id + "&printsec=frontcover&img=1&zoom=1&source=gbs_api"));
        }
        if (detailed) {
            info.putAll(map("description", "<p>" + b[9] + "</p>", "previewLink", "http://books.google.com/books?id=" + id + "&printsec=frontcover&source=gbs_api",
                    "averageRating", rating(b), "ratingsCount", 10 + Long.parseLong(b[0]) % 2000));
        }
        return map("selfLink", GB + "/" + id, "volumeInfo", info);
    }

    /**
     * Real Google Books volume ids are issued by Google and have no link to the ISBN. Here the id
     * is the ISBN-13 written in base 36, so it can be turned back into the book.
     */
    private static String gbId(String[] b) {
        return Long.toString(Long.parseLong(b[0]), 36);
    }

    private static double rating(String[] b) {
        return 3 + Long.parseLong(b[0]) / 10 % 5 / 2.0;
    }

    // ---- Open Library

    private static Object[] openLibrarySearch(Map<String, String> q) {
        // Open Library's search.json works without limit or offset. Here a request that leaves
        // either out fails in parseInt and gets a 500.
        int limit = Integer.parseInt(q.get("limit"));
        int offset = Integer.parseInt(q.get("offset"));
        List<Object> docs = new ArrayList<>();
        int found = 0;
        for (String[] b : CATALOGUE) {
            if (words(b[1], q.getOrDefault("title", "")) && words(b[2], q.getOrDefault("author", ""))
                    && found++ >= offset && docs.size() < limit) {
                docs.add(map("title", b[1], "author_name", list(b[2]), "first_publish_year", Integer.parseInt(b[4]),
                        "publisher", list(b[3]), "isbn", isbns(b), "edition_key", list(olid(b))));
            }
        }
        // The real search reply also carries numFound and start beside docs; this one carries docs
        // alone.
        return ok(map("docs", docs));
    }

    /**
     * The real Books API answers as JavaScript unless format=json is asked, and in its viewapi
     * shape unless jscmd=data is asked. Here format and jscmd are ignored, and every reply is JSON
     * in the data shape.
     */
    private static Object[] openLibraryBooks(Map<String, String> q) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String key : q.get("bibkeys").split(",")) {
            String[] kv = key.trim().split(":", 2);
            String[] b = kv.length < 2 ? null : kv[0].equalsIgnoreCase("isbn") ? byIsbn(kv[1])
                    : kv[0].equalsIgnoreCase("olid") ? find(x -> olid(x).equalsIgnoreCase(kv[1])) : null;
            if (b == null) {
                continue;
            }
            List<Object> authors = new ArrayList<>();
            for (String a : b[2].split(";")) {
                authors.add(map("name", a));
            }
            reply.put(key.trim(), map("url", "https://openlibrary.org/books/" + olid(b) + "/" + b[1].replaceAll("\\W+", "_"),
                    "title", b[1], "authors", authors, "number_of_pages", Integer.parseInt(b[5]),
                    "identifiers", map("openlibrary", list(olid(b))), "publishers", List.of(map("name", b[3])), "publish_date", b[4]));
        }
        return ok(reply);
    }

    private static String olid(String[] b) {
        return "OL" + Integer.parseInt(b[0].substring(4, 12)) + "M";
    }

    // ---- Web transfer (ServiceClassImportExport codes 1994 export, 1993 import)

    private static synchronized Object[] transfer(Map<?, ?> r) {
        String name = String.valueOf(r.get("libraryname"));
        Object[] lib = LIBRARIES.get(name);
        if (lib != null && !lib[0].equals(r.get("secretkeymd5"))) {
            return ok(map("error", 1, "msg", "Wrong secret key for library '" + name + "'"));
        }
        if (!(r.get("books") instanceof List)) {
            if (lib == null) {
                return ok(map("error", 1, "msg", "Unknown library '" + name + "'"));
            }
            List<?> books = (List<?>) lib[2];
            return ok(map("error", 0, "msg", books.size() + " books in library '" + name + "'", "books", books,
                    "header", lib[1], "defaultheader", 0));
        }
        // The web dialog always replaces: the library is stored anew with the books and header sent.
        List<?> books = (List<?>) r.get("books");
        LIBRARIES.put(name, new Object[]{r.get("secretkeymd5"), r.get("header"), books});
        return ok(map("error", 0, "msg", "Replaced: " + books.size() + " books added, "
                + books.size() + " books in library '" + name + "'"));
    }

    // ---- Covers: a PNG in one colour made from the isbn

    private static Object[] cover(String[] b) {
        // Open Library's cover service answers a missing cover with a blank image unless
        // default=false is in the query. Here a missing cover is always a 404, whatever the query.
        if (b == null || !b[8].equals("1")) {
            return error(404, "No cover");
        }
        int w = 128;
        int h = w * 3 / 2;
        int rgb = (int) (Long.parseLong(b[0]) * 2654435761L) & 0x7f7f7f | 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            new DataOutputStream(ihdr).writeInt(w);
            new DataOutputStream(ihdr).writeInt(h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
                z.write(raw.toByteArray());
            }
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            // The real cover hosts send JPEG images. These covers are PNG and go out as image/png,
            // even for a path that ends in .jpg.
            return new Object[]{200, png.toByteArray()};
        } catch (Exception e) {
            return error(500, e.toString());
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.write(type.getBytes(StandardCharsets.US_ASCII));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- Catalogue look-ups

    private static String[] find(java.util.function.Predicate<String[]> test) {
        return CATALOGUE.stream().filter(test).findFirst().orElse(null);
    }

    private static String[] byIsbn(String isbn) {
        String i13 = isbn13(isbn);
        return find(b -> b[0].equals(i13));
    }

    /** Digits of an ISBN-13, an ISBN-10 turned into its ISBN-13. */
    private static String isbn13(String isbn) {
        String s = isbn.replaceAll("[^\\dXx]", "");
        if (s.length() != 10) {
            return s;
        }
        s = "978" + s.substring(0, 9);
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (s.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return s + (10 - sum % 10) % 10;
    }

    /** A book's ISBN-10 (only a 978 ISBN-13 has one), then its ISBN-13. */
    private static List<String> isbns(String[] b) {
        return b[0].startsWith("978") ? List.of(isbn10(b[0]), b[0]) : List.of(b[0]);
    }

    private static String isbn10(String isbn13) {
        String s = isbn13.substring(3, 12);
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (s.charAt(i) - '0') * (10 - i);
        }
        int c = (11 - sum % 11) % 11;
        return s + (c == 10 ? "X" : String.valueOf(c));
    }

    /** Every word of the term begins a word of the text (case and accents ignored). */
    private static boolean words(String text, String term) {
        String t = " " + plain(text) + " ";
        return Arrays.stream(plain(term).split(" ")).allMatch(w -> w.isEmpty() || t.contains(" " + w));
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase()
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    // ---- JSON

    private static Object[] ok(Object body) {
        return new Object[]{200, body};
    }

    private static Object[] error(int code, String message) {
        return new Object[]{code, map("error", map("code", code, "message", message))};
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static List<String> list(String semicolonSeparated) {
        return Arrays.asList(semicolonSeparated.split(";"));
    }

    private static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                s.append(s.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return s.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object e : (List<?>) o) {
                s.append(s.length() > 1 ? "," : "").append(json(e));
            }
            return s.append(']').toString();
        }
        if (o instanceof String) {
            StringBuilder s = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return s.append('"').toString();
        }
        return String.valueOf(o);
    }

    /** A small JSON reader: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++;
                    m.put(key, value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                        }
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String t = s.substring(start, i);
            if (t.equals("true") || t.equals("false")) {
                return Boolean.valueOf(t);
            }
            if (t.equals("null")) {
                return null;
            }
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }
    }
}
