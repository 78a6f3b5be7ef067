/*
 * Feeds an ExpandableListView with report groups as headers and their details as child rows. Each
 * header is a CheckedTextView that is checked while its group is expanded. A group with no details
 * still reports one child; getChild returns null for it and getChildView draws a no-data row. A
 * detail row shows its comment, date and rating, and tapping it shows the comment and date in a
 * toast. The fragment is used only to get its activity for inflating rows and showing toasts.
 */
package com.alrodor.android.taximeter.consultataxi.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.common.UiUtils;
import com.alrodor.android.taximeter.consultataxi.fragments.ResultFragment;
import com.alrodor.android.taximeter.consultataxi.model.ReportDetail;
import com.alrodor.android.taximeter.consultataxi.model.ReportGroup;

import java.util.List;

public class ResultsAdapter extends BaseExpandableListAdapter {

    private List<ReportGroup> groups;
    private ReportDetail selectedItem;
    /**
     * Used only for its activity, which serves as the inflation and toast context.
     */
    private ResultFragment fragment;

    public ResultsAdapter(ResultFragment resultFragment, List<ReportGroup> groups) {
        this.groups = groups;
        this.fragment = resultFragment;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty group still counts one child so the no-data row can be shown. For example, 0
        // details gives 1 child, while 3 details give 3.
        if(groups.get(groupPosition).getDetails().size() == 0)
            return 1;
        return groups.get(groupPosition).getDetails().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A position at or past the end of the details returns null. This happens only for the
        // placeholder child of an empty group.
        if(groups.get(groupPosition).getDetails().size() <= childPosition)
            return null;
        return groups.get(groupPosition).getDetails().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child reports id 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
            // The root of listrow_group must be a CheckedTextView, because the view is cast to
            // that type directly below.
            view = inflater.inflate(R.layout.listrow_group, null);
        }
        ReportGroup item = (ReportGroup) getGroup(groupPosition);
        ((CheckedTextView) view).setText(view.getContext().getString(
                R.string.result_grouped_title, item.getValue(), item.getSize()));
        ((CheckedTextView) view).setChecked(isExpanded);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View view = convertView;
        // The placeholder path always inflates a new no-data row and ignores any convertView.
        if(getChild(groupPosition, childPosition) == null) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
            view = inflater.inflate(R.layout.listrow_nodata, null);
        }
        else {
            selectedItem = (ReportDetail) getChild(groupPosition, childPosition);
            // A recycled child view may be a no-data row, which has no comment_text, so in that
            // case a detail row is inflated instead of reusing it.
            if (view == null || view.findViewById(R.id.comment_text) == null) {
                LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
                view = inflater.inflate(R.layout.listrow_details, null);
            }
            ((TextView) view.findViewById(R.id.comment_text)).setText(selectedItem.getComment());
            ((TextView) view.findViewById(R.id.comment_date)).setText(selectedItem.getDate());
            ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(selectedItem.getRating());

            // A new listener is attached on every bind, replacing the one left on a recycled row.
            ChildClickListener listener = new ChildClickListener();
            view.findViewById(R.id.dataContainer).setOnClickListener(listener);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as not selectable. Taps are handled by the click listener on the row's
        // data container.
        return false;
    }

    private class ChildClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dataContainer)  {
                // The texts are looked up inside the tapped container, so the toast shows that
                // row's comment, a newline and its date.
                TextView commentText = v.findViewById(R.id.comment_text);
                TextView date = v.findViewById(R.id.comment_date);
                String fullviewText = commentText.getText() + "\n" + date.getText();
                UiUtils.showToast(fragment.getActivity(), fullviewText, true);
            }
        }
    }
}
