package com.zenrovia.duplicateimagefinder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrovia.duplicateimagefinder.Analytics.TrackerName;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShowDupeActivity extends AppCompatActivity {

	private SQLiteDatabase db;
	private DbHelper mDbHelper;

	private GridView gridView;
	private ImageAdapter imageAdapter;
	private static String TAG = ShowDupeActivity.class.getName();
	private boolean ALL_SELECTED = true;
	private ActionMode mActionMode;
	private AdView mAdView;
	private static String CATEGORY = ShowDupeActivity.class.getSimpleName();

	@SuppressLint("NewApi")
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu is left as inflated.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_select_all:
				// The flag alternates: the first press selects all, the next clears all. Each
				// instance, and each new action mode, starts by selecting all.
				imageAdapter.selectAll(ALL_SELECTED);
				ALL_SELECTED = !ALL_SELECTED;
				return true;
			case R.id.action_discard:
				DeleteDialogFragment deleteDialog=new DeleteDialogFragment();
				deleteDialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
				return true;
			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving the action mode clears every selection, so the checkboxes empty on exit
			// and the next select all selects again.
			mActionMode = null;
			imageAdapter.selectAll(false);
			ALL_SELECTED = true;
		}
	};
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"EEE, d MMM yyyy hh:mm:ss a");

	static class ViewHolder {
		ImageView picture;

		CheckBox checkBoxSelect;
		TextView textViewFilePath;
		TextView textViewFileSize;
		TextView textViewFileLastModifiedDate;
	}

	public class ImageAdapter extends BaseAdapter {
		private List<String> imagePaths = new ArrayList<String>();
		private List<GridItem> gridItems = new ArrayList<GridItem>();
		private Context mContext;
		private ImageResizer mImageResizer;
		private LayoutInflater inflater;
		private int deletedFileCount;
		private long freedMemorySpace = 0;

		public ImageAdapter(final Context context, Map<String, Set<String>> map) {
			this.mContext = context;
			mImageResizer = new ImageResizer(context, 200);
			mImageResizer.setLoadingImage(R.drawable.ic_launcher);
			inflater = LayoutInflater.from(context);
			if (map != null)
				for (String checkSum : map.keySet()) {
					// Single-path groups are skipped. Files that no longer exist are dropped, so
					// fewer than two items of a group can reach the grid.
					if (map.get(checkSum).size() > 1)
						for (String path : map.get(checkSum)) {
							File f = new File(path);
							if (f.exists()) {
								imagePaths.add(path);
								gridItems.add(new GridItem(path, false));
							}
						}
				}
			// Display order comes from GridItem's own ordering, not from checksum groups.
			Collections.sort(gridItems);
			Log.i(TAG, "Total Files :: " + imagePaths.size());
		}

		public int getSelectedItemCounts() {
			int selectedItems = 0;
			for (GridItem gridItem : gridItems) {
				if (gridItem.isSelected())
					selectedItems++;
			}
			return selectedItems;
		}

		public void selectAll(Boolean select) {
			for (GridItem gridItem : gridItems) {
				gridItem.setSelected(select);
			}
			notifyDataSetChanged();
		}

		public void deleteSelected() {
			List<GridItem> updatedList = new ArrayList<GridItem>();
			int couldNotDeleteCount = 0;
			for (GridItem gridItem : gridItems) {
				if (gridItem.isSelected()) {

					File toDelete = new File(gridItem.getPath());
					// The length is read before deleting, because a file that no longer exists
					// reports 0. It is added only when the delete succeeds, and the total is
					// never reset, so it grows across calls.
					long length = toDelete.length();
					Log.i(TAG,
							"CAN file :: " + toDelete.getAbsolutePath()
									+ " deleted ? " + toDelete.canWrite());
					// A file that fails to delete stays in the list, still selected, so it remains
					// visible.
					if (!toDelete.delete()) {
						updatedList.add(gridItem);
						Log.i(TAG,
								"FILE :: " + toDelete.getAbsolutePath()
										+ " NOT DELETED");
						couldNotDeleteCount += 1;
					} else {
						freedMemorySpace += length;
					}
				} else {
					updatedList.add(gridItem);
				}
			}
			if (couldNotDeleteCount > 0) {
				Toast.makeText(
						mContext,
						"Because of some restriction on your device, "
								+ couldNotDeleteCount
								+ " files could not be delted!",
						Toast.LENGTH_LONG).show();
			}
			// For example, 10 items with 3 selected, 1 of which fails, keep 8 items, giving 2
			// deleted. The list is replaced only when something was actually removed.
			deletedFileCount = gridItems.size() - updatedList.size();
			if (deletedFileCount != 0) {
				gridItems = updatedList;
				notifyDataSetChanged();
			}
		}

		public int getDeletedFileCount() {
			return deletedFileCount;
		}

		public long getFreedMemorySpace() {
			return freedMemorySpace;
		}

		public final int getCount() {
			return gridItems.size();
		}

		public final Object getItem(int position) {
			return gridItems.get(position);
		}

		/**
		 * The position doubles as the id, so ids are not stable across deletes.
		 */
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			// A new view caches its children as tags keyed by their ids; recycled views reuse
			// those tags.
			if (v == null) {
				// Cache the child views as tags keyed by their ids
				view = inflater.inflate(R.layout.gridview_item, parent, false);
				view.setTag(R.id.picture, view.findViewById(R.id.picture));
				view.setTag(R.id.checkBoxSelect,
						view.findViewById(R.id.checkBoxSelect));
				view.setTag(R.id.imageViewFileDetail,
						view.findViewById(R.id.imageViewFileDetail));
				view.setTag(R.id.imageViewPlay,
						view.findViewById(R.id.imageViewPlay));
				view.setTag(R.id.textViewLastModified,
						view.findViewById(R.id.textViewLastModified));
				view.setTag(R.id.textViewFilePath,
						view.findViewById(R.id.textViewFilePath));
				view.setTag(R.id.textViewFileSize,
						view.findViewById(R.id.textViewFileSize));
			}
			// Get the current value for the requested view
			final GridItem gridItem = gridItems.get(position);
			// The ImageResizer takes care of loading images into our ImageView
			// children asynchronously
			ImageView picture = (ImageView) view.getTag(R.id.picture);
			picture.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					imageViewer(gridItem.getPath());
				}
			});
			ImageView imageViewFileDetail = (ImageView) view
					.getTag(R.id.imageViewFileDetail);
			ImageView imageViewPlay = (ImageView) view
					.getTag(R.id.imageViewPlay);

			imageViewFileDetail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FileInfoDialogFragment fileDetailDialog = new FileInfoDialogFragment(
							gridItem.getPath());
					fileDetailDialog.show(getSupportFragmentManager(),
							"FileInfoDiallog");
				}
			});
			TextView textViewFilePath = (TextView) view
					.getTag(R.id.textViewFilePath);
			TextView textViewFileSize = (TextView) view
					.getTag(R.id.textViewFileSize);
			TextView textViewLastModified = (TextView) view
					.getTag(R.id.textViewLastModified);
			CheckBox checkBoxSelect = (CheckBox) view
					.getTag(R.id.checkBoxSelect);
			checkBoxSelect.setBackgroundColor(Color.parseColor("#ffffff"));
			// A recycled view gets a new listener bound to this position's item. The listener is
			// set before setChecked, so a state change on a recycled view fires it with the item's
			// own value and selection is unchanged.
			checkBoxSelect
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@SuppressLint("NewApi")
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							gridItem.setSelected(isChecked);
							// The contextual action bar exists only from API 11. Older devices use
							// the context menu registered in onCreate.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								if (mActionMode == null) {
									// Start the CAB using
									// the ActionMode.Callback defined
									// above
									mActionMode = startActionMode(mActionModeCallback);
								}
								// The action mode is ended when the last box is cleared; otherwise
								// the title shows the current count.
								if (getSelectedItemCounts() == 0) {
									mActionMode.finish();
									mActionMode = null;
								} else {
									mActionMode.setTitle(getSelectedItemCounts()
											+ " selected");
								}
							}
						}
					});

			// Video thumbnails are built synchronously on this thread, while images load through
			// the resizer. The tag names the path a view shows, as the resizer sets it, so a late
			// load for a recycled view's earlier image is dropped.
			if (Constants.isVideoFile(gridItem.getPath())) {
				picture.setImageBitmap(ThumbnailUtils.createVideoThumbnail(
						gridItem.getPath(), Thumbnails.MINI_KIND));
				picture.setTag(gridItem.getPath());
				view.setBackgroundColor(Color.parseColor("#FFDDFF39"));
				imageViewPlay.setVisibility(View.VISIBLE);
			} else {
				mImageResizer.loadImage(gridItem.getPath(), picture);
				view.setBackgroundColor(Color.parseColor("#FFDD4B39"));
				imageViewPlay.setVisibility(View.GONE);
			}

			textViewFilePath.setText(gridItem.getPath());
			checkBoxSelect.setChecked(gridItem.isSelected());
			final File file = new File(gridItem.getPath());
			// Paths over 90 characters get a smaller text size; others, in a recycled view too,
			// keep the size of the other texts.
			if (gridItem.getPath().length() > 90)
				textViewFilePath.setTextSize(10);
			else
				textViewFilePath.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewFileSize.getTextSize());
			textViewFileSize.setText(Html
					.fromHtml("<b>File Size : </b>"
							+ Constants.fileSizeToString(file.length())));
			textViewFilePath.setText(Html.fromHtml("<b>Location : </b>"
					+ gridItem.getPath()));
			textViewLastModified.setText(Html.fromHtml("<b>Last Modified Date : </b> "
					+ dateFormat.format(file.lastModified())));
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(3, 155, 229)));

		setContentView(R.layout.dupe_image_list);
		gridView = (GridView) findViewById(R.id.gridview);

		// Pre-API-11 devices get the same menu as a long-press context menu instead of an action
		// mode.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			registerForContextMenu(gridView);
		}

		Map<String, Set<String>> dupeMapSet = generateSet();
		Log.i(TAG, "-------onCreate-------::" + dupeMapSet.size());
		imageAdapter = new ImageAdapter(this, dupeMapSet);
		gridView.setAdapter(imageAdapter);
		mAdView = (AdView) findViewById(R.id.adView1);
		if (Constants.SHOW_ADS) {
			// Create an ad request. Check logcat output for the hashed device
			// ID to
			// get test ads on a physical device. e.g.
			// "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("BB099C945A73822647EE52A02CB3FF82").build();

			// Start loading the ad in the background.
			if (mAdView != null)
				mAdView.loadAd(adRequest);
		} else {
			mAdView.setVisibility(View.GONE);
		}

		// Get tracker.
		Tracker t = ((Analytics) getApplication())
				.getTracker(TrackerName.APP_TRACKER);

		// Set screen name.
		// Where path is a String representing the screen name.
		t.setScreenName("Show Result");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	@SuppressLint("ValidFragment")
	public static class DeleteDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ShowDupeActivity activity = (ShowDupeActivity) getActivity();
			final ImageAdapter imageAdapter = activity.imageAdapter;
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Delete " + imageAdapter.getSelectedItemCounts()
					+ " Selected Files?")
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									imageAdapter.deleteSelected();
									// When nothing was deleted, the user stays on this screen with
									// the list unchanged.
									if (imageAdapter.getDeletedFileCount() > 0) {
										SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
										SharedPreferences.Editor editor = sharedPref.edit();
										int deletedFileCounts = imageAdapter.getDeletedFileCount();
										long freedMemory = imageAdapter.getFreedMemorySpace();
										// The "this time" values are overwritten, while the
										// lifetime totals are read back and increased.
										editor.putInt(Constants.THIS_TIME_DELETED_FILES, deletedFileCounts);
										editor.putLong(Constants.THIS_TIME_FREED_MEMORY, freedMemory);
										
										editor.putInt(Constants.LIFE_TIME_DELETED_FILES, 
												sharedPref.getInt(Constants.LIFE_TIME_DELETED_FILES, 0)
												+ deletedFileCounts
										);
										editor.putLong(Constants.LIFE_TIME_FREED_MEMORY, 
												sharedPref.getLong(Constants.LIFE_TIME_FREED_MEMORY, 0)
												+ freedMemory
										);
										// commit writes synchronously, so the values are stored
										// before the next activity starts.
										editor.commit();
										Toast.makeText(
												activity,
												imageAdapter
														.getDeletedFileCount()
														+ " Files Deleted",
												Toast.LENGTH_LONG).show();
										activity.setAnalytics(CATEGORY, "Delete", "Files", deletedFileCounts);
										activity.setAnalytics(CATEGORY, "Free", "Memory", freedMemory);
										// The result screen opens and this activity finishes, so
										// the grid is not shown again after a delete.
										DeleteDialogFragment.this
												.startActivity(new Intent(
														activity,
														DoneActivity.class));
										activity.finish();
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog
								}
							});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	@SuppressLint("ValidFragment")
	public static class FileInfoDialogFragment extends DialogFragment {

		private String filePath;

		public FileInfoDialogFragment() {
		}

		// The path travels in the arguments, so the dialog can be re-created after a rotation.
		public FileInfoDialogFragment(String filePath) {
			Bundle args = new Bundle();
			args.putString("filePath", filePath);
			setArguments(args);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			filePath = getArguments().getString("filePath");
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);

			// File details are read when the dialog opens, so they reflect the file at that
			// moment.
			File file = new File(filePath);
			String fileLocation = file.getAbsolutePath();
			Date date = new Date(file.lastModified());
			long fileSize = file.length();
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.file_properties);
			builder.setMessage(Html
					.fromHtml(("<b>Location</b><br/> " + filePath
							+ "<br/><br/><b>Last Modified Date</b><br/>"
							+ new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a")
									.format(date) + "<br/><br/><b>Size</b><br/>" + Constants.fileSizeToString(fileSize))))
					.setNeutralButton(R.string.done,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Nothing to do; the dialog just closes
								}
							});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// This mirrors onActionItemClicked for devices without action modes.
		switch (item.getItemId()) {
		case R.id.action_select_all:
			imageAdapter.selectAll(ALL_SELECTED);
			ALL_SELECTED = !ALL_SELECTED;
			return true;
		case R.id.action_discard:
			DeleteDialogFragment deleteDialog=	new DeleteDialogFragment();
			deleteDialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
	}

	@Override
	public void onPause() {
		// The ad is paused before the activity pauses and resumed after it resumes.
		mAdView.pause();
		super.onPause();
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

	/**
	 * Groups live paths by checksum, skipping rows flagged deleted. The first path seen for a
	 * checksum is only remembered; a group is created when a second path with that checksum
	 * appears, so every returned set holds at least two paths. Rows A(c1), B(c1), C(c2) give {c1:
	 * {A, B}}, and C is left out.
	 */
	private Map<String, Set<String>> generateSet() {
		Map<String, Set<String>> dupMapSet = new HashMap<String, Set<String>>();
		Map<String, String> dupHash = new HashMap<String, String>();
		mDbHelper = new DbHelper(this);

		List<GridItem> gridItems = mDbHelper.getAllRows();

		for (GridItem gridItem : gridItems) {
			if (!gridItem.isDeleted()) {
				if (dupHash.containsKey(gridItem.getChecksum()))
					addValue(dupMapSet, dupHash, gridItem.getChecksum(),
							gridItem.getPath());
				else
					dupHash.put(gridItem.getChecksum(), gridItem.getPath());
			}
		}

		return dupMapSet;
	}

	private void addValue(Map<String, Set<String>> dupMapSet,
			Map<String, String> dupHash, String key, String value) {
		Set<String> tempDupes;
		if (dupMapSet.containsKey(key))
			tempDupes = dupMapSet.get(key);
		else
			tempDupes = new HashSet<String>();
		tempDupes.add(value);
		// The first path is added again for each later match; the set keeps it once.
		tempDupes.add(dupHash.get(key));
		dupMapSet.put(key, tempDupes);

	}

	private void imageViewer(String imagePath) {
		Intent intentView = new Intent(Intent.ACTION_VIEW);
		String mimeType = "";
		if (Constants.isImageFile(imagePath))
			mimeType = "image/*";
		else if (Constants.isVideoFile(imagePath))
			mimeType = "video/*";
		File f = new File(imagePath);
		Uri uri = Uri.fromFile(f);
		intentView.setDataAndType(uri, mimeType);
		// With no viewer installed, a toast replaces the crash.
		try {
			startActivity(intentView);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No Application Available to View Image",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_dupe, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
		case R.id.action_select_all:
			imageAdapter.selectAll(ALL_SELECTED);
			ALL_SELECTED = !ALL_SELECTED;
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void setAnalytics(String category, String action, String label, long value) {
		// A null category falls back to this class's simple name.
		if (category == null)
			category = CATEGORY;
		Tracker tracker = ((Analytics) getApplication()).getTracker(TrackerName.APP_TRACKER);
		
		tracker.send(new HitBuilders.EventBuilder()
				  .setCategory(category)
				  .setAction(action)
				  .setLabel(label)
				  .setValue(value)
				  .build());
	}
}
