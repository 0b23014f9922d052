package au.gov.sa.addinsight.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import au.gov.sa.addinsight.activities.BaseActivity
import au.gov.sa.addinsight.utils.FilteredBroadcastReceiver
import au.gov.sa.addinsight.utils.PermissionsUtils
import au.gov.sa.addinsight.utils.PermissionsUtils.RequestCode
import timber.log.Timber

/**
 * These are [Fragment]s that are intended to be hosted in a [BaseActivity]
 */
abstract class BaseFragment: Fragment(), View.OnTouchListener {

  /**
   * All subclasses of BaseFragment must specify a Layout ID (from R.layout.*)
   */
  @get:LayoutRes
  protected abstract val layoutId: Int

  /**
   * Built at construction, so this detector is shared by every view passed to
   * enableSwipeHomeGestureDetector.
   */
  private val mGestureDetector = GestureDetector(activity, SwipeHomeGestureListener())

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(layoutId, container, false)
  }

  override fun onResume() {
    super.onResume()
    // Uses the receiver's own filter, so it only gets broadcasts while the fragment is resumed.
    mBroadcastReceiver?.let {
      LocalBroadcastManager.getInstance(requireContext()).registerReceiver(it, it.intentFilter)
    }
  }

  override fun onPause() {
    // Mirrors onResume; LocalBroadcastManager keeps a reference to a registered receiver, so each
    // registration must be removed here.
    mBroadcastReceiver?.let {
      LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
    }
    super.onPause()
  }

  /**
   * [BaseFragment] can store a [FilteredBroadcastReceiver]. If it does so, the receiver will be registered
   * in [onResume] and be unregistered in [onPause].
   *
   * The receiver should be set up before the return of [onResume].
   */
  protected var mBroadcastReceiver: FilteredBroadcastReceiver? = null

  /**
   * Sets the receiver that is registered in [onResume] and unregistered in [onPause]
   */
  fun setBroadcastReceiver(broadcastReceiver: FilteredBroadcastReceiver) {
    // Takes effect at the next onResume, which is when registration happens.
    mBroadcastReceiver = broadcastReceiver
  }

  /**
   * Swipe in the Right to Left direction to dismiss fragment
   * Swipe in the Left to Right direction does nothing
   */
  private inner class SwipeHomeGestureListener : GestureDetector.SimpleOnGestureListener() {

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
      Timber.v("onFling has been called!")
      val SWIPE_MIN_DISTANCE = 120
      val SWIPE_MAX_OFF_PATH = 250
      val SWIPE_THRESHOLD_VELOCITY = 200
      try {
        // Vertical drift over 250 px means the gesture is not treated as a horizontal swipe.
        if (Math.abs(e1.y - e2.y) > SWIPE_MAX_OFF_PATH) {
          return false
        }
        if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
          return false
        }
        // Start x minus end x is positive for a leftward move, e.g. 400 to 250 gives 150 > 120,
        // which pops.
        if (e1.x - e2.x > SWIPE_MIN_DISTANCE) {
          Timber.v("Right to Left")
          /** Leftwards swipe */
          popFragment()
        } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE) {
          Timber.v("Left to Right")
        }
      } catch (e: Exception) {
        // Swallow exception
      }
      // SimpleOnGestureListener returns false here, so the fling is never reported as consumed.
      return super.onFling(e1, e2, velocityX, velocityY)
    }
  }

  fun enableSwipeHomeGestureDetector() {
    // Does nothing if the view does not exist yet, so call it from onViewCreated or later.
    view?.setOnTouchListener(this)
  }

  /**
   * Provide virtual default implementations of permission callbacks
   */
  open fun onPermissionsGranted(requestCode: RequestCode) {}
  fun onPermissionsDenied(requestCode: RequestCode) {}

  /**
   * Utility method to show another fragment in this Fragment's parent Activity.
   *
   * All Activities including this Fragment should extend [BaseActivity].
   */
  protected fun showFragment(
    @IdRes fragId: Int, args: Bundle? = null, addToBackStack: Boolean = true, animated: Boolean = false
  ) {
    (activity as BaseActivity).showFragment(fragId, args, addToBackStack, animated)
  }

  /**
   * Utility method to pop a fragment from FragmentManager's stack and display the previous
   * fragment
   */
  protected fun popFragment() {
    requireActivity().supportFragmentManager.popBackStack()
  }

  /**
   * Dismiss virtual keyboard
   */
  protected fun dismissKeyboard() {
    // The soft keyboard is tied to the focused view's window, so with no focused view there is
    // nothing to hide.
    val view = requireActivity().currentFocus
    if (view != null) {
      view.clearFocus()
      val imm: InputMethodManager = requireActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE
      ) as InputMethodManager
      imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
  }

  /**
   * Swipe in the Right to Left direction to dismiss fragment
   * Swipe in the Left to Right direction does nothing
   */
  override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
    return mGestureDetector.onTouchEvent(motionEvent)
  }

  @CallSuper
  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // @CallSuper keeps this forwarding for subclasses that override the callback.
    PermissionsUtils.forwardRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  /* *********************************************************************************************
                                  METHODS TO SHOW MESSAGES
   ******************************************************************************************** */
  fun showProgress(show: Boolean, message: String? = null) {
    // `is` is also false when the fragment is detached, so this logs instead of throwing.
    if (activity is BaseActivity) {
      (activity as BaseActivity).showProgress(show, message)
    } else {
      Timber.e("showProgress(): Associated Activity is null or does not extend BaseActivity")
    }
  }

  fun showToast(
    msg: String, exception: Exception? = null, showDuration: Int? = null,
    gravity: Int? = null, backgroundDrawable: Drawable? = null
  ) {
    if (activity is BaseActivity) {
      (activity as BaseActivity).showToast(
        msg, exception, showDuration, gravity, backgroundDrawable
      )
    } else {
      Timber.e("showToast(): Associated Activity is null or does not extend BaseActivity")
    }
  }
}
/**
 * End of BaseFragment
 */
