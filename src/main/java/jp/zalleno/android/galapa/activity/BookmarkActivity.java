/*
 * Shows the bookmarks of one folder as a list that can be reordered by dragging. When no "folder"
 * extra is given, the list is the root and gets an extra History row at position 0, so isHistory
 * and bookmarkIndex convert list positions into indexes of _items. Picking a link returns its URL
 * as the result and finishes. Picking a folder opens a nested instance for a result, and
 * onActivityResult passes any result that carries data up the stack, so a URL chosen deep in the
 * tree reaches the first caller. Every change goes through the Bookmark singleton and is followed
 * by reloadData, which fetches _items again and refreshes the adapter.
 */
package jp.zalleno.android.galapa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.zalleno.android.galapa.Bookmark;
import jp.zalleno.android.galapa.R;
import jp.zalleno.android.galapa.view.BookmarkEditDialog;
import jp.zalleno.android.galapa.view.FolderEditDialog;
import jp.zalleno.android.galapa.view.TouchListView;

public class BookmarkActivity extends Activity {

	/**
	 * The order must match TYPE_OPEN, TYPE_EDIT and TYPE_DEL, because the dialog's `which` index
	 * picks the action.
	 */
	private static final String[] LONG_CLICK_VALS = {"開く", "編集", "削除"};
	
	private static final int TYPE_OPEN = 0;
	private static final int TYPE_EDIT = 1;
	private static final int TYPE_DEL  = 2;
	
	/**
	 * Null means the root folder, which is the only case with the History row.
	 */
	private Bookmark.Folder _folder;
	/**
	 * The adapter reads this array directly; reloadData replaces it after each change so the list
	 * and the stored bookmarks stay in step.
	 */
	private Bookmark.Item[] _items;
	/**
	 * While true, every bookmark row shows its drag grabber; the options menu sets it and the done
	 * button clears it.
	 */
	private boolean _sortMode;
	
	private class BookmarkAdapter extends BaseAdapter {

		private LayoutInflater _inflater;
		
		public BookmarkAdapter() {
			_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// At the root there is one extra row for History, e.g. 3 bookmarks give 4 rows.
			return _folder == null ? _items.length + 1 : _items.length;
		}

		@Override
		public Object getItem(int pos) {
			return pos >= _items.length ? null : _items[pos];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old state, so every branch below sets the text, the icon
			// and the grabber visibility again.
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.bookmark_item, parent, false);
			} 
			
			TextView name       = (TextView)convertView.findViewById(R.id.bookmarkItemText);
			ImageView icon      = (ImageView)convertView.findViewById(R.id.bookmarkItemIcon);
			ImageView grabber   = (ImageView)convertView.findViewById(R.id.grabber);
			
			if (isHistory(position)) {
				name.setText(R.string.history);
				icon.setImageResource(R.drawable.history);
				grabber.setVisibility(View.GONE);
			} else {
				final Bookmark.Item item = _items[bookmarkIndex(position)];
				name.setText(item.title);
				
				if (item instanceof Bookmark.Link) {
					// Without a usable favicon for the link URL the generic bookmark icon is used.
					Bitmap bitmap = Bookmark.loadFavicon(BookmarkActivity.this, ((Bookmark.Link)item).url);
					if (bitmap != null) {
						icon.setImageDrawable(new BitmapDrawable(bitmap));
					} else {
						icon.setImageResource(R.drawable.bookmark);
					}
				} else {
					icon.setImageResource(R.drawable.folder);
				}
				grabber.setVisibility(_sortMode ? View.VISIBLE : View.GONE);
			}
			
