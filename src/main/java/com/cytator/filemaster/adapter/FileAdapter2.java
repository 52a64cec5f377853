/*
 * Backs a RecyclerView of files shown in FilesActivity, in one of four layouts chosen from a saved
 * list/grid preference and the activity's multi-select flag. Each bound row tags its buttons with
 * the File they act on and sends their clicks and touches back to this adapter, which toggles
 * selection, opens a file or folder, or shows one of the dialogs it built in the constructor.
 * Those dialogs call back into the listener methods here. Zip, unzip, delete and copy/move run on
 * AdConfig.executor, and their progress and result updates are posted through mainHandler. Results
 * reach the screen by setting fields on the activity and calling its onResume, or, for delete, by
 * removing entries from the list and notifying.
 */
package com.cytator.filemaster.adapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytator.filemaster.AdConfig;
import com.cytator.filemaster.R;
import com.cytator.filemaster.activity.FilesActivity;
import com.cytator.filemaster.activity.TransferManagerActivity;
import com.cytator.filemaster.db.FileContract;
import com.cytator.filemaster.db.DocFileContentProvider;
import com.cytator.filemaster.db.FileTypes;
import com.cytator.filemaster.dialog.CheckFolderDialog;
import com.cytator.filemaster.dialog.DeleteDialog;
import com.cytator.filemaster.dialog.FileDetailDialog;
import com.cytator.filemaster.dialog.PassValidateDialog;
import com.cytator.filemaster.dialog.RenameDialog;
import com.cytator.filemaster.dialog.UnzipCompleteDialog;
import com.cytator.filemaster.dialog.WaitDialog;
import com.cytator.filemaster.util.FileOperations;
import com.cytator.filemaster.util.FileUtils;
import com.cytator.filemaster.util.PrefsUtil;
import com.cytator.filemaster.model.PasswordStore;
import com.cytator.filemaster.service.FilePeerService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,
		View.OnTouchListener, CheckFolderDialog.FolderSelectListener, DeleteDialog.DeleteListener,
		RenameDialog.RenameListener, UnzipCompleteDialog.UnzipListener, PassValidateDialog.PasswordListener {

	public static final int VIEW_ITEM = 0;
	public static final int VIEW_GRID = 1;

	/**
	 * Multi-select types are the plain types minus 5, giving -5 and -4, so they cannot collide
	 * with 0 and 1; getItemViewType applies the same offset.
	 */
	public static final int VIEW_ITEM_MULTI = VIEW_ITEM - 5;
	public static final int VIEW_GRID_MULTI = VIEW_GRID - 5;

	/**
	 * Base layout read from the "view_show_type" preference; getItemViewType shifts it while
	 * multi-select mode is on.
	 */
	public int viewShowType;
	FilesActivity activity;
	public List<File> files;
	/**
	 * Files picked in multi-select mode; taps in onClick toggle membership, and binding reads it
	 * to set each row's activated mark. Lookups use File equality, which compares paths.
	 */
	public List<File> selectedFiles = new ArrayList<File>();
	/**
	 * The space panel last toggled by a more button; onTouch hides it again on the next touch
	 * elsewhere.
	 */
	View openMoreView;
	DeleteDialog deleteDialog;
	CheckFolderDialog moveDialog, copyDialog;
	WaitDialog progressDialog;
	RenameDialog renameDialog;
	FileDetailDialog detailDialog;
	UnzipCompleteDialog navigateDialog, zipNavigateDialog;
	PassValidateDialog addPrivateDialog, removePrivateDialog;
	FilePeerService peerService;

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that first
	 * initializes this class; the background tasks below use it to reach the UI thread.
	 */
	static Handler mainHandler = new Handler();

	public FileAdapter2(FilesActivity activity, List<File> files) {
		this.activity = activity;
		this.files = files;
		this.viewShowType = PrefsUtil.getInt(activity, "view_show_type");
		// A stored -1 counts as no choice yet: the list layout is used and written back, so later
		// reads find a real value.
		if (viewShowType == -1) {
			this.viewShowType = VIEW_ITEM;
			PrefsUtil.putInt(activity, "view_show_type", viewShowType);
		}
		// Every dialog is created once here and reused. Callbacks tell them apart by instance
		// identity: moveDialog and copyDialog share one class, as do the two password dialogs, and
		// both folder pickers start at the external storage root.
		deleteDialog = new DeleteDialog(activity, this);
		String sdPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		moveDialog = new CheckFolderDialog(activity, sdPath,
				activity.getString(R.string.move_file_to), this);
		copyDialog = new CheckFolderDialog(activity, sdPath,
				activity.getString(R.string.copy_file_to), this);
		progressDialog = new WaitDialog(activity);
		renameDialog = new RenameDialog(activity, this);
		detailDialog = new FileDetailDialog(activity);
		// navigateDialog follows unzip and zipNavigateDialog follows zip; onComplete chooses what
		// to open by checking which of the two fired.
		navigateDialog = new UnzipCompleteDialog(activity, this, false);
		zipNavigateDialog = new UnzipCompleteDialog(activity, this, true);
		addPrivateDialog = new PassValidateDialog(activity, this);
		removePrivateDialog = new PassValidateDialog(activity, this);

	}

	public void setPeerService(FilePeerService peerService) {
		this.peerService = peerService;
	}

	/**
	 * Example: with the grid show type (1) and multi-select on, this returns 1 - 5 = -4, which is
	 * VIEW_GRID_MULTI.
	 */
	@Override
	public int getItemViewType(int position) {
		// multi-select layouts use the show type shifted by -5
		return activity.multiSelectMode ? viewShowType - 5 : viewShowType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each view type has its own layout and holder; a type outside these four, such as a
		// preference value other than 0 or 1, reaches the final return null.
		switch (viewType) {
		case VIEW_ITEM:
			return new ItemViewHolder(
					LayoutInflater.from(activity).inflate(
							R.layout.view_file_item, parent, false));
		case VIEW_GRID:
			return new GridViewHolder(
					LayoutInflater.from(activity).inflate(
							R.layout.view_file_item_grid, parent, false));
		case VIEW_ITEM_MULTI:
			return new MultiViewHolder(
					LayoutInflater.from(activity).inflate(
							R.layout.view_file_item_mulit, parent, false));
		case VIEW_GRID_MULTI:
			return new GridMultiViewHolder(LayoutInflater.from(activity)
					.inflate(R.layout.view_file_item_grid_mulit, parent, false));

		}

		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final File file = files.get(position);
		if (file == null) {
			return;
		}
		// The chain tests directory first, then audio, video, image, doc, ".apk" and zip suffixes,
		// so a name that matches two lists gets the earlier icon. List types take the mini icons
		// and grid types the larger ones.
		int type = getItemViewType(position);
		int resId = -1;
		if (file.isDirectory()) {
			switch (type) {
			case VIEW_ITEM:
			case VIEW_ITEM_MULTI:
				resId = R.drawable.floder_file_icon;
				break;
			case VIEW_GRID:
			case VIEW_GRID_MULTI:
				resId = R.drawable.floder_file_view_icon;
				break;
			}
		} else if (FileUtils.hasSuffix(file.getName(), FileTypes.AUDIO)) {
			switch (type) {
			case VIEW_ITEM:
			case VIEW_ITEM_MULTI:
				resId = R.drawable.audio_mini_icon;
				break;
			case VIEW_GRID:
			case VIEW_GRID_MULTI:
				resId = R.drawable.audio_icon;
				break;
			}
		} else if (FileUtils.hasSuffix(file.getName(), FileTypes.VIDEO)) {
			switch (type) {
			case VIEW_ITEM:
			case VIEW_ITEM_MULTI:
				resId = R.drawable.vedio_mini_icon;
				break;
			case VIEW_GRID:
			case VIEW_GRID_MULTI:
				resId = R.drawable.vedio_icon;
				break;
			}
		} else if (FileUtils.hasSuffix(file.getName(), FileTypes.IMAGE)) {
			switch (type) {
			case VIEW_ITEM:
			case VIEW_ITEM_MULTI:
				resId = R.drawable.image_mini_icon;
				break;
			case VIEW_GRID:
			case VIEW_GRID_MULTI:
				resId = R.drawable.image_icon;
				break;
			}
		} else if (FileUtils.hasSuffix(file.getName(), FileTypes.DOC)) {
			switch (type) {
			case VIEW_ITEM:
			case VIEW_ITEM_MULTI:
				resId = R.drawable.doc_mini_icon;
				break;
			case VIEW_GRID:
			case VIEW_GRID_MULTI:
				resId = R.drawable.doc_icon;
				break;
			}
		} else if (FileUtils.hasSuffix(file.getName(), ".apk")) {
			switch (type) {
			case VIEW_ITEM:
			case VIEW_ITEM_MULTI:
				resId = R.drawable.apk_mini_icon;
				break;
			case VIEW_GRID:
			case VIEW_GRID_MULTI:
				resId = R.drawable.apk_icon;
				break;
			}
		} else if (FileUtils.hasSuffix(file.getName(), FileTypes.ZIP)) {
			switch (type) {
			case VIEW_ITEM:
			case VIEW_ITEM_MULTI:
				resId = R.drawable.zip_mini_icon;
				break;
			case VIEW_GRID:
			case VIEW_GRID_MULTI:
				resId = R.drawable.zip_icon;
				break;
			}
		} else {
			switch (type) {
			case VIEW_ITEM:
			case VIEW_ITEM_MULTI:
				resId = R.drawable.unknow_file_icon;
				break;
			case VIEW_GRID:
			case VIEW_GRID_MULTI:
				resId = R.drawable.unknow_file_view_icon;
				break;
			}
		}

		// Holders are recycled, so both expandable panels are hidden on every bind; otherwise a
		// panel opened on one file could appear on another row.
		if (holder instanceof ItemViewHolder) {
			ItemViewHolder item = (ItemViewHolder) holder;
			item.moreDeal.setVisibility(View.GONE);
			item.space.setVisibility(View.GONE);
			
			// endsWith is case-sensitive, so a name such as "a.ZIP" shows the zip action and not
			// unzip.
			if(file.getName().endsWith(".zip")){
				item.unzip.setVisibility(View.VISIBLE);
				item.zip.setVisibility(View.GONE);
			} else {
				item.unzip.setVisibility(View.GONE);
				item.zip.setVisibility(View.VISIBLE);
			}
			if(activity.fileType == 7){
				item.removePrivate.setVisibility(View.VISIBLE);
				item.addPrivate.setVisibility(View.GONE);
			}else {
				item.removePrivate.setVisibility(View.GONE);
				item.addPrivate.setVisibility(View.VISIBLE);
			}
			item.transfer.setVisibility(View.VISIBLE);
			// This runs after the fileType check, so folders lose the private and transfer actions
			// whatever the list mode.
			if(file.isDirectory()){
				item.removePrivate.setVisibility(View.GONE);
				item.addPrivate.setVisibility(View.GONE);
				item.transfer.setVisibility(View.GONE);
			}
			item.fileName.setText(file.getName());
			item.fileModifySize.setText(FileUtils.formatModifySize(file));

			// fileMore carries two tags: the keyed one holds the position used for scrolling, the
			// plain one the moreDeal panel it toggles. Resetting activated clears any state left
			// from a recycled row.
			item.fileMore.setTag(R.id.params, position);
			item.fileMore.setTag(item.moreDeal);
			item.fileMore.setActivated(false);
			item.fileMore.setOnClickListener(this);

			item.fileView.setTag(file);
			item.fileView.setOnClickListener(this);

			item.move.setTag(file);
			item.move.setOnClickListener(this);

			item.copy.setTag(file);
			item.copy.setOnClickListener(this);

			item.delete.setTag(file);
			item.delete.setOnClickListener(this);

			item.transfer.setTag(file);
			item.transfer.setOnClickListener(this);

			item.share.setTag(file);
			item.share.setOnClickListener(this);

			// This tag is the space panel, not a File; the R.id.more click and onTouch both
			// compare views against it.
			item.more.setTag(item.space);
			item.more.setOnClickListener(this);

			item.rename.setTag(file);
			item.rename.setOnClickListener(this);

			item.zip.setTag(file);
			item.zip.setOnClickListener(this);

			item.detail.setTag(file);
			item.detail.setOnClickListener(this);

			item.unzip.setTag(file);
			item.unzip.setOnClickListener(this);
			
			// 私密文件夹
			item.addPrivate.setTag(file);
			item.addPrivate.setOnClickListener(this);
			// 恢复正常
			item.removePrivate.setTag(file);
			item.removePrivate.setOnClickListener(this);

			// Any touch on the row or on these buttons first collapses an open space panel.
			// Rename, zip, detail and unzip have no touch listener and call onTouch(null, null)
			// from their click handlers instead.
			item.itemView.setOnTouchListener(this);
			item.fileView.setOnTouchListener(this);
			item.move.setOnTouchListener(this);
			item.copy.setOnTouchListener(this);
			item.delete.setOnTouchListener(this);
			item.share.setOnTouchListener(this);
			item.more.setOnTouchListener(this);
			item.addPrivate.setOnTouchListener(this);
			item.removePrivate.setOnTouchListener(this);
			// set icon
			if (FileUtils.hasSuffix(file.getName(), FileTypes.IMAGE)) {
				ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(),
						item.fileImage);
			} else {
				item.fileImage.setImageResource(resId);
			}
		} else if (holder instanceof GridViewHolder) {
			GridViewHolder grid = (GridViewHolder) holder;
			grid.fileName.setText(file.getName());

			grid.fileView.setTag(file);
			grid.fileView.setOnClickListener(this);

			// set icon
			if (FileUtils.hasSuffix(file.getName(), FileTypes.IMAGE)) {
				ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(),
						grid.fileImage);

			} else {
				grid.fileImage.setImageResource(resId);
			}
		} else if (holder instanceof MultiViewHolder) {
			MultiViewHolder mulit = (MultiViewHolder) holder;
			mulit.fileName.setText(file.getName());
			mulit.fileModifySize.setText(FileUtils.formatModifySize(file));

			// The keyed tag holds the row's mark view, so onClick can flip it directly without
			// finding the holder.
			mulit.fileView.setTag(R.id.params, mulit.active);
			mulit.fileView.setTag(file);
			mulit.fileView.setOnClickListener(this);

			// set icon
			if (FileUtils.hasSuffix(file.getName(), FileTypes.IMAGE)) {
				ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(),
						mulit.fileImage);
			} else {
				mulit.fileImage.setImageResource(resId);
			}
			// The mark is recomputed from selectedFiles on each bind, because a recycled holder
			// may still show the previous file's state.
			mulit.active.setActivated(selectedFiles.contains(file));
		} else if (holder instanceof GridMultiViewHolder) {
			GridMultiViewHolder gridMulit = (GridMultiViewHolder) holder;
			gridMulit.fileName.setText(file.getName());
			gridMulit.fileView.setTag(R.id.params, gridMulit.active);
			gridMulit.fileView.setTag(file);
			gridMulit.fileView.setOnClickListener(this);

			// set icon
			if (FileUtils.hasSuffix(file.getName(), FileTypes.IMAGE)) {
				ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(),
						gridMulit.fileImage);
			} else {
				gridMulit.fileImage.setImageResource(resId);
			}
			gridMulit.active.setActivated(selectedFiles.contains(file));
		}

	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return files == null ? 0 : files.size();
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {

		View fileView;
		ImageView fileImage;
		TextView fileName, fileModifySize;
		ImageView fileMore;
		View moreDeal, move, copy, delete, transfer, addPrivate, removePrivate, share, more, space, rename, zip, detail, unzip;

		public ItemViewHolder(View view) {
			super(view);
			fileView = view.findViewById(R.id.file);
			fileImage = view.findViewById(R.id.file_image);
			fileName = view.findViewById(R.id.file_name);
			fileModifySize = view.findViewById(R.id.file_modify_size);
			fileMore = view.findViewById(R.id.file_more);
			moreDeal = view.findViewById(R.id.more_deal);
			move = view.findViewById(R.id.move);
			copy = view.findViewById(R.id.copy);
			delete = view.findViewById(R.id.delete);
			transfer = view.findViewById(R.id.transfer);
			addPrivate = view.findViewById(R.id.add_private);
			removePrivate = view.findViewById(R.id.remove_private);
			share = view.findViewById(R.id.share);
			more = view.findViewById(R.id.more);
			space = view.findViewById(R.id.space);
			rename = view.findViewById(R.id.rename);
			zip = view.findViewById(R.id.zip);
			detail = view.findViewById(R.id.detail);
			unzip = view.findViewById(R.id.unzip);

		}

	}

	class MultiViewHolder extends RecyclerView.ViewHolder {

		View fileView;
		ImageView fileImage;
		TextView fileName, fileModifySize;
		View active;

		public MultiViewHolder(View view) {
			super(view);
			fileView = view.findViewById(R.id.file);
			fileImage = view.findViewById(R.id.file_image);
			fileName = view.findViewById(R.id.file_name);
			fileModifySize = view.findViewById(R.id.file_modify_size);
			active = view.findViewById(R.id.active);
		}

	}

	class GridViewHolder extends RecyclerView.ViewHolder {

		View fileView;
		ImageView fileImage;
		TextView fileName;

		public GridViewHolder(View view) {
			super(view);
			fileView = view.findViewById(R.id.file);
			fileImage = view.findViewById(R.id.file_image);
			fileName = view.findViewById(R.id.file_name);
		}
	}

	class GridMultiViewHolder extends RecyclerView.ViewHolder {

		View fileView;
		ImageView fileImage;
		TextView fileName;
		View active;

		public GridMultiViewHolder(View view) {
			super(view);
			fileView = view.findViewById(R.id.file);
			fileImage = view.findViewById(R.id.file_image);
			fileName = view.findViewById(R.id.file_name);
			active = view.findViewById(R.id.active);
		}
	}

	@Override
	public void onClick(View v) {
		// Each handled view carries its target in the tag set during binding: a File for most
		// actions, a panel view for more and file_more.
		switch (v.getId()) {
		case R.id.file: {

			final File file = (File) v.getTag();
			// A tap adds the file if it is absent and removes it if present, so a second tap
			// deselects it.
			if (activity.multiSelectMode) {
				View active = (View) v.getTag(R.id.params);
				if (selectedFiles.contains(file)) {
					selectedFiles.remove(file);
				} else {
					selectedFiles.add(file);
				}
				if (file != null && selectedFiles != null) {
					active.setActivated(selectedFiles.contains(file));
				}
			} else {
				// Outside multi-select mode, a tap opens a file and records it, while a folder
				// becomes the new location.
				if (file.isFile()) {
					try {
						//open doc
						FileOperations.openFile(activity, file);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//记录到数据库
					if (!file.getName().startsWith(".")) {
						// Any row with the same _data path is deleted before the insert, so each
						// path keeps one record carrying the latest _modifydate. Names starting
						// with "." are not recorded, and that includes files hidden by
						// onPasswordEntered.
						activity.getContentResolver()
								.delete(FileContract.CONTENT_URI,
										"_data=?",
										new String[] {file.getAbsolutePath()});
						ContentValues values = new ContentValues();
						values.put("_data",
								file.getAbsolutePath());
						values.put("_modifydate",
								System.currentTimeMillis());
						values.put("_type",
								8);
						activity.getContentResolver().insert(
								FileContract.CONTENT_URI, values);
					}

				} else if (file.isDirectory()) {
					// Entering a folder clears category and search state, switches fileType to 6
					// with the new currentPath, and reloads through onResume, the same pattern
					// onComplete uses.
					activity.inCategory = false;
					activity.searchKey = null;
					activity.searchRecursive = false;
					activity.fileType = 6;
					activity.currentPath = file.getAbsolutePath();
					activity.onResume();
				}

			}
		}
			
			break;
		case R.id.zip: {
			// A null view passes the check in onTouch, so any open panel is hidden.
			onTouch(null, null);
			
			final File file = (File) v.getTag();
			// Folders are refused with a toast before any background work starts.
			if(file.isDirectory()){
				FileUtils.showToast(activity,
					activity.getString(R.string.file_floder_not_support));
				return;
			}

			// handler threads
			AdConfig.executor.execute(new Runnable() {

				@Override
				public void run() {
					// progress dialog
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							if (progressDialog != null
									&& !progressDialog.isShowing()) {
								progressDialog.show();
							}

						}

					});

					// zip runs on the worker thread; because the progress show is only posted, it
					// may run after zipping has begun. A null path skips the record and the
					// navigation offer, but the toast, dismiss and reload still run.
					final String zipPath = FileOperations
							.zip(new File[] {file});

					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							if (zipPath != null) {
								ContentValues v = new ContentValues();
								v.put("_data", zipPath);
								v.put("_type",
										5);
								activity.getContentResolver().insert(
										Uri.parse(DocFileContentProvider.CONTENT_URI),
										v);
								// Navigation is offered only when the archive is in a folder other
								// than the one shown and the activity is not already in mode 5,
								// the mode onComplete sets for this dialog. Example: zipping
								// /sdcard/a/b.txt while viewing /sdcard/a gives no offer if the
								// archive is written to /sdcard/a.
								if (zipNavigateDialog != null
										&& !zipNavigateDialog.isShowing()
										&& activity.fileType != 5) {
									File zipFile = new File(zipPath);
									File needDir = zipFile.getParentFile();
									if (!needDir.getAbsolutePath().equals(
											activity.currentPath)) {
										zipNavigateDialog.setFile(needDir);
										zipNavigateDialog.show();
									}
								}
							}
							FileUtils.showToast(activity,
									activity.getString(R.string.finish));
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							activity.onResume();
						}
					});
				}

			});

		}

			break;
		case R.id.more: {
			final View moreContent = (View) v.getTag();
			// Only one space panel is tracked at a time; a previously opened other one is hidden
			// before this one is toggled.
			if (openMoreView != null && openMoreView != moreContent) {
				openMoreView.setVisibility(View.GONE);
			}
			openMoreView = moreContent;
			if (moreContent.getVisibility() == View.GONE) {
				moreContent.setVisibility(View.VISIBLE);
			} else {
				moreContent.setVisibility(View.GONE);
			}
		}
			break;
		case R.id.copy: {
			// copy
			final File file = (File) v.getTag();
			// The dialog opens only when it is not already showing, so a second tap cannot swap
			// its file while it is visible.
			if (copyDialog != null && !copyDialog.isShowing()) {
				copyDialog.setSelectedFile(file);
				copyDialog.show();
			}
		}
			break;
		case R.id.move: {
			// move
			final File file = (File) v.getTag();
			if (moveDialog != null && !moveDialog.isShowing()) {
				moveDialog.setSelectedFile(file);
				moveDialog.show();
			}
		}
			break;
		case R.id.delete: {
			// delete
			final File file = (File) v.getTag();
			if (deleteDialog != null && !deleteDialog.isShowing()) {
				deleteDialog.setFiles(file);
				deleteDialog.show();
			}
		}
			break;
		case R.id.file_more: {
			final View more = (View) v.getTag();
			// The position comes back from the tag's string form. Expanding scrolls that row into
			// view through the activity's linearLayoutManager, and the button's activated state
			// follows the panel.
			int position = Integer.parseInt(v.getTag(R.id.params).toString());
			if (more.getVisibility() == View.GONE) {
				more.setVisibility(View.VISIBLE);
				v.setActivated(true);
				activity.linearLayoutManager.scrollToPosition(position);
			} else {
				more.setVisibility(View.GONE);
				v.setActivated(false);
			}
		}
			break;
		case R.id.share:
			// share
			final File shareFile = (File) v.getTag();
			FileUtils.shareFile(activity, shareFile);
			break;
		case R.id.transfer:
			// transfer
			File transFile = (File) v.getTag();
			Intent intent = new Intent(activity, TransferManagerActivity.class);
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(transFile.getAbsolutePath());
			// The path list is an ArrayList, so it goes into the intent as a Serializable extra
			// under "bundle_params".
			intent.putExtra("bundle_params", paths);
			activity.startActivity(intent);
			break;
		case R.id.unzip:
			onTouch(null, null);
			// unzip
			final File archive = (File) v.getTag();
			// handler threads
			AdConfig.executor.execute(new Runnable() {

				@Override
				public void run() {
					// progress dialog
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							if (progressDialog != null
									&& !progressDialog.isShowing()) {
								progressDialog.show();
							}

						}

					});

					// unzip returns the extracted paths. Each extracted file has its media record
					// removed and then added again from the worker thread, and directories are
					// skipped.
					final List<String> entries = FileOperations
							.unzip(archive);
					if(entries != null){
						for(String entry : entries){
							File f = new File(entry);
							if(f.isFile()){
								FileUtils.removeMediaRecord(activity, f);
								FileUtils.addMediaRecord(activity, f);
							}
						}
					}

					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							// The navigation target is the parent folder of the first extracted
							// entry, offered only if it differs from currentPath. With a null or
							// empty list no dialog appears, but the finish toast and reload still
							// run.
							if (navigateDialog != null
									&& !navigateDialog.isShowing()) {
								if (entries != null && !entries.isEmpty()) {
									File firstFile = new File(entries.get(0));
									File needDir = firstFile.getParentFile();
									if (!needDir.getAbsolutePath().equals(
											activity.currentPath)) {
										navigateDialog.setFile(needDir);
										navigateDialog.show();
									}

								}
							}
							FileUtils.showToast(activity,
									activity.getString(R.string.finish));
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							activity.onResume();
						}
					});
				}

			});
			break;
		case R.id.detail: {
			onTouch(null, null);
			final File detailFile = (File) v.getTag();
			if (detailDialog != null && !detailDialog.isShowing()) {
				detailDialog.showFile(detailFile);
				detailDialog.show();
			}
		}
			break;
		case R.id.rename: {
			onTouch(null, null);
			final File renameFile = (File) v.getTag();
			if (renameDialog != null && !renameDialog.isShowing()) {
				renameDialog.setFile(renameFile);
				renameDialog.show();
			}
		}
			break;
		case R.id.add_private: {
			// An analytics event named "clk_add_private" is logged before the password dialog
			// opens.
			MobclickAgent.onEvent(activity, "clk_add_private");

			final File file = (File) v.getTag();
			if (addPrivateDialog != null && !addPrivateDialog.isShowing()) {
				addPrivateDialog.setFile(file);
				addPrivateDialog.show();
			}

		}
			break;
		case R.id.remove_private: {
			final File file = (File) v.getTag();
			if (removePrivateDialog != null && !removePrivateDialog.isShowing()) {
				removePrivateDialog.setFile(file);
				removePrivateDialog.show();
			}
		}
		break;
		}

	}

	@Override
	public void onDelete(final Dialog dialog, final File... files) {

		// The null check runs on the worker thread, so for null input neither the progress dialog
		// nor the toast appears.
		AdConfig.executor.execute(new Runnable() {

			@Override
			public void run() {
				if (files == null) {
					return;
				}

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (progressDialog != null
								&& !progressDialog.isShowing()) {
							progressDialog.show();
						}
					}

				});

				// Each file is deleted and its media record removed on the worker thread, before
				// the list is touched.
				for (File file : files) {
					FileUtils.deleteFile(file);
					FileUtils.removeMediaRecord(activity, file);
				}

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						// The list changes on the main thread, together with its notify.
						FileAdapter2.this.files.removeAll(Arrays.asList(files));
						FileUtils.showToast(activity, activity.getString(R.string.finish));
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						notifyDataSetChanged();
					}

				});
			}

		});
	}

	/**
	 * The destination keeps the source name inside the chosen folder, e.g. copying /sdcard/a/x.txt
	 * into /sdcard/b gives /sdcard/b/x.txt. The picker that fired decides between copy and move.
	 */
	@Override
	public void onFolderSelected(final Dialog dialog, final String folder,
			final File file) {
		AdConfig.executor.execute(new Runnable() {

			@Override
			public void run() {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (progressDialog != null
								&& !progressDialog.isShowing()) {
							progressDialog.show();
						}

					}

				});

				File des = new File(folder, file.getName());
				boolean copyed = FileOperations.copy(file, des);
				if (copyed) {
					FileUtils.addMediaRecord(activity, des);
				}
				// A move is a copy followed by deletion, and the source is removed only after the
				// copy succeeded, so a failed copy leaves it in place.
				if (copyed && dialog == moveDialog) {
					// clean old file records
					FileUtils.removeMediaRecord(activity, file);
					FileUtils.deleteFile(file);
				}
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						FileUtils.showToast(activity, activity.getString(R.string.finish));
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// The list is reloaded to what the view holds, as after a rename.
						activity.onResume();
					}

				});
			}

		});

	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Collapses the open panel and returns false so the touch is not consumed. A touch on the
		// more button of that panel leaves it to the button's own toggle.
		if (openMoreView != null && openMoreView.getVisibility() == View.VISIBLE
				&& (v == null || v.getTag() != openMoreView)) {
			openMoreView.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onRenamed(Dialog dialog, File old, String newName) {
		if (dialog == renameDialog) {
			File newFile = new File(old.getParentFile(), newName);
			String oldPath = old.getAbsolutePath();
			String newPath = newFile.getAbsolutePath();
			// An existing target name is refused with a toast, and the file and its records stay
			// unchanged; so do they when the rename itself fails.
			if (!newFile.exists()) {
				if (old.renameTo(newFile)) {
					FileUtils.showToast(activity, activity.getString(R.string.finish));
					FileUtils.updateRenamedFile(activity, oldPath, newPath);
					activity.onResume();
				}
			} else {
				FileUtils.showToast(activity, activity.getString(R.string.rename_file_exists));
			}

		}

	}

	@Override
	public void onComplete(Dialog dialog, File path) {
		if (path == null) {
			return;
		}
		activity.searchKey = null;
		activity.searchRecursive = false;
		if (dialog == navigateDialog) {
			activity.inCategory = false;
			activity.currentPath = path.getAbsolutePath();
			activity.fileType = 6;
		} else {
			activity.inCategory = true;
			activity.currentPath = null;
			activity.fileType = 5;
		}
		activity.onResume();
	}

	@Override
	public void onPasswordEntered(Dialog dialog, String pass, File path) {
		if (dialog == addPrivateDialog) {

			if (path == null || !path.exists()) {
				return;
			}
			PasswordStore store = PasswordStore.getInstance();
			File hiddenFile = new File(path.getParentFile(), "."
					+ path.getName());
			if(store.getPassword() != null && !pass.equals(store.getPassword())){
				FileUtils.showToast(activity, R.string.pass_err);
			} else {
				if(path.renameTo(hiddenFile)){
					PasswordStore.savePrivateRecord(hiddenFile, pass, false);
					FileUtils.removeMediaRecord(activity, path);
					FileUtils.showToast(activity, R.string.finish);
					activity.onResume();
				}
			}
		} else if (dialog == removePrivateDialog) {
			// Restoring needs the entered password to equal the stored one; with no stored
			// password, equals(null) is false and the error toast shows. The first character is
			// stripped, so .p.jpg returns to p.jpg, and a media record is inserted for the
			// restored path.
			if (path == null || !path.exists()) {
				return;
			}
			PasswordStore store = PasswordStore.getInstance();
			if (pass.equals(store.getPassword())) {
				File hiddenFile = new File(path.getParentFile(), path.getName().substring(1));
				if (path.renameTo(hiddenFile)) {
					PasswordStore.savePrivateRecord(path, pass, true);
					FileUtils.insertMediaRecord(activity, hiddenFile.getName(),
							hiddenFile.getAbsolutePath());
					FileUtils.showToast(activity, R.string.finish);
					activity.onResume();
				}

			} else {
				FileUtils.showToast(activity, R.string.pass_err);
			}
		}

	}
}
