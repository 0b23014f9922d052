/*
 * Onboarding step that checks the storage and activity-recognition permissions when Next is
 * tapped, and moves to the privacy policy screen only once both checks pass. BaseFragment supplies
 * the layout through getLayoutId.
 */
package au.gov.sa.addinsight.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.utils.PermissionsUtils;

public class OnBoardingPermissionsFragment extends BaseFragment {

    public static OnBoardingPermissionsFragment newInstance() {
        return new OnBoardingPermissionsFragment();
    }

    public OnBoardingPermissionsFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_on_board_permissions;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView btnNext = view.findViewById(R.id.tv__next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && short-circuits: if the storage check returns false, activity recognition
                // is not checked on that tap.
                if (enableExternalStoragePermission() && enableActivityRecognitionPermission()) {
                    // This is reached only when both checks return true; otherwise the user stays
                    // here and can tap Next again.
                    showFragment(R.id.frag__privacy_policy, null, true, true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean enableExternalStoragePermission() {
        // PermissionsUtils decides the outcome using the EXTERNAL_STORAGE request code together
        // with the null and false arguments.
        return PermissionsUtils.hasPermissions(getContext(), PermissionsUtils.RequestCode.EXTERNAL_STORAGE, null, false);
    }

    private boolean enableActivityRecognitionPermission() {
        return PermissionsUtils.hasPermissions(getContext(), PermissionsUtils.RequestCode.ACTIVITY_RECOGNITION, null, false);
    }
}
