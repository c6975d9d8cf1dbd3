/*
 * Builds the rows of a list of official-account messages, where each row is one group of News
 * items. Groups with one item use a single-message layout, and larger groups use a layout of up to
 * ten stacked entries. setNewsList replaces the backing list and addNewsList puts new groups at
 * its front. getItemViewType picks the layout for each group, and getView inflates or reuses the
 * matching ViewHolder and fills it. TimeChangeFormat turns the server time strings into the short
 * labels, and getUrl builds the address that a tap opens.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.OfficialAccountsActivity;
import com.prisavel.app.car.entity.News;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solveren.enen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @ClassName OfficialAccountAdapter
 * @Description 公众号消息列表适配器
 */
public class OfficialAccountAdapter extends BaseAdapter {

    /**
     * View-type codes returned by getItemViewType; they must stay in the range 0 to
     * getViewTypeCount() - 1 for the list to recycle rows correctly.
     */
    private static final int TYPE_ONE = 0;
    private static final int TYPE_MORE = 1;

    /**
     * One element per list row, and each element is the group of News shown in that row.
     */
    private List<List<News>> newsList = new ArrayList<>();
    private Activity activity;

    public OfficialAccountAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * 为adapter填充数据
     * @param newsList 数据集
     */
    public void setNewsList(List<List<News>> newsList) {
        // A null argument is ignored, so the previous list stays. The given list object itself is
        // stored, so later addNewsList calls change that same object. The adapter does not refresh
        // itself, so the caller has to call notifyDataSetChanged afterwards.
        if (newsList != null) {
            this.newsList = newsList;
        }
    }

    /**
     * 为adapter添数据
     * @param newsList 数据集
     */
    public void addNewsList(List<List<News>> newsList) {
        if (newsList != null) {
            // Inserting at index 0 puts the added groups above the existing rows, in the order
            // given.
            this.newsList.addAll(0, newsList);
        }
    }

    /**
     * 获取数据
     */
    public List<List<News>> getNewsList() {
        return newsList;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // An empty group also counts as TYPE_ONE, and getView then leaves that row's widgets
        // untouched.
        if (this.newsList.get(position).size() > 1) { //如果该组消息超过 1 条，返回多条类型的标记 1
            type = TYPE_MORE;
        } else { //默认返回单条类型的标记 0
            type = TYPE_ONE;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 2; //因为共有两种类型的 item
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return newsList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("official", "position: " + position);
        ViewHolderOne holderOne = null;
        ViewHolderMore holderMore = null;
        int type = getItemViewType(position);//标记当前 item 的类型
        // A new view gets its holder built and stored as a tag. A recycled view already carries
        // the holder for this type, because the list only hands back views of the same view type.
        if (convertView == null) {
            switch (type) { //通过标记生成 convertView
                case TYPE_ONE:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_official_one_message, null);
                    holderOne = new ViewHolderOne(convertView);
                    convertView.setTag(holderOne);
                    break;
                case TYPE_MORE:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_official_more_message, null);
                    holderMore = new ViewHolderMore(convertView);
                    convertView.setTag(holderMore);
                    break;
                default:
                    break;
            }

        } else {
            switch (type) { //获取当前 convertView 存储的 ViewHolder
                case TYPE_ONE:
                    holderOne = (ViewHolderOne) convertView.getTag();
                    break;
                case TYPE_MORE:
                    holderMore = (ViewHolderMore) convertView.getTag();
                    break;
                default:
                    break;
            }
        }

