/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (Bilibili ijkplayer-java with its
 * native ffmpeg renderer), which no registry here serves. It decodes and draws nothing: it prepares a
 * local file that exists (duration read from an AVI's main header), reports an error for one that does
 * not, and plays against the uptime clock: start, pause, seekTo and completion at the end. Only the
 * members m.mifan.player.PlayerView and IjkPlayerController call are here. Listeners are called on the
 * creating thread's looper, as the real player's event handler does.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IjkMediaPlayer {
    public interface OnPreparedListener { void onPrepared(IjkMediaPlayer mp); }
    public interface OnCompletionListener { void onCompletion(IjkMediaPlayer mp); }
    public interface OnErrorListener { boolean onError(IjkMediaPlayer mp, int what, int extra); }

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private String dataSource;
    private Surface surface;
    private boolean prepared;
    private boolean playing;
    private long duration;
    private long position;
    private long startedAt;
    private final Runnable completion = () -> {
        playing = false;
        position = duration;
        if (onCompletionListener != null) onCompletionListener.onCompletion(this);
    };

    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }
    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }

    public void setSurface(Surface surface) { this.surface = surface; }

    public void setDataSource(String path) throws IOException { dataSource = path; }

    public String getDataSource() { return dataSource; }

    public void prepareAsync() {
        final String path = dataSource;
        handler.post(() -> {
            if (path == null || !path.equals(dataSource)) return;
            long d = readDuration(path);
            if (d < 0) {
                // As the real player: an unhandled error ends in completion.
                if (onErrorListener == null || !onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO)) {
                    if (onCompletionListener != null) onCompletionListener.onCompletion(this);
                }
                return;
            }
            duration = d;
            position = 0;
            prepared = true;
            if (onPreparedListener != null) onPreparedListener.onPrepared(this);
        });
    }

    public void start() {
        if (!prepared || playing) return;
        if (position >= duration) position = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, duration - position);
    }

    public void pause() {
        if (!playing) return;
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public void seekTo(long msec) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(msec, duration));
        if (wasPlaying) start();
    }

    public boolean isPlaying() { return playing; }

    public long getCurrentPosition() {
        if (!playing) return position;
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public long getDuration() { return duration; }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        dataSource = null;
        prepared = false;
        playing = false;
        duration = 0;
        position = 0;
    }

    public void release() {
        reset();
        surface = null;
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    /** Duration in ms from an AVI's main header (µs per frame × total frames), or -1 when the file can't be read as one. */
    private static long readDuration(String path) {
        File file = new File(path);
        if (!file.isFile()) return -1;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[56];
            in.readFully(head);
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 24, 4, "US-ASCII").equals("avih")) return -1;
            return le(head, 32) * le(head, 48) / 1000;
        } catch (IOException e) {
            return -1;
        }
    }

    private static long le(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }
}
