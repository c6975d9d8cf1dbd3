/*
 * Shows the list of common questions fetched from DataService. It loads once on creation and again
 * on each pull-to-refresh. Every load runs on an ApiInvocationTask and stops the refresh indicator
 * whether it succeeds or fails. On success the list's adapter is replaced with a new
 * QuestionListAdapter wrapped in an AlphaInAnimationAdapter.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.QuestionListAdapter;
import com.prisavel.app.car.entity.Question;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisaren.view.AlphaInAnimationAdapter;
import com.solveren.enen.R;

import java.util.List;

public class QuestionsActivity extends HeaderActivity implements MySwipeRefreshLayout.OnRefreshListener {

    private ListView listView;

    private MySwipeRefreshLayout swipe;

    private DataService dataService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        setTitle(R.string.common_problems);
        this.dataService = ((AndroidApplication) this.getApplication()).getService(DataService.class);
        this.listView = (ListView) this.findViewById(R.id.question_list);
        this.swipe = (MySwipeRefreshLayout) this.findViewById(R.id.swipe);
        this.swipe.setOnRefreshListener(this);
        // The refresh layout is given the link_pref preferences and the pref_last_questions key to
        // work with.
        this.swipe.setSp(getSharedPreferences("link_pref", MODE_PRIVATE));
        this.swipe.setLastTimePrefName("pref_last_questions");
        this.loadQuestions();
    }

    private void loadQuestions() {
        new ApiInvocationTask<Void, List<Question>>(this) {

            @Override
            protected void onPostExecuteInternal(List<Question> result) {
                // A new adapter is built on every load, so a refresh replaces the whole list
                // rather than adding to it.
                super.onPostExecuteInternal(result);
                swipe.setRefreshing(false);
                QuestionListAdapter adapter = new QuestionListAdapter(QuestionsActivity.this, R.layout.item_question,
                        R.id.item_title_layout, R.id.item_content_layout,
                        result);
                AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(adapter);
                alphaInAnimationAdapter.setAbsListView(listView);
                listView.setAdapter(alphaInAnimationAdapter);
            }

            @Override
            protected List<Question> doInBackgroundInternal(Void... params) {
                return dataService.getQuestionList();
            }

            // The error message is inserted into the get_question_error_format string for a long
            // toast, and the list keeps whatever adapter it already had.
            @Override
            protected void onInvocationFailed(String errorCode, String errorMessage) {
                super.onInvocationFailed(errorCode, errorMessage);
                swipe.setRefreshing(false);
                Toast.makeText(QuestionsActivity.this,
                        QuestionsActivity.this.getString(R.string.get_question_error_format, errorMessage),
                        Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Each pull starts a new load, and the task's callbacks clear the refresh indicator.
     */
    @Override
    public void onRefresh() {
        this.loadQuestions();
    }
}
