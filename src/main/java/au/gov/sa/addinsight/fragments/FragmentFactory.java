/*
 * Turns a fragment id resource into a new fragment instance and attaches any supplied arguments.
 * Every id reaches a branch, because unmatched ids fall into the map screen's default case, so a
 * fragment is always returned.
 */
package au.gov.sa.addinsight.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import au.gov.sa.addinsight.R;

public class FragmentFactory {

    public static Fragment newFragment(int fragmentId, Bundle args) {
        Fragment fragment;
        switch (fragmentId) {
            case R.id.frag__feature_summary:
                fragment = FeatureSummaryFragment.newInstance();
                break;
            case R.id.frag__legend:
                fragment = LegendFragment.newInstance();
                break;
            case R.id.frag__log:
                fragment = new LogFragment();
                break;
            case R.id.frag__on_board__notifications:
                fragment = OnBoardingNotificationsFragment.newInstance();
                break;
            case R.id.frag__on_board__permissions:
                fragment = OnBoardingPermissionsFragment.newInstance();
                break;
            case R.id.frag__privacy_policy:
                fragment = PrivacyPolicyFragment.newInstance();
                break;
            case R.id.frag__settings:
                fragment = SettingsFragment.newInstance();
                break;
            case R.id.frag__terms_cond:
                fragment = TermsAndConditionsFragment.newInstance();
                break;
            case R.id.frag__troubleshooting:
                fragment = TroubleshootingFragment.newInstance();
                break;
            case R.id.frag__tts_test:
                fragment = TextToSpeechTestFragment.newInstance();
                break;
            // frag__map shares the default branch, so both the map id and an unknown id, say 0,
            // produce a MapFragment.
            case R.id.frag__map:
            default:
                fragment = MapFragment.newInstance();
        }

        // A null args leaves the fragment without an arguments bundle. Setting arguments here is
        // allowed because the instance is new and not yet added to any FragmentManager.
        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

}
