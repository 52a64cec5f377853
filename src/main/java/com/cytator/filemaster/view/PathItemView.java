/*
 * Builds the text items of the two address bars, with one private constructor for text, look and
 * padding. The public constructors differ only in what a tap does: one resets FilesActivity's
 * browse state and reloads it, the other asks a CheckFolderDialog to list the path.
 */
package com.cytator.filemaster.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cytator.filemaster.R;
import com.cytator.filemaster.activity.FilesActivity;
import com.cytator.filemaster.dialog.CheckFolderDialog;

/**
 * One item of an address bar. A tap opens its folder in the FilesActivity or in the folder
 * chooser that created it; a category item does nothing on tap.
 */
public class PathItemView extends TextView {

    private final String title;

    /**
     * An item of FilesActivity's address bar; context must be the FilesActivity.
     */
    public PathItemView(final Context context, final String path, String title, boolean inCategory) {
        this(context, title);
        if (!inCategory) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same state change as a folder tap in FileAdapter2.
                    FilesActivity activity = (FilesActivity) context;
                    // Clears the category flag, the search key and recursion, and sets fileType to
                    // 6, so no earlier category or search state carries into the reload of path.
                    activity.inCategory = false;
                    activity.searchKey = null;
                    activity.searchRecursive = false;
                    activity.fileType = 6;
                    activity.currentPath = path;
                    // onResume is called directly as the reload step, so it must come after every
                    // field above is set.
                    activity.onResume();
                }
            });
        }
    }

    /**
     * An item of the folder chooser's address bar.
     */
    public PathItemView(Context context, final CheckFolderDialog dialog, final String path, String title) {
        this(context, title);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.loadDirectory(path);
            }
        });
    }

    private PathItemView(Context context, String title) {
        super(context);
        this.title = title;
        setText(title);
        setTextColor(context.getResources().getColor(R.color.text_dark));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        // Converts 8 dp to pixels for the screen density, e.g. 16 px at density 2.0, and applies
        // it to all four sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
    }

    public String getTitle() {
        return title;
    }
}
