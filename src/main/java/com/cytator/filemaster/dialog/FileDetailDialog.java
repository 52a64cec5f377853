/*
 * Shows the name, type, modification date, size and absolute location of one file. The layout is
 * built once in the constructor, and each showFile call refills its five text views for the file
 * given.
 */
package com.cytator.filemaster.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cytator.filemaster.R;
import com.cytator.filemaster.util.FileUtils;

import java.io.File;

public class FileDetailDialog extends BaseDialog
{

	public FileDetailDialog(Context context)
	{
		super(context);
		contentView = LayoutInflater.from(context)
				.inflate(R.layout.dialog_file_detail, null);
		setDialogWidthWithMargin(context);
		setContentView(contentView,layoutParams);
	}
	
	public void showFile(File file){
		// A null file leaves the details from the previous call in place.
		if(file==null){
			return;
		}
		TextView nameView = contentView.findViewById(R.id.file_name);
		// Each format string takes one value. The type, date and size text come from FileUtils,
		// while the location is shown without a format string.
		nameView.setText(String.format(context.getString(R.string.file_detail_name_format),file.getName()));
		TextView typeView = contentView.findViewById(R.id.file_type);
		typeView.setText(String.format(context.getString(R.string.file_detail_type_format),FileUtils.getFileType(context, file)));
		TextView modifyView = contentView.findViewById(R.id.modify_date);
		modifyView.setText(String.format(context.getString(R.string.file_detail_modify_date_format), FileUtils.getModifyDate(file)));
		TextView sizeView = contentView.findViewById(R.id.file_size);
		sizeView.setText(String.format(context.getString(R.string.file_detail_size_format),FileUtils.getFileSize(file)));
		TextView locationView= contentView.findViewById(R.id.file_location);
		locationView.setText(file.getAbsolutePath());
	}

}
