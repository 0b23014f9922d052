/*
 * Builds the help screen: it shows the app name and version and has links that open the homepage,
 * FAQ, privacy policy and terms in a browser. The bug-report link writes an email addressed from
 * string resources that only mail apps may handle, and attaches the current beacon log when it
 * exists. It also fills text listing the active and known data sources and offers a forced reload
 * of the repository. Its section stays hidden. Last, it turns on the base fragment's swipe-home
 * gesture.
 */
package au.gov.sa.addinsight.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.logging.FileLogTree;
import au.gov.sa.addinsight.utils.StringUtil;

import java.io.File;

public class TroubleshootingFragment extends BaseFragment {

    public static TroubleshootingFragment newInstance() {
        return new TroubleshootingFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_troubleshooting;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.tv__troubleshooting__version)).setText(String.format("%s v%s", getString(R.string.app_name), Addinsight.getVersion()));

        ((TextView) view.findViewById(R.id.tv__troubleshooting__homepage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.troubleshooting__url__app_homepage_link)));
                startActivity(browserIntent);
            }
        });

        ((TextView) view.findViewById(R.id.tv__troubleshooting__bug_report)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First set up a mailto intent used as the selector, so that only email apps handle the send intent

                String mailtoScheme = "mailto:";
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(mailtoScheme));

                // Now an intent that we're going to setup as the send intent

                Intent i = new Intent(Intent.ACTION_SEND);

                // To and CC take string arrays, so each single address is wrapped in a one-element
                // array.
                String address = getString(R.string.troubleshooting__email__address);
                String[] addressAry = new String[] {address};

                i.putExtra(Intent.EXTRA_EMAIL, addressAry);
                String ccAddress = getString(R.string.troubleshooting__email__address__cc);
                // An empty CC resource means no CC, so the extra is left out rather than sent as a
                // blank address.
                if (!ccAddress.isEmpty()) {
                    String[] ccAddressAry = new String[] {ccAddress};
                    i.putExtra(Intent.EXTRA_CC, ccAddressAry);
                }

                // Produces e.g. "<app name> Android 3.6.4-139 Bug Report" from the build's version.
                i.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Android %s-%s Bug Report", getString(R.string.app_name), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

                // The ACTION_SEND intent keeps its extras and attachment, but the mailto: selector
                // limits which apps may resolve it to ones that handle email.
                i.setSelector(emailIntent);

                // Attach the beacon log file if it exists

                Context context = getContext();
                // With no context, such as when the fragment is detached, the report is still
                // sent, just without the log.
                if (context != null) {
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; the exists check avoids attaching a file that was never written.
                    File logFile = getContext().getFileStreamPath(FileLogTree.CURRENT_BEACON_LOG_FILE_NAME);
                    if (logFile.exists()) {
                        // Lets the receiving app read the attached file
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority must match a FileProvider declared for the app, and
                        // getUriForFile throws IllegalArgumentException if the file lies outside
                        // that provider's configured paths.
                        Uri uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", logFile);

                        i.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                }

                // Start the send intent

                startActivity(i);
            }
        });

        ((TextView) view.findViewById(R.id.tv__troubleshooting__faq)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.troubleshooting__url__faq)));
                startActivity(browserIntent);
            }
        });

        ((TextView) view.findViewById(R.id.tv__troubleshooting__privacy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy__url)));
                startActivity(browserIntent);
            }
        });

        ((TextView) view.findViewById(R.id.tv__troubleshooting__terms_and_conditions)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.t_and_c__url)));
                startActivity(browserIntent);
            }
        });

        // The section is hidden, yet the text views below are still filled, so showing the layout
        // again needs no other change.
        view.findViewById(R.id.ll__troubleshooting__debug).setVisibility(View.GONE);

        // Each description is separated by a blank line; an empty list joins to an empty string,
        // which setupDebugView swaps for the no-data message.
        setupDebugView(view, R.id.tv__troubleshooting__active_locations, R.string.troubleshooting__no_active_locations,
                TextUtils.join("\n\n", Addinsight.getRepo().getActiveDataSourceDescriptions()));
        setupDebugView(view, R.id.tv__troubleshooting__available_locations, R.string.troubleshooting__no_available_locations,
                TextUtils.join("\n\n", Addinsight.getRepo().getDataSourceDescriptions()));

        ((TextView) view.findViewById(R.id.tv__troubleshooting__reload_locations)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.troubleshooting__force_reload_started, Toast.LENGTH_LONG).show();
                // The toast is shown before calling load, so the user is told the reload has
                // started before it runs.
                Addinsight.getRepo().load(getContext());
            }
        });

        enableSwipeHomeGestureDetector();
    }

    /**
     * Uses the given text when it is not empty and otherwise shows the string for noDataTextResId.
     */
    private void setupDebugView(View view, int textViewId, int noDataTextResId, String text) {
        ((TextView) view.findViewById(textViewId)).setText(StringUtil.isNotEmpty(text) ? text : getString(noDataTextResId));
    }
}
