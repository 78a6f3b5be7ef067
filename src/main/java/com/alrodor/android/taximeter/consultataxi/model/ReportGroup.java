/*
 * Holds one "report" element from a query reply: its value attribute, its declared size and the
 * detail entries parsed from its children. Size comes from the attribute and is not counted from
 * the details.
 */
package com.alrodor.android.taximeter.consultataxi.model;

import java.util.List;

@SuppressWarnings("unused")
public class ReportGroup {

    private int size;
    private String value;

    private List<ReportDetail> details;

    public int getSize() {
        return size;
    }

    public List<ReportDetail> getDetails() {
        return details;
    }

    public String getValue() {
        return value;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setDetails(List<ReportDetail> details) {
        this.details = details;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
