/*
 * Builds a QuestionListAdapter over two questions and drives its rows directly through getView
 * under Robolectric. It checks that a row's answer starts hidden and that a click shows it and
 * turns the arrow to up_icon. It also checks that the open state stays with the question rather
 * than with the row view.
 */
package com.prisaren.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.adapter.QuestionListAdapter;
import com.prisavel.app.car.entity.Question;
import com.solveren.enen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The question list: a tap on a row shows its answer, a second tap hides it, per row. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableListItemAdapterTest {

    /**
     * Builds a question with only its question and answer text set.
     */
    private static Question question(String q, String a) {
        Question question = new Question();
        question.setQuestion(q);
        question.setAnswer(a);
        return question;
    }

    @Test
    public void tapTogglesOnlyThatRowsAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        ListView parent = new ListView(app);
        QuestionListAdapter adapter = new QuestionListAdapter(app, R.layout.item_question,
                R.id.item_title_layout, R.id.item_content_layout,
                Arrays.asList(question("怎么绑定?", "扫码绑定"), question("忘记密码?", "短信重置")));

        // A null convertView makes the adapter inflate a new row.
        View row = adapter.getView(0, null, parent);
        View content = row.findViewById(R.id.item_content_layout);
        assertEquals("怎么绑定?", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("扫码绑定", ((TextView) row.findViewById(R.id.item_content)).getText().toString());
        assertEquals(View.GONE, content.getVisibility());

        row.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        ImageView arrow = (ImageView) row.findViewById(R.id.item_title_arrow);
        assertEquals(R.drawable.up_icon, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        // the state belongs to the item: a fresh row for it is open, the other row is not
        assertEquals(View.VISIBLE, adapter.getView(0, null, parent).findViewById(R.id.item_content_layout).getVisibility());
        // Passing row as convertView reuses the open row for item 1, which must come back closed
        // with item 1's title.
        View other = adapter.getView(1, row, parent);
        assertEquals(View.GONE, other.findViewById(R.id.item_content_layout).getVisibility());
        assertEquals("忘记密码?", ((TextView) other.findViewById(R.id.item_title)).getText().toString());

        // A third fresh row for item 0 starts open, so one click closes it.
        View again = adapter.getView(0, null, parent);
        again.performClick();
        assertEquals(View.GONE, again.findViewById(R.id.item_content_layout).getVisibility());
    }
}
