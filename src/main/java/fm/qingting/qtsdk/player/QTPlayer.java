/*
 * Declares a playback contract where callers prepare a source by type, with an optional program
 * id, then drive play, pause, stop, seeking, volume and speed, while added listeners receive
 * state, progress and duration changes.
 */
package fm.qingting.qtsdk.player;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jetbrains.annotations.NotNull;

public interface QTPlayer {

    /**
     * With source retention these int constants only guide tooling, so a prepare argument is still
     * a plain int at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SourceType {
        int CHANNEL = 1;
        int RADIO = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface PlayState {
      /**
       * NONE is -1, which keeps it apart from the 0 to 6 states.
       */
      int NONE = -1;
      int LOADING = 0;
      int PLAYING = 1;
      int PAUSED = 2;
      int ERROR = 3;
      int EOF = 4;
      int SOURCEFAIL = 5; // 数据获取错误
      int STOPPED =6;
    }

    void prepare(@NotNull @SourceType int type);

    void prepare(@NotNull @SourceType int type, int programId);

    void play();

    void pause();

    void stop();

    int getState();

    void seekTo(int pos);

    void setVolume(float volume);

    float getVolume();

    void setSpeedRate(float rate);

    float getSpeedRate();

    void addListener(StateChangeListener listener);

    void removeListener(StateChangeListener listener);

    interface StateChangeListener {
        /**
         * The state argument is one of the PlayState constants.
         */
        void onPlayStateChange(@PlayState int state);

        void onPlayProgressChange(int progress);

        void onPlayDurationChange(int duration);
    }

}
