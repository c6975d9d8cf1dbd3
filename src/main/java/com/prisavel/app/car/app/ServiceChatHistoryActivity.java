/*
 * Shows the paged message history between two users in a pull-to-refresh list, drawing each
 * message as a left or right bubble holding text, an image, a voice clip or a file card. Pulling
 * to refresh asks the paged adapter to handle a page miss, which calls back onPageMiss, and
 * getData then fetches that page on a background task. The id of the first message received is
 * stored in lastId and sent with every later request. Each fetched page passes through
 * handleMsgFile, which downloads file attachments off the UI thread before feeding the page to the
 * adapter. The row holder handles clicks: images open a viewer, voice clips toggle playback
 * through MediaManager, and other files open with an ACTION_VIEW intent.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.HistoryPagedAdapter;
import com.prisavel.app.car.entity.HistoryMsg;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.service.HistoryMessageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.MediaManager;
import com.prisavel.app.car.view.MsgListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.prisaren.util.BitmapCache;
import com.prisaren.util.PictureUtils;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the adapter's page-miss and last-page listener and as the list view's refresh and
 * load-more listener, so paging requests and their completion both come back through this
 * activity.
 */
public class ServiceChatHistoryActivity extends HeaderActivity implements HistoryPagedAdapter.OnPageMissListener, MsgListView.MsgListViewListener, HistoryPagedAdapter.OnLastPageListener {
    private MsgListView mChatHistory;
    /**
     * Passed to the adapter, which asks for pages of this many messages; getData forwards it
     * unchanged to the service.
     */
    private static final int pageSize = 20;
    private HistoryMsgAdapter adapter;
    private int pageNo = 0;
    private AndroidApplication app;
    private HistoryMessageService historyMessageService;
    private Toast toast;
    /**
     * Must be non-null: bindView and the click handler call send.equals(...) to decide which side
     * a message belongs on.
     */
    private String send; //发送人
    /**
     * Besides naming the other party in the query, this value becomes the screen title when
     * present.
     */
    private String from; //接收人
    /**
     * Chooses between two row layouts and between two families of voice icons (the drawables
     * ending in 0 are used when this is true).
     */
    private boolean isService;
    private SimpleDateFormat dateFormat;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Stays null until the first non-empty page arrives, then is fixed and passed as the last
     * argument of every history request.
     */
    private String lastId; //首次请求结果中第一条记录的id
    /**
     * 60dp converted to pixels for the current screen; setCacheBitmap uses it as both width and
     * height bound when decoding.
     */
    private int imageMaxSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: getService runs before initWidget, so historyMessageService is set before
        // the list can ask for any page.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_chat_history);
        final Intent intent = getIntent();
        this.send = intent.getStringExtra("userName");
        this.from = intent.getStringExtra("receiver");
        if (from != null)
            setTitle(from);
        this.isService = intent.getBooleanExtra("isService", false);
        imageMaxSize = Utils.dip2px(this, 60f);
        // Parses serverReceivedTime strings in setTime; a time string that does not match this
        // pattern makes setTime leave the label as it was.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        initImageLoader();
        getService();
        initWidget();
    }

    /**
     * A single Toast is reused, so a new message replaces the text of one still on screen instead
     * of queueing a second toast.
     */
    private void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    /**
     * Images are cached in memory and on disk and decoded as RGB_565, two bytes per pixel instead
     * of four for ARGB_8888, halving bitmap memory for chat thumbnails.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .imageScaleType(ImageScaleType.EXACTLY)//设置图片以如何的编码方式显示
                .build();//构建完成
    }

    /**
     * Loading more from the bottom is turned off, so pull-to-refresh (onRefresh) is the only
     * gesture that drives paging here.
     */
    private void initWidget() {
        adapter = new HistoryMsgAdapter(ServiceChatHistoryActivity.this, pageSize);
        adapter.setOnPageMissListener(this);
        adapter.setOnLastPageListener(this);
        this.mChatHistory = (MsgListView) findViewById(R.id.history_chat_list);
        mChatHistory.setAdapter(adapter);
        mChatHistory.setPullLoadEnable(false);
        mChatHistory.setXListViewListener(this);
    }

    /**
     * Called by the adapter when a page it needs has no data yet; the page number and size go
     * straight to getData.
     */
    @Override
    public void onPageMiss(int page, int size) {
        getData(page, size);
    }

    /**
     * The parameters shadow the pageNo and pageSize fields, so the request always uses the values
     * the adapter supplied.
     */
    private void getData(int pageNo, int pageSize) {
        new ApiInvocationTask<Object, PagedResults<HistoryMsg>>(this) {

            @Override
            protected PagedResults<HistoryMsg> doInBackgroundInternal(Object... params) {
                // Runs off the UI thread; the query combines the requested page with both user
                // names and the anchor id, which is null on the very first request.
                return historyMessageService.getHistoryMessage(pageNo, pageSize, ServiceChatHistoryActivity.this.send, ServiceChatHistoryActivity.this.from, lastId);
            }

            @Override
            protected void onPostExecuteInternal(PagedResults<HistoryMsg> results) {
                super.onPostExecuteInternal(results);
                if (results != null) {
                    List<HistoryMsg> msg = results.results;
                    // The refresh indicator is stopped as soon as any result object arrives,
                    // before the page is processed.
                    mChatHistory.stopRefresh();
                    // An empty or missing list tells the adapter there are no more pages; a
                    // non-empty one is not fed here but handed to handleMsgFile, which feeds the
                    // adapter after downloading attachments.
                    if (msg != null && msg.size() != 0) {
                        handleMsgFile(msg);
                        // Set only once: if the first non-empty page starts with message id 512,
                        // lastId becomes "512" and every later page request carries "512".
                        if (lastId == null) {
                            lastId = Integer.toString(msg.get(0).getId());
                        }
                    } else {
                        adapter.notifyNoMorePages();
                    }
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                mChatHistory.stopRefresh();
                adapter.notifyNoMorePages();
            }
        }.execute();
    }

    /**
     * Takes a fetched page, downloads its attachments in the background, then feeds the same list
     * to the adapter on the UI thread.
     */
    public void handleMsgFile(List<HistoryMsg> list) {
        new ApiInvocationTask<List<HistoryMsg>, List<HistoryMsg>>(this) {

            @Override
            protected List<HistoryMsg> doInBackgroundInternal(List<HistoryMsg>... params) {
                List<HistoryMsg> msg = params[0];
                for (HistoryMsg item : msg) {
                    // getMimeType must be non-null for FILE messages, since contains is called on
                    // it; TEXT messages skip both branches.
                    if ("FILE".equals(item.getType()) && item.getMimeType().contains("audio")) {
                        // Audio is downloaded inline, so the page reaches the adapter only after
                        // each of its voice clips has finished downloading.
                        historyMessageService.downloadFile(item);
                    } else if ("FILE".equals(item.getType()) && !item.getMimeType().contains("audio")) {
                        // Other files start their own task, so the page may be shown before these
                        // downloads end; handleFile refreshes the rows when each one finishes.
                        handleFile(item);
                    }
                }
                // The same list object is returned, so the adapter receives the very message
                // instances the downloads worked on.
                return msg;
            }

            @Override
            protected void onPostExecuteInternal(List<HistoryMsg> msgs) {
                super.onPostExecuteInternal(msgs);
                if (msgs != null && msgs.size() != 0) {
                    adapter.feedPage(msgs);
                }
            }
        }.disableLoadingView(false).execute(list);
    }

    /**
     * Downloads one non-audio attachment in the background and then calls notifyDataSetChanged so
     * visible rows are bound again after the download.
     */
    public void handleFile(HistoryMsg msg) {
        new ApiInvocationTask<HistoryMsg, Void>(this) {

            @Override
            protected Void doInBackgroundInternal(HistoryMsg... params) {
                HistoryMsg msg = params[0];
                historyMessageService.downloadFile(msg);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void aVoid) {
                super.onPostExecuteInternal(aVoid);
                adapter.notifyDataSetChanged();
            }
        }.disableLoadingView(false).execute(msg);
    }

    /**
     * Paged adapter for history rows; bindView gets its neighbouring message through getItem, and
     * click handling lives in the nested holder.
     */
    public class HistoryMsgAdapter extends HistoryPagedAdapter<HistoryMsg> {

        public HistoryMsgAdapter(Context context, int pageSize) {
            super(context, pageSize);
        }

        private List<Integer> flag = new ArrayList<Integer>();
        /**
         * The voice view clicked most recently, shared by all rows, so clicking a different clip
         * can put the previous clip's icon back to idle.
         */
        private View lastView;

        @Override
        public View createView(LayoutInflater inflater, ViewGroup parent) {
            ChatItemHolder holder = new ChatItemHolder();
            View view;
            if (isService) {
                view = inflater.inflate(R.layout.item_service_chat_isservice, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_service_chat, parent, false);
            }
            holder.chatTime = (TextView) view.findViewById(R.id.chat_time);
            //左边信息
            holder.iconLeft = (ImageView) view.findViewById(R.id.icon_left);
            holder.textViewLeft = (TextView) view.findViewById(R.id.text_viwe_left);
            holder.imageLeft = (ImageView) view.findViewById(R.id.image_left);
            holder.voiceLeft = (ImageView) view.findViewById(R.id.voice_left);
            holder.fileLeft = (RelativeLayout) view.findViewById(R.id.file_left);
            holder.fileNameLeft = (TextView) view.findViewById(R.id.left_customer_title);
            holder.fileSizeLeft = (TextView) view.findViewById(R.id.left_customer_size);
            holder.hasSend = (TextView) view.findViewById(R.id.customer_send);
            holder.fileImageLeft = (ImageView) view.findViewById(R.id.file_phote_left);
            //右边消息
            holder.iconRight = (ImageView) view.findViewById(R.id.icon_right);
            holder.textViewRight = (TextView) view.findViewById(R.id.text_viwe_right);
            holder.imageRight = (ImageView) view.findViewById(R.id.image_right);
            holder.voiceRight = (ImageView) view.findViewById(R.id.voice_right);
            holder.fileRight = (RelativeLayout) view.findViewById(R.id.file_right);
            holder.fileNameRight = (TextView) view.findViewById(R.id.right_server_title);
            holder.fileSizeRight = (TextView) view.findViewById(R.id.right_server_size);

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View v, HistoryMsg data, int position) {
            // The previous item is kept for time grouping; at position 0 there is none, so the
            // first row always shows its time.
            ChatItemHolder holder = (ChatItemHolder) v.getTag();
            if (data != null) {
                HistoryMsg msgHistory = position == 0 ? null : (HistoryMsg) getItem(position - 1);
                String type = data.getType();
                // Messages sent by send go on the right. Every left view and every right content
                // view is hidden first, since a recycled row may still show another message's
                // content, and then one right view is shown by type.
                if (send.equals(data.getSender())) {
                    holder.iconLeft.setVisibility(View.GONE);
                    holder.textViewLeft.setVisibility(View.GONE);
                    holder.imageLeft.setVisibility(View.GONE);
                    holder.voiceLeft.setVisibility(View.GONE);
                    holder.fileLeft.setVisibility(View.GONE);
                    holder.hasSend.setVisibility(View.GONE);
                    holder.iconRight.setVisibility(View.VISIBLE);
                    holder.textViewRight.setVisibility(View.GONE);
                    holder.imageRight.setVisibility(View.GONE);
                    holder.fileRight.setVisibility(View.GONE);
                    holder.voiceRight.setVisibility(View.GONE);
                    if ("TEXT".equals(type)) {
                        holder.textViewRight.setVisibility(View.VISIBLE);
                        holder.textViewRight.setText(data.getContent());
                    } else if ("FILE".equals(type)) {
                        // The image URL is downloadUrl with prop1 appended; the row position is
                        // stored as the tag so the holder's onClick can find the message.
                        if (data.getMimeType().contains("image")) {
                            holder.imageRight.setVisibility(View.VISIBLE);
                            imageLoader.displayImage(data.getDownloadUrl() + data.getProp1(), holder.imageRight, options);
                            holder.imageRight.setTag(position);
                            holder.imageRight.setOnClickListener(holder);
                        } else if (data.getMimeType().contains("audio")) {
                            // A voice message shows only its icon; playback starts from the
                            // holder's onClick.
                            holder.voiceRight.setVisibility(View.VISIBLE);
                            holder.voiceRight.setTag(position);
                            holder.voiceRight.setOnClickListener(holder);
                        } else if (!data.getMimeType().contains("audio")) {
                            // Any non-audio file that is not an image becomes a file card showing
                            // the file name.
                            holder.fileRight.setVisibility(View.VISIBLE);
                            holder.fileNameRight.setText(data.getFileName());
                            holder.fileRight.setTag(position);
                            holder.fileRight.setOnClickListener(holder);
                        } else {
                            holder.textViewRight.setVisibility(View.VISIBLE);
                            holder.textViewRight.setText(R.string.file_send_fail);
                        }
                    }
                } else {
                    // Messages from anyone other than send go on the left. Any non-TEXT message
                    // here reaches getMimeType().contains, so its mime type must be non-null.
                    holder.iconLeft.setVisibility(View.VISIBLE);
                    holder.textViewLeft.setVisibility(View.GONE);
                    holder.fileLeft.setVisibility(View.GONE);
                    holder.iconRight.setVisibility(View.GONE);
                    holder.voiceLeft.setVisibility(View.GONE);
                    holder.hasSend.setVisibility(View.GONE);
                    holder.iconRight.setVisibility(View.GONE);
                    holder.textViewRight.setVisibility(View.GONE);
                    holder.imageRight.setVisibility(View.GONE);
                    holder.voiceRight.setVisibility(View.GONE);
                    holder.fileRight.setVisibility(View.GONE);
                    if ("TEXT".equals(type)) {
                        holder.textViewLeft.setVisibility(View.VISIBLE);
                        holder.textViewLeft.setText(data.getContent());
                    } else if (data.getMimeType().contains("image")) {
                        // Images on the left reuse the file container: its background is set to
                        // color 0 (fully transparent) and the file name, size, sent label and file
                        // icon are hidden, leaving only imageLeft visible.
                        holder.fileLeft.setVisibility(View.VISIBLE);
                        holder.fileLeft.setBackgroundColor(0);
                        holder.fileNameLeft.setVisibility(View.GONE);
                        holder.fileSizeLeft.setVisibility(View.GONE);
                        holder.hasSend.setVisibility(View.GONE);
                        holder.fileImageLeft.setVisibility(View.GONE);
                        holder.imageLeft.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(data.getDownloadUrl() + data.getProp1(), holder.imageLeft, options);
                        holder.imageLeft.setTag(position);
                        holder.imageLeft.setOnClickListener(holder);
                    } else if (data.getMimeType().contains("audio")) {
                        holder.voiceLeft.setVisibility(View.VISIBLE);
                        holder.voiceLeft.setTag(position);
                        holder.voiceLeft.setOnClickListener(holder);
                    } else {
                        // Generic files restore the chat bubble background and the name, sent
                        // label and icon, because a recycled container may still be transparent
                        // from an image row.
                        holder.fileLeft.setVisibility(View.VISIBLE);
                        holder.fileLeft.setBackgroundResource(R.drawable.im_cs_chat_bg);
                        holder.imageLeft.setVisibility(View.GONE);
                        holder.fileNameLeft.setVisibility(View.VISIBLE);
                        holder.fileSizeLeft.setVisibility(View.GONE);
                        holder.hasSend.setVisibility(View.VISIBLE);
                        holder.fileImageLeft.setVisibility(View.VISIBLE);
                        holder.fileNameLeft.setText(data.getFileName());
                        holder.fileLeft.setTag(position);
                        holder.fileLeft.setOnClickListener(holder);
                    }
                }
                // Passes the previous message's time, or null for the first row, so setTime can
                // hide repeated timestamps.
                setTime(holder.chatTime, data.getServerReceivedTime(), msgHistory != null ? msgHistory.getServerReceivedTime() : null);
            }
        }

        /**
         * Row holder that also handles clicks on image, voice and file views; flag records whether
         * this holder's voice view is playing, and it belongs to the holder, which recycled rows
         * reuse.
         */
        public class ChatItemHolder implements View.OnClickListener {
            public TextView chatTime;
            //左边消息
            public ImageView iconLeft;
            public TextView textViewLeft;
            public ImageView imageLeft;
            public ImageView voiceLeft;
            public RelativeLayout fileLeft;
            public TextView fileNameLeft;
            public TextView fileSizeLeft;
            public TextView hasSend;
            public ImageView fileImageLeft;
            //右边消息
            public ImageView iconRight;
            public TextView textViewRight;
            public ImageView imageRight;
            public ImageView voiceRight;
            public RelativeLayout fileRight;
            public TextView fileNameRight;
            public TextView fileSizeRight;

            public boolean flag = false;

            @Override
            public void onClick(View v) {
                // The tag is the adapter position stored in bindView, read back as text and parsed
                // to an int.
                int position = Integer.parseInt(v.getTag().toString());
                final HistoryMsg message = (HistoryMsg) getItem(position);
                // An empty local path means the attachment has not been downloaded yet, so only a
                // short toast is shown.
                if (TextUtils.isEmpty(message.getFileLocalPath())) {
                    showToast("文件正在处理中");
                } else {
                    if (!TextUtils.isEmpty(message.getMimeType())) {
                        // Images open DisplayImageActivity, passing the local file path under the
                        // "File" extra.
                        if (message.getMimeType().contains("image")) {
                            Intent intent = new Intent(ServiceChatHistoryActivity.this, DisplayImageActivity.class);
                            intent.putExtra("File", message.getFileLocalPath());
                            startActivity(intent);
                        } else if (message.getMimeType().contains("audio")) {
                            // Taken when a different voice view was clicked before; that view's
                            // icon is first reset to the idle drawable.
                            if (lastView != null && lastView != v) {

                                if (send.equals(message.getSender())) {
                                    if (!isService) {
                                        lastView.setBackgroundResource(R.drawable.customer_voice_input);
                                    } else {
                                        lastView.setBackgroundResource(R.drawable.customer_voice_input0);
                                    }
                                } else {
                                    if (!isService) {
                                        lastView.setBackgroundResource(R.drawable.im_voice_input);
                                    } else {
                                        lastView.setBackgroundResource(R.drawable.im_voice_input0);
                                    }
                                }
                                // This view is not the one last played, so its play state starts clear.
                                flag = false;

                                if (!flag) {
                                    if (send.equals(message.getSender())) {
                                        if (!isService) {
                                            v.setBackgroundResource(R.drawable.customer_voice_input_playing);
                                        } else {
                                            v.setBackgroundResource(R.drawable.customer_voice_input_playing0);
                                        }
                                    } else {
                                        if (!isService) {
                                            v.setBackgroundResource(R.drawable.im_voice_input_playing);
                                        } else {
                                            v.setBackgroundResource(R.drawable.im_voice_input_playing0);
                                        }
                                    }
                                    // The completion callback restores the idle icon and clears
                                    // flag. After natural completion, the next click on this row
                                    // plays again.
                                    MediaManager.playSound(message.getFileLocalPath(),
                                            new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    flag = false;
                                                    if (send.equals(message.getSender())) {
                                                        if (!isService) {
                                                            v.setBackgroundResource(R.drawable.customer_voice_input);
                                                        } else {
                                                            v.setBackgroundResource(R.drawable.customer_voice_input0);
                                                        }
                                                    } else {
                                                        if (!isService) {
                                                            v.setBackgroundResource(R.drawable.im_voice_input);
                                                        } else {
                                                            v.setBackgroundResource(R.drawable.im_voice_input0);
                                                        }
                                                    }
                                                }
                                            });
                                    // Set after playback starts, so the next click on this same
                                    // view takes the stop branch.
                                    flag = true;
                                } else {
                                    MediaManager.release();
                                    if (send.equals(message.getSender())) {
                                        if (!isService) {
                                            v.setBackgroundResource(R.drawable.customer_voice_input);
                                        } else {
                                            v.setBackgroundResource(R.drawable.customer_voice_input0);
                                        }
                                    } else {
                                        if (!isService) {
                                            v.setBackgroundResource(R.drawable.im_voice_input);
                                        } else {
                                            v.setBackgroundResource(R.drawable.im_voice_input0);
                                        }
                                    }
                                    flag = false;
                                }
                                // Remembered so the next click can tell whether it hits the same
                                // voice view.
                                lastView = v;
                            } else {
                                // Same view as last time, or first click on any clip: toggles
                                // playback. First click: flag false, playing icon shown, clip
                                // played, flag true. Second click: flag true,
                                // MediaManager.release() stops it, idle icon shown, flag false.
                                if (!flag) {
                                    if (send.equals(message.getSender())) {
                                        if (!isService) {
                                            v.setBackgroundResource(R.drawable.customer_voice_input_playing);
                                        } else {
                                            v.setBackgroundResource(R.drawable.customer_voice_input_playing0);
                                        }
                                    } else {
                                        if (!isService) {
                                            v.setBackgroundResource(R.drawable.im_voice_input_playing);
                                        } else {
                                            v.setBackgroundResource(R.drawable.im_voice_input_playing0);
                                        }
                                    }

                                    MediaManager.playSound(message.getFileLocalPath(),
                                            new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    // On natural completion the flag is cleared and the
                                                    // idle icon restored, so the next click on this row
                                                    // plays the clip again.
                                                    flag = false;
                                                    if (send.equals(message.getSender())) {
                                                        if (!isService) {
                                                            v.setBackgroundResource(R.drawable.customer_voice_input);
                                                        } else {
                                                            v.setBackgroundResource(R.drawable.customer_voice_input0);
                                                        }
                                                    } else {
                                                        if (!isService) {
                                                            v.setBackgroundResource(R.drawable.im_voice_input);
                                                        } else {
                                                            v.setBackgroundResource(R.drawable.im_voice_input0);
                                                        }
                                                    }
                                                }
                                            });
                                    flag = true;
                                } else {
                                    // Releases the player through MediaManager and shows the idle
                                    // icon without waiting for the completion callback.
                                    MediaManager.release();
                                    if (send.equals(message.getSender())) {
                                        if (!isService) {
                                            v.setBackgroundResource(R.drawable.customer_voice_input);
                                        } else {
                                            v.setBackgroundResource(R.drawable.customer_voice_input0);
                                        }
                                    } else {
                                        if (!isService) {
                                            v.setBackgroundResource(R.drawable.im_voice_input);
                                        } else {
                                            v.setBackgroundResource(R.drawable.im_voice_input0);
                                        }
                                    }
                                    flag = false;
                                }
                                lastView = v;
                            }
                        } else {
                            // Other files open in whatever app handles their mime type via a file
                            // URI; if no app can, startActivity throws and the exception is caught
                            // so a toast can be shown.
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            File file = new File(message.getFileLocalPath());
                            intent.setDataAndType(Uri.fromFile(file), message.getMimeType());
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ServiceChatHistoryActivity.this, "你的手机不支持打开这个类型的文件哟", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the application object only once, then asks it for the history service by class.
     */
    private void getService() {
        if (app == null) {
            app = AndroidApplication.getApplication();
        }
        historyMessageService = app.getService(HistoryMessageService.class);
    }

    @Override
    public void onRefresh() {
        // Pulling down makes the adapter work out which page is missing, which comes back through
        // onPageMiss to getData.
        adapter.handlePageMiss();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onLastPage() {
        if (mChatHistory != null) {
            mChatHistory.stopRefresh();
        }
    }

    /**
     * Parses the message time, formats it with Utils.getFormatMmsDate and shows it, then hides it
     * when the previous message falls in the same minute, hour, day of year and year. Example:
     * current 10:05:58 and previous 10:05:12 on the same day gives a hidden label; 10:06:01 after
     * 10:05:58 keeps it visible. A parse error is caught, leaving the label as the recycled row
     * left it.
     */
    private void setTime(TextView chatTime, String time, String lastTime) {
        try {
            Date curDate = dateFormat.parse(time);
            Calendar curCalendar = Calendar.getInstance();
            curCalendar.setTime(curDate);
            chatTime.setText(Utils.getFormatMmsDate(curCalendar.getTimeInMillis(), false));
            chatTime.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(lastTime)) {
                Date lastDate = dateFormat.parse(lastTime);
                Calendar lastCalendar = Calendar.getInstance();
                lastCalendar.setTime(lastDate);
                if (curCalendar.get(Calendar.MINUTE) == lastCalendar.get(Calendar.MINUTE)
                        && curCalendar.get(Calendar.HOUR_OF_DAY) == lastCalendar.get(Calendar.HOUR_OF_DAY)
                        && curCalendar.get(Calendar.DAY_OF_YEAR) == lastCalendar.get(Calendar.DAY_OF_YEAR)
                        && curCalendar.get(Calendar.YEAR) == lastCalendar.get(Calendar.YEAR)) {
                    chatTime.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the bitmap up in BitmapCache first; on a miss it decodes the file scaled within
     * imageMaxSize by imageMaxSize, caches it, and falls back to the default image when decoding
     * returns null.
     */
    private void setCacheBitmap(ImageView imageView, String filePath) {
        Bitmap image = BitmapCache.getBitmap(filePath);
        if (image == null) {
            image = PictureUtils.getSmallBitmap(filePath, imageMaxSize, imageMaxSize);
            if (image != null) {
                BitmapCache.putBitmap(filePath, image);
            }
        }
        if (image != null) {
            imageView.setImageBitmap(image);
        } else {
            imageView.setImageResource(R.drawable.im_image_default);
        }
    }
}
