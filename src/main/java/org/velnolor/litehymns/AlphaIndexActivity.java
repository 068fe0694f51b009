package org.velnolor.litehymns;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.AlphaIndexCloseListener;
import app.ui.AlphaItemClickListener;
import app.ui.AlphaLetterClickListener;
import app.ui.HymnListFragment;
import app.ui.HymnStore;
import app.ui.ListElement;
import app.ui.SearchClickListener;
import app.ui.SearchEditorListener;

/**
 * AlphaIndexActivity Class
 * Shows the list of hymns with an auto-complete search bar
 */
public class AlphaIndexActivity extends AppCompatActivity
        implements HymnListFragment.OnItemSelectListener {

    public static final int defaultPosition = 0;

    /**
     * Sets up the view components and events
     */
    public void setupViews() {

        //Toolbar found
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //set up the action bar from the toolbar
        ActionBar actionBar = getSupportActionBar();
        // Called with a null context here, while InfoActivity passes the application context.
        HymnStore hymnStore = HymnStore.initInstance(null);
        //get the list of items from the hymnStore
        int listSize = hymnStore.getListSize();
        // Titles in store order. They become the auto-complete suggestions.
        String[] titles = new String[listSize];
        for (int i = 0; i < listSize; i++) {
            titles[i] = hymnStore.getItemAt(i).title;
        }
        if (actionBar != null) {
            //set up the toolbar elements
            toolbar.setNavigationContentDescription(R.string.back_button);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new AlphaIndexCloseListener(this));
            int titleRes = hymnStore.indexIsAllHymns ? R.string.title_activity_alpha_index :R.string.history;
            actionBar.setTitle(titleRes);
            //find floating action button if created
            FloatingActionButton fab = findViewById(R.id.fab_index_search);
            // The search button is shown only for the full hymn index; the history list hides it.
            if(titleRes != R.string.title_activity_alpha_index){
                //hide it when not needed
                fab.setVisibility(View.GONE);
            }else{
                fab.setOnClickListener(new SearchClickListener(this));
            }
        }
        //create array adapter with the items list & set them to the auto complete text field and spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_dropdown_item_1line, titles);
        AutoCompleteTextView actv = findViewById(R.id.autoCompleteBar);
        adapter.setNotifyOnChange(true);

        actv.setAdapter(adapter);
        // Cleared on every call, since setupViews also runs on restart.
        actv.setText("");
        // Suggestions appear after the first typed character.
        actv.setThreshold(1);
        actv.setOnEditorActionListener(new SearchEditorListener(this, hymnStore));
        actv.setOnClickListener(new AlphaLetterClickListener(this, hymnStore));
        actv.setOnItemClickListener(new AlphaItemClickListener(this, hymnStore));
        // Selecting a suggestion opens it the same way as a typed keyword.
        actv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String keyWord = (String) adapterView.getItemAtPosition(position);
                openItem(hymnStore, keyWord);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //sets which layout to use
        setContentView(R.layout.activity_alpha_index);
        //set up the hymn list fragment
        HymnListFragment frag = new HymnListFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        //add fragment to view and commit
        ft.replace(R.id.alpha_index_list, frag);
        ft.commit();

        setupViews();
    }

    /**
     * Opens an element based on keyword
     * @param keyWord the keyword to search for
     */
    public final void openItem(HymnStore hymnStore, String keyWord) {
        // A null or empty keyword does nothing.
        if (keyWord != null && keyWord.length() != 0) {
            //Search for a match in the hymns list
            ListElement item = hymnStore.findByTitle(keyWord);
            //If no match then search for it
            if (item == null) {
                // When no title matches, the keyword is passed to the search screen as a standard
                // search query.
                Intent searchIntent = new Intent(this, SearchableActivity.class);
                searchIntent.setAction(Intent.ACTION_SEARCH);
                searchIntent.putExtra(SearchManager.QUERY, keyWord);
                startActivity(searchIntent);
            } else {
                //Open the item found
                openHymn(item);
            }
        }
    }

    /**
     * Opens an item in the list using a BasicViewActivity
     * @param item a ListElement
     */
    public final void openHymn(ListElement item) {
        Intent intent = new Intent(this, BasicViewActivity.class);
        // Key 2 of the element becomes the data URI. The title and type travel as the "titleUsed"
        // and "index" extras.
        intent.setData(Uri.parse(item.getKey(2)));
        intent.putExtra("titleUsed", item.toString());
        intent.putExtra("index", item.type);
        startActivity(intent);
    }

    /**
     * Opens the selected item
     * @param item a ListElement
     */
    @Override
    public void onItemSelected(ListElement item) {
        openHymn(item);
    }

    /**
     * Rebuilds the views when the activity restarts
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // Rebuilds the suggestions from the store's current contents when the user returns to this
        // screen.
        setupViews();
    }

}
