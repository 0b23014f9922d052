package au.gov.sa.addinsight.fragments;

import android.os.Bundle;
import android.view.View;

import au.gov.sa.addinsight.R;

/**
 * Onboarding step about the scanning notification (Android O and later); next is the terms and
 * conditions.
 */
public class OnBoardingNotificationsFragment extends BaseFragment {

    public static OnBoardingNotificationsFragment newInstance() {
        return new OnBoardingNotificationsFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_on_board_notifications;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tv__next).setOnClickListener(v ->
                showFragment(R.id.frag__terms_cond, null, true, true));
    }
}
