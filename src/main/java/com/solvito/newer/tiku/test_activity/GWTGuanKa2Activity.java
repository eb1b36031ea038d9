/*
 * Shows one task level as up to three step rows (a document, a video and a paper) and plays the
 * video step in an embedded landscape player. onCreate starts StartingTaskLevel on a background
 * task; it parses the step list into mInfo1..mInfo3 and mLists and posts SUCCESS or FAILED to
 * mHandler, which shows or hides each row on the main thread. Tapping the video row builds a
 * DWIjkMediaPlayer through initPlayInfo, and onPrepared then starts it at the position saved in
 * InfoManager. A one-second Timer posts to playerHandler to move the seek bar, and surface touches
 * drive seek and volume gestures. Step start and finish are reported to the server by
 * StartingTaskLevelStep and OverTaskLevelStep, the latter triggered by GWTBusMsg events received
 * on the EventBus.
 */
package com.solvito.newer.tiku.test_activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bokecc.sdk.mobile.play.DWIjkMediaPlayer;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.bean.GWTBusMsg;
import com.solvito.newer.tiku.util.KaoBaPlayManager;
import com.solvito.newer.tiku.util.StatusBarUtil;
import com.solvito.newer.tiku.view.MyScrollView1;
import com.solvito.tiku.http.HttpDownload;
import com.solvito.tiku.info.GWTRenWuInfo;
import com.solvito.tiku.live.vod.GWTPDF1Activity;
import com.solvito.tiku.util.InfoManager;
import com.solvito.tiku.util.IntentUtil;
import com.solvito.tiku.util.NO2Click;
import com.solvito.tiku.util.ParamsUtil;
import com.solvito.tiku.util.UiUtil;
import com.solvito.tiku.util.Utils;
import com.solvito.tiku.view.MyDialog;
import com.solvito.tiku.view.MyToast;
import com.solvito.xueli.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The activity is itself the player's prepared and buffering listener and the SurfaceHolder
 * callback, so initPlayInfo and surfaceCreated register this instance directly.
 */
public class GWTGuanKa2Activity extends FragmentActivity implements View.OnClickListener , IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnPreparedListener, SurfaceHolder.Callback{