        final List<News> newses = newsList.get(position);
        // Failed loads and empty image URLs both fall back to the same header drawable, and the
        // bitmaps are cached in memory and on disk.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.account_center_header_bg)
                .showImageForEmptyUri(R.drawable.account_center_header_bg)
                .build();
        switch (type) { //根据 type 为控件赋值
            case TYPE_ONE: {
                if (newses != null && newses.size() > 0) {
                    // The same time string is formatted twice: type 0 gives the month and day for
                    // the date line, and type 1 gives the period and clock for the detail line.
                    holderOne.tvTime.setText(TimeChangeFormat(newses.get(0).gettUpdTm(), 0));
                    holderOne.tvTimeDetail.setText(TimeChangeFormat(newses.get(0).gettUpdTm(), 1));
                    holderOne.tvTitle.setText(newses.get(0).getnTitle());
                    ImageLoader.getInstance().displayImage(newses.get(0).getnImgUrl(), holderOne.ivImage,
                            imageOptions);
                    holderOne.llContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The title and URL come from the first item of the group, captured
                            // when the row is bound.
                            OfficialAccountsActivity.gotoWeb(activity, -1,
                                    newses.get(0).getnTitle(), getUrl(newses.get(0).getnUrl()), -1);
                        }
                    });
                }
                break;
            }
            case TYPE_MORE: {
                // The multi layout has exactly ten slots, so items after the tenth are not shown.
                // Slots beyond the group size are set to GONE, so a recycled view never shows
                // entries from an earlier group.
                for (int i = 0; i < 10; i++) {
                    if (i < newses.size()) {
                        // A final local lets each slot's listener open its own item rather than a
                        // shared loop variable.
                        final News news = newses.get(i);
                        holderMore.layoutList.get(i).setVisibility(View.VISIBLE);
                        // Every visible slot writes this shared detail label, so it ends up
                        // showing the time of the last shown item.
                        holderMore.tvTimeDetail.setText(TimeChangeFormat(news.gettUpdTm(), 1));
                        holderMore.tvList.get(i).setText(news.getnTitle());
                        ImageLoader.getInstance().displayImage(news.getnImgUrl(), holderMore.ivList.get(i),
                                imageOptions);
                        holderMore.layoutList.get(i).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OfficialAccountsActivity.gotoWeb(activity, -1,
                                        news.getnTitle(), getUrl(news.getnUrl()), -1);
                            }
                        });
                    } else {
                        holderMore.layoutList.get(i).setVisibility(View.GONE);
                    }
                }
                break;
            }
            default:
                break;
        }
        return convertView;
    }

    /**
     * Keeps only the scheme and authority of Const.API_MAIN and drops its path, then appends s
     * after a slash. It returns an empty string when API_MAIN is null.
     */
    private String getUrl(String s) {
        String url = "";
        if (Const.API_MAIN != null) {
            Uri uri = Uri.parse(Const.API_MAIN);
            String origin = uri.getAuthority();
            String scheme = uri.getScheme();
            url = scheme + "://" + origin + "/" + s;
        }
        return url;
    }

    /**
     * 单条item布局的ViewHolder
     */
    static class ViewHolderOne {
        LinearLayout llContent;
        TextView tvTimeDetail;
        TextView tvTitle;
        TextView tvTime;
        ImageView ivImage;

        ViewHolderOne(View view) {
            llContent = (LinearLayout) view.findViewById(R.id.content_news);
            tvTimeDetail = (TextView) view.findViewById(R.id.time_detail);
            tvTitle = (TextView) view.findViewById(R.id.title_1);
            tvTime = (TextView) view.findViewById(R.id.time);
            ivImage = (ImageView) view.findViewById(R.id.news_image);
        }
    }

    /**
     * 多条item布局的ViewHolder
     */
    static class ViewHolderMore {
        //布局
        TextView tvTimeDetail;
        /**
         * Container that receives the nine extra entry rows inflated in the constructor.
         */
        LinearLayout llNewsContent;
        FrameLayout flNewsFirst;
        //view list，统一设置为 VISIBLE 或 GONE
        List<View> layoutList = new ArrayList<>();
        //item的第一项布局
        TextView tv1;
        ImageView iv1;
        //item所有项（第一项至第十项）的标题与图片
        List<TextView> tvList = new ArrayList<>();
        List<ImageView> ivList = new ArrayList<>();

        ViewHolderMore(View view) {
            tvTimeDetail = (TextView) view.findViewById(R.id.time_detail);
            llNewsContent = (LinearLayout) view.findViewById(R.id.news_content);
            flNewsFirst = (FrameLayout) view.findViewById(R.id.news_first_content);
            iv1 = (ImageView) view.findViewById(R.id.image_1);
            tv1 = (TextView) view.findViewById(R.id.title_1);
            layoutList.add(flNewsFirst);
            tvList.add(tv1);
            ivList.add(iv1);
            // Slot 0 is the first-entry frame from the layout itself, and slots 1 to 9 are
            // inflated here and appended. Together they give the ten parallel entries in
            // layoutList, tvList and ivList that getView indexes. This happens once per holder, so
            // recycled views keep their rows.
            for (int i = 1; i < 10; i++) {
                RelativeLayout rl = (RelativeLayout) LayoutInflater.from(AndroidApplication.getContext())
                        .inflate(R.layout.item_official_news, null, false);
                llNewsContent.addView(rl);
                layoutList.add(rl);
                TextView tvInflate = (TextView) rl.findViewById(R.id.title_item);
                tvList.add(tvInflate);
                ImageView ivInflate = (ImageView) rl.findViewById(R.id.image_item);
                ivList.add(ivInflate);
            }
        }
    }

    /**
     * 时间格式转换
     * @param time 需要转换的时间字符串
     * @param type 标记：0 返回月日、1 当天返回时段加时分，否则返回月日时分
     * @return 返回时间格式的字符串
     */
    private String TimeChangeFormat(String time, int type) {
        try {
            //当前获取的时间字符串的格式
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // Input must match yyyy-MM-dd HH:mm:ss. If it does not, the ParseException is caught
            // and an empty string is returned.
            Date date = format1.parse(time);
            SimpleDateFormat format2;
            String format3;
            switch (type) {
                case 0: //返回 月日
                    format2 = new SimpleDateFormat("M月d日", Locale.CHINA);
                    format3 = format2.format(date);
                    return format3;
                case 1: //当天返回 时段 时分，否则返回 月日 时分
                    Calendar currentCalendar = Calendar.getInstance();
                    Calendar messageCalendar = Calendar.getInstance();
                    messageCalendar.setTime(date);
                    // Only the year, month and day are compared with the device's current date, so
                    // any time from the same calendar day counts as today.
                    if (currentCalendar.get(Calendar.YEAR) == messageCalendar.get(Calendar.YEAR) &&
                            currentCalendar.get(Calendar.MONTH) == messageCalendar.get(Calendar.MONTH) &&
                            currentCalendar.get(Calendar.DAY_OF_MONTH) == messageCalendar.get(Calendar.DAY_OF_MONTH)) {
                        int hour = messageCalendar.get(Calendar.HOUR_OF_DAY);
                        SimpleDateFormat format = new SimpleDateFormat("hh:mm", Locale.CHINA);
                        // The 24-hour value picks the period word, and the 12-hour hh:mm pattern
                        // gives the clock. For example, 15:30 gives hour 15, which is under 18, so
                        // the result is 下午 03:30. An hour of 20 or more gives 晚上.
                        return (hour < 5 ? "凌晨 " : (hour < 8 ? "早上 " : (hour < 11 ? "上午 " : (hour < 14 ? "中午 " : (hour < 18 ? "下午 " : (hour < 20 ? "傍晚 " : "晚上 ")))))) + format.format(date);
                    } else {
                        format2 = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);
                        format3 = format2.format(date);
                        return format3;
                    }
                default:
                    // Any type other than 0 or 1 gives the time back in its input pattern.
                    return format1.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
