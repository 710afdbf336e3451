/*
 * Wraps AudioManager's focus calls for AudioService in two forms: AudioFocusRequest objects, which
 * the service uses from API 26, and the older stream-type calls that register this helper as the
 * listener. Each focus change writes the service's audioFocus field, which the service's
 * requestFocus and releaseFocus check before asking again.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for an AudioService, and pauses its playback while another
 * app holds the focus: after a short loss playback resumes when the focus comes back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * True after a loss other than AUDIOFOCUS_LOSS that came while playing; cleared on each gain.
     */
    private boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean gainFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean gainStreamFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonStreamFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocus = AudioService.AudioFocus.Focused;
            if (resumeOnGain)
                service.playIfPaused(new Intent());
            resumeOnGain = false;
        } else {
            service.audioFocus = AudioService.AudioFocus.NoFocus;
            // Read before pauseIfPlaying, which makes isPlaying false.
            resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS && service.isPlaying();
            service.pauseIfPlaying();
        }
    }
}