    private boolean playFlag = false;
    /**
     * Created fresh by initPlayInfo on each video tap and released and set to null by
     * screenToSmall, so every handler that touches it either checks for null or runs only while
     * isPrepared is true.
     */
    private DWIjkMediaPlayer player;
    /**
     * Runs timerTask once a second from onCreate until onDestroy cancels it; the task runs on the
     * timer's own thread, not the main thread.
     */
    private Timer timer = new Timer();
    /**
     * True while the video is shown full size in landscape; the back key and the size button read
     * it to choose between shrinking and finishing.
     */
    private boolean BscreenBig = false;
    /**
     * Copied from the application in onCreate and handed to the player before playDRMVideo
     * prepares it.
     */
    private int drmServerPort;
    private ProgressBar mProgressWaiting;
    /**
     * Video id passed to the player; on SUCCESS it becomes the first id of step 2, or empty when
     * step 2 has none, and an empty id makes playDRMVideo skip prepareAsync.
     */
    private String MainVideo;
    // 播放器操作组件
    private RelativeLayout mRlVideo, playerTopLayout, playerBottomLayout;
    private SeekBar skbProgress;
    private ImageView mImPlay, mImPlaySize;
    private TextView playDuration, videoDuration;
    /**
     * True from onPrepared until the player is stopped; it gates touch gestures, the play button
     * and the progress updates, so none of them reach a player that is not ready.
     */
    private boolean isPrepared;
    // 音量进度条
    private RelativeLayout mVolumeLayout, mSpeedLayout;
    private ProgressBar mProgressBar1, mProgressBar2, mProgressBar3;
    private ImageView mVolumeIcon,mSpeedIcon;
    private TextView mSpeedText,mSpeedText2;
    private Handler playerHandler;
    private TimerTask timerTask;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView play_back;
    private MyScrollView1 scroll_view;
    private MyDialog mMyDialog;
    private int TaskId;
    private String TaskLevelTitle;
    private String TaskLevelDesc;
    private int TaskLevelType;
    private String LevelShortVideoId;
    /**
     * Every parsed step, cleared at the start of each fetch; its size decides SUCCESS versus
     * FAILED and is the denominator in getProgress.
     */
    private ArrayList<GWTRenWuInfo> mLists=new ArrayList<>();
    /**
     * Steps 1, 2 and 3 of the level; each stays null when the response lacks that step number, and
     * mHandler then hides the matching row.
     */
    private GWTRenWuInfo mInfo1;
    private GWTRenWuInfo mInfo2;
    private GWTRenWuInfo mInfo3;
    private RelativeLayout renwu1;
    private RelativeLayout renwu2;
    private RelativeLayout renwu3;
    private ImageView back;
    /**
     * Current music-stream volume in system units; the volume bar shows it times 10.
     */
    private int currentVolume;
    /**
     * Maximum music-stream volume, read once in onCreate; mProgressBar1's max is this times 10.
     */
    private int maxVolume;
    // =====================================================================
    // 进度条变化
    // =====================================================================
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Target position in milliseconds, kept between drag callbacks and applied only when the
        // finger lifts.
        int progress= 0;
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
            // Maps bar units to milliseconds, multiplying before dividing so integer division does
            // not drop precision: max 1000, duration 600000 ms and progress 250 give 150000 ms. It
            // also runs when playerHandler sets the progress, so it follows playback between
            // drags.
            this.progress = (int) (progress * player.getDuration() / skbProgress.getMax());
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // seek to next postion that user touched
            player.seekTo(progress);
        }
    };

    private GestureDetector mGestureDetector;


    private boolean isDisplay = true;

    /**
     * Routes surface touches: nothing is handled before the player is prepared; a finger lift
     * after a scroll ends the active gesture mode, and every other event goes to mGestureDetector.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            if (!isPrepared) {
                return false;
            }
            if (MotionEvent.ACTION_UP == event.getAction()) {
                if (mIsScroll) {
                    mIsScroll = false;
                    if (isBrightnessScroll) {
                        isBrightnessScroll = false;
                    } else if (isVolumeScroll) {
                        isVolumeScroll = false;
                        // Releasing a volume drag only hides the overlay, because onScroll has
                        // already applied each volume step as it happened.
                        mVolumeLayout.setVisibility(View.GONE);
                    } else if (isForwardScroll) {
                        isForwardScroll = false;
                        // The seek is applied only when the finger lifts; onScroll just previews
                        // it. Each pixel of horizontal drag moves 30 ms (mScrollRate). Dragging
                        // right gives a negative mDistanceX, so the target lies ahead: -100 px
                        // gives temp = -3000, i.e. 3 s forward. The target is clamped to [0,
                        // duration].
                        int temp = mDistanceX * mScrollRate;
                        if (player.getCurrentPosition() - temp >player.getDuration()) {
                            player.seekTo(player.getDuration());
                        } else if (player.getCurrentPosition() - temp < 0) {
                            player.seekTo(0);
                        } else {
                            player.seekTo(player.getCurrentPosition() - temp);
                        }
                        mSpeedLayout.setVisibility(View.GONE);
                    }
                    // Clears the accumulated drag so the next gesture starts from zero even if
                    // onDown were missed.
                    mDistanceX = 0;
                } else {
                    // A lift with no scroll still goes to the detector so that onSingleTapUp can
                    // toggle the control bars.
                    result = mGestureDetector.onTouchEvent(event);
                }
            } else {
                result = mGestureDetector.onTouchEvent(event);
            }
            return result;
        }
    };
    // ==================================================
    // SurfaceView生命周期
    // ==================================================
    private boolean hasSurface = true;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (player != null) {
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    // At the end of playback the video rewinds to the start and the button shows
                    // the same icon the play button uses after a pause.
                    player.seekTo(0);
                    mImPlay.setImageResource(R.drawable.selector_btn_pause);
                }
            });
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is stopped and released here but the field is not cleared; setting isPrepared
        // to false keeps touches, the play button and the progress handler away from it.
        hasSurface = true;
        if (player != null) {
            player.stop();
            player.release();
            isPrepared = false;
        }
    }

    // ===========================================================
    // 滑动操作
    // ===========================================================
    private int mScrollRate = 30;// 精细控制单次滑动时间精度
    /**
     * True once onScroll has run in the current gesture; tells the touch listener to close the
     * gesture on finger lift instead of passing the lift on as a tap.
     */
    private boolean mIsScroll = false;
    /**
     * Only one of the three mode flags is true during a gesture; the first onScroll picks it and
     * onDown clears all of them.
     */
    private boolean isVolumeScroll = false;
    private boolean isBrightnessScroll = false;
    private boolean isForwardScroll = false;
    /**
     * Sum of onScroll distanceX values in pixels for the current drag; positive when the finger
     * has moved left.
     */
    private int mDistanceX = 0;

    GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap hides the top and bottom bars when they are shown and shows them otherwise;
            // setLayoutVisibility ignores this until the duration is known.
            if (isDisplay) {
                setLayoutVisibility(View.GONE, false);
            } else {
                setLayoutVisibility(View.VISIBLE, true);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // distanceY is the previous y minus the current y, so dragging down gives a negative
            // value and lowers the volume, and dragging up raises it.
            if (isVolumeScroll) {
                if (distanceY < 0) {
                    minusSystemVolume((int) (distanceY));

                    mVolumeLayout.setVisibility(View.VISIBLE);
                } else {
                    addSystemVolume((int) (distanceY));

                    mVolumeLayout.setVisibility(View.VISIBLE);
                }
            } else if (isBrightnessScroll) {
                // 亮度调节未实现
            } else if (isForwardScroll) {
                // Accumulates rather than replaces so the preview reflects the whole drag since
                // onDown.
                mDistanceX += (int) distanceX;
                if(distanceX<0)
                {
                    mSpeedLayout.setVisibility(View.VISIBLE);
                    mSpeedIcon.setImageResource(R.drawable.new_icon_kuaijin);
                }else if(distanceX>0)
                {
                    mSpeedLayout.setVisibility(View.VISIBLE);
                    mSpeedIcon.setImageResource(R.drawable.new_icon_kuaitui);
                }

                // Same arithmetic as the seek on finger lift, so the previewed time matches where
                // playback will land, clamped to 0 and the duration.
                int temp = mDistanceX * mScrollRate;
                mSpeedText2.setText("/" +  ParamsUtil.millsecondsToStr((int) player.getDuration()) );
                if (player.getCurrentPosition() - temp > player.getDuration()) {
                    mSpeedText.setText(ParamsUtil.millsecondsToStr((int) player.getDuration()));
                    mProgressBar3.setProgress(100);
                } else if (player.getCurrentPosition() - temp < 0) {
                    mSpeedText.setText(ParamsUtil.millsecondsToStr(0));
                    mProgressBar3.setProgress(0);
                } else {
                    mSpeedText.setText(""
                            + ParamsUtil.millsecondsToStr((int) player.getCurrentPosition() - temp));
                    // Percentage of the target position: 30000 ms into a 120000 ms video shows 25.
                    mProgressBar3.setProgress((int) ((player.getCurrentPosition() - temp) * 100d / player
                            .getDuration()));
                }
            } else {
                // The first scroll event of a gesture only picks the mode and changes nothing:
                // mostly horizontal means seek, otherwise the left half of the screen means volume
                // and the right half brightness. The mode then holds until the next onDown.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    isForwardScroll = true;
                    isVolumeScroll = false;
                    isBrightnessScroll = false;
                } else {
                    if (e1.getX() < UiUtil.getScreenWidth() / 2) {
                        isForwardScroll = false;
                        isVolumeScroll = true;
                        isBrightnessScroll = false;
                    } else {
                        isForwardScroll = false;
                        isVolumeScroll = false;
                        isBrightnessScroll = true;
                    }
                }

            }
            // Marks the gesture as a scroll so that ACTION_UP closes it rather than counting as a
            // tap.
            mIsScroll = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch clears the mode and the accumulated distance, so a gesture never
            // inherits state from the previous one.
            mIsScroll = false;
            isForwardScroll = false;
            isVolumeScroll = false;
            isBrightnessScroll = false;
            mDistanceX = 0;
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }
    };

    private void addSystemBrightness(int currSettingBrightness, int y) {
    }

    public void minusSystemBrightness(int currSettingBrightness, int y) {
    }

    /**
     * Lowers the volume by a tenth of the scroll distance, truncated: y = -25 gives 2 steps, so 7
     * becomes 5, while a move of under 10 pixels changes nothing. The bar is updated from the
     * volume read back from the system, not from the computed value.
     */
    private void minusSystemVolume(int y) {
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume * 10 > y) {// 系统原始音量与滑动幅度的关系
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    currentVolume - Math.abs((int) (y * 0.1)), 0);
            currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mProgressBar1.setProgress(currentVolume * 10);
            if(currentVolume<1)
            {
                mVolumeIcon.setImageResource(R.drawable.new_icon_no_volume);
            }
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            mProgressBar1.setProgress(0);
            mVolumeIcon.setImageResource(R.drawable.new_icon_no_volume);
        }
    }

    /**
     * Raises the volume by a tenth of the scroll distance: with current 5, max 15 and y = 30 the
     * volume becomes 8. When the sum would reach or pass the maximum, or the volume is already at
     * it, the volume is set to the maximum instead.
     */
    private void addSystemVolume(int y) {

        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 系统当前音量

        if (currentVolume < maxVolume) {
            if (currentVolume + y * 0.1 < maxVolume) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        currentVolume + Math.abs((int) (y * 0.1)), 0);
                currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 设置当前系统音量
                mProgressBar1.setProgress(currentVolume * 10);
                if(currentVolume>=1)
                {
                    mVolumeIcon.setImageResource(R.drawable.new_icon_volume);
                }
            } else {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                mProgressBar1.setProgress(maxVolume * 10);
            }
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            mProgressBar1.setProgress(maxVolume * 10);
        }
    }

    // ===========================================================
    // 播放器相关逻辑
    // ===========================================================

    private void playExceptionListener() {

        // The error callback logs the error code and shows the toast through runOnUiThread. It
        // returns false, so the error is not reported as handled.
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {

                Log.v("DownloadChapterService", "what :: " + what);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        MyToast.show(getApplicationContext(), "播放出错", Toast.LENGTH_SHORT);
                    }
                });

                return false;
            }
        });
    }


    /**
     * Acts only once the player reports a positive duration; before preparation neither the bars
     * nor isDisplay change, which keeps the tap toggle in step with what is shown.
     */
    private void setLayoutVisibility(int visibility, boolean isDisplay) {
        if (player != null) {
            if (player.getDuration() > 0) {
                this.isDisplay = isDisplay;

                playerBottomLayout.setVisibility(visibility);
                playerTopLayout.setVisibility(visibility);

            }
        }
    }


    // ===========================================================
    // 播放相关配置
    // ===========================================================


    @Override
    protected void onPause() {

        // Saves the position and the play state (1 playing, 2 paused) to InfoManager so that
        // onPrepared can restore them, and sets hasSurface to false so onStart and onStop will
        // handle the player.
        Log.v("surfaceCreated", "onPause");
        if (player != null) {
            hasSurface = false;
            InfoManager.getInstance().setPlayCurrentTime((int) player.getCurrentPosition());
            if (player.isPlaying()) {
                InfoManager.getInstance().setPlayState(1);
            } else {
                InfoManager.getInstance().setPlayState(2);
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Resets the shared play state and position to 0 so a later visit starts from the
        // beginning, stops the progress timer, and drops pending fetch results so mHandler cannot
        // touch views after destruction.
        InfoManager.getInstance().setPlayState(0);
        InfoManager.getInstance().setPlayCurrentTime(0);
        EventBus.getDefault().unregister(this);
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer.cancel();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {

        Log.v("surfaceCreated", "onStart :: ");
        super.onStart();
        // Resumes only after onPause has set hasSurface to false.
        if (hasSurface) {

        } else {
            if (player != null) {
                player.start();

            }
        }

    }

    @Override
    protected void onStop() {

        Log.v("surfaceCreated", "onStop :: " + player);
        super.onStop();
        // Pauses only when onPause has set hasSurface to false and the player is currently
        // playing.
        if (hasSurface) {

        } else {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    /**
     * Installs the same rewind-on-completion listener as surfaceCreated; it is called right after
     * the player is created because the surface may have been created before any player existed.
     */
    private void playMonitor() {

        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                player.seekTo(0);
                mImPlay.setImageResource(R.drawable.selector_btn_pause);
            }
        });
    }

    // =====================================================================
    // IMediaPlayer.OnPreparedListener
    // =====================================================================

    @Override
    public void onPrepared(IMediaPlayer mp) {

        // Before starting, KaoBaPlayManager is paused. Start is followed by an immediate pause
        // when the saved state is 2, and the seek goes to the saved position, which is 0 after
        // onDestroy reset it. The single message updates the bar at once instead of waiting up to
        // a second for the timer.
        KaoBaPlayManager.pause();
        isPrepared = true;
        mProgressWaiting.setVisibility(View.GONE);
        player.start();
        if (2 == InfoManager.getInstance().getPlayState()) {
            player.pause();
        }
        videoDuration.setText(ParamsUtil.millsecondsToStr((int) player.getDuration()));
        player.seekTo(InfoManager.getInstance().getPlayCurrentTime());
        playerHandler.sendEmptyMessage(0);

    }

    // =====================================================================
    // IMediaPlayer.OnBufferingUpdateListener
    // =====================================================================

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {

        // The buffered percentage, 0 to 100, goes straight into the bar's secondary progress.
        skbProgress.setSecondaryProgress(percent);
    }



    private void initView() {
        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        mMyDialog = new MyDialog(this, R.style.dialog);

        mRlVideo = findViewById(R.id.rl);

        mImPlay = findViewById(R.id.ImagePlay);
        mImPlay.setOnClickListener(this);

        mImPlaySize = findViewById(R.id.playScreenSizeBtn);
        mImPlaySize.setOnClickListener(this);

        skbProgress = findViewById(R.id.skbProgress);
        skbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);

        playDuration = findViewById(R.id.playDuration);
        playDuration.setText(ParamsUtil.millsecondsToStr(0));

        videoDuration = findViewById(R.id.videoDuration);
        videoDuration.setText(ParamsUtil.millsecondsToStr(0));

        playerTopLayout = findViewById(R.id.playerTopLayout);
        playerBottomLayout = findViewById(R.id.playerBottomLayout);
        mProgressWaiting = findViewById(R.id.progress_waiting);

        mGestureDetector = new GestureDetector(this, onGestureListener);
        mSpeedLayout = findViewById(R.id.speed_layout);
        mSpeedIcon = findViewById(R.id.speed_icon);
        mSpeedText = findViewById(R.id.speed_text);
        mSpeedText2 = findViewById(R.id.speed_text2);
        mProgressBar1 = findViewById(R.id.progressBar1);
        mProgressBar2 = findViewById(R.id.progressBar2);
        mProgressBar3 = findViewById(R.id.progressBar3);
        mVolumeLayout = findViewById(R.id.volume_layout);
        mVolumeIcon = findViewById(R.id.volume_icon);
        scroll_view = findViewById(R.id.scroll_view);
        surfaceView = findViewById(R.id.surfaceView1);
        play_back = findViewById(R.id.play_back);
        play_back.setOnClickListener(this);


        surfaceHolder = surfaceView.getHolder();
        // Registering this activity is what later triggers surfaceCreated and surfaceDestroyed.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Gestures are attached to the video surface only; long-clickable lets the surface keep
        // receiving the full touch sequence.
        surfaceView.setOnTouchListener(touchListener);
        surfaceView.setLongClickable(true);

        renwu1= findViewById(R.id.renwu1);
        renwu2= findViewById(R.id.renwu2);
        renwu3= findViewById(R.id.renwu3);

        study1 = findViewById(R.id.study1);
        study2 = findViewById(R.id.study2);
        study3 = findViewById(R.id.study3);

        study1.setOnClickListener(this);
        study2.setOnClickListener(this);
        study3.setOnClickListener(this);

        title1= findViewById(R.id.title1);
        title2= findViewById(R.id.title2);
        title3= findViewById(R.id.title3);

        header_title = findViewById(R.id.header_title);
        // A missing title, or the literal text "null", falls back to the default header text.
        if(!TextUtils.isEmpty(mTitle) && !"null".equals(mTitle)){
            header_title.setText(mTitle);
        }else {
            header_title.setText("奖励关卡");
        }
        empty_layout = findViewById(R.id.empty_layout);

    }
    private TextView header_title;
    private TextView study1,study2,study3;
    private TextView title1,title2,title3;
    private RelativeLayout empty_layout;
    private String mTitle;
    private Context mContext;

    /**
     * Every action except back passes through NO2Click.isFastClick, so a quick repeated tap is
     * dropped rather than opening a screen or creating a player twice.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.study1:
                if(!NO2Click.isFastClick()){
                    // The document step passes its title, step number and file path; when
                    // IsShowWechatLock is 1 it is marked as a reward and its start is not reported
                    // to the server.
                    Intent intent=new Intent(GWTGuanKa2Activity.this,GWTPDF1Activity.class);
                    if(!TextUtils.isEmpty(mInfo1.StepTitle) && !"null".equals(mInfo1.StepTitle)){
                        intent.putExtra("Title",mInfo1.StepTitle);
                    }else {
                        intent.putExtra("Title","终极密押");
                    }
                    if(mInfo1.IsShowWechatLock==1){
                        intent.putExtra("isJiangli",true);
                    }else {
                        intent.putExtra("isJiangli",false);
                        Utils.executeTask(new StartingTaskLevelStep(mInfo1.Step));
                    }
                    intent.putExtra("step",mInfo1.Step);
                    intent.putExtra("PdfUrl",mInfo1.LevelFilePath);

                    startActivity(intent);

                }
                break;
            case R.id.study2:
                if(!NO2Click.isFastClick()){
                    // Step start is reported before the player exists; playMonitor and
                    // playExceptionListener must follow initPlayInfo because they dereference the
                    // new player.
                    Utils.executeTask(new StartingTaskLevelStep(mInfo2.Step));
                    playFlag = true;
                    mRlVideo.setVisibility(View.VISIBLE);
                    screenToBig();
                    initPlayInfo();
                    playMonitor();
                    playExceptionListener();
                }
                break;
            case R.id.study3:
                if(!NO2Click.isFastClick()){
                    Utils.executeTask(new StartingTaskLevelStep(mInfo3.Step));
                    // The paper step opens the paper display with the account's subject, the
                    // step's paper id and exam type 2, after reporting the step start.
                    Bundle bundle=new Bundle();
                    bundle.putInt("SubjectID",ExamApplication.getAccountInfo().subjectId);
                    bundle.putInt("PaperId", mInfo3.PaperId);
                    if(!TextUtils.isEmpty(mInfo3.StepTitle) && !"null".equals(mInfo3.StepTitle)){
                        bundle.putString("DisplayTitle",mInfo3.StepTitle);
                    }else {
                        bundle.putString("DisplayTitle","终极密押");
                    }
                    bundle.putInt("ExamType", 2);
                    bundle.putString("ParseMark", "PaperResult");
                    IntentUtil.startDisplayPapersAcitvity(GWTGuanKa2Activity.this, bundle);
                }

                break;
            case R.id.play_back:
                if(!NO2Click.isFastClick()){
                    screenToSmall();
                }
                break;
            case R.id.ImagePlay:
                if(!NO2Click.isFastClick()){
                    // Does nothing until prepared. If the player is not playing, prepareAsync is
                    // tried first and any exception is only logged; then the button pauses a
                    // playing player or starts a stopped one and swaps the icon.
                    if (isPrepared) {
                        if (!player.isPlaying()) {
                            try {
                                player.prepareAsync();
                            } catch (IllegalArgumentException e) {
                                Log.e("player error", e.getMessage());
                            } catch (SecurityException e) {
                                Log.e("player error", e.getMessage());
                            } catch (IllegalStateException e) {
                                Log.e("player error", "" + e);
                            }
                        }
                        if (player.isPlaying()) {
                            player.pause();
                            mImPlay.setImageResource(R.drawable.selector_btn_pause);

                        } else {
                            mProgressWaiting.setVisibility(View.GONE);
                            player.start();
                            mImPlay.setImageResource(R.drawable.selector_btn_play);
                        }
                    }
                }
                break;
            case R.id.playScreenSizeBtn:
                if(!NO2Click.isFastClick()){
                    // The size button toggles between full landscape view and closing the video;
                    // shrinking also releases the player.
                    if (!BscreenBig) {
                        screenToBig();
                    } else {
                        screenToSmall();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls the page to the top, shows the bars, requests landscape and disables page scrolling
     * while the video fills the screen.
     */
    private void screenToBig() {


        scroll_view.smoothScrollTo(0, 0);
        setLayoutVisibility(View.VISIBLE, true);
        mImPlaySize.setImageResource(R.drawable.selector_btn_screen_small);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        int screenHeight1 = getWindowManager().getDefaultDisplay().getHeight();
        // Taking the max and min of the display sizes gives landscape dimensions even before
        // rotation finishes: a 1080x1920 portrait display yields width 1920 and height 1080. The
        // surface view's own params object is reused for the container.
        int screenWidth1 = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = Math.max(screenWidth1, screenHeight1);
        int screenWidth = Math.min(screenWidth1, screenHeight1);
        layoutParams.height = screenWidth;
        layoutParams.width = screenHeight;
        mRlVideo.setLayoutParams(layoutParams);

        scroll_view.setScroll(false);
        BscreenBig = true;
    }

    /**
     * Returns to portrait and posts a GWTBusMsg, then fully releases the player and clears the
     * field, so the next video tap builds a new one. The video container is hidden and scrolling
     * restored only when a player existed.
     */
    private void screenToSmall() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        EventBus.getDefault().post(new GWTBusMsg(2,2,0,"",0,"0"));
        hasSurface = true;
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            isPrepared = false;


            mRlVideo.setVisibility(View.GONE);
            scroll_view.setScroll(true);
            BscreenBig = false;
        }
    }

    /**
     * Shows the waiting spinner and builds a fresh player. A failure to bind the display is
     * printed and setup continues. The listeners and the DRM port are set before playDRMVideo, so
     * onPrepared is sure to be received.
     */
    private void initPlayInfo() {

        mProgressWaiting.setVisibility(View.VISIBLE);
        isPrepared = false;
        player = new DWIjkMediaPlayer();//初始化播放器
        // 设置player的基础信息
        player.reset();
        try {
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.setOnPreparedListener(this);// 播放器准备就绪的监听器

        player.setOnBufferingUpdateListener(this);// 设置缓冲监听器
        player.setDRMServerPort(drmServerPort); // 设置服务端口
        playDRMVideo();
    }

    /**
     * 使用Vid来播放视频
     */
    private void playDRMVideo() {

        // prepareAsync runs only for a non-empty video id; the play icon is set either way, and
        // argument, security and state exceptions are only logged.
        try {

            Log.e("ss", "mPaperXiaoTiInfo.getVid(): " + this.MainVideo);
            if (!TextUtils.isEmpty(this.MainVideo)) {
                player.setVideoPlayInfo(this.MainVideo, "YOUR_CC_USER_ID", "YOUR_CC_API_KEY", "", this);
                player.prepareAsync();
            }
            mImPlay.setImageResource(R.drawable.selector_btn_play);
        } catch (IllegalArgumentException e) {
            Log.e("player error", e.getMessage());
        } catch (SecurityException e) {
            Log.e("player error", e.getMessage());
        } catch (IllegalStateException e) {
            Log.e("player error", "", e);
        }
    }

    /**
     * playerHandler is created on the main thread in onCreate, so its updates run there even
     * though timerTask posts from the timer thread.
     */
    private void initPlayHandler() {

        // 获取视频播放实时进度
        playerHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if (player == null) {
                    return;
                }
                if (isPrepared) {
                    long position = player.getCurrentPosition();// 当前位置
                    long duration = player.getDuration();// 总时间
                    if (duration > 0) {
                        // Scales the position to the bar's range: max 100, position 45000 ms and
                        // duration 180000 ms give 25. The duration check avoids dividing by zero
                        // before the length is known.
                        long pos = skbProgress.getMax() * position / duration;// 进度百分比
                        playDuration.setText(ParamsUtil.millsecondsToStr((int) player.getCurrentPosition()));
                        skbProgress.setProgress((int) pos);
                    }
                }
            }
        };
        // Posts only while prepared, so nothing is queued before onPrepared or after the player is
        // stopped.
        timerTask = new TimerTask() {

            @Override
            public void run() {

                if (isPrepared) {
                    playerHandler.sendEmptyMessage(0);
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in full view shrinks the video and consumes the key; otherwise it finishes the
        // activity, and other keys go to the default handling.
        boolean b = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                Log.v("onKeyDown", "onKeyDown");

                if (!BscreenBig) {
                    finish();
                    b = false;
                } else {

                    screenToSmall();
                    b = true;
                }

                break;
            default:
                b = super.onKeyDown(keyCode, event);
                break;
        }
        return b;
    }


    /**
     * Receives the result of StartingTaskLevel on the main thread: SUCCESS closes the loading
     * dialog, shows the list and shows only the rows whose step was found; FAILED shows the empty
     * layout instead.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SUCCESS:
                    if (mMyDialog != null) {
                        mMyDialog.dismiss();
                    }
                    empty_layout.setVisibility(View.GONE);
                    scroll_view.setVisibility(View.VISIBLE);
                    if(mInfo1==null){
                        renwu1.setVisibility(View.GONE);
                    }else {
                        renwu1.setVisibility(View.VISIBLE);
                        if(!TextUtils.isEmpty(mInfo1.StepTitle) && !"null".equals(mInfo1.StepTitle)){
                            title1.setText(mInfo1.StepTitle);
                        }
                    }
                    if(mInfo2==null){
                        renwu2.setVisibility(View.GONE);
                    }else {
                        renwu2.setVisibility(View.VISIBLE);
                        // The video step plays only the first id of its list; an empty list leaves
                        // MainVideo empty, so playDRMVideo will not prepare anything.
                        if(mInfo2.VideoCCIDs.size()>0){
                            MainVideo=mInfo2.VideoCCIDs.get(0);
                        }else {
                            MainVideo="";
                        }
                        if(!TextUtils.isEmpty(mInfo2.StepTitle) && !"null".equals(mInfo2.StepTitle)){
                            title2.setText(mInfo2.StepTitle);
                        }
                    }
                    if(mInfo3==null){
                        renwu3.setVisibility(View.GONE);
                    }else {
                        renwu3.setVisibility(View.VISIBLE);
                        if(!TextUtils.isEmpty(mInfo3.StepTitle) && !"null".equals(mInfo3.StepTitle)){
                            title3.setText(mInfo3.StepTitle);
                        }
                    }
                    break;
                case FAILED:
                    if (mMyDialog != null) {
                        mMyDialog.dismiss();
                    }
                    scroll_view.setVisibility(View.GONE);
                    empty_layout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Level id from the intent, -1 when absent; it is part of every server URL built here.
     */
    private int TaskLevelId=-1;
    /**
     * Runs on a background task and writes fields that mHandler then reads on the main thread. A
     * failed download, a non-1 MsgCode, a missing Data object or step list, or an empty list each
     * end in FAILED.
     */
    class StartingTaskLevel implements  Runnable{

        @Override
        public void run() {
            mLists.clear();
            String URL = getString(R.string.Url_specialtrainingtask_StartingTaskLevel, ""+TaskLevelId);
            try {
                HttpDownload http = new HttpDownload(URL);
                String downloaded = http.getContent();
                JSONObject jsonObject = new JSONObject(downloaded);
                int code = jsonObject.optInt("MsgCode");
                if (code == 1) {
                    JSONObject jsb = jsonObject.optJSONObject("Data");
                    TaskId = jsb.optInt("TaskId");
                    TaskLevelTitle = jsb.optString("TaskLevelTitle");
                    TaskLevelDesc = jsb.optString("TaskLevelDesc");
                    TaskLevelType=jsb.optInt("TaskLevelType");
                    LevelShortVideoId=jsb.optString("LevelShortVideoId");
                    JSONArray jsonArray = jsb.optJSONArray("TaskLevelStepList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        GWTRenWuInfo info=new GWTRenWuInfo();
                        JSONObject j = jsonArray.optJSONObject(i);
                        info.TaskId=j.optInt("TaskId");
                        info.TaskLevelType=j.optInt("TaskLevelType");
                        info.Step=j.optInt("Step");
                        info.LevelFilePath=j.optString("LevelFilePath");
                        JSONArray jarr=j.optJSONArray("VideoCCIDs");
                        info.VideoCCIDs=new ArrayList<>();
                        if(jarr!=null){
                            for (int n=0;n<jarr.length();n++){
                                String videoId=jarr.optString(n);
                                info.VideoCCIDs.add(videoId);
                            }
                        }
                        info.PaperId=j.optInt("PaperId");
                        info.UserExamPaperId=j.optInt("UserExamPaperId");

                        info.PaperScore=j.optDouble("PaperScore");
                        info.UserScore=j.optDouble("UserScore");
                        info.UserPredictScore=j.optDouble("UserPredictScore");
                        info.UserElapsedTime=j.optInt("UserElapsedTime");
                        info.UserAnswerCount=j.optInt("UserAnswerCount");
                        info.UserRightCount=j.optInt("UserRightCount");
                        info.RightRate=j.optInt("RightRate");
                        info.IsShowWechatLock=j.optInt("IsShowWechatLock");
                        info.JoinTaskDays=j.optInt("JoinTaskDays");
                        info.RankingTotalNo=j.optInt("RankingTotalNo");
                        info.UserRankingNo=j.optInt("UserRankingNo");
                        info.Status=j.optInt("Status");
                        info.StepTitle=j.optString("StepTitle");

                        // Steps numbered 1 to 3 fill mInfo1..mInfo3, and a repeated step number
                        // overwrites the earlier one; other numbers are kept only in mLists.
                        if(info.Step==1){
                            mInfo1=info;
                        }
                        if(info.Step==2){
                            mInfo2=info;
                        }
                        if(info.Step==3){
                            mInfo3=info;
                        }
                        mLists.add(info);
                    }
                    if(mLists.size()>0){
                        mHandler.sendEmptyMessage(SUCCESS);
                    }else {
                        mHandler.sendEmptyMessage(FAILED);
                    }
                } else {
                    mHandler.sendEmptyMessage(FAILED);
                }
            } catch (Exception e) {
                mHandler.sendEmptyMessage(FAILED);
                e.printStackTrace();
            }
        }
    }

    /**
     * SUCCESS and FAILED are the message codes mHandler switches on.
     */
    private static final int SUCCESS = 1, FAILED = 2,SYSTEM_BRIGHTNESS_CHANGE_VALUES = 15,MAX_SYSTEM_BRIGHTNESS_VALUES = 255;
    /**
     * Status passed in the intent; onCreate posts the opening GWTBusMsg only when it is not 2.
     */
    private int GK_status;
    /**
     * Set in onCreate; the volume gestures depend on it, and they cannot start before the player
     * is prepared.
     */
    public AudioManager mAudioManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: initView must find the views before the volume bar and the dialog are
        // used, and initPlayHandler must create timerTask before the timer schedules it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gwt_guanka2);
        EventBus.getDefault().register(this);
        StatusBarUtil.setTransparent(this);
        StatusBarUtil.setAndroidNativeLightStatusBar(GWTGuanKa2Activity.this, false);
        drmServerPort = ExamApplication.drmServerPort;
        GK_status=getIntent().getIntExtra("status",0);
        TaskLevelId=getIntent().getIntExtra("TaskLevelId",-1);
        if(getIntent().hasExtra("title")){
            mTitle=getIntent().getStringExtra("title");
        }
        initView();
        MainVideo="EAA7F438FA54D5EF63835A29B2A11961";
        initPlayHandler();
        // The first tick runs immediately and then every 1000 ms; each tick posts only while a
        // prepared player exists.
        timer.schedule(timerTask, 0, 1000);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 获取最大音量
         maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取系统最大音量
        // The volume bar uses ten units per volume step, matching the times-10 values written by
        // the volume methods.
        mProgressBar1.setMax(maxVolume * 10);
        // 获取当前音量
         currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // 获取当前值
        mProgressBar1.setProgress(currentVolume * 10);

        mMyDialog.setTextTip("加载中");
        mMyDialog.show();
        // The fetch runs behind the loading dialog, which mHandler dismisses on either result.
        Utils.executeTask(new StartingTaskLevel());
        if(GK_status!=2){
            EventBus.getDefault().post(new GWTBusMsg(1,1,TaskLevelId,"",1,"0"));
        }



    }


    /**
     * Handles only page-2 messages: type 1 with message 1 reports step 1 started and posts a
     * follow-up event, with message 2 it reports step 1 finished; type 2 finishes step 2 and type
     * 3 finishes step 3 with the event's exam-paper id. The matching mInfo field must already be
     * set by a successful fetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(GWTBusMsg event) {
        int page=event.getPage();
        if(page==2){
            int type=event.getType();
            switch (type){
                case 1:
                    if(event.getMessgae()==1){
                        Utils.executeTask(new StartingTaskLevelStep(mInfo1.Step));
                        EventBus.getDefault().post(new GWTBusMsg(2,1,2,"",0,"0"));
                    }else {
                        if(event.getMessgae()==2){
                            Utils.executeTask(new OverTaskLevelStep(mInfo1.Step,"0"));
                        }
                    }
                    break;
                case 2:
                    Utils.executeTask(new OverTaskLevelStep(mInfo2.Step,"0"));
                    break;
                case 3:
                    Utils.executeTask(new OverTaskLevelStep(mInfo3.Step,event.getUserExamPaperId()));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Reports that a step has started by requesting the level-step URL; the reply is parsed but
     * its code is discarded, and any failure is only printed.
     */
    class StartingTaskLevelStep implements Runnable{
        int step;

        public StartingTaskLevelStep(int step) {
            this.step = step;
        }

        @Override
        public void run() {
            String URL = getString(R.string.Url_specialtrainingtask_StartingTaskLevelStep,
                    ""+TaskLevelId, ""+step);
            try {
                HttpDownload http = new HttpDownload(URL);
                String downloaded = http.getContent();
                JSONObject jsonObject = new JSONObject(downloaded);
                jsonObject.optInt("MsgCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports that a step has finished, adding the user exam-paper id to the URL ("0" for steps
     * without a paper); like the start report, the reply's code is discarded and failures are only
     * printed.
     */
    class OverTaskLevelStep implements Runnable{
        int step;
        String userExamPaperId;

        public OverTaskLevelStep(int step, String userExamPaperId) {
            this.step = step;
            this.userExamPaperId = userExamPaperId;
        }

        @Override
        public void run() {
            String URL = getString(R.string.Url_specialtrainingtask_OverTaskLevelStep,
                    ""+TaskLevelId, ""+step,userExamPaperId);

            try {
                HttpDownload http = new HttpDownload(URL);
                String downloaded = http.getContent();
                JSONObject jsonObject = new JSONObject(downloaded);
                jsonObject.optInt("MsgCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the share of parsed steps whose Status is 2: two such steps out of three give about
     * 0.667. Division is in double, so an empty list yields NaN rather than an exception.
     */
    private double getProgress(){
        int n=0;
        for (int i=0;i<mLists.size();i++){
            if(mLists.get(i).Status==2){
                n++;
            }
        }
        return n*1.0/mLists.size();
    }

}
