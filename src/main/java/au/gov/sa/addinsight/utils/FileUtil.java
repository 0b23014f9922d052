/*
 * Writes a string to a file, deleting any earlier file and creating missing parent directories
 * first; the result of each file-system step is only logged at verbose level, never checked.
 */
package au.gov.sa.addinsight.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

public class FileUtil
{
    public static void save(File file, String content) throws IOException
    {
        if (file.exists())
            Timber.v("File (%s) successfully deleted? %B", file.getPath(), file.delete());

        // The path must have a parent component for this check to run.
        if (!file.getParentFile().exists())
            Timber.v("File (%s) parent directory successfully created? %B",
                    file.getPath(), file.getParentFile().mkdirs());

        if (!file.exists())
            Timber.v("File (%s) successfully created? %B", file.getPath(), file.createNewFile());

        // An IOException from opening or writing reaches the caller, and try-with-resources closes
        // the writer so the appended content is flushed.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.append(content);
        }
    }
}
