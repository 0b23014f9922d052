/*
 * Runs an onboarding screen where the user can play a spoken test alert, open a help video, read
 * two colour-highlighted tips and move on to the next step. The speech engine is set up in
 * onResume and released in onPause, so it only lives while the screen is in front. If speech is
 * not yet marked available, onResume asks the host activity to run a check instead.
 * SettingsReceiver then sets up the engine once an availability-change broadcast arrives and the
 * flag has become true.
 */
package au.gov.sa.addinsight.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.BaseActivity;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.FilteredBroadcastReceiver;
import au.gov.sa.addinsight.utils.TextToSpeechUtil;

import java.util.Objects;

import timber.log.Timber;

public class TextToSpeechTestFragment extends BaseFragment {

    /**
     * One speech helper for the fragment's whole life; init and deinit are paired across onResume
     * and onPause, so each return to the screen prepares it again.
     */
    private final TextToSpeechUtil mTextToSpeechUtil = new TextToSpeechUtil();

    public static TextToSpeechTestFragment newInstance() {
        return new TextToSpeechTestFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tts_test;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.iv__tts_test__test_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speaking before availability is confirmed would go to an engine that was never
                // set up, so the user gets a "checking" pop-up instead.
                if (Settings.isTtsAvailable()) {
                    mTextToSpeechUtil.speak(getContext(), getString(R.string.onboarding__test_alert));
                }
                else {
                    ((BaseActivity) getActivity()).showPopUpMessage(getString(R.string.all__checking_tts_message), Toast.LENGTH_SHORT);
                }
            }
        });
        view.findViewById(R.id.tv__tts_test__watch_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.onboarding__video_url)));
                startActivity(browserIntent);
            }
        });

        // Masking with 0xFFFFFF drops the alpha byte so only RGB reaches the HTML string, e.g.
        // 0xFF3366CC becomes "3366cc".
        String colorValue = Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.color_primary) & 0xFFFFFF);
        ((TextView) view.findViewById(R.id.tv__tts_test__audio_alerts)).setText(Html.fromHtml(getString(R.string.onboarding__audio_alerts_bluetooth_formatted, colorValue)));
        ((TextView) view.findViewById(R.id.tv__tts_test__battery)).setText(Html.fromHtml(getString(R.string.onboarding__battery_formatted, colorValue)));

        view.findViewById(R.id.tv__tts_test__next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 26 (O) and above the flow goes to the notifications onboarding screen;
                // older versions go straight to terms and conditions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showFragment(R.id.frag__on_board__notifications, null, true, true);
                }
                else {
                    showFragment(R.id.frag__terms_cond, null, true, true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21, and the
        // flag must be set for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.grey_l));
        }
        if (Settings.isTtsAvailable()) {
            mTextToSpeechUtil.init(getContext());
        } else {
            ((BaseActivity) getActivity()).startTtsCheck();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so the receiver exists before the first onResume can start a speech
        // check whose result it has to catch.
        setBroadcastReceiver(new SettingsReceiver());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the engine that onResume or the receiver set up; it is created again on the
        // next resume.
        mTextToSpeechUtil.deinit(getContext());
    }

    private class SettingsReceiver extends FilteredBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string is checked again because the receiver's filter and this test share
            // one key; Objects.equals also copes with an intent that has no action.
            if (Objects.equals(intent.getAction(), Settings.getTtsAvailableChangedBroadcastKey())) {
                Timber.i("Received tts available change");
                // The broadcast only says the flag changed, so it is read again and the engine is
                // set up only when speech has become available.
                if (Settings.isTtsAvailable()) {
                    mTextToSpeechUtil.init(getContext());
                }
            }
        }

        @Override
        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Settings.getTtsAvailableChangedBroadcastKey());
            return intentFilter;
        }
    }
}
