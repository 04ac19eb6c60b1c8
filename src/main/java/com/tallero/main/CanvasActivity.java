/*
 * Runs the main map screen: it wires up the toolbar, the left drawer, the floating hotspot buttons
 * and a sliding panel about the selected target, and it turns GPS fixes into records in the shared
 * session held in appState. That session is the single source the two inner updaters read:
 * TargetPanelUpdater fills the target panel and distance text, and MenuIconUpdater picks toolbar
 * icons from session codes. Drawer rows, buttons and toolbar items all resolve to numeric action
 * codes handled in handleMenuAction, and started activities report back through onActivityResult
 * by request code. onResume acquires the wake lock and starts polling, rendering and ticking, and
 * onPause undoes each of them.
 */
package com.tallero.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.NetResult;
import app.drawer.DrawerAdapter;
import app.drawer.DrawerItem;
import app.map.view.Viewport;
import app.session.ChatSession;
import app.track.ApiRequest;
import app.track.Position;
import app.track.GpsFix;
import app.track.MapSettings;
import app.track.TrackBase;
import app.track.TrackPoint;
import app.track.TrackedDevice;
import app.track.TrackerCommand;
import app.ui.chrome.DrawerSlideListener;
import app.ui.chrome.ToolbarTitleHelper;
import app.util.DataUtils;
import app.util.IntentFactory;

import com.tallero.main.vhfbt.VHFBTDeviceScanActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Serves as both the click listener for the map buttons and the item listener for the drawer list,
 * so onClick and onItemClick dispatch on view ids and item ids respectively.
 */
