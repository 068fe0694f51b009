package org.velnolor.litehymns;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.AddItemListener;
import app.ui.CloseListener;
import app.ui.KeyValue;
import app.ui.TextElementListFragment;

/**
 * ElementsListActivity Class
 * Provides the select list interface for editing text elements
 */
public class ElementsListActivity extends AppCompatActivity
        implements TextElementListFragment.OnElementSelectedListener {

    public static final int defaultPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set the activity view to current content
        setContentView(R.layout.activity_elements_list);
        //Show the elements list fragment
        TextElementListFragment frag = new TextElementListFragment();
        // The element list fragment is committed before the toolbar is set up.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        //add fragment to view and commit
        ft.replace(R.id.elements_list, frag);
        ft.commit();

        //set up the proper header
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // The back button and the add button are wired only when an action bar exists.
        if (actionBar != null) {
            toolbar.setNavigationContentDescription(R.string.back_button);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new CloseListener(this));
            actionBar.setTitle(R.string.element_select_title);
            //set click handler to add a new element
            FloatingActionButton fab = findViewById(R.id.fab_add_text_element);
            fab.setOnClickListener(new AddItemListener(this));
        }
    }

    /**
     * Opens the element editor for the selected element
     * @param item some key value pair from the elements list
     */
    public final void openElementEditor(KeyValue item) {
        Intent intent = new Intent(this, TextEditorActivity.class);
        // The action is a localized string rather than a standard action constant.
        intent.setAction(getString(R.string.element_select_title));
        //set element title value for display purposes
        intent.putExtra("title", item.value);
        //set the name of the file being edited
        intent.putExtra("filename", item.key);
        startActivity(intent);
    }

    @Override
    public void onElementSelected(KeyValue item) {
        openElementEditor(item);
    }
}
