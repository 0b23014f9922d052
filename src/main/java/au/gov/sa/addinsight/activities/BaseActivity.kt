/*
 * Base activity for the app's screens, giving shared helpers for swapping fragments, showing
 * toasts and a progress overlay, and checking text-to-speech support. The TTS check is a round
 * trip: startTtsCheck launches the platform check, and onActivityResult records the outcome in
 * Settings and prompts the user to install or select an engine. Lifecycle overrides pair their
 * work: the permissions callback is registered in onStart and removed in onStop, and any receiver
 * set through setBroadcastReceiver is registered in onResume and unregistered in onPause.
 * Permission results arriving here are handed to PermissionsUtils, which notifies its registered
 * callbacks, this activity among them.
 */
package au.gov.sa.addinsight.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import au.gov.sa.addinsight.R
import au.gov.sa.addinsight.fragments.FragmentFactory
import au.gov.sa.addinsight.settings.Settings
import au.gov.sa.addinsight.utils.FilteredBroadcastReceiver
import au.gov.sa.addinsight.utils.PermissionsUtils
import au.gov.sa.addinsight.utils.TextToSpeechUtil
import timber.log.Timber

/**
 * Subclasses must provide a layout with R.id.container for showFragment and, if they use
 * showProgress, R.id.layProgress and R.id.tvPbMessage.
 */
abstract class BaseActivity : AppCompatActivity(), PermissionsUtils.PermissionsCallback {

    companion object {
        private const val TTS_REQUEST_CODE = 101
        /**
         * Held in the companion, so it is shared by every activity instance and lets
         * showPopUpMessage cancel a toast shown from another screen.
         */
        private var sToast: Toast? = null
    }

    /**
     * Only takes effect on the next onResume, so set it before the activity resumes; replacing it
     * while resumed leaves the old receiver registered when onPause unregisters the new one.
     */
    private var mBroadcastReceiver: FilteredBroadcastReceiver? = null


    /**
     * Shows specified fragment.
     *
     *
     *
     * NOTE: This method will do nothing if the fragment is already visible.
     *
     * @param addToBackStack whether new fragment should be added to back-stack
     * @param fragId         to identify which fragment to show
     * @param animated       whether transition should be animated
     */
    @JvmOverloads
    fun showFragment(fragId: Int, args: Bundle? = null, addToBackStack: Boolean = true, animated: Boolean = false) {
        // A new fragment is built on every call, even when it is then discarded because the same
        // class is already showing.
        val fragment = FragmentFactory.newFragment(fragId, args)
        // Fragments are tagged by class name, so a visible fragment of the same class blocks the
        // call even when args differ.
        val fragInStack = supportFragmentManager.findFragmentByTag(fragment.javaClass.name)
        if (fragInStack != null && fragInStack.isVisible) {
            return
        }

        val ft = supportFragmentManager.beginTransaction()
        if (animated)
            ft.setCustomAnimations(R.anim.right_in, R.anim.left_out)
        ft.replace(R.id.container, fragment, fragment.javaClass.name)
        if (addToBackStack) {
            // The back-stack entry also uses the class name, so onBackPressed pops one entry per
            // pushed fragment.
            ft.addToBackStack(fragment.javaClass.name)
        }

        // commit() is asynchronous, so the new fragment is not attached when this method returns.
        ft.commit()
        Timber.d("showFragment: %s", fragment.javaClass.name)
    }

    fun showPopUpMessage(message: String, length: Int) {
        // Cancelling the previous toast makes a new message replace the old one rather than queue
        // behind it.
        if (sToast != null) {
            sToast!!.cancel()
        }
        sToast = Toast.makeText(applicationContext, message, length)
        sToast!!.show()
    }

    fun setBroadcastReceiver(broadcastReceiver: FilteredBroadcastReceiver) {
        mBroadcastReceiver = broadcastReceiver
    }

    fun startTtsCheck() {
        // Prepare the intent to check for TTS data.
        val intent = Intent().setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)

