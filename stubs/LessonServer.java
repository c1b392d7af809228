// Stands in for the lesson server at http://www.lessons.example/, which can't be had here.
// It answers distinct.php, category.php and phrases.php from the lessons of a data file
// (stubs/lessons.txt unless an argument names another), on port 80 of this machine.
// Run: java stubs/LessonServer.java [datafile]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

public class LessonServer {
    public static void main(String[] args) throws IOException {
        // Each row: "sentence", category, English, translation; or "phrase", English, translation.
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/lessons.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        // "2;Greetings,At the market,": each category once, in the order of the data file.
        server.createContext("/distinct.php", ex -> {
            Set<String> categories = new LinkedHashSet<>();
            for (String[] row : rows) {
                if (row[0].equals("sentence")) categories.add(row[1]);
            }
            StringBuilder names = new StringBuilder();
            for (String category : categories) names.append(category).append(',');
            reply(ex, categories.size() + ";" + names);
        });
        server.createContext("/category.php", ex -> {
            String category = parameter(ex, "category");
            reply(ex, lessons(rows, row -> row[0].equals("sentence") && row[1].equals(category)));
        });
        // The phrases whose English or translation holds what the user typed, ignoring case.
        server.createContext("/phrases.php", ex -> {
            String select = parameter(ex, "select").toLowerCase(Locale.ROOT);
            reply(ex, lessons(rows, row -> row[0].equals("phrase")
                    && (row[1] + "\n" + row[2]).toLowerCase(Locale.ROOT).contains(select)));
        });
        server.start();
    }

    // "2;Good morning,สวัสดีตอนเช้า;How are you?,สบายดีไหม;", or "0;" when none matches.
    static String lessons(List<String[]> rows, Predicate<String[]> wanted) {
        StringBuilder entries = new StringBuilder();
        int count = 0;
        for (String[] row : rows) {
            if (wanted.test(row)) {
                count++;
                entries.append(row[row.length - 2]).append(',').append(row[row.length - 1]).append(';');
            }
        }
        return count + ";" + entries;
    }

    static String parameter(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
