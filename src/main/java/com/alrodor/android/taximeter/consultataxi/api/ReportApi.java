/*
 * Talks to the taxi report web service and turns its replies into model objects. queryReport and
 * submitReport send a trimmed plate, the app version and the fixed flag as=t through one shared
 * AsyncHttpClient, and pass the reply to the caller's handler. parseSummary turns the XML of a
 * query reply into a ReportSummary holding ReportGroups, each holding ReportDetails. isPlate tests
 * free text for a plate-like pattern, and buildShareMessage joins chosen labels into a shareable
 * text. Every method is static, and the client is the only shared state.
 */
package com.alrodor.android.taximeter.consultataxi.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import com.alrodor.android.taximeter.util.StringUtil;
import com.alrodor.android.taximeter.util.XmlParser;
import com.alrodor.android.taximeter.consultataxi.model.ReportDetail;
import com.alrodor.android.taximeter.consultataxi.model.ReportGroup;
import com.alrodor.android.taximeter.consultataxi.model.ReportSummary;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class ReportApi {

    private static final String URL_CONSULTA = "http://api.example:8081/consultataxi/reportes/consultar";
    private static final String URL_REPORTE = "http://api.example:8081/consultataxi/reportes/reportar";

    /**
     * One client serves every request; calls return at once and results reach the caller only
     * through the handler passed in.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Looks for three letters, then an optional single space or hyphen, then three digits,
     * anywhere in the text, so "ABC 123", "abc-123" and "xABC1234" match while "AB-1234" does not.
     */
    public static boolean isPlate(String text) {
        Pattern pattern = Pattern.compile("[a-zA-Z]{3}([\\s]??|[-]??)[0-9]{3}");
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    /**
     * A blank plate sends nothing, so the callback is never invoked; otherwise the trimmed plate
     * goes as id with a GET.
     */
    public static void queryReport(String placa, String version, ResponseHandlerInterface callback) {
        String plateValue = placa;
        if (StringUtil.isNotBlank(plateValue)) {
            plateValue = plateValue.trim();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("id", plateValue);
            params.put("v_app", version);
            params.put("as", "t");
            client.get(URL_CONSULTA, new RequestParams(params), callback);
        }
    }

    /**
     * Sends the report as a POST; as with queryReport, a blank plate sends nothing and leaves the
     * callback uninvoked.
     */
    public static void submitReport(String version, String placa, String comment, String label, String latitud, String longitud,
                                    String calif, ResponseHandlerInterface callback) {
        String plateValue = placa;

        if (StringUtil.isNotBlank(plateValue)) {
            plateValue = plateValue.trim();

            // Position is used only when both coordinates are present; if either is missing, both
            // go out as "0".
            boolean hayUbicacion = StringUtil.isNotBlank(latitud) && StringUtil.isNotBlank(longitud);

            Map<String, String> params = new LinkedHashMap<>();
            params.put("rt", label);
            params.put("id", plateValue);
            params.put("cm", comment);
            params.put("rat", calif);
            params.put("as", "t");
            params.put("lat", hayUbicacion ? latitud : "0");
            params.put("lon", hayUbicacion ? longitud : "0");
            params.put("v_app", version);
            client.post(URL_REPORTE, new RequestParams(params), callback);
        }
    }

    /**
     * Reads plate-level attributes from the element named "id", then one ReportGroup per "report"
     * element with its child elements as details, keeping document order in LinkedLists.
     */
    public static final ReportSummary parseSummary(String xml) {
        XmlParser handler = new XmlParser(xml);

        ReportSummary summary = new ReportSummary();
        summary.setReports(new LinkedList<ReportGroup>());

        String value = handler.getAttribute("id", "value");
        String size = handler.getAttribute("id", "size");
        String avg = handler.getAttribute("id", "average");

        summary.setValue(value);
        // A missing or non-numeric size makes Integer.valueOf throw NumberFormatException, while
        // an average that StringUtil.isNotBlank rejects becomes 0.
        summary.setSize(Integer.valueOf(size));
        summary.setAverage(StringUtil.isNotBlank(avg) ? Float.valueOf(avg) : 0);

        int numberOfReports = handler.countElements("report");

        for (int i = 0; i < numberOfReports; i++) {
            Node node = handler.getNode("report", i);

            ReportGroup group = new ReportGroup();
            group.setValue(handler.getAttributeValue(node, "value"));
            int cantidad = Integer.valueOf(handler.getAttributeValue(node, "size"));
            group.setSize(cantidad);
            group.setDetails(new LinkedList<ReportDetail>());

            int detallesCount = handler.countChildren(node);

            // Children are reached by index in the node's own child list, bounded by the parser's
            // child count.
            for (int j = 0; j < detallesCount; j++) {
                Node sub = node.getChildNodes().item(j);

                ReportDetail report = new ReportDetail();
                String comment = handler.getAttributeValue(sub, "comment");
                String date = handler.getAttributeValue(sub, "date");
                String id = handler.getAttributeValue(sub, "id");
                report.setComment(comment);
                report.setDate(date);
                report.setId(Long.valueOf(id));
                String rating = handler.getAttributeValue(sub, "rating");
                // A null or whitespace-only rating counts as 0 stars; any other text must parse as
                // an integer.
                int stars = rating != null && !rating.trim().isEmpty() ? Integer.valueOf(rating) : 0;
                report.setRating(stars);

                group.getDetails().add(report);
            }

            summary.getReports().add(group);
        }

        return summary;
    }

    /**
     * Builds "when", a newline, the selected strings joined by ", ", a newline and a fixed footer;
     * for example "Hoy" with ["A", "B"] gives "Hoy\nA, B\n" followed by the footer.
     */
    public static final String buildShareMessage(String when, List<String> selected) {
        StringBuilder builder = new StringBuilder();
        builder.append(when);
        builder.append("\n");
        for (String string : selected) {
            builder.append(string);
            builder.append(", ");
        }
        // The two deletions strip the ", " left after the last item; with an empty list there is
        // nothing to strip, so the middle line stays empty.
        if (!selected.isEmpty()) {
            builder.deleteCharAt(builder.length() - 1);
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append("\n");
        builder.append("Compartido con Taxímetro GPS para Android: http://share.example/taximetro");
        return builder.toString();
    }

}