        // We use the resolveActivity function to make sure there is actually
        // an activity available to resolve the intent. Otherwise this app
        // would crash with an ActivityNotFoundException.
        if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            AlertDialog.Builder(this)
                .setMessage(R.string.dialog__tts_not_supported)
                .setPositiveButton(R.string.all__ok) { dialog, _ -> dialog.dismiss() }
                .show()
        } else {
            // The outcome is handled in onActivityResult under TTS_REQUEST_CODE.
            startActivityForResult(intent, TTS_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            TTS_REQUEST_CODE -> {
                Timber.v("onActivityResult(%d, %d, %s) success? %B", requestCode, resultCode, data, (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS))

                // CHECK_VOICE_DATA_PASS means voice data is installed for some engine; the checks
                // below then steer the user toward the Google engine.
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // Initialize TextToSpeech
                    val tts = TextToSpeechUtil().init(this)

                    if (!tts.isGoogleTtsInstalled()) {
                        promptInstallTts()
                    } else if (!tts.isGoogleTtsDefault()) {
                        promptDefaultTtsChange()
                    }
                    // Set to true even when a prompt was just shown, because the data check itself
                    // passed.
                    Settings.setTtsAvailable(true)
                } else {
                    Settings.setTtsAvailable(false)
                    // A failed check marks TTS unavailable and offers the install prompt.
                    promptInstallTts()
                }
            }
        }
    }

    private fun promptInstallTts() {
        AlertDialog.Builder(this)
            .setMessage(R.string.dialog__install_google_tts)
            .setPositiveButton(R.string.all__ok) { _, _ ->
                try {
                    // Tries the store app URL first; if no app can handle it, the catch falls back
                    // to the web store URL.
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.all__tts_marketplace_app_url)))
                    )
                } catch (anf: ActivityNotFoundException) {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.all__tts_marketplace_url)))
                    )
                }
            }.create().show()
    }

    private fun promptDefaultTtsChange() {
        AlertDialog.Builder(this)
            .setMessage(R.string.dialog__set_default_tts)
            .setPositiveButton(R.string.all__ok) { _, _ ->
                startActivity(Intent().setAction(TextToSpeechUtil.TTS_SETTING).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .setNegativeButton(R.string.all__cancel) { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    override fun onStart() {
        super.onStart()
        // Paired with removal in onStop, so this activity hears permission results only while
        // started.
        PermissionsUtils.addPermissionsCallback(this)
    }

    override fun onResume() {
        super.onResume()
        if (mBroadcastReceiver != null) {
            // The filter comes from the receiver itself, so each receiver decides which local
            // broadcasts it gets.
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(mBroadcastReceiver!!, mBroadcastReceiver!!.intentFilter)
        }
    }

    override fun onPause() {
        // Unregistering before super.onPause keeps the pairing with onResume, so no broadcasts
        // reach the activity while paused.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mBroadcastReceiver!!)
        }
        super.onPause()
    }

    override fun onStop() {
        PermissionsUtils.removePermissionsCallback(this)
        super.onStop()
    }


    /**
     * Handle result after requesting Android permissions.
     *
     *
     * This will notify any registered PermissionsCallback(s).
     *
     * @param requestCode  request code
     * @param permissions  list permissions that were requested
     * @param grantResults result of the permissions request
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.d("onRequestPermissionsResult(): %d", requestCode)
        // PermissionsUtils passes the result to every registered callback, including this
        // activity's onPermissionsDenied and onPermissionsGranted.
        PermissionsUtils.forwardRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    ///// PermissionsCallback ///////////////////////////////////////////////////////////////////////
    override fun onPermissionsDenied(requestCode: PermissionsUtils.RequestCode, perms: List<String>) {
        Timber.d("onPermissionsDenied: %d", requestCode.value)
    }

    override fun onPermissionsGranted(requestCode: PermissionsUtils.RequestCode, perms: List<String>) {
        Timber.d("onPermissionsGranted: %d", requestCode.value)
    }
    ///// End PermissionsCallback ///////////////////////////////////////////////////////////////////

    /**
     * Shows content but blocks the user from interacting with the application. Only call this
     * method on UI thread
     *
     * @param show    true to show, false to hide
     * @param message optional message to display shown on progress view
     */
    open fun showProgress(show: Boolean, message: String? = null) {
        // The search is limited to the content view; a layout without the overlay makes this a
        // logged no-op.
        val progressView = (findViewById<View>(android.R.id.content)).findViewById<View>(R.id.layProgress)
        if (progressView == null) {
            Timber.e("showProgress() error: ContentView is missing R.id.lay_progress")
            return
        }

        (findViewById<View>(android.R.id.content)).findViewById<TextView>(R.id.tvPbMessage).text = message
        // Visibility is applied before the fade starts and again in onAnimationEnd, so the final
        // state holds whatever the animator does.
        progressView.visibility = if (show) View.VISIBLE else View.GONE

        progressView.animate()
            .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            .alpha(if (show) 1f else 0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progressView.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }

    /**
     * Show the user some text message.
     */
    fun showToast(msg: String, exception: Exception? = null, showDuration: Int? = null, gravity: Int? = null, backgroundDrawable: Drawable? = null) {
        // Inflated with no parent because the view is handed straight to the Toast.
        val toastView = layoutInflater.inflate(R.layout.toast_text_view, null) as TextView

        val sb = StringBuilder(msg)
        if (exception != null) {
            sb.append("\n")
            // The exception's toString goes on a second line, for example "Upload
            // failed\njava.io.IOException: timeout".
            sb.append(exception)
        }
        toastView.text = sb.toString()

        if (backgroundDrawable != null)
            toastView.background = backgroundDrawable

        val toast = Toast(applicationContext)
        // Null arguments fall back to centred gravity with no offset and LENGTH_SHORT.
        toast.setGravity(gravity ?: Gravity.CENTER, 0, 0)
        toast.duration = showDuration ?: Toast.LENGTH_SHORT
        // Unlike showPopUpMessage, these toasts are not tracked, so several can queue.
        toast.view = toastView
        toast.show()
    }

    override fun onBackPressed() {
        // With fragments on the back stack, back pops the top one; at the root it asks before
        // leaving.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            AlertDialog.Builder(this)
                .setTitle(R.string.dlg_title__exit_app)
                .setMessage(R.string.dlg_msg__exit_app)
                .setPositiveButton(R.string.dlg_pos_btn__exit_app) { _, _ ->
                    finishAffinity()
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }
}
