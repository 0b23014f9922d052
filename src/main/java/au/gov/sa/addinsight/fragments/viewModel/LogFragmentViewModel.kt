/*
 * Loads a log file from the app's private file area into LiveData for a screen to observe, reading
 * on the IO dispatcher and publishing on the main thread. Reads run in a scope tied to one job,
 * which onCleared cancels when the model is discarded.
 */
package au.gov.sa.addinsight.fragments.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import au.gov.sa.addinsight.Addinsight
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

class LogFragmentViewModel(app: Application) : AndroidViewModel(app) {

    private var _logText: MutableLiveData<String>? = null
    private var _currentLogFileName: String? = null

    private val _viewModelJob = Job()

    private val _uiScope = CoroutineScope(Dispatchers.Main + _viewModelJob)

    fun readLog(fileName: String): LiveData<String> {
        if (_logText == null)
            _logText = MutableLiveData()

        // A read is skipped only when fileName matches _currentLogFileName.
        if (_currentLogFileName == null || _currentLogFileName != fileName) {

            _uiScope.launch {
                // The value is set on the main thread after the IO result is awaited, so observers
                // see it only once reading finishes.
                _logText?.value = async(Dispatchers.IO) {
                    val logFile = getApplication<Addinsight>().getFileStreamPath(fileName)
                    Timber.v("logFile: ${logFile.absolutePath}\nexists: ${logFile.exists()}\nsize: ${logFile.length()}")

                    if (logFile.exists()) {
                        // Read the whole file as text
                        val bytes = FileInputStream(logFile).use { stream -> stream.readBytes() }
                        String(bytes)
                    } else {
                        "File Does Not Exist"
                    }
                }.await()
            }
        }

        // The same LiveData is returned on every call, so later reads update observers already
        // attached.
        return _logText!!
    }

    override fun onCleared() {
        super.onCleared()
        _viewModelJob.cancel()
    }
}
