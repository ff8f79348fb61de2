/*
 * Dialog for renaming a bookmark folder and picking its parent, and the base class of
 * BookmarkEditDialog. _item holds the folder or link being edited. show() rebuilds the parent
 * spinner from Bookmark's flattened folder list each time the dialog appears. The OK handler
 * copies the title and the selected folder back into _item, passes it to the
 * OnBookmarkCommitListener and dismisses.
 */
package jp.zalleno.android.galapa.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.zalleno.android.galapa.Bookmark;
import jp.zalleno.android.galapa.R;

public class FolderEditDialog extends Dialog {
	protected OnBookmarkCommitListener _listener;
	protected Bookmark.Item _item;

	/**
	 * Sets no layout. A subclass must call setContentView before setName or show, since both look
	 * views up by id.
	 */
	protected FolderEditDialog(Context context) {
		super(context);
	}

	public FolderEditDialog(Context context, Bookmark.Folder folder) {
		super(context);
		setContentView(R.layout.edit_folder);
		setTitle("　　　フォルダ　　　");// FIXME 文字列切り出し
		setName(folder.title);
		_item = folder;

		// Uses the same addBookmark* ids as the add_bookmark layout, so setName and show work for
		// both dialogs.
		Button button = (Button)findViewById(R.id.addBookmarkOKButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText titleText = (EditText)findViewById(R.id.addBookmarkTitleText);
				_item.title = titleText.getText().toString();
				Spinner spinner = (Spinner)findViewById(R.id.addBookmarkFolderSpinner);
				Map<String, Object> item = (Map<String, Object>) spinner.getSelectedItem();
				_item.parentFolder = (Bookmark.Folder)item.get("folder");
				if (_listener != null) {
					_listener.onBookmarkCommit(_item);
				}
				dismiss();
			}
		});
	}

	public void setOnBookmarkCommitListener(OnBookmarkCommitListener listener){
		_listener = listener;
	}

	public void setName(String name){
		EditText titleText = (EditText)findViewById(R.id.addBookmarkTitleText);
		titleText.setText(name);
	}

	@Override
	public void show(){
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		// The first row is the top-level choice: a null folder with one plain space of padding.
		Map<String, Object> children = new HashMap<String, Object>();
		children.put("name", "ブックマーク");
		children.put("folder", null);
		children.put("padding", " ");
		mapList.add(children);
		List<Bookmark.Item> folders = Bookmark.flattenItems(
				Bookmark.getInstance().getFolders());
		// selection stays 0, the top level, unless the edited item's parent is among the listed
		// rows. i is the spinner index the next added folder will get.
		int selection = 0;
		int i = 1;
		for(Bookmark.Item folder : folders){
			// When editing a folder, it and its descendants are left out so it cannot become its
			// own ancestor. For example, editing A with child B and grandchild C: A is skipped by
			// equals, and C is skipped because climbing C→B→A reaches A.
			if (_item instanceof Bookmark.Folder) {
				// 自分自身・自分の子孫への移動は無し
				if (folder.equals(_item)) {
					continue;
				}
				Bookmark.Item t = folder;
				boolean flag = false;
				while (t.parentFolder != null) {
					if (t.parentFolder.equals(_item)) {
						flag = true;
						break;
					}
					t = t.parentFolder;
				}
				if (flag) {
					continue;
				}
			}
			children = new HashMap<String, Object>();
			children.put("name", folder.title);
			children.put("folder", folder);
			if (_item != null && _item.parentFolder != null) {
				if (_item.parentFolder.equals(folder)) {
					selection = i;
				}
			}
			i++;
			Bookmark.Item t = folder;
			// depth is the number of ancestors plus one. A top-level folder gets one full-width
			// space, its child two, so the drop-down indents by nesting.
			int depth = 1;// ブックマークが親なら1
			while (t.parentFolder != null) {
				t = t.parentFolder;
				depth++;
			}
			char[] spaces = new char[depth];
			for(int j = 0; j < depth; j++){
				spaces[j] = '　';//Full-width space
			}
			children.put("padding", new String(spaces));
			mapList.add(children);
		}
		SimpleAdapter adapter = new SimpleAdapter(
				getContext(),
				mapList,
				R.layout.folder_item,
				new String[]{"name","padding"},
				new int[]{R.id.folderNameText, R.id.folderPaddingText});
		adapter.setDropDownViewResource(R.layout.folder_drop_item);
		Spinner spinner = (Spinner)findViewById(R.id.addBookmarkFolderSpinner);
		spinner.setAdapter(adapter);
		spinner.setPrompt("フォルダ");// FIXME 文字列切り出し
		spinner.setSelection(selection);

		// The cancel handler is attached here, on every show, because the layout is only known to
		// be set by now.
		Button button = (Button)findViewById(R.id.addBookmarkCancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Called after the adapter and selection are set, so the dialog opens with the list
		// filled.
		super.show();
	}

	/**
	 * 編集内容を確定した際のCallback interface
	 */
	public interface OnBookmarkCommitListener{
		/**
		 * Receives the edited folder or link, or the new link, after OK is pressed.
		 */
		public void onBookmarkCommit(Bookmark.Item item);
	}
}
