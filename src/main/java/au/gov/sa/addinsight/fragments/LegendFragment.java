/*
 * Map legend screen that inflates a fixed layout and shows the incident icon section only while
 * the repository reports the incident overlay as on.
 */
package au.gov.sa.addinsight.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.R;

public class LegendFragment extends Fragment {

    public static Fragment newInstance() {
        return new LegendFragment();
    }

    public LegendFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legend, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is re-read on every view creation, so reopening the legend after toggling the
        // overlay shows the current state; GONE also frees the section's space.
        if (Addinsight.getRepo().getIncidentOverlayStatus()) {
            view.findViewById(R.id.legend_incident_icons).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.legend_incident_icons).setVisibility(View.GONE);
        }
    }
    
}
