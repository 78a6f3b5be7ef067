// Stand-in for the consultataxi HTTP server that ReportApi's URLs name (it can't be had here): a
// small working server, JDK only. POST /consultataxi/reportes/reportar stores a report in memory;
// GET /consultataxi/reportes/consultar?id=PLATE answers with the XML summary of that plate's
// reports that ReportApi.parseSummary reads, or with a text saying it "no tiene reportes".
// Start it with: java stubs/server/consultataxi/ConsultaTaxiServer.java [port, default 8081]
package consultataxi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConsultaTaxiServer {

    /** The report reasons by the ordinal the app sends as "rt". */
    private static final String[] REASONS = {"Buen taxista", "Taxímetro adulterado", "Cobro ilegal",
            "Paseo millonario", "Negación del servicio", "Mala conducción", "Conductor agresivo", "Otros"};

    private static class Report {
        long id;
        String plate;
        int reason;
        int rating;
        String comment;
        String date;
    }

    private final List<Report> reports = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port);
        System.out.println("consultataxi stand-in listening on port " + port);
    }

    public static HttpServer start(int port) throws IOException {
        ConsultaTaxiServer store = new ConsultaTaxiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/consultataxi/reportes/reportar", store::report);
        server.createContext("/consultataxi/reportes/consultar", store::query);
        server.start();
        return server;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    private static String normalize(String plate) {
        return plate.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> fields;
        try (InputStream in = exchange.getRequestBody()) {
            fields = form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Report report = new Report();
        try {
            report.plate = normalize(fields.get("id"));
            report.reason = Integer.parseInt(fields.get("rt"));
            report.rating = Integer.parseInt(fields.get("rat"));
            if (report.reason < 0 || report.reason >= REASONS.length || report.rating < 1 || report.rating > 5) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, "text/plain", "Reporte incompleto");
            return;
        }
        report.comment = fields.getOrDefault("cm", "");
        report.date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
        synchronized (reports) {
            report.id = reports.size() + 1;
            reports.add(report);
        }
        answer(exchange, 200, "text/plain", "Reporte recibido");
    }

    private void query(HttpExchange exchange) throws IOException {
        String plate = form(exchange.getRequestURI().getRawQuery()).get("id");
        if (plate == null || plate.trim().isEmpty()) {
            answer(exchange, 400, "text/plain", "Falta la placa");
            return;
        }
        plate = normalize(plate);
        Map<Integer, List<Report>> byReason = new LinkedHashMap<>();
        int total = 0;
        int ratings = 0;
        synchronized (reports) {
            for (Report report : reports) {
                if (report.plate.equals(plate)) {
                    byReason.computeIfAbsent(report.reason, reason -> new ArrayList<>()).add(report);
                    total++;
                    ratings += report.rating;
                }
            }
        }
        if (total == 0) {
            answer(exchange, 200, "text/plain", "La placa " + plate + " no tiene reportes");
            return;
        }
        // No white space between elements: the app counts every child node of a group as a detail.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<summary><id value=\"").append(plate).append("\" size=\"").append(total)
                .append("\" average=\"").append(String.format(Locale.ROOT, "%.1f", ratings / (float) total))
                .append("\"/>");
        for (Map.Entry<Integer, List<Report>> group : byReason.entrySet()) {
            xml.append("<report value=\"").append(REASONS[group.getKey()]).append("\" size=\"")
                    .append(group.getValue().size()).append("\">");
            for (Report report : group.getValue()) {
                xml.append("<detail id=\"").append(report.id).append("\" comment=\"").append(escape(report.comment))
                        .append("\" date=\"").append(report.date).append("\" rating=\"").append(report.rating)
                        .append("\"/>");
            }
            xml.append("</report>");
        }
        xml.append("</summary>");
        answer(exchange, 200, "text/xml", xml.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
