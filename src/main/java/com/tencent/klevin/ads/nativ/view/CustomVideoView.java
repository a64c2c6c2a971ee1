/*
 * Wraps one MediaPlayer, created on first use, that draws onto this view's texture and reports
 * each state to a MediaPlayerListener. setDataSource creates or resets the player and prepares it
 * asynchronously. The prepared callback sets the prepared flag and runs any start that was asked
 * for earlier, through startWhenPrepared. start, pause and the queries check prepared, so the
 * player is never started or asked for its position before preparation ends. The surface follows
 * the texture's lifecycle and is attached whenever both exist, so the source and the texture may
 * arrive in either order. onMeasure shares NativeMediaView.fitVideo to keep the video's aspect.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tencent.klevin.ads.nativ.view.player.MediaPlayerListener;

/**
 * Plays a video file or URL with android.media.MediaPlayer onto its texture, keeping the video's
 * aspect, and tells its MediaPlayerListener each state.
 */
public class CustomVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Built by the first setDataSource and reused through reset for later sources; null again
     * after release.
     */
    private MediaPlayer player;
    /**
     * Wraps the view's SurfaceTexture; null until the texture is available and after it is
     * destroyed.
     */
    private Surface surface;
    private String videoPath;
    private MediaPlayerListener listener;
    private VideoControllerView controller;
    /**
     * Set only by the prepared callback and cleared on each new source, error and release; every
     * query and start depends on it.
     */
    private boolean prepared;
    /**
     * Records a start made during preparation, so that onPrepared can run it once the player is
     * ready.
     */
    private boolean startWhenPrepared;
    /**
     * Lets start report onResumed after a pause instead of onStarted.
     */
    private boolean paused;
    /**
     * Kept across sources, because applyVolume writes it into each setup.
     */
    private boolean soundOn = true;
    /**
     * Both stay 0 until setVideoSize; while either is 0, fitVideo returns null and the default
     * measure applies.
     */
    private int videoWidth;
    private int videoHeight;

    public CustomVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setVideoController(VideoControllerView controller) {
        this.controller = controller;
        // Links back so the controller's play button can toggle this view.
        controller.setPlayer(this);
    }

    /** Unless disabled, a tap on the video shows the controller's control bar for a while. */
    public void setDisableChangeControllerVisibility(boolean disable) {
        setOnClickListener(disable ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.showControlBar();
                    controller.scheduleHideControls();
                }
            }
        });
        // Setting a listener makes a view clickable, but removing one does not undo that, so
        // clickability is set here explicitly.
        setClickable(!disable);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // The new aspect takes effect at the next measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 1280x720 video in a 1080 px wide spec gives 1080x607.
        int[] size = NativeMediaView.fitVideo(widthMeasureSpec, heightMeasureSpec, videoWidth, videoHeight);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(size[0], size[1]);
        }
    }

    public String getVideoPath() {
        return videoPath;
    }

    /** Loads a new source and prepares it; a start asked for before it is prepared waits for it. */
    public void setDataSource(String path) {
        videoPath = path;
        // A new source is not prepared yet; clearing paused makes the first start on it report
        // onStarted.
        prepared = false;
        paused = false;
        // Listeners are attached only once, since the same player object is reused for later
        // sources.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (listener != null) {
                        listener.onPrepared();
                    }
                    // A start() called while loading set the flag; calling start again now gets
                    // past the prepared check.
                    if (startWhenPrepared) {
                        start();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onCompleted();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    notifyError(what, extra);
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        } else {
            // reset returns the player to its idle state, which setDataSource requires.
            player.reset();
        }
        try {
            player.setDataSource(path);
            // The surface may still be null here; onSurfaceTextureAvailable attaches it later.
            player.setSurface(surface);
            applyVolume();
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting up the source is reported as an unknown error with extra
            // 0.
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void notifyError(int what, int extra) {
        // Clearing both makes a later start wait for a fresh preparation.
        prepared = false;
        startWhenPrepared = false;
        if (listener != null) {
            listener.onError(what, extra);
        }
    }

    public void start() {
        if (player == null) {
            return;
        }
        // While preparing, the call is only recorded and onPrepared runs it.
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        // Already playing: no second start and no duplicate onStarted.
        if (player.isPlaying()) {
            return;
        }
        player.start();
        if (listener != null) {
            if (paused) {
                listener.onResumed();
            } else {
                listener.onStarted();
            }
        }
        // Cleared only after notifying, because the notification reads the old value.
        paused = false;
    }

    public void pause() {
        // Cancels a deferred start, so pausing during preparation keeps the video from playing
        // once it is ready.
        startWhenPrepared = false;
        if (isPlaying()) {
            player.pause();
            paused = true;
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        // Milliseconds, and 0 until the player is prepared.
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public void mute() {
        soundOn = false;
        applyVolume();
    }

    public void unmute() {
        soundOn = true;
        applyVolume();
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    private void applyVolume() {
        if (player != null) {
            float volume = soundOn ? 1f : 0f;
            player.setVolume(volume, volume);
        }
    }

    /** Frees the player; the view plays again only after a new data source. */
    public void release() {
        if (player == null) {
            return;
        }
        player.release();
        // Nulling the player makes start and pause no-ops and lets the next setDataSource build a
        // fresh player.
        player = null;
        prepared = false;
        startWhenPrepared = false;
        videoPath = null;
        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A new Surface is made each time the texture becomes available.
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            // Detaches the player before the surface is released, so it never draws into a
            // released surface.
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
