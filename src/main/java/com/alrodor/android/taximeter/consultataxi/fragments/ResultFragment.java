/*
 * Shows the parsed result of a plate query and offers it for sharing. onCreateView parses the
 * response XML from the "RESPONSE" argument with ReportApi.parseSummary and keeps the summary in a
 * field. It fills the summary line, the colored average and the rating bar, and lists the report
 * groups through ResultsAdapter. The options menu attaches a share intent built from the same
 * summary. If no summary with at least one group is available yet, the share intent carries no
 * text.
 */
package com.alrodor.android.taximeter.consultataxi.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.consultataxi.QueryActivity;
import com.alrodor.android.taximeter.consultataxi.api.ReportApi;
import com.alrodor.android.taximeter.consultataxi.model.ReportGroup;
import com.alrodor.android.taximeter.consultataxi.model.ReportSummary;
import com.alrodor.android.taximeter.consultataxi.ui.ResultsAdapter;

import java.util.LinkedList;
import java.util.List;

public class ResultFragment extends Fragment {

    /**
     * Set in onCreateView and read later by createShareIntent.
     */
    private ReportSummary result;
    private ShareActionProvider shareProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and no share item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.getActivity().getMenuInflater().inflate(R.menu.query_result, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The cast assumes the share menu item declares a ShareActionProvider as its action
        // provider.
        this.shareProvider = (ShareActionProvider)item.getActionProvider();
        // The intent is built once when the menu is created and is not refreshed afterwards.
        this.shareProvider.setShareIntent(createShareIntent());
        // A share is recorded when the user picks the app to share with.
        this.shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                ((QueryActivity) getActivity()).getAnalyticsTracker().trackSharedResult();
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.query_result, container, false);
        // The caller must supply the response body under the "RESPONSE" argument key.
        String xml = getArguments().getString("RESPONSE");
        result = ReportApi.parseSummary(xml);
        ((TextView) view.findViewById(R.id.summaryQueryText)).
                setText(getString(R.string.result_general_title,
                        result.getValue(), result.getSize()));
        // The adapter gets this fragment so it can use its activity as the context for inflating
        // rows and showing toasts.
        ResultsAdapter adapter = new ResultsAdapter(this,
                result.getReports());
        ExpandableListView list = view.findViewById(R.id.queryResultList);
        list.setAdapter(adapter);

        TextView averageText = view.findViewById(R.id.averageNumber);
        averageText.setText(String.valueOf(result.getAverage()));
        applyRatingColor(averageText, result.getAverage());

        RatingBar averageRatingBar = view.findViewById(R.id.averageRatingBar);
        averageRatingBar.setRating(result.getAverage());
        return view;
    }

    /**
     * Colors the average by one-star bands. For example, 3.7 falls in [3, 4) and gets star_middle,
     * and only exactly 5 gets star_excellent. Values below 1 or above 5 keep the layout's default
     * color.
     */
    private void applyRatingColor(TextView averageValue, float average) {
        if(average >= 1.0f & average < 2.0f) {
            averageValue.setTextColor(getResources().getColor(R.color.star_very_bad));
        }
        else if(average >= 2.0f & average < 3.0f) {
            averageValue.setTextColor(getResources().getColor(R.color.star_bad));
        }
        else if(average >= 3.0f & average < 4.0f) {
            averageValue.setTextColor(getResources().getColor(R.color.star_middle));
        }
        else if(average >= 4.0f & average < 5.0f) {
            averageValue.setTextColor(getResources().getColor(R.color.star_good));
        }
        else if(average == 5.0f) {
            averageValue.setTextColor(getResources().getColor(R.color.star_excellent));
        }
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Share text is added only when there is at least one group. Otherwise the intent has the
        // plain-text type and no extra text.
        if(result != null && result.getReports() != null &&
                !result.getReports().isEmpty()) {
            String mainInfo = getString(R.string.result_general_title,
                    result.getValue(), result.getSize());
            List<String> groupsInfo = new LinkedList<>();
            // Each group becomes one line, using the same format string as the adapter's group
            // headers.
            for (ReportGroup group : result.getReports()) {
                String groupString = getString(R.string.result_grouped_title,
                        group.getValue(), group.getSize());
                groupsInfo.add(groupString);
            }
            String text =
                    ReportApi.buildShareMessage(mainInfo, groupsInfo);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return shareIntent;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((QueryActivity) getActivity()).getAnalyticsTracker().trackQueryResultView();
    }

}
