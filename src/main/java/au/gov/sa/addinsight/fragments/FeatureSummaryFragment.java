/*
 * Onboarding screen that shows a sample red map marker carrying the delay label, then moves on to
 * the text-to-speech test screen. BaseFragment inflates the layout named by getLayoutId, and the
 * marker image is built once that view exists.
 */
package au.gov.sa.addinsight.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.gov.sa.addinsight.R;

import com.google.maps.android.ui.IconGenerator;

public class FeatureSummaryFragment extends BaseFragment {

    public static FeatureSummaryFragment newInstance() {
        return new FeatureSummaryFragment();
    }

    public FeatureSummaryFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feature_summary;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView ivMapIcon = view.findViewById(R.id.tv__feature_summary__delay);
        IconGenerator iconGenerator = new IconGenerator(getContext());
        // The style must be set before makeIcon, because makeIcon draws with whatever style is
        // current.
        iconGenerator.setStyle(IconGenerator.STYLE_RED);

        // Renders the localised delay string inside the red bubble and puts the resulting bitmap
        // into the image view.
        Bitmap icon = iconGenerator.makeIcon(getString(R.string.onboarding__delay));
        ivMapIcon.setImageBitmap(icon);

        TextView btnNext = view.findViewById(R.id.tv__feature_summary__next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation goes through BaseFragment.showFragment, with the target resolved by
                // id.
                showFragment(R.id.frag__tts_test, null, true, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
