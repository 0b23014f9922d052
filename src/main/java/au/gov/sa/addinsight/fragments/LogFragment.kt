/*
 * Lists the log files for the requested log type in a spinner and shows the chosen file's text in
 * a scrollable, selectable view. Choosing a file starts a read through the view model and shows a
 * busy indicator until the observed text arrives.
 */
package au.gov.sa.addinsight.fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import au.gov.sa.addinsight.R
import au.gov.sa.addinsight.activities.MainActivity
import au.gov.sa.addinsight.fragments.viewModel.LogFragmentViewModel
import au.gov.sa.addinsight.logging.FileLogTree

class LogFragment : BaseFragment() {

	override val layoutId: Int = R.layout.fragment_log

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		(activity as MainActivity).showToolbarBackBtn(true)

		// The type is compared with enum ordinals below, so callers must store the ordinal as an
		// Int under this key; a missing value throws.
		val type = arguments?.get(LogType::class.java.name)
			?: throw IllegalArgumentException("LogFragment requires LogType in args")

		// Only the BeaconLog ordinal yields files; any other value leaves the spinner empty.
		val files: Array<String> = when(type) {
			LogType.BeaconLog.ordinal -> arrayOf(
				FileLogTree.CURRENT_BEACON_LOG_FILE_NAME,
				FileLogTree.BACKUP_BEACON_LOG_FILE_NAME
			)
			else -> arrayOf()
		}
		val viewModel = ViewModelProvider(this).get(LogFragmentViewModel::class.java)
		view.findViewById<Spinner>(R.id.spinnerFileSelect).adapter = context?.let {
			ArrayAdapter(it, R.layout.item__log_file, files)
		}
		view.findViewById<Spinner>(R.id.spinnerFileSelect).onItemSelectedListener =
			object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(
					parent: AdapterView<*>?, onSelectedView: View?, position: Int, id: Long
				) {
					showProgress(true, getString(R.string.busy_msg__reading_log_file))
					// The position indexes the same array handed to the adapter, so it stays in
					// range.
					viewModel.readLog(files[position]).observe(
						viewLifecycleOwner, androidx.lifecycle.Observer { str ->
							view.findViewById<TextView>(R.id.tvLogContents).text = str
							// The busy indicator is hidden only once the log text has been
							// delivered.
							showProgress(false)
						})
				}
				override fun onNothingSelected(parent: AdapterView<*>?) {}
			}
		view.findViewById<TextView>(R.id.tvLogContents).movementMethod = ScrollingMovementMethod()
		view.findViewById<TextView>(R.id.tvLogContents).setTextIsSelectable(true)
	}

	enum class LogType { BeaconLog }
}
