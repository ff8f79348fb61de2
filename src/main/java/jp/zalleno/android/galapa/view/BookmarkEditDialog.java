/*
 * Dialog for adding or editing a link bookmark. It reuses FolderEditDialog's folder spinner, which
 * show() fills, and its commit listener. OK writes the title, URL and chosen parent folder into
 * the link being edited, or into a new Bookmark.Link, passes it to the listener and dismisses.
 */
package jp.zalleno.android.galapa.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import jp.zalleno.android.galapa.Bookmark;
import jp.zalleno.android.galapa.R;

public class BookmarkEditDialog extends FolderEditDialog {
	public BookmarkEditDialog(Context context) {
		super(context);
		setContentView(R.layout.add_bookmark);
		setTitle("　　　ブックマーク　　　");// FIXME 文字列切り出し
		Button button = (Button)findViewById(R.id.addBookmarkOKButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bookmark.Link item = (Bookmark.Link)_item;
				// With the one-argument constructor _item stays null, so each OK builds a fresh
				// link.
				if (item == null) {
					item = new Bookmark.Link();
				}
				EditText titleText = (EditText)findViewById(R.id.addBookmarkTitleText);
				item.title = titleText.getText().toString();
				EditText urlText = (EditText)findViewById(R.id.addBookmarkURLText);
				item.url = urlText.getText().toString();
				Spinner spinner = (Spinner)findViewById(R.id.addBookmarkFolderSpinner);
				Map<String, Object> folderItem = (Map<String, Object>) spinner.getSelectedItem();
				// The spinner's first row carries a null folder, meaning the link sits at the top
				// level.
				item.parentFolder = (Bookmark.Folder)folderItem.get("folder");
				if (_listener != null) {
					_listener.onBookmarkCommit(item);
				}
				dismiss();
			}
		});
	}

	public BookmarkEditDialog(Context context, Bookmark.Link link) {
		// Runs first so the layout exists before setName and setURL look up their EditTexts.
		this(context);
		setName(link.title);
		setURL(link.url);
		_item = link;
	}

	public void setURL(String url) {
		EditText urlText = (EditText)findViewById(R.id.addBookmarkURLText);
		urlText.setText(url);
	}
}