public class CanvasActivity extends AppCompatActivity
                implements AdapterView.OnItemClickListener, View.OnClickListener {

	/*
	 * Subclasses
	 */

	class TargetPanelUpdater {
		/**
		 * Session read on every refresh; each view below is looked up once in the constructor, so
		 * this updater can only be built after setContentView has inflated the canvas layout.
		 */
		final ChatSession appState;
		private SlidingUpPanelLayout slidingPanel;
		private final ImageButton centerButton;
		private final String unitLabel;
		private final TextView nameView;
		private final TextView barksView;
		private final LinearLayout barksPanel;
		private final TextView speedView;
		private final TextView distanceView;
		private final TextView elapsedView;
		private final ImageView statusIndicator;
		private final ListView deviceInfoList;
		private final LinearLayout callPanel;
		private final LinearLayout smsPanel;
		private final LinearLayout telephonePanel;
		private final ActionBar actionBar;
		/**
		 * Start time for the elapsed text as returned by getLimit; a negative value is added to
		 * the current time and shown in brackets, and -1 is stored when no target is selected.
		 */
		private long elapsedStart;
		/**
		 * Reference points for the distance text, in priority order: the target, then the user's
		 * own GPS point, then the viewport center held in distancePoint.
		 */
		private Position targetPoint = null;
		private Position userPoint = null;
		/**
		 * A single instance that updateFromViewport overwrites in place via assign, so it never
		 * becomes null and isUnset decides whether it can be used.
		 */
		private final Position distancePoint = new Position();
		/**
		 * Starts at 0 so the first updateElapsedText always sets the center button image.
		 */
		private int lastCenterIcon = 0;
		/**
		 * Identity of the target whose panel state was last applied; lastMode is recorded at the
		 * same moment and feeds centerIconRes and updateElapsedText.
		 */
		private int lastStateKey;
		private int lastMode;
		/**
		 * Starts at -100 so that the first update, even one with level -1, still enters the switch
		 * and sets the indicator visibility.
		 */
		private int lastLevel = -100;

		/**
		 * Besides the view lookups, the constructor calls updateTargetInfo at the end, so the
		 * panel shows the current selection as soon as the activity is created.
		 */
		public TargetPanelUpdater(ChatSession state) {
			appState = state;
			slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			centerButton = (ImageButton) findViewById(R.id.map_target_center);
			// Unit label passed to every formatDurationOptional call in updateElapsedText.
			unitLabel = getResources().getString(R.string.app_days);
			nameView = (TextView) findViewById(R.id.target_name);
			barksView = (TextView) findViewById(R.id.target_barks);
			barksPanel = (LinearLayout) findViewById(R.id.target_barkspanel);
			speedView = (TextView) findViewById(R.id.target_speedkmh);
			distanceView = (TextView)findViewById(R.id.target_distance);
			elapsedView = (TextView)findViewById(R.id.target_elapsed);
			statusIndicator = (ImageView) findViewById(R.id.target_statusindicator);

			deviceInfoList = (ListView)findViewById(R.id.target_deviceinfo);
			// The two icons and the row provider are fixed here, but updateTargetInfo swaps in a
			// fresh DeviceInfoRowProvider on each refresh so the rows follow the session.
			IconListAdapter adapter = new IconListAdapter(CanvasActivity.this, R.layout.listitem_icontext2,
					new int[]{R.drawable.li_info, R.drawable.li_edit}, 0,
					new DeviceInfoRowProvider(getResources(), state));
			deviceInfoList.setAdapter(adapter);
			// Keeps row children from taking focus, so a tap on a row reaches the item click
			// listener instead of a child view.
			deviceInfoList.setItemsCanFocus(false);
			deviceInfoList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// The listener receives both this updater and the activity, so a row tap can reach the
			// activity's dialog and command methods.
			deviceInfoList.setOnItemClickListener(new CanvasItemClickListener(this, CanvasActivity.this));

			callPanel = (LinearLayout) findViewById(R.id.map_target_callpanel);
			smsPanel = (LinearLayout) findViewById(R.id.map_target_smspanel);
			telephonePanel = (LinearLayout) findViewById(R.id.map_target_telephonepanel);

			actionBar = getSupportActionBar();
			updateTargetInfo();
		}

		/**
		 * Maps the target kind to a panel state: kind 1 is collapsed and draggable, showing the
		 * telephone row only while the target is running; kind 2 is collapsed with touch turned
		 * off; kind 3 is collapsed and keeps whatever touch setting it had before; a null target
		 * or any other kind hides the panel.
		 */
		private void applyPanelState(TrackBase track) {
			int kind = track != null ? track.kind : -1;
			switch (kind) {
				case 1:
					slidingPanel.setTouchEnabled(true);
					slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					telephonePanel.setVisibility(track.isRunning() ? View.VISIBLE : View.GONE);
					break;
				case 2:
					slidingPanel.setTouchEnabled(false);
					slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					break;
				case 3:
					slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					break;
				default:
					slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					break;
			}
		}

		/**
		 * The locked icon needs all three: mode 1, phase 2 and a non-zero plusTracking.
		 */
		private int centerIconRes() {
			// lastMode is only updated when the target identity changes, so the locked icon
			// follows the kind of the target whose panel state was last applied.
			return lastMode == 1 && appState.phase == 2 && appState.plusTracking != 0
					? R.drawable.target_center_locked
					: R.drawable.target_center;
		}

		/**
		 * A target with no reference point gives blank text rather than stale text. For example,
		 * after clearUserPoint with no viewport center set yet, the distance line is empty even
		 * though a target is shown.
		 */
		private void updateDistanceText() {
			if (targetPoint == null) {
				distanceView.setText("");
			} else if (userPoint != null) {
				distanceView.setText(targetPoint.formatDistance(userPoint));
			} else if (!distancePoint.isUnset()) {
				distanceView.setText(targetPoint.formatDistance(distancePoint));
			} else {
				distanceView.setText("");
			}
		}

		/**
		 * Rebuilds the own point from the session's own track; the action bar title carries the
		 * user's speed text and the subtitle the pending description, and both are blanked when
		 * there is no current fix.
		 */
		public void updateUserPoint() {
			TrackPoint point = appState.ownTrack.current;
			if (point != null) {
				userPoint = new Position(point);
				actionBar.setTitle(appState.ownTrack.getSpeedText());
				actionBar.setSubtitle(appState.ownTrack.describePending());
			} else {
				userPoint = null;
				actionBar.setTitle("");
				actionBar.setSubtitle("");
			}

			updateDistanceText();
		}

		/**
		 * Called with the map viewport so that, without a GPS point, the distance is measured from
		 * the map center.
		 */
		public void updateFromViewport(Viewport view) {
			distancePoint.assign(view.center);
			updateDistanceText();
		}

		/**
		 * Used by stopGps; once the user point is gone, the distance falls back to the viewport
		 * center if one has been set.
		 */
		public void clearUserPoint() {
			userPoint = null;
			actionBar.setTitle("");
			actionBar.setSubtitle("");
			updateDistanceText();
		}

		public void updateActionBarSubtitle() {
			actionBar.setSubtitle(appState.ownTrack.describePending());
		}

		/**
		 * Refreshes every field of the panel from the session's current target, or blanks them all
		 * when there is none.
		 */
		public void updateTargetInfo() {
			TrackBase current = appState.getCurrentList();
			if (current != null) {
				// applyPanelState collapses the panel on every call, so it runs only when the
				// target identity changes; a refresh for the same target leaves a panel the user
				// has dragged where it is.
				if (lastStateKey != current.identity) {
					applyPanelState(current);
					lastStateKey = current.identity;
					lastMode = current.kind;
				}

				nameView.setText(current.getSummary());
				String barksList = current.getDescription();
				// A null description hides the whole barks row, while a non-null one, even an
				// empty one, keeps the row visible.
				if (barksList != null) {
					barksView.setText(barksList);
					barksPanel.setVisibility(View.VISIBLE);
				} else {
					barksPanel.setVisibility(View.GONE);
					barksView.setText("");
				}
				speedView.setText(current.getSpeedText());
				elapsedStart = current.getLimit();
				// A fresh Position is built from the target's current point on each refresh, so
				// the distance text follows its latest fix.
				targetPoint = new Position(current.current);
				updateDistanceText();

				// The status level is shown only while lastStatus is 103; any other status gives
				// -1, which hides the indicator. For example, status 103 with priority 2 selects
				// level_3, and priority 4 selects the admin image.
				int level = appState.lastStatus == 103 ? current.getPriority() : -1;
				// The image is only reloaded when the level changes, so a repeated refresh with
				// the same level skips the switch.
				if (level != lastLevel) {
					switch (level) {
						case 0:
							statusIndicator.setVisibility(View.VISIBLE);
							statusIndicator.setImageResource(R.drawable.level_1);
							break;
						case 1:
							statusIndicator.setVisibility(View.VISIBLE);
							statusIndicator.setImageResource(R.drawable.level_2);
							break;
						case 2:
							statusIndicator.setVisibility(View.VISIBLE);
							statusIndicator.setImageResource(R.drawable.level_3);
							break;
						case 3:
							statusIndicator.setVisibility(View.VISIBLE);
							statusIndicator.setImageResource(R.drawable.level_4);
							break;
						case 4:
							statusIndicator.setVisibility(View.VISIBLE);
							statusIndicator.setImageResource(R.drawable.level_5_admin);
							break;
						default:
							statusIndicator.setVisibility(View.GONE);
					}
					lastLevel = level;
				}

				// A new row provider is installed on every call, and notifyDataSetChanged makes
				// the list redraw its rows from it.
				IconListAdapter adapter = (IconListAdapter) deviceInfoList.getAdapter();
				adapter.setRowProvider(new DeviceInfoRowProvider(getResources(), appState));
				adapter.notifyDataSetChanged();
			} else {
				// The user point is left alone here, so the action bar keeps the user's own speed
				// while the panel is hidden.
				applyPanelState(null);
				nameView.setText("");
				barksView.setText("");
				speedView.setText("");
				distanceView.setText("");
				elapsedView.setText("");
				elapsedStart = -1L;
				targetPoint = null;
			}
		}

		/**
		 * Kind 2 targets show no elapsed text. For a negative elapsedStart of -S the text is the
		 * duration now − S in brackets; for a non-negative start T it is now − T without brackets.
		 */
		public void updateElapsedText() {
			if (lastMode == 2) {
				elapsedView.setText("");
			} else if (elapsedStart < 0L) {
				elapsedView.setText("[" + DataUtils.formatDurationOptional(
						System.currentTimeMillis() + elapsedStart, unitLabel, true) + "]");
			} else {
				elapsedView.setText(DataUtils.formatDurationOptional(
						System.currentTimeMillis() - elapsedStart, unitLabel, true));
			}

			// The center button image is cached in lastCenterIcon, so setImageResource runs only
			// when centerIconRes returns something new.
			int iconRes = centerIconRes();
			if (iconRes != lastCenterIcon) {
				lastCenterIcon = iconRes;
				centerButton.setImageResource(iconRes);
			}
		}
	}

	/**
	 * Turns session codes into toolbar icons, the GPS status image and the percentage text,
	 * keeping the last value shown for each so a widget is only touched when its value changes.
	 */
	class MenuIconUpdater {
		final ChatSession appState;
		final TextView statusText;
		final ImageButton statusImage;
		final ToolbarTitleHelper titleHelper;
		/**
		 * -1 means the status image is hidden, so a first refresh that also yields -1 leaves the
		 * image visibility as the layout set it.
		 */
		private int shownGpsState = -1;
		/**
		 * These stay null until bindMenuItems runs from onCreateOptionsMenu, so refreshIcons must
		 * not be called before the menu is inflated.
		 */
		MenuItem gpsItem;
		MenuItem trackingItem;
		MenuItem vhfbtItem;
		private int shownGpsIcon;
		private int shownTrackingIcon;
		/**
		 * Starts at -2 because -1 is a real result meaning "hide the item"; the first refresh
		 * therefore always applies the visibility.
		 */
		private int shownVhfbtIcon = -2;

		public MenuIconUpdater(ChatSession state, TextView status, ImageButton image, ToolbarTitleHelper titleHelper) {
			appState = state;
			statusText = status;
			statusImage = image;
			this.titleHelper = titleHelper;
		}

		/**
		 * connState 0 gives the off icon and 103 the searching icon; every other value, including
		 * 104 set by handleLocation, counts as on.
		 */
		private int gpsIconRes() {
			switch (appState.connState) {
				case 0:
					return R.drawable.ab_gps_off;

				case 103:
					return R.drawable.ab_gps_searching;

				default:
					return R.drawable.ab_gps_on;
			}
		}

		/**
		 * Only states 103 and 104 show the status image, and in state 104 phase 1 picks the locked
		 * variant; -1 tells refreshIcons to hide the image.
		 */
		private int gpsStateRes() {
			switch (appState.connState) {
				case 103:
					return R.drawable.gps_searching;

				case 104:
					return appState.phase == 1 ? R.drawable.gps_on_locked : R.drawable.gps_on;

				default:
					return -1;
			}
		}

		/**
		 * Tracking is off when plusTracking is 0. When active is set, the error icon takes precedence
		 * over the on icon.
		 */
		private int trackingIconRes() {
			if (appState.plusTracking == 0) {
				return R.drawable.ab_tracking_off;
			} else if (appState.active) {
				return R.drawable.ab_tracking_error;
			} else {
				return R.drawable.ab_tracking_on;
			}
		}

		/**
		 * The item is hidden (-1) unless all three application checks pass. After that, lastStatus
		 * -1, 0, 101 and 103 select the error, off, on and connected icons, and for status 103 a
		 * lastValue other than -1 selects the loading variant.
		 */
		private int vhfbtIconRes() {
			if (!TalleRoApplication.isTrueFlag() || !TalleRoApplication.isLicensed()
					|| !TalleRoApplication.hasPlaces()) {
				return -1;
			}

			if (appState.lastStatus == -1) {
				return R.drawable.ab_vhfbt_error;
			} else if (appState.lastStatus == 0) {
				return R.drawable.ab_vhfbt_off;
			} else if (appState.lastStatus == 101) {
				return R.drawable.ab_vhfbt_on;
			} else if (appState.lastStatus == 103) {
				if (appState.lastValue == -1) {
					return R.drawable.ab_vhfbt_connected;
				} else {
					return R.drawable.ab_vhfbt_connected_loading;
				}
			} else {
				return -1;
			}
		}

		/**
		 * Each of the four checks below compares against its cached value, and only the percentage
		 * text is rewritten on every call.
		 */
		public void refreshIcons() {
			int img = gpsIconRes();
			if (img != shownGpsIcon) {
				gpsItem.setIcon(img);
				shownGpsIcon = img;
				// The title image is shown for every GPS icon except the plain on icon, so it
				// appears both when GPS is off and while it is searching.
				titleHelper.setTitleImageShown(shownGpsIcon != R.drawable.ab_gps_on);
			}
			img = gpsStateRes();
			if (img != shownGpsState) {
				statusImage.setVisibility(img == -1 ? View.GONE : View.VISIBLE);
				if (img != -1) {
					statusImage.setImageResource(img);
				}
				shownGpsState = img;
			}

			img = trackingIconRes();
			if (img != shownTrackingIcon) {
				trackingItem.setIcon(img);
				shownTrackingIcon = img;
			}
			img = vhfbtIconRes();
			if (img != shownVhfbtIcon) {
				vhfbtItem.setVisible(img != -1);
				if (img != -1) {
					vhfbtItem.setIcon(img);
				}
				// The percentage text is visible only with the loading icon.
				statusText.setVisibility(img == R.drawable.ab_vhfbt_connected_loading ? View.VISIBLE : View.GONE);
				shownVhfbtIcon = img;
			}

			// lastValue is clamped to 0–100 before display, so 130 shows as "100%" and -5 as "0%".
			if (img == R.drawable.ab_vhfbt_connected_loading) {
				int value = Math.min(100, Math.max(0, appState.lastValue));
				statusText.setText(String.valueOf(value) + "%");
			}
		}

		/**
		 * Stores the items from the inflated menu and refreshes right away, so the icons match the
		 * session as soon as the menu exists.
		 */
		public void bindMenuItems(MenuItem gps, MenuItem tracking, MenuItem vhfbt) {
			gpsItem = gps;
			trackingItem = tracking;
			vhfbtItem = vhfbt;
			refreshIcons();
		}
	}

	/*
	 * Fields
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Obtained in onCreate; startGpsUpdates and stopGps both go through it with the same listener.
	 */
	private LocationManager locationManager;
	private CompassSensor compassSensor = null;
	/**
	 * Declared as MessageTextProvider but passed to the ChatSession constructors and assigned to a
	 * ChatSession variable in onActivityResult; it holds the application session from getSession.
	 */
	MessageTextProvider appState;
	private CanvasView canvasView;
	private FloatingActionButton fab;
	/**
	 * The same final listener instance is registered in startGpsUpdates and removed in stopGps,
	 * which is what lets removeUpdates find the registration.
	 */
	final private LocationListener locationListener = new CanvasLocationListener(this);
	private Animation rotateForwardAnim;
	private Animation rotateBackwardAnim;
	/**
	 * Non-null only while ticking; startTicking and stopTicking use null as the on/off flag.
	 */
	Handler handler;
	Runnable tickRunnable = new CanvasTickRunnable(this);
	private ImageButton gpsIndicator;
	private ToolbarTitleHelper titleHelper;
	private DrawerSlideListener drawerHelper;
	/**
	 * Copy of the previous accepted fix, used to derive bearing and speed; stopGps clears it so
	 * the first fix after a restart is not compared with an old one.
	 */
	private Location lastLocation;
	/**
	 * Seconds between the last two fixes, recomputed only when a fix arrives without a speed.
	 */
	private long lastFixInterval;
	private boolean isPremium;
	TargetPanelUpdater targetPanel;
	MenuIconUpdater menuIcons;
	/**
	 * The coordinates line and the scale line take turns: setCoordinatesVisible shows exactly one
	 * of them.
	 */
	TextView coordinatesView;
	TextView scaleLineView;


	/**
	 * Finds the index of val in the integer array resource; if val is absent it falls back to the
	 * index of defVal. For example, with values {30, 60, 120}, val 45 and defVal 60, the result is
	 * 1.
	 */
	private int indexOfValue(int loc, int val, int defVal) {
		int[] ivals = getResources().getIntArray(loc);
		int ix = DataUtils.indexOfInt(val, ivals);
		if (ix < 0) {
			ix = DataUtils.indexOfInt(defVal, ivals);
		}
		return ix;
	}

	/**
	 * Picking a row does nothing on its own because the item listener is null; the OK listener and
	 * the optional SMS neutral button both get valuesId, the target and menuId. The SMS button is
	 * offered only while the target reports isRunning.
	 */
	private void showChoiceDialog(int menuId, final TrackedDevice target, int value, int defaultValue, int textId, int labelsId, int valuesId) {
		boolean canSms = target.isRunning();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(textId)
				.setSingleChoiceItems(labelsId, indexOfValue(valuesId, value, defaultValue), null)
				.setPositiveButton(R.string.menu_ok, new CanvasChoiceEnabledListener(this, valuesId, target, menuId))
				.setNegativeButton(R.string.menu_cancel, new CanvasCancelListener(this));

		if (canSms) {
			builder.setNeutralButton("SMS", new CanvasChoiceDisabledListener(this, valuesId, target, menuId));
		}

		builder.show();
	}

	/**
	 * With InputType.TYPE_NULL no text field is added and the dialog only asks for confirmation,
	 * as for command 355. Otherwise a single EditText with id 20002, the same id the wizard dialog
	 * 151 uses, is wrapped in a vertical layout with fixed margins.
	 */
	private void showInputDialog(int menuId, final TrackedDevice target, String value, int titleId, int messageId, int type, InputFilter[] filter) {
		boolean canSms = target.isRunning();
		// Show the settings dialog specified
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(R.string.menu_ok, new CanvasInputListener(this, target, menuId))
				.setNegativeButton(R.string.menu_cancel, new CanvasDismissListener(this));

		if (canSms) {
			builder.setNeutralButton("SMS", new CanvasInputConfirmListener(this, target, menuId));
		}

		// Add input field
		if (type != InputType.TYPE_NULL) {
			LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lay.setMargins(50, 10, 50, 10);

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			EditText input = new EditText(this);
			input.setText(value);
			input.setId(20002);
			input.setInputType(type);
			input.setLayoutParams(lay);
			if (filter != null) {
				input.setFilters(filter);
			}

			layout.addView(input);
			builder.setView(layout);
		}

		builder.show();
	}

	/**
	 * Turns a platform fix into a GpsFix for the session and ignores fixes while GPS is off
	 * (connState 0).
	 */
	void handleLocation(Location location) {
		if (appState.connState == 0) {
			return;
		}

		// Update map location and velocity
		long distance = 0;
		Location current;
		if (lastLocation != null) {
			// Calculate distance travelled
			if (location.hasAccuracy() && location.getAccuracy() < 10.0f) {
				distance = (int) lastLocation.distanceTo(location);
			}
			if (!location.hasBearing()) {
				location.setBearing(lastLocation.bearingTo(location));
			}
			if (!location.hasSpeed()) {
				// Speed is derived only when the provider gave none, using long division. For
				// example, 25 m over fixes 3 s apart gives 25 / 3 = 8 m/s, which becomes 28 km/h
				// in the GpsFix. Fixes less than a second apart leave the speed unset.
				lastFixInterval = (location.getTime() - lastLocation.getTime()) / 1000L;
				if (lastFixInterval > 0) {
					location.setSpeed(distance / lastFixInterval);
				}
			}

			// Both branches store a copy, so later changes to the platform Location do not alter
			// lastLocation.
			current = new Location(location);
		} else {
			current = new Location(location);
		}

		lastLocation = current;

		// Update UI
		GpsFix fix = new GpsFix((float) location.getLongitude(), (float) location.getLatitude(), System.currentTimeMillis(), (int) location.getBearing(), (int) (location.getSpeed() * 3.6), 0, null);
		appState.updateRecord(fix, (int) distance, true);
		// Reports state 104, which gpsStateRes shows as GPS on, replacing the searching state set
		// when updates started.
		appState.onProgress(3, 104, -1);
	}

	/**
	 * Sends a device command by SMS or through the server and shows a toast for the outcome. The
	 * sender is the account login, and any command text that is null or contains the word "null"
	 * counts as a failure.
	 */
	final void sendDeviceCommand(final TrackedDevice target, int cmdId, String value, boolean preferServer) {
		String senderPhone = TalleRoApplication.getAccountStore().account.login;
		String msg = null;
		Toast toast;

		// Request-only devices bypass the SMS logic: they require special mode, their command is
		// always built for the server, and the text goes to updateLicense instead of locate.
		if (target.isRequestOnly()) {
			// If not connected bail out
			if (!TalleRoApplication.isSpecialMode()) {
				// Show the "Not Connected!" message
				toast = Toast.makeText(this, R.string.deviceinfo_dialog_vhfbt_notconnected, Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			TrackerCommand cmd = target.createCommand(cmdId, senderPhone, value, true);
			msg = cmd.text;

			if (msg == null || msg.contains("null")) {
				// Show the "Failed to send!" message
				toast = Toast.makeText(this, R.string.deviceinfo_failedtosendmessage, Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			TalleRoApplication.updateLicense(msg);

			// Show the "Message sent to the server!" message
			toast = Toast.makeText(this, R.string.deviceinfo_gprscommandsent, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		boolean requestType = target.isRequestType();
		boolean canSms = target.isRunning();
		// Server delivery is possible only for request-type devices with a positive distance
		// setting and a command code that TrackerCommand recognises.
		boolean canGprs = requestType && target.state.getDistance() > 0 && TrackerCommand.isKnownCode(cmdId);

		// Send through the server when SMS is not possible, or when requested and supported
		boolean viaServer = !canSms || (preferServer && canGprs);

		TrackerCommand cmd = target.createCommand(cmdId, senderPhone, value, viaServer);
		msg = cmd.text;

		// Sanity check
		if (msg == null || msg.contains("null")) {
			// Show the "Failed to send!" message
			toast = Toast.makeText(this, R.string.deviceinfo_failedtosendmessage, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		if (!viaServer) {
			// Send directly to the phone
			if (TalleRoApplication.isTrue()) {
				TalleRoApplication.sendSms(this, cmd);
				return;
			}
			if (TalleRoApplication.isSmsAllowed(this, this, cmd)) {
				// Show the "Message sent!" message
				toast = Toast.makeText(this, R.string.deviceinfo_messagesent, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// Show the "Failed to send!" message
				toast = Toast.makeText(this, R.string.deviceinfo_failedtosendmessage, Toast.LENGTH_SHORT);
				toast.show();
			}
		} else {
			// Send the message to the server
			TalleRoApplication.locate(1, 10, 0, "cmd:" + msg);

			// Show the "Message sent to the server!" message
			toast = Toast.makeText(this, R.string.deviceinfo_gprscommandsent, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Shows exactly one of the two overlay lines: coordinates while the hotspot buttons are shown,
	 * the scale line otherwise.
	 */
	private void setCoordinatesVisible(boolean visible) {
		coordinatesView.setVisibility(visible ? View.VISIBLE : View.GONE);
		scaleLineView.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	/* Start a step of the VHFBT wizard */
	final void startBluetoothStep(boolean fromBegin, int reqCode) {
		Intent intent;
		int key = TalleRoApplication.getLicenseValue(fromBegin, reqCode);
		switch (key) {
			case 2:
				TalleRoApplication.disableLicense();
				menuIcons.refreshIcons();
				return;

			case 1:
				intent = new Intent(this, VHFBTDeviceScanActivity.class);
				reqCode = 9035;
				break;

			case 0:
				intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				reqCode = 5777;
				break;

			case 4:
				TalleRoApplication.enableLicense();
				menuIcons.refreshIcons();
				return;

			default:
				return;
		}

		startActivityForResult(intent, reqCode);
	}

	/* Processes an action */
	final boolean handleMenuAction(int actionId) {
		Intent intent;
		int reqCode;
		switch (actionId) {
			case 20703:
				showDialog(132);
				return true;
			case 2057:
				startActivityForResult(new Intent(this, DeviceListActivity.class), 10000);
				return true;
			case 2049:
				intent = new Intent(this, DeviceInfoActivity.class);
				intent.putExtra("phone", TalleRoApplication.getSession().contacts.currentId);
				reqCode = 10002;
				break;
			case 2059:
				startActivityForResult(new Intent(this, DrawingListActivity.class), 10016);
				return true;
			case 2058:
				// While a landmark trail exists the action inserts a landmark; otherwise it first
				// copies the map's current settings into the session profile and then opens the
				// landmark list.
				if (TalleRoApplication.getSession().landmarkStore.trail != null) {
					intent = IntentFactory.createInsertLandmarkIntent(this);
					reqCode = 10010;
				} else {
					MapSettings record = getMapCanvas().getMapDb();
					if (record != null) {
						appState.profile = new MapSettings(record);
					}
					intent = IntentFactory.createLandmarksListIntent(this);
					reqCode = 10008;
				}
				break;
			case 20600:
				intent = new Intent(this, CoordinateActivity.class);
				// The search screen starts from the current map center and reference system when
				// the map has settings; without them it gets no extras.
				MapSettings record = getMapCanvas().getMapDb();
				if (record != null) {
					intent.putExtra("srs", record.srs);
					Position point = record.getCenter();
					intent.putExtra("x", point.longitude);
					intent.putExtra("y", point.latitude);
				}
				reqCode = 10017;
				break;
			case 2054:
				// Turning tracking on sets plusTracking to 1 and passes a time 60 000 ms ahead to
				// setInterval; turning off only zeroes plusTracking.
				if (appState.plusTracking > 0) {
					appState.plusTracking = 0;
				} else {
					appState.plusTracking = 1;
					appState.setInterval(System.currentTimeMillis() + 60000L);
					TalleRoApplication.locate(1, 10, 2, null);
				}
				Toast.makeText(this,
						appState.plusTracking == 0 ? R.string.canvas_plustracking_off : R.string.canvas_plustracking_on,
						Toast.LENGTH_SHORT).show();
				menuIcons.refreshIcons();
				return true;
			case 2055:
				// The GPS state changes immediately, so the icons are refreshed right after
				// toggling.
				toggleGps();
				menuIcons.refreshIcons();
				return true;
			case 7771:
				// Starts the Bluetooth wizard from the beginning; later steps come back through
				// onActivityResult.
				startBluetoothStep(true, 8);
				return false;
			case 2062:
				startActivity(new Intent(this, RegistrationActivity.class));
				return true;
			case 2080:
				startActivity(new Intent(this, AccountInfoActivity.class));
				return true;
			case 2085:
				startActivity(new Intent(this, AccountOrderActivity.class));
				return true;
			case 2071:
				refreshDrawer();
				return true;
			case 2053:
				startActivityForResult(new Intent(this, SettingsActivity.class), 10004);
				return true;
			case 2098:
				startActivity(new Intent(this, AppInfoActivity.class));
				return true;
			case 20800:
				// Recommend to others
				startActivity(new Intent(this, RecommendAppActivity.class));
				return false;
			case 2074:
				showDialog(120);
				return true;
			case 20702:
				// frozen stays set until dialog 151 is created, so returning from the device list
				// with frozen still set shows the activation dialog again.
				appState.frozen = true;
				showActivateDialog();
				return false;
			case 20300:
			case 20301:
			case 20302:
				// These three codes go straight to the canvas as key codes, the same codes onClick
				// produces for the drawing and landmark buttons.
				getMapCanvas().onKeyDown(actionId, null);
				return true;
			case 20500:
			case 20501:
			case 20502:
			case 20503:
			case 20504:
			case 20505:
				String phoneno = TalleRoApplication.getRecentPhones().getPhone(actionId);
				// Acts only when the code's name maps to a known device. The device is then
				// selected and the map recentered.
				if (appState.contacts.findDevice(phoneno) != null) {
					appState.setCenterMode(1);
					appState.contacts.setCurrentId(phoneno);
					appState.running = true;
					getMapCanvas().onKeyDown(2050, null);
					TalleRoApplication.pauseLicense();
				}
				return false;
			default:
				return false;
		}

		startActivityForResult(intent, reqCode);
		return false;
	}

	/**
	 * Accounts without a license get dialog 5778; licensed accounts get the wizard dialog 151.
	 */
	private void showActivateDialog() {
		showDialog(!TalleRoApplication.isLicensed() ? 5778 : 151);
	}

	/* Show Device settings dialog */
	final void showSettingDialog(int cmdId) {
		TrackedDevice selTarget = appState.contacts.currentDevice();
		if (selTarget == null) {
			return;
		}

		// Compensate for the device type
		if (cmdId == 207) {
			switch (selTarget.deviceType) {
				case 6:
					cmdId = 381;
					break;
				case 7:
					cmdId = 390;
					break;
			}
		}

		switch (cmdId) {
			case 201:
				showChoiceDialog(cmdId, selTarget, selTarget.state.getSectorIndex(), 0, R.string.deviceinfo_dialog_powermodetitle, R.array.datagps_powermode_items, R.array.datagps_powermode_values);
				break;
			case 381:
				showChoiceDialog(cmdId, selTarget, selTarget.state.getThreshold(), 3, R.string.deviceinfo_dialog_plusintervaltitle, R.array.vhfbt_sendinterval_items, R.array.vhfbt_sendinterval_values);
				break;
			case 355:
				showInputDialog(cmdId, selTarget, "", R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_vhfbt_resetbarktimes, InputType.TYPE_NULL, null);
				break;
			case 330:
				showChoiceDialog(cmdId, selTarget, selTarget.state.getTrend(), 0, R.string.deviceinfo_dialog_setledtitle, R.array.datagps_setled_items, R.array.datagps_setled_values);
				break;
			case 207:
				showChoiceDialog(cmdId, selTarget, selTarget.state.getDistance(), 60, R.string.deviceinfo_dialog_plusintervaltitle, R.array.datagps_plusinterval_items, R.array.datagps_plusinterval_values);
				break;
			// Unlike the other cases, the preselected value comes from the session's
			// standingAlertTime rather than the device state.
			case R.id.deviceinfo_menu_vhfbt_standingalert:
				showChoiceDialog(cmdId, selTarget, TalleRoApplication.getSession().standingAlertTime, 3, R.string.deviceinfo_dialog_vhfbt_standingalert_title, R.array.vhfbt_standingalert_items, R.array.vhfbt_standingalert_values);
				break;
			case 208:
				showInputDialog(cmdId, selTarget, "0", R.string.deviceinfo_menu_setodometer, R.string.deviceinfo_dialog_setodometer, InputType.TYPE_CLASS_NUMBER, null);
				break;
			case 390:
				showChoiceDialog(cmdId, selTarget, selTarget.state.getDistance(), 60, R.string.deviceinfo_dialog_plusintervaltitle, R.array.datagps_plusinterval2_items, R.array.datagps_plusinterval2_values);
				break;
			default:
				return;
		}
	}

	/**
	 * Safe to call with no lock held; the field is cleared either way so the next onResume starts
	 * from null.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}

	/**
	 * The guard keeps a second onResume from posting the runnable twice; the first tick runs 500
	 * ms later on the thread that created the Handler.
	 */
	private void startTicking() {
		if (handler == null) {
			handler = new Handler();
			handler.postDelayed(tickRunnable, 500L);
		}
	}

	/**
	 * Removes any pending tick and clears the handler, so startTicking can create a new one.
	 */
	private void stopTicking() {
		if (handler != null) {
			handler.removeCallbacks(tickRunnable);
			handler = null;
		}
	}

	/**
	 * A new screen-dim lock is taken on each onResume and released in onPause, so the screen stays
	 * on, dimmed, only while the map is in the foreground.
	 */
	private void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tallero:wakelock;");

		wakeLock.acquire();
	}

	/**
	 * Looks the view up on first use and keeps it; onResume passes the field directly to the
	 * compass, which relies on onCreate having already called this method.
	 */
	final CanvasView getMapCanvas() {
		if (canvasView == null) {
			canvasView = (CanvasView) findViewById(R.id.canvasview);
		}
		return canvasView;
	}

	/**
	 * Builds the drawer top to bottom: registration for unlicensed accounts, devices (plus "add
	 * device" below 5 devices), up to 6 recent devices, landmarks and drawings, settings and
	 * account entries, and an about section unless spService is set. A DrawerItem made from a
	 * string alone is a header, and one made from "" is a separator.
	 */
	private ArrayList<DrawerItem> buildDrawerItems() {
		ArrayList<DrawerItem> items = new ArrayList<>(10);
		boolean premium = TalleRoApplication.getAccountStore().account.hasLicense();
		if (!premium) {
			items.add(new DrawerItem(2062, getString(R.string.menu_register), R.drawable.dr_register));
			items.add(new DrawerItem(""));
		}
		items.add(new DrawerItem(2057, getString(R.string.menu_devices), R.drawable.dr_devices));
		if (appState.contacts.size() < 5) {
			items.add(new DrawerItem(20703, getString(R.string.menu_deviceadd), R.drawable.dr_deviceadd));
		}

		items.add(new DrawerItem(getString(R.string.menu_sectionheader_recentlyused)));
		ArrayList<DrawerItem> recentMenu = TalleRoApplication.getRecentPhones().buildItems(appState.contacts, 6);
		if (recentMenu != null && recentMenu.size() > 0) {
			items.addAll(recentMenu);
		}

		items.add(new DrawerItem(getString(R.string.menu_sectionheader_functions)));
		items.add(new DrawerItem(2058, getString(R.string.menu_landmarks), R.drawable.dr_landmarks));
		items.add(new DrawerItem(2059, getString(R.string.menu_drawings), R.drawable.dr_drawings));

		items.add(new DrawerItem(getString(R.string.menu_settings)));
		items.add(new DrawerItem(2053, getString(R.string.menu_settings), R.drawable.dr_settings));
		items.add(new DrawerItem(2080, getString(R.string.menu_accountinfo), R.drawable.dr_account));
		if (premium) {
			items.add(new DrawerItem(2085, getString(R.string.menu_orderactivate), R.drawable.dr_order));
		}

		if (!TalleRoApplication.getAccountStore().spService) {
			items.add(new DrawerItem(""));
			items.add(new DrawerItem(2098, getString(R.string.menu_about), R.drawable.dr_info));
			if (TalleRoApplication.getAccountStore().account.isFinlandActive()) {
				items.add(new DrawerItem(20800, getString(R.string.menu_recommendapp), R.drawable.dr_star));
			}
		}

		return items;
	}

	/**
	 * isChangingConfigurations exists only from HONEYCOMB on; older systems always report false.
	 */
	@SuppressLint("NewApi")
	private boolean isConfigurationChanging() {
		int sdkInt = Build.VERSION.SDK_INT;
		return sdkInt >= Build.VERSION_CODES.HONEYCOMB ? isChangingConfigurations() : false;
	}

	/**
	 * Puts the GPS state back to searching (103) and posts a result message saying the provider is
	 * disabled.
	 */
	final void showGpsDisabled() {
		appState.onProgress(3, 103, -1);
		NetResult msg = new NetResult(getResources().getString(R.string.canvas_locserver_providerdisabled));
		appState.onResult(msg);
	}

	final void refreshMap() {
		getMapCanvas().reloadMap();
	}

	final void resumeMap() {
		getMapCanvas().resetSequence();
	}

	/**
	 * Shows or hides the hotspot buttons, switches between the coordinates and scale lines and
	 * picks the fab rotation. Hiding them also clears the landmark trail, so the landmarks action
	 * afterwards opens the list instead of inserting.
	 */
	private void updateHotspotButtons() {
		LinearLayout hotspots = (LinearLayout) findViewById(R.id.map_hotspot_buttons);
		if (hotspots != null) {
			hotspots.setVisibility(appState.hotspotsShown ? View.VISIBLE : View.GONE);
			setCoordinatesVisible(appState.hotspotsShown);
			fab.setAnimation(appState.hotspotsShown ? rotateForwardAnim : rotateBackwardAnim);
		}
		if (!appState.hotspotsShown) {
			appState.landmarkStore.clearTrail();
		}
	}

	/**
	 * Setting 0 locks landscape, 1 locks portrait, and any other value follows the sensor.
	 */
	private void applyOrientation() {
		// Set the map display orientation
		int requestedOrientation = appState.orientation;
		int orientation;
		switch (requestedOrientation) {
			case 0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 1:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				break;
		}
		setRequestedOrientation(orientation);
	}

	/**
	 * Without fine location permission it asks for it with request code 788 and returns;
	 * onRequestPermissionsResult calls this method again once permission is granted. Updates come
	 * at most every 2 s or 10 m, and the state is set to searching (103) until the first fix
	 * arrives.
	 */
	private void startGpsUpdates() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					788);
			return;
		}

		// Update map progress
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				2000L, 10.0f, locationListener);
		appState.onProgress(3, 103, -1);
		Toast.makeText(this, R.string.canvas_gps_on, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Decides from connState alone: 0 starts updates and any other value stops them.
	 */
	private void toggleGps() {
		if (appState.connState == 0) {
			startGpsUpdates();
		} else {
			stopGps();
		}
	}

	/**
	 * Removes the listener, sets the GPS state to 0, clears the user point from the panel and
	 * forgets the last fix.
	 */
	private void stopGps() {
		locationManager.removeUpdates(locationListener);
		appState.onProgress(3, 0, -1);
		targetPanel.clearUserPoint();
		lastLocation = null;
	}

	/**
	 * Rebuilds the adapter from scratch, so changes in device count, license or recent devices
	 * show up.
	 */
	final void refreshDrawer() {
		ArrayList<DrawerItem> items = buildDrawerItems();
		DrawerAdapter adapter = new DrawerAdapter(CanvasActivity.this, R.layout.draweritem1, items);
		ListView drawerList = (ListView) findViewById(R.id.mapcanvas_drawer);
		drawerList.setAdapter(adapter);
	}

	/**
	 * Handles each screen's result by its request code; codes not listed are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			// After the user enables Bluetooth the wizard continues from the beginning, and after
			// a successful scan it continues with fromBegin false.
			case 5777:
				if (resultCode == RESULT_OK) {
					startBluetoothStep(true, 4);
				}
				break;
			case 9035:
				if (resultCode == RESULT_OK) {
					startBluetoothStep(false, 4);
				}
				break;
			// Returning from the device list saves contacts only when they changed, shows dialog
			// 5778 once if hasInfo is set, and recenters: center mode -1 with no devices, 1
			// otherwise. The recent list and the drawer are refreshed on every return, since the
			// device count decides whether "add device" is listed.
			case 10000:
				ChatSession state = appState;
				// If the device list has changed, refresh the map
				if (state.contacts.dirty) {
					state.saveContacts();
					if (state.hasInfo) {
						state.hasInfo = false;
						showDialog(5778);
					}
					int newMode = appState.contacts.size() == 0 ? -1 : 1;
					appState.setCenterMode(newMode);
					appState.running = true;
					getMapCanvas().onKeyDown(2050, null);
					TalleRoApplication.pauseLicense();
				}

				TalleRoApplication.getRecentPhones().save();
				refreshDrawer();
				if (appState.frozen) {
					showActivateDialog();
				}
				break;
			// A "deletephone" extra removes that device and resets the center mode to -1.
			case 10002:
				if (intent != null) {
					String phone = intent.getStringExtra("deletephone");
					if (phone != null) {
						appState.contacts.removeDevice(phone);
						appState.setCenterMode(-1);
						appState.running = true;
					}
				}
				break;
			// Landmarks are saved after both the list and the insert screens, but only an OK from
			// the list recenters on landmarks (mode 2).
			case 10008:
			case 10010:
				appState.saveLandmarks();
				if (requestCode == 10008 && resultCode == RESULT_OK) {
					appState.setCenterMode(2);
					appState.running = true;
					getMapCanvas().onKeyDown(2050, null);
				}
				break;
			case 10016:
				appState.saveDrawings();
				break;
			// The result intent is read only on RESULT_OK. A non-zero startVHFBT extra starts the
			// Bluetooth wizard; otherwise the session is rebuilt, the orientation reapplied and
			// the canvas told which map id was chosen (-1 when absent).
			case 10004:
				if (resultCode == RESULT_OK) {
					appState.savePrefs();

					if (intent.getIntExtra("startVHFBT", 0) != 0) {
						TalleRoApplication.initLicense();
						startBluetoothStep(true, 4);
					} else {
						// Update app state
						appState.savePrefs();
						TalleRoApplication.initSession();
						// Update the apps orientation
						applyOrientation();
						// Notify canvas settings are changed
						getMapCanvas().settingsChanged(intent.getIntExtra("mapdbid", -1));
					}
				}
				refreshDrawer();
				break;
			case 10012:
				refreshDrawer();
				break;
			// The screen returns the reference system and coordinates as "srs", "x" and "y", and
			// the map is moved to that point.
			case 10017:
				if (resultCode == RESULT_OK) {
					int srs = intent.getIntExtra("srs", -1);
					float x = intent.getFloatExtra("x", -1);
					float y = intent.getFloatExtra("y", -1);
					Position centerPointGeo = new Position(x, y, srs);
					getMapCanvas().setPosition(centerPointGeo);
				}
				break;
		}
	}

	/**
	 * Buttons either map to an action code passed to handleMenuAction or act right here. phoneno
	 * starts as the current device id, and the call button overwrites it with the device's phone
	 * number.
	 */
	@Override
	public void onClick(View v) {
		int actionId;
		Intent intent;
		TrackedDevice selected;
		String phoneno = appState.contacts.currentId;
		switch (v.getId()) {
			case R.id.map_hotspot:
			case R.id.map_fab:
				// Both the hotspot button and the fab flip the same flag, so either one toggles
				// the button group.
				appState.hotspotsShown = !appState.hotspotsShown;
				updateHotspotButtons();
				return;
			case R.id.map_drawing_addpoint:
				actionId = 20300;
				break;
			case R.id.map_drawing_delpoint:
				actionId = 20301;
				break;
			case R.id.map_addlandmark:
				actionId = 20302;
				break;
			case R.id.map_reload:
				actionId = 2074;
				break;
			case R.id.map_coordinatesearch:
				actionId = 20600;
				break;
			case R.id.map_target_chat:
				intent = new Intent(CanvasActivity.this, ChatActivity.class);
				startActivity(intent);
				return;
			case R.id.map_target_info:
				if (phoneno != null) {
					intent = new Intent(CanvasActivity.this, DeviceInfoActivity.class);
					intent.putExtra("phone", phoneno);
					intent.putExtra("name", phoneno);
					startActivityForResult(intent, 10002);
				}
				return;
			case R.id.map_target_call:
				selected = appState.contacts.currentDevice();
				phoneno = selected != null ? selected.getPhoneNumber(null) : null;
				if (phoneno != null) {
					intent = new Intent(Intent.ACTION_DIAL);
					// The dial URI gets a "+" in front of the stored number.
					intent.setData(Uri.parse("tel:" + '+' + phoneno));
					startActivity(intent);
				}
				return;
			case R.id.map_target_center:
				CanvasView map = getMapCanvas();
				// In center mode 1 the button sends key 2048, otherwise 2050; the latter is also
				// the code sent after selecting a device.
				int code = appState.centerMode == 1 ? 2048 : 2050;
				map.onKeyDown(code, null);
				return;
			case R.id.map_target_gettrack:
				if (phoneno != null) {
					intent = new Intent(CanvasActivity.this, DeviceRouteActivity.class);
					intent.putExtra("phone", phoneno);
					startActivity(intent);
				}
				return;
			case R.id.map_target_locatesms:
				selected = appState.contacts.currentDevice();
				if (selected != null) {
					// Command 250 is always built for SMS (viaServer false); when SMS is not
					// allowed this path shows no failure toast.
					TrackerCommand command = selected.createCommand(250,
							TalleRoApplication.getAccountStore().account.login, "", false);
					if (TalleRoApplication.isTrue()) {
						TalleRoApplication.sendSms(CanvasActivity.this, command);
						return;
					}
					if (TalleRoApplication.isSmsAllowed(CanvasActivity.this,
							CanvasActivity.this, command)) {
						Toast.makeText(CanvasActivity.this, R.string.deviceinfo_messagesent, Toast.LENGTH_SHORT).show();
					}
				}
				return;
			case R.id.map_gpsindicator:
				getMapCanvas().onKeyDown(2070, null);
				return;
			default:
				return;
		}

		handleMenuAction(actionId);
	}

	/**
	 * Inflates the canvas layout, wires the toolbar, views, drawer and GPS, and shows the welcome
	 * dialog once. Everything after the account lookup sits in one try block, so an exception
	 * skips the remaining setup and is only logged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canvas);
		appState = TalleRoApplication.getSession();
		float cornerRadius = 0.0f;
		if (getResources().getDisplayMetrics().density > 0.0f) {
			cornerRadius = getResources().getDisplayMetrics().density;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		titleHelper = new ToolbarTitleHelper(this, actionBar, toolbar);
		toolbar.setOnClickListener(new CanvasMenuClickListener(this));
		TalleRoApplication.setAnalyticsScreen(this, CanvasActivity.class.getSimpleName());

		ApiRequest account = TalleRoApplication.getAccountStore();
		isPremium = account.account.hasLicense();

		// Try to obtain location services from the system
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			compassSensor = new CompassSensor(this);
			// Must come after setContentView, since the panel updater looks up its views in its
			// constructor.
			targetPanel = new TargetPanelUpdater(appState);
			// Setup the views and events
			findViewById(R.id.map_target_center).setOnClickListener(this);
			findViewById(R.id.map_target_info).setOnClickListener(this);
			findViewById(R.id.map_target_chat).setOnClickListener(this);
			findViewById(R.id.map_target_locatesms).setOnClickListener(this);
			findViewById(R.id.map_target_call).setOnClickListener(this);
			findViewById(R.id.map_target_gettrack).setOnClickListener(this);

			fab = (FloatingActionButton) findViewById(R.id.map_fab);
			fab.setOnClickListener(this);

			findViewById(R.id.map_drawing_addpoint).setOnClickListener(this);
			findViewById(R.id.map_drawing_delpoint).setOnClickListener(this);
			findViewById(R.id.map_addlandmark).setOnClickListener(this);
			findViewById(R.id.map_reload).setOnClickListener(this);
			findViewById(R.id.map_coordinatesearch).setOnClickListener(this);

			rotateForwardAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_forward);
			rotateBackwardAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_backward);

			coordinatesView = (TextView) findViewById(R.id.map_coordinates);
			scaleLineView = (TextView) findViewById(R.id.map_scaleline);

			gpsIndicator = (ImageButton) findViewById(R.id.map_gpsindicator);
			gpsIndicator.setOnClickListener(this);
			// Relies on fab, the two animations and both overlay text views having been assigned
			// above.
			updateHotspotButtons();

			// Created here so onCreateOptionsMenu, which runs later, can bind the menu items to
			// it.
			menuIcons = new MenuIconUpdater(appState,
					(TextView) findViewById(R.id.target_statusinfo),
					gpsIndicator,
					titleHelper);

			TalleRoApplication.syncLicense();

			// If the session is already connected, GPS updates resume; this may instead trigger
			// the permission request.
			if (appState.isConnected()) {
				startGpsUpdates();
			}

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.mapcanvas_layout);
			ListView drawerList = (ListView) findViewById(R.id.mapcanvas_drawer);

			ArrayList<DrawerItem> items = buildDrawerItems();
			DrawerAdapter adapter = new DrawerAdapter(this, R.layout.draweritem1, items);
			drawerList.setAdapter(adapter);

			drawerList.setOnItemClickListener(this);
			DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(this);
			View toggleView = drawer.findViewById(R.id.drawercontent);
			drawerHelper = new DrawerSlideListener(drawer, toggleView, drawerArrow);
			toolbar.setNavigationIcon(drawerArrow);
			drawer.setDrawerListener(new CanvasDrawerListener(this, drawer));

			// Set the apps orientation as configured
			applyOrientation();

			// Create the handle to receive messages asynchronously
			getMapCanvas().setHandler(new CanvasMessageHandler(this, this));

			TalleRoApplication.pauseSession();

			// Show the welcome dialog once to accounts not yet activated
			if (!account.account.isActivated() && !account.active) {
				// Set the flag so its only once used
				account.active = true;

				// Show welcome dialog to invite the user to register
				showDialog(130);
			}
		} catch (Exception e) {
			Log.e("Canvas.onCreate()", "");
		}
	}

	/**
	 * Builds each managed dialog on first use by id. Dialogs 110, 111 and 113 get their real title
	 * and text from onPrepareDialog each time they are shown, replacing the initial "Info" and
	 * "Message".
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		// Construct a new dialogBuilder
		AlertDialog.Builder dialogBuilder;

		// Determine which dialog to create
		switch (id) {
			case 110:
				// Create the builder
				dialogBuilder = new AlertDialog.Builder(this);

				dialogBuilder
						.setTitle("Info")
						.setMessage("Message")
						.setOnCancelListener(new CanvasInfoCancelListener(this))
						.setPositiveButton(R.string.menu_ok, new CanvasOkListener(this));
				dialog = dialogBuilder.create();
				break;
			case 113:
				// Create the builder
				dialogBuilder = new AlertDialog.Builder(this);

				dialogBuilder
						.setTitle("Chat")
						.setMessage("Message")
						.setOnCancelListener(new CanvasStopCancelListener(this))
						.setNegativeButton(R.string.menu_reply, new CanvasReplyListener(this))
						.setPositiveButton(R.string.menu_ok, new CanvasStopClickListener(this));
				dialog = dialogBuilder.create();
				break;
			case 111:
				// Create the builder
				dialogBuilder = new AlertDialog.Builder(this);

				dialogBuilder
						.setTitle("Info")
						.setMessage("Message")
						.setOnCancelListener(new CanvasExitCancelListener(this))
						.setPositiveButton(R.string.menu_yes, new CanvasOrderClickListener(this))
						.setNegativeButton(R.string.menu_no, new CanvasExitClickListener(this));
				dialog = dialogBuilder.create();
				break;
			case 103:
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.canvas_exit_title)
						.setMessage(R.string.canvas_exit_want2quit)
						.setPositiveButton(R.string.menu_yes, new CanvasExitListener(this))
						.setNegativeButton(R.string.menu_no, new CanvasStayListener(this));
				dialog = dialogBuilder.create();
				break;
			case 2051:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.canvas_scaleselect_title)
						.setSingleChoiceItems(appState.profile.getScaleLabels(), appState.profile.getScaleIndex(), new CanvasScaleSelectListener(this))
						.setNegativeButton(R.string.menu_cancel, new CanvasScaleDismissListener(this))
						.setOnCancelListener(new CanvasScaleCancelListener(this))
						.create();
				break;
			case 120:
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.canvas_mapreload_title)
						.setMessage(R.string.canvas_mapreload_message)
						.setPositiveButton(R.string.menu_yes, new CanvasOpenListener(this))
						.setNegativeButton(R.string.menu_no, new CanvasNoopListener(this));
				dialog = dialogBuilder.create();
				break;
			case 5778:
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.vhfbt_canvas_activatetitle)
						.setMessage(R.string.vhfbt_canvas_activatemessage)
						.setPositiveButton(R.string.menu_yes, new CanvasContinueListener(this))
						.setNegativeButton(R.string.menu_no, new CanvasClearPendingListener(this));
				dialog = dialogBuilder.create();
				break;
			case 130:
				String msgWelcome = getResources().getString(R.string.canvas_welcome_message, TalleRoApplication.getAccountStore().getName());
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.canvas_unregistered_title)
						.setMessage(msgWelcome)
						.setPositiveButton(R.string.menu_yes, new CanvasRegistrationListener(this))
						.setNegativeButton(R.string.menu_no, new CanvasIgnoreListener(this))
						.create();
				break;
			case 155:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.vhfbt_canvas_notlocalizedtitle)
						.setMessage(R.string.vhfbt_canvas_notlocalizedmessage)
						.setPositiveButton(R.string.menu_yes, new CanvasVhfCountryListener(this))
						.setNegativeButton(R.string.menu_cancel, new CanvasEmptyListener(this))
						.create();
				break;
			case 132:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.canvas_deviceadd_selecttype_title)
						.setSingleChoiceItems(R.array.canvas_deviceadd_items, -1, new DeviceAddClickListener(this))
						.setNegativeButton(R.string.menu_cancel, new RemoveDialogOkListener(this))
						.setOnCancelListener(new RemoveDialogCancelListener(this))
						.create();
				break;
			case 134:
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.canvas_dialog_resetodo_title)
						.setMessage(R.string.canvas_dialog_resetodo_message)
						.setPositiveButton(R.string.menu_yes, new ResetOdoListener(this))
						.setNegativeButton(R.string.menu_no, new CanvasDialogListener(this));
				dialog = dialogBuilder.create();
				break;
			// Creating the wizard dialog clears frozen. The builder is created twice, and the
			// dialog returned is the one from after the name field (id 20002, at most 15
			// characters) is attached.
			case 151:
				appState.frozen = false;
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.vhfbt_canvas_wizardtitle)
						.setMessage(R.string.vhfbt_canvas_wizardmessage)
						.setPositiveButton(R.string.vhfbt_canvas_wizardstart, new MapNameInputListener(this))
						.setNegativeButton(R.string.vhfbt_canvas_wizardcancel, new CanvasWizardCancelListener(this))
						.create();
				EditText nameInput = new EditText(this);
				nameInput.setId(20002);
				nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
				nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
				nameInput.setText("Avius");
				dialogBuilder.setView(nameInput);
				dialog = dialogBuilder.create();
				break;
			default:
				dialog = null;
		}

		return dialog;
	}

	/**
	 * Binding the inflated items is what makes the first refreshIcons possible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.canvas, menu);
		menuIcons.bindMenuItems(menu.findItem(R.id.canvas_menu_gps), menu.findItem(R.id.canvas_menu_tracking),
				menu.findItem(R.id.canvas_menu_vhfbt));
		return true;
	}

	/**
	 * Records the connection state before stopGps sets the GPS state to 0. checkLicense is skipped
	 * while the activity is only being recreated for a configuration change such as rotation.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		appState.updateConnected();

		// Stop receiving location updates
		stopGps();

		if (!isConfigurationChanging()) {
			TalleRoApplication.checkLicense();
		}

		try {
			getMapCanvas().requestStop();
		} catch (Exception e) {
			Log.e("Canvas.onDestroy()", "");
		}
	}

	/**
	 * The adapter's item id is used directly as the action code for handleMenuAction, after the
	 * drawer is closed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.mapcanvas_layout);
		if (drawer != null) {
			// Close the left drawer
			drawer.closeDrawer(Gravity.LEFT);
		}
		handleMenuAction((int) id);
	}

	/**
	 * Menu toggles the drawer. Back closes an open drawer first and otherwise asks through dialog
	 * 103 before leaving; both keys are always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: {
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.mapcanvas_layout);
				if (drawer != null) {
					// Toggle the left drawer
					if (drawer.isDrawerVisible(Gravity.LEFT)) {
						drawer.closeDrawer(Gravity.LEFT);
					} else {
						drawer.openDrawer(Gravity.LEFT);
					}
				}
				return true;
			}
			case KeyEvent.KEYCODE_BACK: {
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.mapcanvas_layout);
				if (drawer != null && drawer.isDrawerVisible(Gravity.LEFT)) {
					drawer.closeDrawer(Gravity.LEFT);
					return true;
				}
				// Show exit dialog
				showDialog(103);
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * The toolbar items reuse the same action codes as the drawer, and home toggles the drawer.
	 * Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.canvas_menu_gps:
				handleMenuAction(2055);
				break;
			case R.id.canvas_menu_tracking:
				handleMenuAction(2054);
				break;
			case R.id.canvas_menu_vhfbt:
				handleMenuAction(7771);
				break;
			case android.R.id.home:
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.mapcanvas_layout);
				if (drawer != null) {
					// Toggle the left drawer
					if (drawer.isDrawerOpen(Gravity.LEFT)) {
						drawer.closeDrawer(Gravity.LEFT);
					} else {
						drawer.openDrawer(Gravity.LEFT);
					}
				}
				break;
		}

		return true;
	}

	/**
	 * Reverses onResume: stops polling, ticking and rendering, saves the map view into the session
	 * profile, unregisters the compass and releases the wake lock, all under one try so a failure
	 * skips the later steps.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			TalleRoApplication.stopPoller();
			stopTicking();
			getMapCanvas().stopRendering();
			MapSettings record = getMapCanvas().getMapDb();
			if (record != null) {
				appState.profile = new MapSettings(record);
			}
			if (compassSensor != null) {
				compassSensor.unregister();
			}
			releaseWakeLock();
		} catch (Exception e) {
			Log.e("Canvas.onPause()", "");
		}
	}

	/**
	 * Dialogs 110, 111 and 113 show the latest pending session message, and 111 also adds the
	 * order question to it. Before the exit dialog the current map view is copied into the profile
	 * and the session resumed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		NetResult msg;
		switch (id) {
			case 110:
			case 111:
			case 113:
				// Show the last received message
				msg = TalleRoApplication.getSession().pollMessage(false);
				if (msg != null) {
					ErrorDialogText err = new ErrorDialogText(getResources(), msg, false);
					((AlertDialog) dialog).setTitle(err.title);
					((AlertDialog) dialog).setMessage(id == 111 ? err.message
							+ getResources().getString(R.string.dialog_premiumservice_want2order) : err.message);
				}
				break;

			case 103:
				// Get the current map view from the map and set it to current state
				MapSettings record = getMapCanvas().getMapDb();
				if (record != null) {
					appState.profile = new MapSettings(record);
				}
				TalleRoApplication.resumeSession();
				break;

			default:
				break;
		}
	}

	/**
	 * 788 is this screen's own location request and restarts GPS when granted; 790 is passed on to
	 * the application.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 788: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startGpsUpdates();
				}
				break;
			}
			case 790:
				TalleRoApplication.onPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Acquires the wake lock, starts polling, sets the session interval to the current time (the
	 * tracking toggle uses now + 60 s), registers the compass with the canvas and starts rendering
	 * and the tick loop.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Update wakelock
			acquireWakeLock();

			TalleRoApplication.startPoller();
			appState.setInterval(System.currentTimeMillis());
			if (compassSensor != null) {
				compassSensor.register(canvasView);
			}
			getMapCanvas().startRendering();
			startTicking();
		} catch (Exception e) {
			Log.e("Canvas.onResume()", "");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
