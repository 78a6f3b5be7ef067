/*
 * Top-level result of ReportApi.parseSummary: the plate value, the reported count and average
 * rating taken from the reply, plus the list of ReportGroups. parseSummary sets the list to an
 * empty list before filling it.
 */
package com.alrodor.android.taximeter.consultataxi.model;

import java.util.List;

@SuppressWarnings("unused")
public class ReportSummary {
  private int size;
  private String value;
  private float average;

  private List<ReportGroup> reports;

  public float getAverage() {
    return average;
  }

  public String getValue() {
    return value;
  }

  public int getSize() {
    return size;
  }

  public List<ReportGroup> getReports() {
    return reports;
  }

  public void setAverage(float average) {
      this.average = average;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void setReports(List<ReportGroup> reports) {
    this.reports = reports;
  }
}
