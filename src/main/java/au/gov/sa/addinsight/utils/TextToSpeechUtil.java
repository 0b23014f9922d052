package au.gov.sa.addinsight.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.exceptions.TextToSpeechException;
import au.gov.sa.addinsight.messages.BeaconMessage;
import au.gov.sa.addinsight.settings.Settings;

import java.util.Locale;

import timber.log.Timber;

/**
 * Speaks one alert at a time: a non-null mAlertMessageToSpeak marks an alert in progress, and new
 * speak calls are dropped rather than queued until stopSpeaking clears it.
 */
public class TextToSpeechUtil {

  private BreakRadioReceiver mBreakRadioReceiver = null;
  private ManageVolumeReceiver mManageVolumeReceiver = null;
  private AudioManager mAudioManager = null;
  private TextToSpeech mTts = null;
  private boolean mInitialized = false;
  private String mAlertMessageToSpeak = null;
  private BeaconMessage mBeaconMessageToSpeak = null;

  public static final String MULTIPLE_MESSAGE_INDICATOR = "~";
  public static final String PAUSE_INDICATOR = "—"; // Em dash (alt 0151)
  private static final String UTTERANCE_ID = "au.gov.act.addinsight.UTTERANCE_ID";
  private static final String UTTERANCE_ID_CROSSFADE_PADDING =
      "au.gov.act.addinsight.UTTERANCE_ID_CROSSFADE_PADDING";
  private static final String NOTIFICATION_SOUND = "au.gov.act.addinsight.NOTIFICATION_SOUND";

  public static final String TTS_SETTING = "com.android.settings.TTS_SETTINGS";
  private static final String GOOGLE_TTS_NAME = "google";
  private static final int PAUSE_S_MS = 100;
  private static final int PAUSE_M_MS = 500;
  private static final int PAUSE_L_MS = 1000;

  /*
   * Listen for TTS initialization
   */
  private final TextToSpeech.OnInitListener mOnInitListener = status -> {
    Timber.v("TextToSpeechUtil::TextToSpeech::onInit");
    // On failure mTts is nulled as well, so the next speak or checkCanSpeak call starts a fresh
    // init instead of waiting on a dead engine.
    mInitialized = (status == TextToSpeech.SUCCESS);
    if (!mInitialized && mTts != null) mTts.shutdown();
    mTts = (mInitialized ? mTts : null);
    Timber.i("TTS Initialization: %s", (mInitialized ? "SUCCESS" : "FAILED"));
  };

  /*
   * Listen for speech synthesis being complete. Also see playAudio() for use
   */
  private final UtteranceProgressListener mUtteranceProgressListener =
      new UtteranceProgressListener() {
        @Override public void onStart(String utteranceId) {
          Timber.v("onStart(%s)", utteranceId);
          // Only the first part of the first message's first pass is logged. If message 0 is empty
          // and skipped, this never matches.
          if (getUtteranceIdForMessagePart(0, 0, 0).equals(utteranceId)) {
            Timber.i("TextToSpeech audio started");
          }
        }

        @Override public void onDone(String utteranceId) {
          Timber.v("Utterance done: %s", utteranceId);
          // Only the trailing silence after the last message has an ID starting with "_LAST_". All
          // utterances are queued with QUEUE_ADD, so its completion means the whole alert has
          // played.
          if (utteranceId.startsWith(String.format("%s_LAST_", UTTERANCE_ID))) {
            Timber.i("TextToSpeech audio finished");
            if (mBeaconMessageToSpeak != null) {
              // Expiry must be set before stopSpeaking, which clears mBeaconMessageToSpeak.
              mBeaconMessageToSpeak.setExpiry();
              Timber.i("Finished speaking message for beacon: %s", mBeaconMessageToSpeak);
            }
            stopSpeaking();
          }
        }

        @Override public void onError(String utteranceId) {
        }

        // An error on any single utterance aborts the whole alert, not just that part.
        @Override public void onError(String utteranceId, int errorCode) {
          Timber.i("TextToSpeech audio error %d (@ %s), stopping speaking", errorCode, utteranceId);
          stopSpeaking();
        }

        @Override public void onStop(String utteranceId, boolean interrupted) {
          super.onStop(utteranceId, interrupted);
          if (interrupted) {
            Timber.i("%s interrupted during synthesis. Output incomplete!", utteranceId);
          } else {
            Timber.i("%s flushed before synthesis. Utterance not output!", utteranceId);
          }
        }
      };

