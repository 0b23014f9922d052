package au.gov.sa.addinsight.logging

import android.os.Build
import android.os.Environment
import android.util.Log
import au.gov.sa.addinsight.Addinsight
import au.gov.sa.addinsight.utils.StringUtil
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class FileLogTree(private val _addinsight: Addinsight) : Timber.Tree() {
    companion object {
        /**
         * 4194304 bytes is 4 × 1024 × 1024, i.e. 4 MiB.
         */
        private const val MAX_FILE_SIZE = 4194304L
        private val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        const val CURRENT_BEACON_LOG_FILE_NAME = "Beacon_logs.txt"
        const val BACKUP_BEACON_LOG_FILE_NAME = "Beacon_logs_previous.txt"
    }

    /**
     * Each log call is tagged with the current local time to the second, which becomes the line
     * prefix.
     */
    private fun createTag() = synchronized(DATE_FORMATTER) { StringUtil.format("%s", DATE_FORMATTER.format(Date())) }

    override fun i(message: String?, vararg args: Any?) {
        val formattedMessage = StringUtil.format(message, *args)
        prepareLog(Log.INFO, formattedMessage, null)
    }

    override fun i(t: Throwable?, message: String?, vararg args: Any?) {
        val formattedMessage = StringUtil.format(message, *args)
        prepareLog(Log.INFO, formattedMessage, t)
    }

    override fun w(message: String?, vararg args: Any?) {
        val formattedMessage = StringUtil.format(message, *args)
        prepareLog(Log.WARN, formattedMessage, null)
    }

    override fun w(t: Throwable?, message: String?, vararg args: Any?) {
        val formattedMessage = StringUtil.format(message, *args)
        prepareLog(Log.WARN, formattedMessage, t)
    }

    override fun e(message: String?, vararg args: Any?) {
        val formattedMessage = StringUtil.format(message, *args)
        prepareLog(Log.ERROR, formattedMessage, null)
    }

    override fun e(t: Throwable?, message: String?, vararg args: Any?) {
        val formattedMessage = StringUtil.format(message, *args)
        prepareLog(Log.ERROR, formattedMessage, t)
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {

        if (!isLoggable(tag, priority)) {
            return
        }

        val finalMessage = StringUtil.format("%s %s", tag, message)

        // Messages of 4000 characters or more are split on newlines. Only the first line keeps the
        // tag, and empty lines in the middle are still written.
        if (finalMessage.length < 4000) {
            appendLog(finalMessage)
        } else {

            // Long messages are written line by line, ignoring trailing empty lines
            val lines = finalMessage.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (line in lines) {
                appendLog(line)
            }
        }
    }

    private fun prepareLog(priority: Int, message: String?, t: Throwable?) {
        val tag = createTag()
        var finalMessage = message

        if (!isLoggable(tag, priority)) {
            return
        }

        // Do not log empty messages
        if (finalMessage.isNullOrEmpty()) {
            // If there is no message, but there is a throwable, output the throwable message, else, skip the log
            if (t != null) {
                // With no message, the throwable's localized message is logged on its own, or the
                // throwable itself when it has none.
                finalMessage = t.localizedMessage ?: t.toString()
            } else {
                return
            }
        } else if (t != null) {
            // With both a message and a throwable, the throwable's message is appended in
            // brackets, e.g. "Upload failed (timeout)".
            finalMessage += StringUtil.format(" (%s)", t.localizedMessage)
        }

        log(priority, tag, finalMessage!!, t)
    }

    private fun appendLog(text: String) {
        Timber.v("mIsBackingUp: ${_addinsight.isBackingUpLogFile()}")

        // if we are backing up, we just want to keep track of the messages we will log after the backup is complete
        if (_addinsight.isBackingUpLogFile()) {
            Timber.v("Log Buffer Add: $text")
            _addinsight.tempLogFileBuffer.add(text)
            return
        }

        val logFile = _addinsight.getFileStreamPath(CURRENT_BEACON_LOG_FILE_NAME)
        try {
            if (!logFile.exists())
                logFile.createNewFile()

            // The size is checked before appending, so the file can exceed MAX_FILE_SIZE by up to
            // one message before it is backed up.
            if (logFile.length() >= MAX_FILE_SIZE) {
                // Set that we are currently copying the log to a backup file
                _addinsight.setBackingUpLogFile(true)

                Timber.v("Current logFile size (${logFile.length()}) >= MAX_FILE_SIZE (${MAX_FILE_SIZE}) ** Need to backup log **")

                // Log file is big, so move it to a new location
                moveCurrentLogToBackup()
            }

            Timber.v("Appending to logFile")

            val buf = BufferedWriter(FileWriter(logFile, true))
            // Each entry ends with CRLF, matching the lines flushed from the buffer.
            buf.append(text).append("\r\n")
            buf.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun moveCurrentLogToBackup() {
        Timber.v("moveCurrentLogToBackup")

        val logFile = _addinsight.getFileStreamPath(CURRENT_BEACON_LOG_FILE_NAME)

        Timber.v("logFile exists: ${logFile.exists()}")
        Timber.v("logFile length: ${logFile.length()}")

        // Make sure the file currently exists in the normal location first
        if (!logFile.exists()) {
            // Set that we are finished copying the log
            _addinsight.setBackingUpLogFile(false)

            // No need to copy the log if it doesn't exist in the normal location
            return
        }

        val backupLogFile = File(
            // On Android 10 (29) and above the backup goes to the app-specific external directory,
            // otherwise to the external storage root
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) _addinsight.getExternalFilesDir(null)
            else Environment.getExternalStorageDirectory(),
            BACKUP_BEACON_LOG_FILE_NAME
        )

        Timber.v("backupLogFile.exists: ${backupLogFile.exists()}")

        // First check if the file exists and delete it
        if (backupLogFile.exists()) {
            if (!backupLogFile.delete()) {
                // The backup flag is still set, so this error re-enters this tree and is held in
                // the temporary buffer instead of being written to the file.
                Timber.e("Failed to delete old backupLogFile!")

                // Set that we are finished copying the log so that
                // future appends can be written to the current log file
                _addinsight.setBackingUpLogFile(false)

                return
            } else {
                Timber.v("Successfully deleted backupLogFile")
            }
        }

        Timber.v("File Paths:\nlogFile: ${logFile.absolutePath}\nbackupLogFile: ${backupLogFile.absolutePath}")

        try {
            // Overwrite is allowed as a fallback, though any old backup was already deleted above.
            logFile.copyTo(backupLogFile, true)
        } catch (e: IOException) {
            // Like the other error logs here, this one is buffered because the backup flag is
            // still set. The current log stays in place, so the next append tries the backup
            // again.
            Timber.e(e, "Failed copying old log file to backup!")

            // Set that we are finished copying the log so that
            // future appends can be written to the current log file
            _addinsight.setBackingUpLogFile(false)

            return
        }

        // Once we copied the old file, we don't need to keep the old log file
        // so we can delete the old log file and create a new one
        var result = logFile.delete()

        if (!result) {
            Timber.v("Failed deleting old log file!")

            // Set that we are finished copying the log so that
            // future appends can be written to the current log file
            _addinsight.setBackingUpLogFile(false)

            // If we failed deleting the file
            return
        }

        result = logFile.createNewFile()

        if (!result) {
            Timber.v("Failed creating new empty log file!")

            // Set that we are finished copying the log so that
            // future appends can be written to the current log file
            _addinsight.setBackingUpLogFile(false)

            // If we failed creating the file
            return
        }

        // Once the new file is created, we need to append the messages we need
        // to write that were saved while we backed up the previous log
        try {
            val buf = BufferedWriter(FileWriter(logFile, true))
            // Buffered messages are written in the order they were logged.
            for (msg in _addinsight.tempLogFileBuffer)
                buf.append(msg).append("\r\n")
            buf.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // No need to keep the buffered messages anymore as they have been logged
        _addinsight.tempLogFileBuffer.clear()

        // Set that we are finished copying the log so that
        // future appends can be written to the current log file
        _addinsight.setBackingUpLogFile(false)
    }

    // Only INFO and higher priorities are logged
    override fun isLoggable(tag: String?, priority: Int): Boolean {
        // VERBOSE and DEBUG are dropped, so the Timber.v diagnostics inside this tree never
        // re-enter appendLog.
        return priority >= Log.INFO
    }
}
