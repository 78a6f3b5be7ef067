/*
 * Holds one report read by ReportApi.parseSummary: its date and comment as received, and a rating
 * that parsing sets to 0 when the attribute is blank.
 */
package com.alrodor.android.taximeter.consultataxi.model;

@SuppressWarnings("unused")
public class ReportDetail {
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    private String date;
    private String comment;

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    private int rating;

    public void setId(long id) {
    }
}
