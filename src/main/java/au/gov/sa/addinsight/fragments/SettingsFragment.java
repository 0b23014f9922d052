/*
 * Lets the user view and change the app's alert, tracking and message preferences, which are kept
 * in the static Settings store. Views are looked up once in onViewCreated and all report to this
 * fragment as their click listener. onResume then copies the current Settings values into them, so
 * the screen is refreshed each time it returns. onClick routes each tap by view id: it either
 * writes a toggle's new state straight to Settings or opens a choice dialog that updates the label
 * and the stored value together. The text-to-speech helper is set up on resume and released on
 * pause, and debug builds add a section of extra controls.
 */
package au.gov.sa.addinsight.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.MainActivity;
import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.TextToSpeechException;
import au.gov.sa.addinsight.messages.BeaconMessage;
import au.gov.sa.addinsight.messages.BeaconMessages;
import au.gov.sa.addinsight.model.beacon.DelayCode;
import au.gov.sa.addinsight.services.BeaconService;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.NotificationUtil;
import au.gov.sa.addinsight.utils.TextToSpeechUtil;

import java.util.Arrays;

import timber.log.Timber;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Used by testAlert. It is initialised in onResume and released in onPause, so it is ready
     * only while the fragment is resumed.
     */
    private final TextToSpeechUtil mTextToSpeechUtil = new TextToSpeechUtil();
    ToggleButton toggleSpokenAlertsEnabled;
    ToggleButton toggleAlertsWhileOnPhoneCallEnabled;
    View selectSpokenAlertOnSilent;
    TextView labelSpokenAlertOnSilent;
    View selectSpokenAlertRepeats;
    TextView labelSpokenAlertRepeats;
    View selectMinimumCongestionDelay;
    TextView labelMinimumCongestionDelay;
    Button testAlert;
    ToggleButton toggleLocationTrackingEnabled;
    ToggleButton toggleIncidentMessagesEnabled;
    ToggleButton toggleTravelTimeMessagesEnabled;
    ToggleButton toggleInformationMessagesEnabled;
    ToggleButton toggleNotifications;
    ImageButton notificationSettings;

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity)getActivity()).showToolbarBackBtn(false);
        setHasOptionsMenu(true);
        initViews(view);
        setListeners();
        // Debug controls are shown and wired only in debug builds. In other builds the debug
        // fields stay null and their ids never reach onClick.
        if (BuildConfig.DEBUG) {
            view.findViewById(R.id.ll__settings__debug).setVisibility(View.VISIBLE);
            initViewsDebug(view);
            setListenersDebug();
        }
    }

    /**
     * Adds nothing to the menu, but item clicks that do reach this fragment are still handled
     * below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the FAQ web page. Every other item falls through to the base handling.
            case R.id.faq:
                showFaq();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Values are reloaded on every resume rather than once. Changes made outside this screen,
        // such as in the system notification settings, therefore appear when the user comes back.
        setValues();
        if (BuildConfig.DEBUG) {
            setValuesDebug();
        }
        mTextToSpeechUtil.init(getContext());
    }

    @Override public void onPause() {
        super.onPause();
        mTextToSpeechUtil.deinit(getContext());
    }

    private void initViews(View view) {
        toggleSpokenAlertsEnabled = view.findViewById(R.id.toggle_spoken_alerts_enabled);
        toggleAlertsWhileOnPhoneCallEnabled =
                view.findViewById(R.id.toggle_alerts_while_on_phone_call_enabled);
        selectSpokenAlertOnSilent = view.findViewById(R.id.select_spoken_alert_on_silent);
        labelSpokenAlertOnSilent = view.findViewById(R.id.label_spoken_alert_on_silent);
        selectSpokenAlertRepeats = view.findViewById(R.id.select_spoken_alert_repeats);
        labelSpokenAlertRepeats = view.findViewById(R.id.label_spoken_alert_repeats);
        selectMinimumCongestionDelay = view.findViewById(R.id.select_minimum_congestion_delay);
        labelMinimumCongestionDelay = view.findViewById(R.id.label_minimum_congestion_delay);
        testAlert = view.findViewById(R.id.btn_test_alert);
        toggleLocationTrackingEnabled = view.findViewById(R.id.toggle_location_tracking_enabled);
        toggleIncidentMessagesEnabled = view.findViewById(R.id.toggle_incident_messages_enabled);
        toggleTravelTimeMessagesEnabled = view.findViewById(R.id.toggle_travel_time_messages_enabled);
        toggleInformationMessagesEnabled = view.findViewById(R.id.toggle_information_messages_enabled);

        View notificationsSection = view.findViewById(R.id.fragment_settings_section_notifications);
        // Notification channels exist only from Android 8.0 (API 26), so the whole notifications
        // section is hidden on older versions. The null check covers layouts that lack the
        // section.
        if (notificationsSection != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationsSection.setVisibility(View.GONE);
        }

        toggleNotifications = view.findViewById(R.id.toggle_beacon_service_notifications);
        notificationSettings = view.findViewById(R.id.btn__notification_settings);
    }

    private void setListeners() {
        toggleSpokenAlertsEnabled.setOnClickListener(this);
        toggleAlertsWhileOnPhoneCallEnabled.setOnClickListener(this);
        selectSpokenAlertOnSilent.setOnClickListener(this);
        selectSpokenAlertRepeats.setOnClickListener(this);
        selectMinimumCongestionDelay.setOnClickListener(this);
        testAlert.setOnClickListener(this);
        toggleLocationTrackingEnabled.setOnClickListener(this);
        toggleIncidentMessagesEnabled.setOnClickListener(this);
        toggleTravelTimeMessagesEnabled.setOnClickListener(this);
        toggleInformationMessagesEnabled.setOnClickListener(this);
        toggleNotifications.setOnClickListener(this);
        notificationSettings.setOnClickListener(this);
    }

    private void setValues() {
        toggleSpokenAlertsEnabled.setChecked(Settings.isSpokenAlertsEnabled());
        toggleAlertsWhileOnPhoneCallEnabled.setChecked(Settings.isAlertsWhileOnPhoneCallEnabled());
        labelSpokenAlertOnSilent.setText(String.valueOf(Settings.getSpokenAlertOnSilentLabel()));
        labelSpokenAlertRepeats.setText(String.valueOf(Settings.getSpokenAlertRepeats()));
        // The setting is stored as a delay code and converted to minutes for display.
        int delayInMinutes = DelayCode.getDelayInMinutes(Settings.getMinimumCongestionDelay());
        // The minute count is passed twice: once to pick the plural form and once as the format
        // argument. For example, 1 gives the singular wording and 5 gives the plural one.
        String quantityString = getResources().getQuantityString(
                R.plurals.setting_minimum_congestion,
                delayInMinutes,
                delayInMinutes);
        labelMinimumCongestionDelay.setText(quantityString);

        toggleLocationTrackingEnabled.setChecked(Settings.isLocationTrackingEnabled());
        toggleIncidentMessagesEnabled.setChecked(Settings.isIncidentMessagesEnabled());
        toggleTravelTimeMessagesEnabled.setChecked(Settings.isTravelTimeMessagesEnabled());
        toggleInformationMessagesEnabled.setChecked(Settings.isInformationMessagesEnabled());
        // Shows whether the system channel for the beacon service is enabled. This toggle is not
        // backed by any Settings value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getContext() != null) {
            toggleNotifications.setChecked(NotificationUtil.isNotificationChannelEnabled(getContext(), "beacon_service_channel"));
        }

        // Without text to speech, the speech and message controls are shown unchecked and
        // disabled. Only the widgets change; the stored Settings values stay as they were.
        // Location tracking and the notification controls remain usable.
        if (!Settings.isTtsAvailable()) {
            toggleSpokenAlertsEnabled.setChecked(false);
            toggleAlertsWhileOnPhoneCallEnabled.setChecked(false);
            toggleIncidentMessagesEnabled.setChecked(false);
            toggleTravelTimeMessagesEnabled.setChecked(false);
            toggleInformationMessagesEnabled.setChecked(false);
            toggleSpokenAlertsEnabled.setEnabled(false);
            toggleAlertsWhileOnPhoneCallEnabled.setEnabled(false);
            selectSpokenAlertOnSilent.setEnabled(false);
            selectSpokenAlertRepeats.setEnabled(false);
            selectMinimumCongestionDelay.setEnabled(false);
            testAlert.setEnabled(false);
            toggleIncidentMessagesEnabled.setEnabled(false);
            toggleTravelTimeMessagesEnabled.setEnabled(false);
            toggleInformationMessagesEnabled.setEnabled(false);
        }
    }

    ToggleButton toggleForceInCar;
    ImageButton btnBeaconLog;
    private void initViewsDebug(View view) {
        toggleForceInCar = view.findViewById(R.id.toggle_force_in_car);
        btnBeaconLog = view.findViewById(R.id.btn__beacon_log);
    }

    private void setListenersDebug() {
        toggleForceInCar.setOnClickListener(this);
        btnBeaconLog.setOnClickListener(this);
    }

    private void setValuesDebug() {
        toggleForceInCar.setChecked(Settings.isForcedInCar());
        toggleForceInCar.setEnabled(true);
    }

    /**
     * One click handler serves every wired view and dispatches on view id. A ToggleButton has
     * already flipped its checked state when this runs, so isChecked returns the new value.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toggle_spoken_alerts_enabled:
                toggleSpokenAlertsEnabled();
                break;
            case R.id.toggle_alerts_while_on_phone_call_enabled:
                Settings.setAlertsWhileOnPhoneCallEnabled(
                        toggleAlertsWhileOnPhoneCallEnabled.isChecked());
                break;
            case R.id.select_spoken_alert_on_silent:
                selectSpokenAlertOnSilent();
                break;
            case R.id.select_spoken_alert_repeats:
                selectSpokenAlertRepeats();
                break;
            case R.id.select_minimum_congestion_delay:
                // The delay choice is offered only when delay codes are stored. If there are none,
                // the tap does nothing.
                if(Addinsight.getRepo().getDelayCodeDao(null).hasData()) {
                    selectMinimumCongestionDelay();
                }
                break;
            case R.id.btn_test_alert:
                testAlert();
                break;
            case R.id.toggle_location_tracking_enabled:
                toggleLocationTrackingEnabled();
                break;
            case R.id.toggle_incident_messages_enabled:
                Settings.setIncidentMessagesEnabled(toggleIncidentMessagesEnabled.isChecked());
                break;
            case R.id.toggle_travel_time_messages_enabled:
                Settings.setTravelTimeMessagesEnabled(toggleTravelTimeMessagesEnabled.isChecked());
                break;
            case R.id.toggle_information_messages_enabled:
                Settings.setInformationMessagesEnabled(toggleInformationMessagesEnabled.isChecked());
                break;
            case R.id.toggle_beacon_service_notifications:
            // Both the toggle and the settings button open the system settings page for the beacon
            // service channel instead of changing anything here. The toggle's display is corrected
            // from the channel state on the next resume.
            case R.id.btn__notification_settings:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getContext() != null) {
                    NotificationUtil.openChannelNotificationSettings(getContext(), "beacon_service_channel");
                }
                break;


            // debug
            case R.id.toggle_force_in_car:
                Settings.setForceIsInCar(toggleForceInCar.isChecked());
                break;
            case R.id.btn__beacon_log:
                Bundle args = new Bundle();
                // The log type is passed as its enum ordinal, keyed by the enum class name. The
                // log fragment must read it back with the same key and the same ordinal order.
                args.putInt(LogFragment.LogType.class.getName(), LogFragment.LogType.BeaconLog.ordinal());
                showFragment(R.id.frag__log, args, true, true);
                break;

            default:
                // Reached for any view wired here that has no matching case. The resource name is
                // logged to identify the view.
                Timber.d("View has onClickListener with no implementation: %s", view.getResources().getResourceName(view.getId()));
                break;
        }
    }

    public void toggleSpokenAlertsEnabled() {
        // The new value is stored first and then read back, so the service decision below follows
        // what Settings holds.
        Settings.setSpokenAlertsEnabled(toggleSpokenAlertsEnabled.isChecked());
        if (!Settings.isSpokenAlertsEnabled()) {
            // The service is started or stopped only when its running state differs from the
            // setting, as checked through isMyServiceRunning.
            if (isMyServiceRunning(BeaconService.class)) {
                Timber.d("User toggle off speak alert, will stop the service");
                Intent beaconServiceIntent = new Intent(getActivity(), BeaconService.class);
                getActivity().stopService(beaconServiceIntent);
            }
        } else {
            if (!isMyServiceRunning(BeaconService.class)) {
                Timber.d("User toggle on speak alert, will start the service");
                Intent beaconServiceIntent = new Intent(getActivity(), BeaconService.class);
                getActivity().startService(beaconServiceIntent);
            }
        }
    }

    public void selectSpokenAlertOnSilent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Speak alerts while on silent");
        builder.setItems(Settings.getSpokenAlertOnSilentOptionLabels(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // Relies on the option labels being in the same order as the enum values,
                        // so a tapped position maps straight to an option.
                        Settings.AlertOnSilentOption option = Settings.AlertOnSilentOption.values()[position];
                        // The label is updated immediately, and the option's id is the value that
                        // gets stored.
                        labelSpokenAlertOnSilent.setText(option.label());
                        dialog.dismiss();
                        Timber.d("Speak on silent option = " + option.label());
                        Settings.setSpokenAlertOnSilent(option.id());
                    }
                });
        builder.show();
    }

    public void selectSpokenAlertRepeats() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Repeats");
        builder.setItems(Settings.getSpokenAlertRepeatOptions(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // The display strings and the numeric values are parallel arrays, indexed
                        // by the same tapped position.
                        int number = Settings.getSpokenAlertRepeatOptionValues()[position];
                        labelSpokenAlertRepeats.setText(String.valueOf(number));
                        dialog.dismiss();
                        Timber.d("repeats = " + number);
                        Settings.setSpokenAlertRepeats(number);
                    }
                });
        builder.show();
    }

    public void selectMinimumCongestionDelay() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Minimum Congestion");

        // Sorting by DelayCode's natural order fixes the list order. The names built below and the
        // value stored on click both use this index.
        DelayCode[] delayCodes = Addinsight.getRepo().getDelayCodeDao(null).getAllArray();
        Arrays.sort(delayCodes);

        final String[] delayNames = new String[delayCodes.length];
        for(int i = 0; i < delayCodes.length; i++){
            // Each name uses the same plural string as setValues, so the chosen name matches what
            // the label shows after the next resume.
            delayNames[i] = getResources().getQuantityString(
                R.plurals.setting_minimum_congestion,
                delayCodes[i].getDelayInMinutes(),
                delayCodes[i].getDelayInMinutes());
        }

        builder.setItems(
                delayNames,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        labelMinimumCongestionDelay.setText(delayNames[position]);
                        dialog.dismiss();
                        // Stores the chosen code's minDelay, which setValues later converts back
                        // into minutes for the label.
                        Settings.setMinimumCongestionDelay(delayCodes[position].minDelay);
                    }
                });
        builder.show();
    }

    public void testAlert() {
        Timber.i("Alert Test: attempting to generate test beacon");
        BeaconMessage beaconMessage;
        // Two checks run in turn: building the test message, then confirming that speech is
        // possible. Either failure is logged, shown to the user as a long popup, and ends the
        // test.
        try {
            beaconMessage = BeaconMessages.createTestMessage();
            Timber.i("Alert Test: generated data successfully (%s)", beaconMessage.toString());
        } catch (BeaconMessageException e) {
            Timber.e(e, "Alert test failed: unable to create test message");
            ((MainActivity)getActivity()).showPopUpMessage(String.format("Alert test failed: unable to create test message (%s)", e.getMessage()), Toast.LENGTH_LONG);
            return;
        }

        try {
            mTextToSpeechUtil.checkCanSpeak(getContext());
        } catch (TextToSpeechException e) {
            Timber.e(e, "Alert test failed: unable to speak message");
            ((MainActivity)getActivity()).showPopUpMessage(String.format("Alert test failed: unable to speak message (%s)", e.getMessage()), Toast.LENGTH_LONG);
            return;
        }
        // The message is spoken, and also shown as a popup, only after both checks have passed.
        String text = beaconMessage.getMessage();
        mTextToSpeechUtil.speak(getContext(), text);
        ((MainActivity)getActivity()).showPopUpMessage(text, Toast.LENGTH_LONG);
    }
    
    // Stores the tracking toggle; when tracking is turned on while location is disabled on the
    // device, asks for the location service to be enabled.
    public void toggleLocationTrackingEnabled() {
        boolean isChecked = toggleLocationTrackingEnabled.isChecked();

        Timber.d("isChecked = %B, location enabled = %B", isChecked,
                Addinsight.isLocationEnabled(getActivity()));

        if (isChecked) {
            // if turn on tracking
            if (!Addinsight.isLocationEnabled(getActivity())) {
                // and if location service is disabled
                Addinsight.enableLocationService(getActivity());
            }
        }

        // The setting is stored whether or not the user goes on to enable location.
        Settings.setLocationTrackingEnabled(isChecked);
    }

    /**
     * Scans the running services reported by ActivityManager, with no limit on the list size, and
     * matches on the fully qualified class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showFaq() {
        // Opens the FAQ URL from the string resources in whichever app handles web links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.troubleshooting__url__faq)));
        startActivity(intent);
    }
}