  /*
   * Manage audio focus requests and alterations due to other apps requesting audio focus
   */
  private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
      focusChange -> {
        // Gains are only logged, because speech starts from setupAudio rather than from a gain
        // callback.
        switch (focusChange) {
          case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            Timber.d("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
            break;
          case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            Timber.d("AUDIOFOCUS_GAIN_TRANSIENT");
            break;
          case AudioManager.AUDIOFOCUS_GAIN:
            Timber.d("AUDIOFOCUS_GAIN");
            break;
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          case AudioManager.AUDIOFOCUS_LOSS:
            Timber.d("AUDIOFOCUS_LOSS_TRANSIENT");
            stopSpeaking();
            break;
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            Timber.d("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            Timber.i("TTS lost audio focus, will stop TTS");
            stopSpeaking();
            break;
        }
      };

  private final AudioAttributesCompat mPlaybackAttributes =
      new AudioAttributesCompat.Builder().setUsage(AudioAttributesCompat.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
          .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
          .build();
  /**
   * Requesting transient focus that may duck lets other audio play quietly underneath instead of
   * stopping.
   */
  private final AudioFocusRequestCompat mAudioFocusRequest =
      new AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(mPlaybackAttributes)
          .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
          .build();

  /**
   * Initialize the Text to Speech engine and the audio manager
   *
   * @param context The application context
   */
  public TextToSpeechUtil init(Context context) {
    Timber.i("TextToSpeechUtil::init");
    // init is idempotent. A non-null mTts that is not yet initialized means an onInit callback is
    // still pending.
    if (mInitialized) {
      Timber.w("Failed to initialize TTS: already initialized");
      return this;
    }
    if (mTts == null) {
      Timber.d("Starting TTS initialization");
      mTts = new TextToSpeech(context, mOnInitListener);
      if (mAudioManager == null) {
        Timber.v("Retrieving audio manager");
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
          Timber.i("Failed to init TextToSpeechUtil: Audio manager is unavailable");
          // deinit also shuts down the engine that was just created, so init can fully retry
          // later.
          deinit(context);
        } else {
          Timber.d("Successfully retrieved audio manager");
        }
      }
    } else {
      Timber.w("Failed to initialize TTS: already initializing");
    }
    return this;
  }

  /**
   * De-initialize the Text to Speech engine and the audio manager
   *
   * @param context The application context
   */
  public void deinit(Context context) {
    Timber.i("TextToSpeechUtil::deinit");
    // stopSpeaking runs first because it needs mTts and mAudioManager to stop speech, abandon
    // focus and end SCO.
    stopSpeaking();
    if (mTts != null) {
      mTts.shutdown();
      mTts = null;
    }
    mInitialized = false;
    mAudioManager = null;
    // If unregistering fails, the field is still nulled so that later calls never try to
    // unregister it again.
    try {
      disableBreakRadioReceiver(context);
    } catch (Exception e) {
      Timber.e(e, "Failed to disable break radio receiver at TextToSpeechUtil::deinit ");
      mBreakRadioReceiver = null;
    }
    try {
      disableManageVolumeReceiver(context);
    } catch (Exception e) {
      Timber.e(e, "Failed to disable manage volume receiver at TextToSpeechUtil::deinit ");
      mManageVolumeReceiver = null;
    }
  }

  /**
   * Determine if Google is the default Text to Speech engine
   *
   * @return Google is the default engine
   */
  public boolean isGoogleTtsDefault() {
    return mTts != null
        && mTts.getDefaultEngine() != null
        && mTts.getDefaultEngine().contains(GOOGLE_TTS_NAME);
  }

  /**
   * Determine if Google Text to Speech engine is installed
   *
   * @return Google Text to Speech engine is installed
   */
  public boolean isGoogleTtsInstalled() {
    // mTts is dereferenced without a check, so init must have created it before this is called.
    for (TextToSpeech.EngineInfo engineInfo : mTts.getEngines()) {
      if (engineInfo.name.contains(GOOGLE_TTS_NAME)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determine if TTS and audio engines are able to ensure output speech
   *
   * @param context Application context
   * @throws TextToSpeechException There is an error that prevents speech
   */
  public void checkCanSpeak(Context context) throws TextToSpeechException {
    // Throws on the first failing check, in this order. When mTts is null it starts init but still
    // throws, so only a later call can pass.
    Timber.v("TextToSpeechUtil::canSpeak");
    if (mAlertMessageToSpeak != null) {
      throw new TextToSpeechException("There is an alert already in progress");
    }
    if (!Settings.isTtsAvailable()) {
      throw new TextToSpeechException("Text to Speech is not available");
    } else {
      Timber.v("TTS is available according to settings");
    }
    if (mTts == null || !mInitialized) {
      if (mTts == null) {
        init(context);
      }
      throw new TextToSpeechException("TTS not initialized yet");
    }
    if (mAudioManager == null) {
      init(context);
      throw new TextToSpeechException("Audio manager is unavailable");
    }
    // NO always blocks in silent or vibrate mode, YES always allows, and any other option allows
    // only with a Bluetooth headset connected.
    switch (mAudioManager.getRingerMode()) {
      case AudioManager.RINGER_MODE_SILENT:
        if (Settings.getSpokenAlertOnSilent() == Settings.AlertOnSilentOption.NO) {
          throw new TextToSpeechException("Phone is in silent mode");
        }
        if (!isBluetoothHeadsetConnected()
            && Settings.getSpokenAlertOnSilent() != Settings.AlertOnSilentOption.YES) {
          throw new TextToSpeechException("Phone is in silent mode and not connected to hands-free");
        }
        // fall through: silent mode also passes the vibrate mode checks
      case AudioManager.RINGER_MODE_VIBRATE:
        if (Settings.getSpokenAlertOnSilent() == Settings.AlertOnSilentOption.NO) {
          throw new TextToSpeechException("Phone is in vibrate mode");
        }
        if (!isBluetoothHeadsetConnected()
            && Settings.getSpokenAlertOnSilent() != Settings.AlertOnSilentOption.YES) {
          throw new TextToSpeechException("Phone is in vibrate mode and not connected to hands-free");
        }
        break;
      case AudioManager.RINGER_MODE_NORMAL:
        Timber.v("Phone ringer mode is normal");
        break;
      // Unknown ringer modes are allowed.
      default:
    }
    if (!Settings.isSpokenAlertsEnabled()) {
      throw new TextToSpeechException("Spoken alerts disabled");
    }
    if (!Settings.isAlertsWhileOnPhoneCallEnabled() && isOnPhone(context)) {
      throw new TextToSpeechException("On phone call and alerts during phone calls is disabled");
    }
  }

  /**
   * Speak a given BeaconMessage. The BeaconMessage is retained, and marked as expired once speaking has finished.
   *
   * @param context           Application context
   * @param beaconMessageToSpeak The contents of the BeaconMessage to be spoken
   */
  public void speak(Context context, BeaconMessage beaconMessageToSpeak) {
    Timber.v("TextToSpeechUtil::speak '%s'", beaconMessageToSpeak);
    // Returns without throwing; the message is dropped, not queued.
    if (mAlertMessageToSpeak != null) {
      Timber.i("Failed to speak: alert already in progress");
      return;
    }
    String message = beaconMessageToSpeak.getMessage();
    if (message == null || message.trim().isEmpty()) {
      Timber.i("Failed to speak: message is empty");
      return;
    }
    // The message is dropped while the engine is starting. Init is only triggered when no engine
    // exists yet.
    if (mTts == null || !mInitialized) {
      Timber.i("Failed to speak: TTS not initialized yet");
      if (mTts == null) {
        init(context);
      }
      return;
    }
    // setupAudio and playAudio read the message from these fields, so they must be set first.
    mAlertMessageToSpeak = message;
    mBeaconMessageToSpeak = beaconMessageToSpeak;
    Timber.i("Speaking message: %s", message);
    setupAudio(context);
  }

  /**
   * Speak a given message
   *
   * @param context           Application context
   * @param messageToSpeak The contents of the message to be spoken
   */
  public void speak(Context context, String messageToSpeak) {
    Timber.v("TextToSpeechUtil::speak '%s'", messageToSpeak);
    if (mAlertMessageToSpeak != null) {
      Timber.i("Failed to speak: alert already in progress");
      return;
    }
    if (messageToSpeak == null || messageToSpeak.trim().isEmpty()) {
      Timber.i("Failed to speak: message is empty");
      return;
    }
    if (mTts == null || !mInitialized) {
      Timber.i("Failed to speak: TTS not initialized yet");
      if (mTts == null) {
        init(context);
      }
      return;
    }
    mAlertMessageToSpeak = messageToSpeak;
    // Cleared so that onDone cannot expire a beacon left over from an earlier alert.
    mBeaconMessageToSpeak = null;
    Timber.i("Speaking message: %s", messageToSpeak);
    setupAudio(context);
  }

  /**
   * Stop the message from being spoken
   */
  private void stopSpeaking() {
    Timber.v("TextToSpeechUtil::stopSpeaking");
    if (mTts != null) {
      mTts.stop();
      // Detached so that callbacks from the flushed queue cannot end a later alert. playAudio
      // attaches the listener again.
      mTts.setOnUtteranceProgressListener(null);
    }
    mAlertMessageToSpeak = null;
    mBeaconMessageToSpeak = null;
    if (mAudioManager != null) {
      AudioManagerCompat.abandonAudioFocusRequest(mAudioManager, mAudioFocusRequest);
      // SCO is switched off on every stop, even when the audio focus path was used.
      mAudioManager.setBluetoothScoOn(false);
      mAudioManager.stopBluetoothSco();
    }
  }

  /**
   * Setup audio for Text to Speech
   *
   * @param context The application context
   */
  private void setupAudio(Context context) {
    Timber.i("TextToSpeechUtil::setupAudio");
    // A missing message also releases focus and SCO, so a half-started alert leaves no audio state
    // behind.
    if (mAlertMessageToSpeak == null || mAlertMessageToSpeak.trim().isEmpty()) {
      Timber.w("Cannot speak message: no message to speak.");
      stopSpeaking();
      return;
    }
    if (isOnPhone(context) && !Settings.isAlertsWhileOnPhoneCallEnabled()) {
      Timber.w("Cannot speak message: On phone call and alerts during phone calls is disabled.");
      stopSpeaking();
      return;
    }
    // Bluetooth SCO is used only with a headset connected, no music playing and no call active.
    // Otherwise speech plays on STREAM_MUSIC under audio focus. The SCO path requests no audio
    // focus.
    final boolean shouldBreakRadio =
        (isBluetoothHeadsetConnected() && !isPlayingMusic(context) && !isOnPhone(context));
    if (shouldBreakRadio) {
      Timber.i("Trying to break radio. Has LOCATION permissions = %b",
          PermissionsUtils.hasPermissions(context, PermissionsUtils.RequestCode.LOCATION, null,
              false));
      mAudioManager.setBluetoothScoOn(true);
      // The receiver is registered before startBluetoothSco so the CONNECTED broadcast is not
      // missed. The sticky intent that registerReceiver returns is handled immediately; if it
      // already reports CONNECTED, playback starts here.
      onBreakRadioResponse(context, enableBreakRadioReceiver(context));
      mAudioManager.startBluetoothSco();
    } else {
      Timber.i("Trying to get audio focus");
      int result = AudioManagerCompat.requestAudioFocus(mAudioManager, mAudioFocusRequest);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        Timber.i("Acquired audio focus");
        playAudio(context, false);
      } else {
        Timber.e("Failed to get audio focus, stopping speak attempt");
        stopSpeaking();
      }
    }
  }

  /**
   * Prepare and play synthesized speech via Text to Speech
   *
   * @param context    The application context
   * @param audioRoute Output audio route is via bluetooth
   */
  private void playAudio(Context context, boolean audioRoute) {
    // A true audioRoute means SCO is connected and speech goes to STREAM_VOICE_CALL.
    Timber.v("playAudio(didBreakRadio: %b)", audioRoute);
    mTts.setLanguage(Locale.ENGLISH);
    // Maps the NOTIFICATION_SOUND text to the raw sound, so speaking that text plays the sound
    // instead of reading it aloud.
    mTts.addSpeech(NOTIFICATION_SOUND, context.getPackageName(), R.raw.notificationfx);
    enableManageVolumeReceiver(context);
    // Set before anything is queued so the first utterances report their progress.
    mTts.setOnUtteranceProgressListener(mUtteranceProgressListener);
    // Prevent hearing crossfade artifact (glitch) at end of notification sound by having some
    // padding between the notification sound and the first utterance:
    mTts.playSilentUtterance(PAUSE_M_MS, TextToSpeech.QUEUE_ADD,
        UTTERANCE_ID_CROSSFADE_PADDING);
    // Each message plays repeats + 1 times. For example, 2 repeats means it is spoken 3 times.
    final int MESSAGE_REPEAT_COUNT = Settings.getSpokenAlertRepeats();
    // split drops trailing empty pieces, so the last element, which carries the LAST silence, is
    // non-empty whenever the array is. Inner empty pieces, as in "A~~B", are skipped below.
    String[] messages = mAlertMessageToSpeak.split(MULTIPLE_MESSAGE_INDICATOR);
    Timber.i("playAudio preparing: Message count = %d, Repeat count = %d", messages.length,
        MESSAGE_REPEAT_COUNT);
    // Queue per message with one repeat, for "A—B": sound, A, 100 ms, B, 100 ms, 500 ms, A, 100
    // ms, B, 100 ms, 500 ms, then 1000 ms.
    for (int messageIndex = 0; messageIndex < messages.length; messageIndex++) {
      String message = messages[messageIndex];
      if (message == null || message.isEmpty()) {
        continue;
      }
      mTts.speak(NOTIFICATION_SOUND, TextToSpeech.QUEUE_ADD,
          getSpeakParamsBundle(audioRoute),
          getUtteranceIdForNotificationSound(messageIndex));
      String[] messageParts = message.split(PAUSE_INDICATOR);
      Timber.v("playAudio Message %d: Part count = %d", messageIndex, messageParts.length);
      for (int repeatIndex = 0; repeatIndex <= MESSAGE_REPEAT_COUNT; repeatIndex++) {
        for (int messagePartIndex = 0; messagePartIndex < messageParts.length; messagePartIndex++) {
          mTts.speak(messageParts[messagePartIndex], TextToSpeech.QUEUE_ADD,
              getSpeakParamsBundle(audioRoute),
              getUtteranceIdForMessagePart(messageIndex, repeatIndex, messagePartIndex));
          mTts.playSilentUtterance(PAUSE_S_MS, TextToSpeech.QUEUE_ADD,
              getUtteranceIdForSilence(messageIndex, repeatIndex, messagePartIndex));
        }
        mTts.playSilentUtterance(PAUSE_M_MS, TextToSpeech.QUEUE_ADD,
            getUtteranceIdForSilence(messageIndex, repeatIndex));
      }
      // onDone ends the alert on the ID generated for the last message here.
      mTts.playSilentUtterance(PAUSE_L_MS,
          TextToSpeech.QUEUE_ADD,
          getUtteranceIdForSilence(messageIndex, (messageIndex == messages.length - 1)));
    }
  }

  /**
   * Get a parameter bundle for Text to Speech audio control
   *
   * @param audioRoute Output audio route is via Bluetooth
   * @return Bundle of audio parameters for Text to Speech
   */
  private Bundle getSpeakParamsBundle(boolean audioRoute) {
    Bundle bundle = new Bundle();
    // Volume 1.0 is the maximum relative to the chosen stream's own volume.
    bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, (audioRoute ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC));
    bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
    return bundle;
  }

  /**
   * Get a unique utterance ID for a notification sound
   *
   * @param messageIndex Position in message
   * @return Utterance ID
   */
  private String getUtteranceIdForNotificationSound(int messageIndex) {
    // The ID is unique per message index, as the sound plays once per message before its repeats.
    return String.format("%s_NOTIFICATION_SOUND_message_%d", UTTERANCE_ID,
        messageIndex);
  }

  /**
   * Get a unique utterance ID for a message part
   *
   * @param messageIndex     Position in message
   * @param repeatIndex      Position in repeat count
   * @param messagePartIndex Position in message part count
   * @return Utterance ID
   */
  private String getUtteranceIdForMessagePart(int messageIndex, int repeatIndex,
      int messagePartIndex) {
    return String.format("%s_message_%d_repeat_%d_part_%d", UTTERANCE_ID, messageIndex,
        repeatIndex,
        messagePartIndex);
  }

  /**
   * Get a unique utterance ID for a delay between a message parts
   *
   * @param messageIndex     Position in message
   * @param repeatIndex      Position in repeat count
   * @param messagePartIndex Position in message part count
   * @return Utterance ID
   */
  private String getUtteranceIdForSilence(int messageIndex, int repeatIndex,
      int messagePartIndex) {
    return String.format("%s_SILENCE_message_%d_repeat_%d_part_%d", UTTERANCE_ID, messageIndex,
        repeatIndex,
        messagePartIndex);
  }

  /**
   * Get a unique utterance ID for a delay between the repeated message
   *
   * @param messageIndex Position in message
   * @param repeatIndex  Position in the repeat count
   * @return Utterance ID
   */
  private String getUtteranceIdForSilence(int messageIndex, int repeatIndex) {
    return String.format("%s_SILENCE_message_%d_repeat_%d", UTTERANCE_ID, messageIndex,
        repeatIndex);
  }

  /**
   * Get a unique utterance ID for a delay after a message
   *
   * @param messageIndex Position in message
   * @param finalParts   The message is the last one to be spoken
   * @return Utterance ID
   */
  private String getUtteranceIdForSilence(int messageIndex, boolean finalParts) {
    if (finalParts) {
      // This is the only ID containing "_LAST_", and onDone keys on that prefix. Other IDs must
      // never start with it.
      return String.format("%s_LAST_SILENCE_message_%d", UTTERANCE_ID, messageIndex);
    } else {
      return String.format("%s_SILENCE_message_%d", UTTERANCE_ID, messageIndex);
    }
  }

  /**
   * Set Headphone hot plug receivers to monitor output route events
   *
   * @param context The application context
   */
  private void enableManageVolumeReceiver(Context context) {
    try {
      // Any previous receiver is removed first so at most one is registered. An unregister failure
      // is logged, and registration goes ahead anyway.
      disableManageVolumeReceiver(context);
    } catch (Exception e) {
      Timber.e(e, "Failed to disable manage volume receiver ");
    }
    mManageVolumeReceiver = new ManageVolumeReceiver();
    context.registerReceiver(mManageVolumeReceiver, mManageVolumeReceiver.getIntentFilter());
  }

  /**
   * Deregister Headphone hot plug receivers to no longer monitor output route events
   *
   * @param context The application context
   */
  private void disableManageVolumeReceiver(Context context) {
    if (mManageVolumeReceiver != null) {
      context.unregisterReceiver(mManageVolumeReceiver);
      mManageVolumeReceiver = null;
    }
  }

  /**
   * Register a receiver for Bluetooth SCO audio state updates
   *
   * @param context The application context
   * @return Current Bluetooth SCO audio state intent, if any
   */
  private Intent enableBreakRadioReceiver(Context context) {
    // Replaces any earlier receiver so SCO updates are never handled twice.
    if (mBreakRadioReceiver != null) {
      try {
        disableBreakRadioReceiver(context);
      } catch (Exception e) {
        Timber.e(e, "Could not disable existing mBreakRadioReceiver, setting mBreakRadioReceiver to null ");
        mBreakRadioReceiver = null;
      }
    }
    mBreakRadioReceiver = new BreakRadioReceiver();
    Intent intent = context.registerReceiver(mBreakRadioReceiver, mBreakRadioReceiver.getIntentFilter());
    Timber.i("Enabled BreakRadioReceiver");
    return intent;
  }

  /**
   * Unregister the receiver for Bluetooth SCO audio state updates
   *
   * @param context The application context
   */
  private void disableBreakRadioReceiver(Context context) {
    // A null context leaves the receiver registered and the field set.
    if (mBreakRadioReceiver != null && context != null) {
      context.unregisterReceiver(mBreakRadioReceiver);
      mBreakRadioReceiver = null;
      Timber.i("Disabled BreakRadioReceiver");
    }
  }

  /**
   * Determine if a bluetooth connection is active
   *
   * @return The bluetooth connection is active
   */
  private boolean isBluetoothHeadsetConnected() {
    // getDefaultAdapter returns null on devices without Bluetooth.
    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    boolean isConnected = (bluetoothAdapter != null
        && bluetoothAdapter.isEnabled()
        && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
        == BluetoothProfile.STATE_CONNECTED);
    Timber.v("isBluetoothHeadsetConnected::%s", (isConnected ? "TRUE" : "FALSE"));
    return isConnected;
  }

  /**
   * Determine if the current device is on a phone call
   *
   * @param context Application context
   * @return The device is on a phone call
   */
  private boolean isOnPhone(Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Any mode other than MODE_NORMAL counts as a call, including ringing.
    boolean isOnPhone = (audioManager != null && audioManager.getMode() != AudioManager.MODE_NORMAL);
    Timber.v("isOnPhone::%s", (isOnPhone ? "TRUE" : "FALSE"));
    return isOnPhone;
  }

  /**
   * Determine if the current device has active music
   *
   * @param context Application context
   * @return Music is playing on the device
   */
  private boolean isPlayingMusic(Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    boolean isPlayingMusic = (audioManager != null && audioManager.isMusicActive());
    Timber.v("isPlayingMusic::%s", (isPlayingMusic ? "TRUE" : "FALSE"));
    return isPlayingMusic;
  }

  private String prettyPrintScoState(int state) {
    // SCO_AUDIO_STATE_ERROR, the default when the extra is absent, prints as the error text.
    return (state == AudioManager.SCO_AUDIO_STATE_CONNECTED ? "CONNECTED"
        : (state
            == AudioManager.SCO_AUDIO_STATE_CONNECTING ? "CONNECTING"
            : (state
                == AudioManager.SCO_AUDIO_STATE_DISCONNECTED ? "DISCONNECTED"
                : "ERROR GETTING STATE")));
  }

  /**
   * Respond to Bluetooth Connecting state
   *
   * @param context The application context
   * @param intent  Bluetooth Connecting State
   */
  private void onBreakRadioResponse(Context context, Intent intent) {
    // registerReceiver returns null when no sticky SCO state has been broadcast yet, so playback
    // waits for a later broadcast.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
      int newState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
      int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
      Timber.i("AudioManager SCO State updated, new state = %s, previous state = %s",
          prettyPrintScoState(newState), prettyPrintScoState(previousState));
      if (newState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
        Timber.i("Successfully broke into radio (AudioManager SCO State = %s, previous = %s)",
            prettyPrintScoState(newState),
            prettyPrintScoState(previousState));
        try {
          // Unregistered before playing so that a later CONNECTED broadcast cannot queue the alert
          // a second time.
          disableBreakRadioReceiver(context);
        } catch (Exception e) {
          Timber.e(e, "Failed to disable break radio receiver when new state was connected ");
          mBreakRadioReceiver = null;
        }
        playAudio(context, true);
      } else if (previousState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
        Timber.e("Failed to break radio to speak message, stopping speak attempt (AudioManager SCO State = %s, previous = %s)",
            prettyPrintScoState(newState),
            prettyPrintScoState(previousState));
        try {
          disableBreakRadioReceiver(context);
        } catch (Exception e) {
          Timber.e(e,
              "Failed to disable break radio receiver, after failing to break radio to speak message ");
          mBreakRadioReceiver = null;
        }
        stopSpeaking();
      }
    }
  }

  private class BreakRadioReceiver extends FilteredBroadcastReceiver {

    public BreakRadioReceiver() {
      super();
    }

    @Override public void onReceive(Context context, Intent intent) {
      onBreakRadioResponse(context, intent);
    }

    @Override public IntentFilter getIntentFilter() {
      IntentFilter filter = new IntentFilter();
      filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
      return filter;
    }
  }

  private class ManageVolumeReceiver extends FilteredBroadcastReceiver {

    public ManageVolumeReceiver() {
      super();
    }

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Sent when output is about to move to the speaker, for example when headphones are
      // unplugged. Speech stops rather than play aloud.
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
        Timber.i("Received 'Audio Becoming Noisy' notification, will stop TTS");
        stopSpeaking();
      }
    }

    @Override public IntentFilter getIntentFilter() {
      IntentFilter filter = new IntentFilter();
      filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
      return filter;
    }
  }
}
