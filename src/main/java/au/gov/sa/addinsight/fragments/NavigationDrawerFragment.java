/*
 * Navigation drawer with four fixed rows (map, settings, troubleshooting, legend) that reports
 * each selection to its host activity through NavigationDrawerCallbacks. The host must implement
 * that interface and call setUp with the drawer container id and the DrawerLayout.
 * syncDrawerToggleState, onConfigurationChanged and onOptionsItemSelected then depend on the
 * toggle that setUp creates. The selected position survives recreation through the saved bundle.
 * The drawer opens by itself until Settings records that the user has opened it.
 * showToolbarBackBtn swaps the drawer indicator for an up arrow, which pops the back stack by
 * default.
 */
package au.gov.sa.addinsight.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.settings.Settings;

import java.util.ArrayList;

import timber.log.Timber;

public class NavigationDrawerFragment extends Fragment {

	/**
	 * Bundle key that onSaveInstanceState writes mCurrentSelectedPosition under and onCreate reads
	 * it back from.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * These must match the add order in onCreateView, because a list click reports its row index
	 * as the position.
	 */
	public static final int POSITION_TRAFFIC = 0;
	public static final int POSITION_SETTINGS = 1;
	public static final int POSITION_INFORMATION = 2;
	public static final int POSITION_MAP_LEGEND = 3;

	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	/**
	 * -1 means nothing selected yet. onCreate replaces it with POSITION_TRAFFIC on a fresh start,
	 * or with the saved value on a restore.
	 */
	private int mCurrentSelectedPosition = -1;
	/**
	 * True after a restore; setUp then skips opening the drawer automatically.
	 */
	private boolean mFromSavedInstanceState;

	/**
	 * DrawerListAdapter reads this same list instance.
	 */
	ArrayList<NavItem> mNavItems = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		} else {
			// mCallbacks is already set by onAttach, so the host receives position 0 with
			// newSelection true (-1 != 0). The list and drawer are still null here and are
			// skipped.
			selectItem(POSITION_TRAFFIC);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Enables menu callbacks, so onOptionsItemSelected can pass toolbar home taps to the
		// toggle.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mNavItems.add(new NavItem(getString(R.string.title__map), R.drawable.traffic));
		mNavItems.add(new NavItem(getString(R.string.title__settings), R.drawable.settings));
		mNavItems.add(new NavItem(getString(R.string.title__troubleshooting), R.drawable.information));
		mNavItems.add(new NavItem(getString(R.string.title__map_legend), R.drawable.icon_legend));

		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView = (ListView) view.findViewById(R.id.lvNavItems);
		mDrawerListView.setOnItemClickListener((parent, view1, position, id) -> selectItem(position));

		DrawerListAdapter adapter = new DrawerListAdapter(getContext(), mNavItems);
		mDrawerListView.setAdapter(adapter);
		// The selection was fixed in onCreate while the list was null, so the restored or default
		// row is checked here instead.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return view;
	}

	public boolean isDrawerOpen() {
		// This is false before setUp, since mDrawerLayout is null until then.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * This looks up views in the activity, so it must run after the activity's layout exists. The
	 * other toggle methods dereference mDrawerToggle without a null check and need setUp first.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		getActionBar().setCustomView(R.layout.view__action_bar);

		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),                    /* host Activity */
				mDrawerLayout,                    /* DrawerLayout object */
				mToolbar,
				R.string.accessibility__navigation_drawer_open,  /* "open drawer" description for accessibility */
				R.string.accessibility__navigation_drawer_close  /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				// Drawer events can arrive after the fragment is detached, and the early return
				// skips any work in that case.
				if (!isAdded()) {
					return;
				}

				// Recording this stops setUp from opening the drawer automatically on later
				// launches.
				if (!Settings.hasUserLearnedDrawer()) {
					Settings.setUserLearnedDrawer(true);
				}
			}
		};

		// The drawer opens automatically only for a user who has never opened it, and not after
		// recreation, so a rotation doesn't reopen it.
		if (!Settings.hasUserLearnedDrawer() && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Registering the toggle lets it track drawer slides to animate its indicator and receive
		// open and close events.
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}

	public void syncDrawerToggleState() {
		mDrawerToggle.syncState();
	}

	/**
	 * true locks the drawer closed and shows an up arrow, with a null listener falling back to
	 * popping the back stack. false unlocks swiping, restores the drawer indicator and clears the
	 * listener.
	 */
	public void showToolbarBackBtn(boolean showBackBtn, View.OnClickListener listener) {
		if (showBackBtn) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// The toggle calls this listener only while its drawer indicator is disabled, which is
			// why the indicator is turned off on the line above.
			mDrawerToggle.setToolbarNavigationClickListener(listener == null ? mDefaultOnToolbarHomeClickListener : listener);
		} else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerToggle.setToolbarNavigationClickListener(null);
		}
	}

	/**
	 * The row is checked, then the host is told, then the position is stored. The store must
	 * follow the callback, because newSelection compares against the old value; tapping row 2
	 * twice gives true, then false. The drawer closes last.
	 */
	private void selectItem(int position) {
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position, mCurrentSelectedPosition != position);
		}
		mCurrentSelectedPosition = position;
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that lacks the interface fails here with a clear message instead of failing
			// later.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selectItem stops calling an activity that has been detached.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle refreshes its indicator for the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home tap that opens or closes the drawer; other items get the
		// default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * The cast requires an AppCompatActivity host; a host without a support action bar yields null
	 * here.
	 */
	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * position is the tapped row index, and newSelection is false when it equals the previous
	 * selection.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position, boolean newSelection);
	}

	// Drawer layout

	private static class NavItem {
		String mTitle;
		int mIcon;

		NavItem(String title, int icon) {
			mTitle = title;
			mIcon = icon;
		}

		public String getTitle() {
			return mTitle;
		}

		public int getIcon() {
			return mIcon;
		}
	}

	/**
	 * Each getView call rebinds the title and icon, so a recycled convertView never shows a stale
	 * row. Every item id is 0.
	 */
	private class DrawerListAdapter extends BaseAdapter {

		Context mContext;
		ArrayList<NavItem> mNavItems;

		public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
			mContext = context;
			mNavItems = navItems;
		}

		@Override
		public int getCount() {
			return mNavItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mNavItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.drawer_item, null);
			}

			TextView titleView = (TextView) view.findViewById(R.id.title);
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);

			titleView.setText(mNavItems.get(position).getTitle());
			iconView.setImageResource(mNavItems.get(position).getIcon());

			return view;
		}
	}

	/**
	 * The default up action pops the top back stack entry; the null check covers a click that
	 * arrives after the fragment has detached.
	 */
	private View.OnClickListener mDefaultOnToolbarHomeClickListener = view -> {
		Timber.v("mDefaultOnToolbarHomeClickListener");
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.getSupportFragmentManager().popBackStack();
		}
	};

}
