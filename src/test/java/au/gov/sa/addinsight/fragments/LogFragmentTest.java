/*
 * Checks the app's log file through the UI and on disk. The first test logs an exception with
 * Timber, opens the log fragment for the beacon log and waits until its text view shows the app
 * info line and the stack trace. The second grows the current beacon log to 4 MiB, then checks
 * that the next Timber line starts a fresh file while the old contents move to the backup file
 * under external files.
 */
package au.gov.sa.addinsight.fragments;

import static au.gov.sa.addinsight.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.MainActivity;
import au.gov.sa.addinsight.logging.FileLogTree;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {

    @Test
    public void theLogViewerShowsTheAppsLog() throws Exception {
        ActivityController<MainActivity> controller = Host.startMain();
        Timber.e(new IllegalStateException(), "");
        Bundle args = new Bundle();
        // The fragment reads its log type as the enum ordinal stored under the enum's class name.
        args.putInt(LogFragment.LogType.class.getName(), LogFragment.LogType.BeaconLog.ordinal());
        controller.get().showFragment(R.id.frag__log, args);
        Host.shown(controller.get());

        TextView contents = controller.get().findViewById(R.id.tvLogContents);
        Host.await(() -> contents.getText().toString().contains("App info { v3.6.4-139, release, act }"));
        assertTrue(contents.getText().toString().contains("java.lang.IllegalStateException"));
        controller.pause().stop().destroy();
    }

    @Test
    public void theLogIsMovedAsidePastItsSizeLimit() throws Exception {
        File log = app().getFileStreamPath(FileLogTree.CURRENT_BEACON_LOG_FILE_NAME);
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // 4 * 1024 * 1024 = 4,194,304 bytes, enough to reach the size limit before the next
            // line is logged.
            file.setLength(4 * 1024 * 1024);
        }

        Timber.i("after the limit");

        // substring(20) drops the 20 characters written ahead of each message, leaving just the
        // text; the line being first proves the file was started afresh.
        assertEquals("after the limit", Files.readAllLines(log.toPath()).get(0).substring(20));
        File previous = new File(app().getExternalFilesDir(null), FileLogTree.BACKUP_BEACON_LOG_FILE_NAME);
        assertTrue(previous.length() >= 4 * 1024 * 1024);
    }
}
