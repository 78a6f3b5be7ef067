/*
 * Fixed report categories, each carrying its display text. The text is what the lists return and
 * what fromLabel matches. BUEN_TAXISTA is the only positive label; every other constant is
 * negative, listed in declaration order. Each call builds a new list.
 */
package com.alrodor.android.taximeter.consultataxi.model;

import java.util.LinkedList;
import java.util.List;

public enum ReportLabel {
    BUEN_TAXISTA("Buen taxista"), TAXIMETRO_ADULTERADO("Taxímetro adulterado"), COBRO_ILEGAL("Cobro ilegal"),
    PASEO_MILLONARIO("Paseo millonario"), NEGACION_SERVICIO("Negación del servicio"),
    MALA_CONDUCCION("Mala conducción"), CONDUCTOR_AGRESIVO("Conductor agresivo"), OTROS("Otros");

    private String label;

    ReportLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public static List<String> getPositiveLabels() {
        List<String> list = new LinkedList<>();
        list.add(BUEN_TAXISTA.label);
        return list;
    }

    public static List<String> getNegativeLabels() {
        List<String> list = new LinkedList<>();
        list.add(TAXIMETRO_ADULTERADO.label);
        list.add(COBRO_ILEGAL.label);
        list.add(PASEO_MILLONARIO.label);
        list.add(NEGACION_SERVICIO.label);
        list.add(MALA_CONDUCCION.label);
        list.add(CONDUCTOR_AGRESIVO.label);
        list.add(OTROS.label);
        return list;
    }

    /**
     * Matches the display text exactly and case-sensitively; unknown text, or null, returns null.
     */
    public static ReportLabel fromLabel(String label) {
        for (ReportLabel reportLabel : values()) {
            if (reportLabel.getLabel().equals(label)) {
                return reportLabel;
            }
        }

        return null;
    }

}
