package app.media.stream.core.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service's stream player, on the platform's MediaPlayer. Listeners hear
 * onPlayerStateChanged(playWhenReady, state) with STATE_BUFFERING while preparing or buffering,
 * STATE_READY when ready, STATE_ENDED at the end and STATE_IDLE when stopped, onIsPlayingChanged
 * at every change of playing, and onPlayerError with a source error when the stream fails. After
 * a stop or an error the player counts as paused, once its listeners have been told.
 */
public class StreamPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private final Context context;

    private final List<Player.EventListener> listeners = new ArrayList<>();

    private MediaPlayer mediaPlayer = null;

    private Uri uri = null;

    private boolean prepared = false;

    private boolean playWhenReady = false;

    /**
     * The wish to play: true before any play is asked, after pause, and after stop or an error once
     * they have been reported; false while playing or buffering, and while a stop is reported, so
     * that listeners do not take it for a pause.
     */
    private boolean paused = true;

    private boolean playing = false;

    private float volume = 1.0f;

    private boolean muted = false;

    private int streamType = AudioManager.STREAM_MUSIC;

    public StreamPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Loads the stream, and starts it once prepared when autoplay is true.
     */
    public void prepare(Uri uri, boolean autoplay) {
        releasePlayer();
        this.uri = uri;
        playWhenReady = autoplay;
        paused = !autoplay;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(streamType);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        applyVolume();
        setPlaying(false);
        notifyState(Player.STATE_BUFFERING);
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Plays the loaded stream; after stop or an error the same stream is loaded again.
     */
    public void play() {
        if (mediaPlayer == null) {
            if (uri != null) {
                prepare(uri, true);
            }
            return;
        }
        paused = false;
        playWhenReady = true;
        if (prepared) {
            mediaPlayer.start();
            notifyState(Player.STATE_READY);
            setPlaying(true);
        }
    }

    public void pause() {
        paused = true;
        playWhenReady = false;
        if (mediaPlayer != null && prepared) {
            mediaPlayer.pause();
            notifyState(Player.STATE_READY);
        }
        setPlaying(false);
    }

    public void stop() {
        releasePlayer();
        paused = false;
        playWhenReady = false;
        notifyState(Player.STATE_IDLE);
        setPlaying(false);
        paused = true;
    }

    public void togglePlayPause() {
        if (isPaused() || mediaPlayer == null) {
            play();
        } else {
            pause();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void release() {
        releasePlayer();
        listeners.clear();
    }

    /**
     * The level set last; MediaPlayer has no getter.
     */
    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    /**
     * MediaPlayer's audio stream type, taken from the next load on.
     */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(streamType);
        }
    }

    public long getPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0L;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady) {
            mp.start();
        }
        notifyState(Player.STATE_READY);
        setPlaying(playWhenReady);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyState(Player.STATE_ENDED);
        setPlaying(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        ExoPlaybackException error = ExoPlaybackException.createForSource(new IOException("MediaPlayer error " + what));
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerError(error);
        }
        setPlaying(false);
        paused = true;
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            notifyState(Player.STATE_BUFFERING);
            setPlaying(false);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            notifyState(Player.STATE_READY);
            setPlaying(playWhenReady);
        }
        return false;
    }

    private void notifyState(int state) {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void setPlaying(boolean isPlaying) {
        if (playing != isPlaying) {
            playing = isPlaying;
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onIsPlayingChanged(isPlaying);
            }
        }
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float level = muted ? 0.0f : volume;
            mediaPlayer.setVolume(level, level);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }
}
