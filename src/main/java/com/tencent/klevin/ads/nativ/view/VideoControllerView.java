package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.R;
import com.tencent.klevin.utils.MainThreadRunner;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.TaskExecutor;

import java.io.InputStream;
import java.net.URL;

/**
 * The controls over a video: cover, loading, error, completed, play button and a control bar with
 * the progress that hides itself. A tap on the play button reaches the ControllerListener and
 * toggles the player.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * ms the control bar stays after a tap when controlMode is 0.
     */
    private static final long HIDE_CONTROLS_DELAY = 3000;

    private final ImageView cover;
    private final View loading;
    private final View error;
    private final View completed;
    private final View playButton;
    private final ProgressBar controlBar;
    private ControllerListener listener;
    private CustomVideoView player;
    private int controlMode;

    /**
     * One instance, so scheduleHideControls can cancel a pending hide.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the bar hides; the play button and cover stay as they are.
            controlBar.setVisibility(GONE);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        inflate(context, R.layout.klevin_video_controller, this);
        cover = findViewById(R.id.klevin_cover);
        loading = findViewById(R.id.klevin_loading);
        error = findViewById(R.id.klevin_error);
        completed = findViewById(R.id.klevin_completed);
        playButton = findViewById(R.id.klevin_play);
        controlBar = findViewById(R.id.klevin_control_bar);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonClick();
            }
        });
    }

    private void onPlayButtonClick() {
        if (listener != null) {
            // The listener hears every tap, even when there is nothing to play.
            listener.onPlayClick();
        }
        // No path means no source was loaded or the player was released; the tap then does nothing
        // more.
        if (player == null || StringUtils.isEmpty(player.getVideoPath())) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            showPlayButton();
        } else {
            hidePlayButton();
            player.start();
        }
        if (listener != null) {
            // Sent after the toggle, so the player's state read here is already the new one.
            listener.onPlayToggled();
        }
    }

    public void setControllerListener(ControllerListener listener) {
        this.listener = listener;
    }

    /** The player that the play button toggles; CustomVideoView.setVideoController hands it. */
    void setPlayer(CustomVideoView player) {
        this.player = player;
    }

    /** 0: the control bar hides itself after a while; other modes keep it shown. */
    public void setControlMode(int controlMode) {
        this.controlMode = controlMode;
    }

    /** Shows the image at url over the video, in place of the placeholder cover. */
    public void setCoverUrl(final String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The download runs off the main thread; the bitmap is set on the main thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Data that does not decode leaves the cover as it is.
                    if (bitmap != null) {
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                cover.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Throwable t) {
                    // Any failure, including a bad URL or a network error, is reported and the
                    // cover kept.
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    /** Everything but the cover and loading goes, and the progress is back at 0. */
    public void resetControls() {
        cover.setVisibility(VISIBLE);
        error.setVisibility(GONE);
        completed.setVisibility(GONE);
        playButton.setVisibility(GONE);
        controlBar.setVisibility(GONE);
        controlBar.setProgress(0);
    }

    /** Waiting for the video: the cover with the play button. */
    public void showPendingState() {
        cover.setVisibility(VISIBLE);
        playButton.setVisibility(VISIBLE);
    }

    public void showLoading() {
        loading.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(GONE);
    }

    public void showError() {
        loading.setVisibility(GONE);
        error.setVisibility(VISIBLE);
    }

    public void showCompleted() {
        cover.setVisibility(VISIBLE);
        completed.setVisibility(VISIBLE);
    }

    public void showPlayButton() {
        playButton.setVisibility(VISIBLE);
    }

    /** Playback starts: the play button, the cover and the completed label go. */
    public void hidePlayButton() {
        playButton.setVisibility(GONE);
        cover.setVisibility(GONE);
        completed.setVisibility(GONE);
    }

    /** Percent of the video played. */
    public void setProgress(int percent) {
        controlBar.setProgress(percent);
    }

    public void showControlBar() {
        controlBar.setVisibility(VISIBLE);
    }

    public void scheduleHideControls() {
        // Removing first restarts the delay on each call, so the bar hides 3000 ms after the last
        // tap.
        MainThreadRunner.remove(hideControlsRunnable);
        // Other modes still cancel a pending hide, so the bar stays.
        if (controlMode == 0) {
            MainThreadRunner.post(hideControlsRunnable, HIDE_CONTROLS_DELAY);
        }
    }

    public interface ControllerListener {
        void onPlayClick();

        void onPlayToggled();
    }
}
