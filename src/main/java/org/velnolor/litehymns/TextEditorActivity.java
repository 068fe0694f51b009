/*
 * Edits a text element stored as a file in the app's files directory, with the title on the first
 * line and the body after it. loadFromIntent reads the title and file name from the launching
 * intent, accepts only names that resolve inside the files directory, and fills the fields.
 * resetForNewItem instead picks a fresh file name from TextElementList. saveElement writes the
 * fields back, moving the content to a new file name when the list switch changes or a non-custom
 * file was opened. The floating button saves, bookmarks the element in HymnStore and opens it in
 * BasicViewActivity.
 */
package org.velnolor.litehymns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.HymnStore;
import app.ui.DeleteTextListener;
import app.ui.EmptyClickListener;
import app.ui.TextElementList;
import app.ui.KeyValue;
import app.ui.ListElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextEditorActivity extends AppCompatActivity {
	/**
	 * key is the file name inside the files directory and value the title; a name containing List
	 * marks a list and one containing Custom a custom file.
	 */
	public KeyValue element;
	/* Toggle between either list or index (default is a list) */
	public boolean isList = true;
	public final static int NO_INDEX = 0;
	
	/**
	 * Returns false for an intent without an action, missing extras or a file name outside the
	 * files directory. element is set from the extras before that check, so a caller getting false
	 * must replace it, as onCreate and onNewIntent do through resetForNewItem.
	 */
	public final boolean loadFromIntent(Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return false;
		}

		String title = intent.getStringExtra("title");
		String filename = intent.getStringExtra("filename");
		element = new KeyValue(filename, title);
		
		if (title == null || filename == null || !isInFilesDir(filename)) {
			return false;
		}
		
		isList = filename.contains("List");
		SwitchCompat myIsListSwitch = findViewById(R.id.switch_is_a_list);
		myIsListSwitch.setChecked(isList);

		// The add-new title from resources marks a request for a new element rather than an
		// existing file.
		if (getString(R.string.add_new_item_title).equals(element.value)) {
			resetForNewItem();
		} else {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getString(R.string.edit_item_title));
			}

			File file = new File(getFilesDir(), element.key);
			TextElementList list = TextElementList.load(file, element.key);
			// If the file cannot be loaded, the fields keep their current text.
			if (list != null) {
				EditText myElementTitle = findViewById(R.id.element_title);
				myElementTitle.setText(list.header);
				
				EditText myElementBody = findViewById(R.id.element_body);
				myElementBody.setText(list.toText());
			}
			// Only "Custom" files are edited in place; any other file's content is saved under a
			// new custom name, and the file is deleted once that save has succeeded.
			if ( ! element.key.contains("Custom")) {
				// move a non-custom file to a new custom file name
				element.key = TextElementList.nextFileName(isList, getApplicationContext());
				if (saveElement()) {
					file.delete();
				}
			}
		}
		
		// With the action cleared, loadFromIntent on this same intent returns false at once.
		getIntent().setAction(null);
		getIntent().setData(null);
		return true;
	}

	/**
	 * Canonical paths resolve .. and links before the prefix test. The trailing separator rejects
	 * the directory itself and siblings that share its name as a prefix. For example, sub/../a.txt
	 * passes while ../a.txt fails, and an IOException counts as outside.
	 */
	private boolean isInFilesDir(String name) {
		try {
			File base = getFilesDir().getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			return file.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/** Returns false when the file could not be written; the old file is then kept. */
	public final boolean saveElement() {
		EditText myElementTitle = findViewById(R.id.element_title);
		// The edited title becomes element.value, which the file header and any bookmark use.
		element.value = myElementTitle.getText().toString();
		
		EditText myElementBody = findViewById(R.id.element_body);
		SwitchCompat myIsListSwitch = findViewById(R.id.switch_is_a_list);

		String text = myElementBody.getText().toString().trim();
		isList = myIsListSwitch.isChecked();
		// rename the key with changes; the old file goes once the new one is written
		File oldFile = null;
		// The key's List marker must agree with the switch; when it does not, the content moves to
		// a new name.
		if (isList != element.key.contains("List")) {
			// rename custom file
			oldFile = new File(getFilesDir(), element.key);
			element.key = TextElementList.nextFileName(isList, getApplicationContext());
		}
		
		String header = this.element.value;
		List<String> lines = new ArrayList<>();
		String nextLine = text.trim();
		// The body is kept as one trimmed entry, and an empty body writes only the title line.
		// Example: title Morning with body '  Praise\n' gives the file 'Morning\nPraise\n'.
		if (nextLine.length() > 0) {
			lines.add(nextLine);
		}
		
		String fileKey = element.key;
		Context context = getApplicationContext();

		File file = new File(context.getFilesDir(), fileKey);
		// FileOutputStream truncates an existing file, and getBytes uses the platform default
		// charset.
		try (FileOutputStream output = new FileOutputStream(file)) {
			String title = header + "\n";
			output.write(title.getBytes());
			StringBuilder allLines = new StringBuilder();
			for (String l : lines) {
				allLines.append(l).append('\n');
			}
			String totalString = allLines.toString();
			output.write(totalString.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (oldFile != null) {
			oldFile.delete();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.editor_menu, menu);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A rejected file name must not stay as the key that a later save writes to.
		if (!loadFromIntent(intent) && intent.getAction() != null) {
			resetForNewItem();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		if (item.getItemId() == R.id.menu_save) {
			// The toast reports whether the write succeeded.
			int message = saveElement() ? R.string.file_saved_toast : R.string.file_save_error;
			Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
			toast.show();
			
			return true;
		}
		if (item.getItemId() == R.id.menu_cancel) {
			finish();
			return true;
		}
		else if (item.getItemId() == R.id.menu_delete_text_element) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setMessage(R.string.confirm_delete_text_item)
				.setTitle(R.string.delete_text_item_title);
			alertBuilder.setPositiveButton(R.string.button_ok_delete, new DeleteTextListener(this));
			alertBuilder.setNegativeButton(R.string.cancel, EmptyClickListener.instance);
			alertBuilder.create().show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Points element at a fresh file name and empties the fields. The name is picked with the
	 * current isList before the switch is forced back to list, so a later save renames the file if
	 * the two disagree.
	 */
	public final void resetForNewItem() {
		ActionBar actionBar = getSupportActionBar();
		
		element.value = getString(R.string.add_new_item_title);
		element.key = TextElementList.nextFileName(isList, getApplicationContext());
		
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.new_item_title));
		}
		EditText myElementTitle = findViewById(R.id.element_title);
		myElementTitle.setText("");
		
		EditText myElementBody = findViewById(R.id.element_body);
		myElementBody.setText("");

		isList = true;
		SwitchCompat myIsListSwitch = findViewById(R.id.switch_is_a_list);
		myIsListSwitch.setChecked(isList);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_editor);
		
		// A recreated editor keeps its restored element and text; only a new one reads its intent.
		if (savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState.
			String fileName = savedInstanceState.getString("elementFilename");
			String title = savedInstanceState.getString("elementTitle");
			element = new KeyValue(fileName, title);
			isList = savedInstanceState.getBoolean("isList");
			
			EditText myElementTitle = findViewById(R.id.element_title);
			myElementTitle.setText(savedInstanceState.getString("titleText"));
			
			EditText myElementBody = findViewById(R.id.element_body);
			myElementBody.setText(savedInstanceState.getString("textView"));
		}
		
		Intent intent = getIntent();
		// A fresh start whose intent is rejected becomes a new empty element.
		if (savedInstanceState == null && !loadFromIntent(intent)) {
			resetForNewItem();
		}

		FloatingActionButton fab = findViewById(R.id.fab_add_element_to_list);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The element is written first so the bookmark points at its current content.
				saveElement();

				HymnStore store = HymnStore.initInstance(getApplicationContext());
				String targetId = element.key;
				// The bookmark id is the file name up to its first dot; for example, abc.txt gives
				// abc.
				targetId = targetId.substring(0, targetId.indexOf('.'));
				ListElement bookmark = new ListElement(element.value, targetId, -1);
				store.addBookmark(bookmark);
				if (!store.isCyclic()) {
					store.browsingPlaylist = true;
				}
				
				Intent intent = new Intent(TextEditorActivity.this, BasicViewActivity.class);
				Uri uri = Uri.parse(bookmark.getKey(16));
				intent.setData(uri);
				// BasicViewActivity gets the bookmark key as its data URI, plus the title and type
				// as extras.
				intent.putExtra("titleUsed", bookmark.toString());
				intent.putExtra("index", bookmark.type);
				startActivity(intent);
			}
		});
	}

	/**
	 * Stores the element and the live field text, so unsaved edits survive recreation and onCreate
	 * can skip the intent.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("elementFilename", element.key);
		savedInstanceState.putString("elementTitle", element.value);
		savedInstanceState.putBoolean("isList", isList);
		
		EditText myElementTitle = findViewById(R.id.element_title);
		savedInstanceState.putString("titleText", myElementTitle.getText().toString());
		
		EditText myElementBody = findViewById(R.id.element_body);
		savedInstanceState.putString("textView", myElementBody.getText().toString());
	}
	
}