			return convertView;
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bookmark);
        
        // Null when the activity was started without the extra, which makes this the root list.
        _folder = (Bookmark.Folder)getIntent().getSerializableExtra("folder");
        _items  = Bookmark.getInstance().list(_folder);
        
        if (_folder != null) {
        	TextView text = (TextView)findViewById(R.id.bookmarkTitle);
        	text.setText(_folder.title);
        }
        
        TouchListView listView = (TouchListView)findViewById(R.id.bookmarkListView);
        listView.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_dark));
        listView.setDropListener(new TouchListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// The drop positions are list positions; at the root 1 is subtracted so that they
				// skip the History row.
				if (_folder == null) {
					from--;
					to--;
				}
				if (from != to) {
					// ignore positions outside the current list
					int count = _items.length;
					if (from < count && to < count) {
						// When moving down, the index passed is one past the drop position (from 1
						// to 3 gives move(_items[1], 4)); when moving up, `to` is passed
						// unchanged.
						int index = from < to ? to + 1 : to;
						Bookmark.getInstance().move(_items[from], index);
						reloadData();
					}
				}
			}

        });
        listView.setAdapter(new BookmarkAdapter());
        // Must come after setAdapter, because reloadData casts the list's adapter.
        reloadData();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isHistory(position)) {
					Intent intent = new Intent(BookmarkActivity.this, HistoryActivity.class);
					startActivityForResult(intent, 0);
				} else {
					clickItem(bookmarkIndex(position));
				}
			}
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        		if (!isHistory(position)) {
	        		final int pos = bookmarkIndex(position);
	        		if (pos < _items.length) {
	        			// vibration time in milliseconds
	        			Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	        			vib.vibrate(100);
	
	        			AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
	        			
	        			builder.setTitle(_items[pos].title);
	        			builder.setItems(LONG_CLICK_VALS, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					switch (which) {
	        					case TYPE_OPEN: clickItem(pos); break;
	        					case TYPE_EDIT: openEditDialog(_items[pos]); break;
	        					case TYPE_DEL:
	        						Bookmark.getInstance().remove(_items[pos]);
	        						reloadData();
	        						break;
	        					}
	        				}
	        			});
	        			AlertDialog dialog = builder.create();
	        			dialog.show();
	        			// Returning true consumes the long press, so no ordinary click follows;
	        			// the History row returns false.
	        			return true;
	        		}
        		}
        		return false;
        	}
        });
        
        final Button doneButton = (Button)findViewById(R.id.bookmarkDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				// Leaving sort mode hides the grabbers on the next redraw and hides the done
				// button again.
				_sortMode = false;
				reloadData();
				doneButton.setVisibility(View.GONE);
			}
        });
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// A child that returns no data may still have changed bookmarks, so the list is reloaded.
    	// A child that returns data, such as a chosen URL, has its result forwarded, and this
    	// activity closes too.
    	if (intent == null) {
    		reloadData();
    	} else {
    		setResult(resultCode, intent);
    		finish();
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the menu item id, which onOptionsItemSelected compares
		// against.
		menu.add(0, R.string.new_folder, 1, R.string.new_folder);
		menu.add(0, R.string.sort, 2, R.string.sort);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.string.new_folder) {
			final Dialog dialog = new Dialog(BookmarkActivity.this);
			dialog.setContentView(R.layout.add_folder);
			dialog.setTitle("　　　新規フォルダ　　　");
			
			Button cancelButton = (Button)dialog.findViewById(R.id.addFolderCancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();						
				}
			});

			Button okButton = (Button)dialog.findViewById(R.id.addFolderOKButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bookmark.Folder folder = new Bookmark.Folder();
					EditText text = (EditText)dialog.findViewById(R.id.addFolderText);
					folder.title = text.getText().toString();
					// The new folder goes inside the folder being shown; at the root this is null.
					folder.parentFolder = _folder;
					Bookmark.getInstance().add(folder);
					reloadData();
					dialog.dismiss();
				}
			});
			dialog.show();
		} else if (item.getItemId() == R.string.sort) {
			_sortMode = true;
			reloadData();
			findViewById(R.id.bookmarkDoneButton).setVisibility(View.VISIBLE);
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void openEditDialog(final Bookmark.Item item) {
		// Captured before the dialog opens, so edit receives the parent the item had before any
		// change made in the dialog.
		final Bookmark.Folder orgParentFolder = item.parentFolder;
		FolderEditDialog dialog;
		if (item instanceof Bookmark.Link) {
			dialog = new BookmarkEditDialog(BookmarkActivity.this, (Bookmark.Link)item);
		} else {
			dialog = new FolderEditDialog(BookmarkActivity.this, (Bookmark.Folder)item);
		}
		
		dialog.setOnBookmarkCommitListener(new FolderEditDialog.OnBookmarkCommitListener() {
			@Override
			public void onBookmarkCommit(Bookmark.Item link) {
				Bookmark.getInstance().edit(link, orgParentFolder);
				reloadData();
			}
		});
		dialog.show();
	}	

	private void clickItem(int position) {
		if (position < _items.length) {
			Intent intent = new Intent();
			Bookmark.Item item = _items[position];
			if (item instanceof Bookmark.Link) {
				intent.putExtra("url", ((Bookmark.Link)item).url);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				intent.setClass(BookmarkActivity.this, BookmarkActivity.class);
				// The folder travels as a Serializable extra and is read back by
				// getSerializableExtra in the new instance's onCreate.
				intent.putExtra("folder", item);
				startActivityForResult(intent, 0);
			}
		}
	}
	
	private void reloadData() {
		_items = Bookmark.getInstance().list(_folder);
		final ListView listView = (ListView)findViewById(R.id.bookmarkListView);
		BookmarkAdapter adapter = (BookmarkAdapter)listView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	private boolean isHistory(int index) {
		return _folder == null && index == 0;
	}
	
	/**
	 * At the root, list position 1 maps to _items[0]; inside a folder, positions and indexes are
	 * the same.
	 */
	private int bookmarkIndex(int index) {
		if (_folder == null) {
			index--;
		}
		return index;
	}
}
