/*
 * Builds an emoji picker entirely in code once inflation finishes. The emoji list from
 * FaceConversionUtil is cut into pages, each page becomes a seven-column GridView, and a ViewPager
 * pages through those grids above a row of dots. Every page ends with a synthetic delete entry, so
 * the listener receives either a real emoji or that entry. The position it receives is the index
 * inside the current page, not in the whole list. Page changes only repaint the dots; the grids
 * and their adapters are created once and kept for the life of the view.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prisavel.app.car.entity.ChatEmoji;
import com.prisavel.app.car.util.FaceConversionUtil;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat's emoji panel: pages of 7 x 3 cells, the last cell of each page the delete key (an
 * emoji whose id is R.drawable.face_del_icon and whose character is empty), a dot for each page
 * below. A tap reports the cell's emoji to the listener.
 */
public class FaceRelativeLayout extends RelativeLayout {

    private static final int COLUMNS = 7;
    /**
     * Twenty emojis per page: three rows of seven leave one cell for the delete entry appended to
     * each page.
     */
    private static final int PAGE_SIZE = COLUMNS * 3 - 1;

    public interface OnItemClickListener {
        void onItemClick(int position, ChatEmoji emoji);
    }

    private OnItemClickListener listener;
    private ViewPager pager;
    private LinearLayout dots;

    public FaceRelativeLayout(Context context) {
        super(context);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        build();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void build() {
        List<ChatEmoji> all = FaceConversionUtil.getInstace().getEmojis(getContext());
        final List<List<ChatEmoji>> pages = new ArrayList<List<ChatEmoji>>();
        // The extra condition keeps at least one page: with no emojis, subList(0, 0) is empty and
        // the page holds just the delete entry. With 45 emojis, i takes 0, 20 and 40, giving pages
        // of 20, 20 and 5 emojis, each plus the delete entry, and so three dots.
        for (int i = 0; i < all.size() || pages.isEmpty(); i += PAGE_SIZE) {
            // Copied into a new list because subList is a view of the source list, and the delete
            // entry is added to the page next.
            List<ChatEmoji> page = new ArrayList<ChatEmoji>(all.subList(i, Math.min(all.size(), i + PAGE_SIZE)));
            ChatEmoji del = new ChatEmoji();
            del.setId(R.drawable.face_del_icon);
            del.setCharacter("");
            page.add(del);
            pages.add(page);
        }

        pager = new ViewPager(getContext());
        // An id is needed so the dots row can be placed BELOW the pager.
        pager.setId(View.generateViewId());
        // Three 40dp rows, matching each cell's height in FaceAdapter, plus 16dp more.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40) * 3 + dp(16)));
        dots = new LinearLayout(getContext());
        dots.setGravity(Gravity.CENTER);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(16));
        dotsParams.addRule(BELOW, pager.getId());
        addView(dots, dotsParams);

        final List<View> grids = new ArrayList<View>();
        for (final List<ChatEmoji> page : pages) {
            GridView grid = new GridView(getContext());
            grid.setNumColumns(COLUMNS);
            grid.setAdapter(new FaceAdapter(page));
            // Each grid's listener closes over its own page, so position indexes that page: on a
            // full page the delete entry is position 20, on a last page of 5 emojis it is position
            // 5.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        listener.onItemClick(position, page.get(position));
                    }
                }
            });
            grids.add(grid);
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(android.R.drawable.presence_invisible);
            dots.addView(dot);
        }
        // The pages are the prebuilt grids themselves: instantiateItem attaches the stored view
        // and returns it as the key, which is why isViewFromObject compares by identity and
        // destroyItem simply detaches it.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return grids.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(grids.get(position));
                return grids.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
        // Marks the first page at start, since no page change is reported for the page the pager
        // opens on.
        selectDot(0);
    }

    /**
     * Only the dot at index page shows as online; an index outside the range leaves every dot
     * invisible.
     */
    private void selectDot(int page) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((ImageView) dots.getChildAt(i)).setImageResource(
                    i == page ? android.R.drawable.presence_online : android.R.drawable.presence_invisible);
        }
    }

    /**
     * Adapter for one page; its list is the same page list the click listener reads, so a cell's
     * position maps to the emoji it draws.
     */
    private class FaceAdapter extends BaseAdapter {
        private final List<ChatEmoji> items;

        FaceAdapter(List<ChatEmoji> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ChatEmoji getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when the grid offers one; only new cells get the 40dp
            // height and the padding.
            ImageView iv = (ImageView) convertView;
            if (iv == null) {
                iv = new ImageView(getContext());
                iv.setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
                iv.setPadding(dp(6), dp(6), dp(6), dp(6));
            }
            // The id is a drawable resource id, including R.drawable.face_del_icon for the delete
            // entry.
            iv.setImageResource(getItem(position).getId());
            return iv;
        }
    }
}
