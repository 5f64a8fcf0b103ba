/*
 * Keeps one lazily created shared instance; attach makes an activity's volume keys change the
 * media (music) stream while that activity is in front.
 */
package cn.pelnerex.app.msxfapp.player;

import android.app.Activity;
import android.media.AudioManager;

/***
 * 音频播放：音频界面的音量键调节媒体音量
 */
public class AudioPlayer {

    private static AudioPlayer instance;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void attach(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
