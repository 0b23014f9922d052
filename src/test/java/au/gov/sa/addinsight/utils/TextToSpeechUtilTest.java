/*
 * Walks one TextToSpeechUtil through each reason checkCanSpeak refuses, read from the exception
 * messages. The reasons are an engine not yet initialised, a silent or vibrate ringer weighed
 * against the spoken-alert-on-silent option, and a phone call without the call setting. Last come
 * spoken alerts switched off and speech unavailable. The steps share the settings and audio state,
 * so their order matters and each change builds on the one before.
 */
package au.gov.sa.addinsight.utils;

import static au.gov.sa.addinsight.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import au.gov.sa.addinsight.exceptions.TextToSpeechException;
import au.gov.sa.addinsight.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechUtilTest {

    private final AudioManager mAudio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

    /**
     * Gives the refusal message, or null when checkCanSpeak lets speech through.
     */
    private String refusal(TextToSpeechUtil tts) {
        try {
            tts.checkCanSpeak(app());
            return null;
        } catch (TextToSpeechException e) {
            return e.getMessage();
        }
    }

    @Test
    public void speechWaitsForTheEngineAndFollowsRingerCallAndSettings() {
        TextToSpeechUtil tts = new TextToSpeechUtil();
        assertEquals("TTS not initialized yet", refusal(tts));
        // Robolectric's shadow keeps the init listener of the last engine created, the one this
        // util just made; firing SUCCESS by hand completes its start-up.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(null, refusal(tts));

        mAudio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Settings.setSpokenAlertOnSilent(Settings.AlertOnSilentOption.NO.id());
        assertEquals("Phone is in silent mode", refusal(tts));
        Settings.setSpokenAlertOnSilent(Settings.AlertOnSilentOption.HANDS_FREE_ONLY.id());
        assertEquals("Phone is in silent mode and not connected to hands-free", refusal(tts));
        Settings.setSpokenAlertOnSilent(Settings.AlertOnSilentOption.YES.id());
        assertEquals(null, refusal(tts));
        mAudio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Settings.setSpokenAlertOnSilent(Settings.AlertOnSilentOption.NO.id());
        // Vibrate with the NO option gets its own message, separate from silent.
        assertEquals("Phone is in vibrate mode", refusal(tts));
        mAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // With the ringer normal again, only the in-call audio mode blocks speech until the call
        // setting is switched on.
        mAudio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals("On phone call and alerts during phone calls is disabled", refusal(tts));
        Settings.setAlertsWhileOnPhoneCallEnabled(true);
        assertEquals(null, refusal(tts));

        Settings.setSpokenAlertsEnabled(false);
        assertEquals("Spoken alerts disabled", refusal(tts));
        // Spoken alerts are still off here, yet the message changes, so unavailability is reported
        // ahead of the spoken-alerts check.
        Settings.setTtsAvailable(false);
        assertEquals("Text to Speech is not available", refusal(tts));
    }
}
