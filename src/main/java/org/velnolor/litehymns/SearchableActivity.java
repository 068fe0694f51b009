/*
 * Runs a hymn search for the query carried by a search intent and shows the results in the list.
 * handleIntent first asks HymnStore for a ready result adapter. Without one, it shows a
 * placeholder row and starts an online search through a NetworkFragment. When no network or loader
 * is available, it falls back to showOfflineResults, which matches the query against the local
 * hymn index. The ViewHost methods report connectivity, cancel the loader and fall back to the
 * offline search with a message. rawQuery and encodedQuery are kept in the saved instance state so
 * a recreated activity repeats the same search.
 */
package org.velnolor.litehymns;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.HymnStore;
import app.ui.SearchResultClickListener;
import app.ui.SearchButtonClickListener;
import app.ui.SearchableCloseListener;
import app.ui.NetworkFragment;
import app.ui.ViewHost;
import app.ui.ListElement;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists search results, from the server when a network is available and
 * otherwise from the local hymn index.
 */
public class SearchableActivity extends ListActivity implements ViewHost {
	/**
	 * Query as typed; it drives the store and local index searches, and initState turns a missing
	 * value into an empty string.
	 */
	public String rawQuery;
	/**
	 * URL-encoded form of rawQuery, used only to build the online search request.
	 */
	public String encodedQuery = null;
	public HymnStore hymnStore = null;
	/**
	 * Loader for the online search; null when none is in use, and reset() cancels and drops it.
	 */
	public NetworkFragment searchLoader = null;
	/**
	 * Cleared after the first offline toast, so later fallbacks in this instance show no toast.
	 */
	public boolean showOfflineToast = true;
	/** Shown while an online search is pending. */
	public SimpleAdapter placeholderAdapter;
	
	/**
	 * Returns true only for an active connection of a known kind. Before Android M, the active
	 * NetworkInfo must be connected and of Wi-Fi or mobile type. From M on, the active network
	 * must have a cellular, Wi-Fi, Ethernet or VPN transport. A missing connectivity service or no
	 * active network gives false.
	 */
	@Override
	public boolean isReady() {
		ConnectivityManager conMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
		
		/* Checks for a usable network connection */
		if (conMgr != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
				if (netInfo != null) {
					return (netInfo.isConnected() && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE));
				}
			} else {
				Network currentNetwork = conMgr.getActiveNetwork();
				if (currentNetwork != null) {
					NetworkCapabilities caps = conMgr.getNetworkCapabilities(currentNetwork);  
					return (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||  
		                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||  
		                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||  
		                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)));
				}
			}
		}
		return false;
	}
	
	/**
	 * Cancels any running download before dropping the loader, so handleIntent looks for a loader
	 * again on the next search.
	 */
	@Override
	public void reset() {
		if (searchLoader != null) {
			searchLoader.cancelDownload();
			searchLoader = null;
		}
	}
	
	@Override
	public void setDimensions(int width, int height) {}
	
	/**
	 * If the store has no result adapter for the query, the offline index search runs and the
	 * message is appended to its one-time toast. Otherwise the store's results are shown and the
	 * message is dropped.
	 */
	@Override
	public void showMessage(String message) {
		if (searchLocally()) {
			showOfflineResults(message);
		}
	}
	
	/**
	 * Builds the placeholder adapter, restores both query strings from the bundle (empty when
	 * absent) and gets the store from the same bundle. It must run before handleIntent, which uses
	 * hymnStore and placeholderAdapter.
	 */
	public final void initState(Bundle bundle) {
		// initialize the searching placeholder
		final String[] from = new String[] {"title", "result"};
		final int[] to = new int[] {R.id.text1, R.id.text2};
		ArrayList placeHolder = new ArrayList();
		
		SimpleArrayMap<String, String> searchPlaceholder = new ArrayMap<String, String>(4);
		searchPlaceholder.put("title", this.getString(R.string.searching_placeholder));
		searchPlaceholder.put("result", "");
		searchPlaceholder.put("url", "");
		searchPlaceholder.put("index", "");
		placeHolder.add(searchPlaceholder);
		
		placeholderAdapter = new SimpleAdapter(this, placeHolder, R.layout.content_search, from, to);
		
		// restore the query saved with the instance state
		if (bundle != null) {
			encodedQuery = bundle.getString("query");
			rawQuery = bundle.getString("raw_query");
		}
		if (encodedQuery == null) {
			encodedQuery = "";
		}
		if (rawQuery == null) {
			rawQuery = "";
		}
		
		hymnStore = HymnStore.getInstance(bundle, getApplicationContext());
		
		// open a result when it is tapped
		SearchResultClickListener listener = new SearchResultClickListener(this);
		getListView().setOnItemClickListener(listener);
		
	}
	
	/**
	 * Shows results from the local index, telling the user once why
	 * the search is offline.
	 */
	public final void showOfflineResults(String message) {
		Context context = getApplicationContext();
		// Any online search in flight is cancelled before the list is filled locally.
		reset();
		if (showOfflineToast) {
			showOfflineToast = false;
			Toast.makeText(context, context.getString(R.string.offline_search_instead) + " " + message, Toast.LENGTH_LONG).show();
		}
		
		final String[] from = new String[] {"title", "result"};
		final int[] to = new int[] {R.id.text1, R.id.text2};
		ArrayList searchResults = new ArrayList();
		
		// Any hymn-number result the store adds comes first, ahead of the title matches.
		hymnStore.addHymnNumberResult(searchResults, rawQuery);
		
		// The query is uppercased and split on single spaces, and an entry matches when its
		// sortTitle contains every word. Example: holy lord gives HOLY and LORD, so a sortTitle
		// must contain both. An empty query splits to one empty word, which every title contains,
		// so every indexed entry is listed.
		String terms = rawQuery.toUpperCase();
		String[] words = terms.split(" ");
		if (hymnStore.hasIndex()) {
			for (ListElement nextElement : hymnStore.hymnIndex) {
				boolean matchesAll = true;
				for (String nextWord : words) {
					if (!nextElement.sortTitle.contains(nextWord)) {
						matchesAll = false;
						break;
					}
				}
				if (matchesAll) {
					SimpleArrayMap<String, String> element = new ArrayMap<String, String>(4);
					element.put("title", nextElement.title);
					element.put("result", "");
					element.put("url", nextElement.resourceKey);
					element.put("index", String.valueOf(nextElement.type));
					searchResults.add(element);
				}
			}
		}
		
		SimpleAdapter entries = new SimpleAdapter(context, searchResults, R.layout.content_search, from, to);
		setListAdapter(entries);
		FloatingActionButton fab = findViewById(R.id.fab_searchs_search);
		fab.show();
	}
	
	/**
	 * Takes a new query from an ACTION_SEARCH intent; any other intent keeps the current rawQuery
	 * and reruns the search for it.
	 */
	public final void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		/* Take the query from a search intent */
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			rawQuery = intent.getStringExtra(SearchManager.QUERY);
			try {
				// If UTF-8 encoding throws, the raw text is used unencoded.
				encodedQuery = URLEncoder.encode(rawQuery, "utf-8");
			} catch (UnsupportedEncodingException e) {
				encodedQuery = rawQuery;
			}
		}
		
		if (rawQuery != null && encodedQuery != null)
		{
			// With the action cleared, a later handleIntent(getIntent()), as in onRestart, skips
			// the ACTION_SEARCH branch and reuses the stored query.
			getIntent().setAction(null);
			getIntent().setData(null);
			SimpleAdapter entries = hymnStore.buildSearchAdapter(this, rawQuery);
			if (entries != null) {
				setListAdapter(entries);
				FloatingActionButton fab = findViewById(R.id.fab_searchs_search);
				fab.show();
			} else {
				// The placeholder row stays until the online search or the offline fallback
				// replaces it.
				setListAdapter(placeholderAdapter);
				
				// URLEncoder turns spaces into plus signs, so the query holy lord gives
				// search_rawnew.py?target=holy+lord.
				String resourceKey = "search_rawnew.py?target=" + encodedQuery;
				boolean pending = false;
				if (isReady()) {
					// Without a loader of its own, the activity borrows
					// BasicViewActivity.pausedLoader, but not while NetworkFragment.downloading is
					// set.
					if (searchLoader == null) {
						searchLoader = BasicViewActivity.pausedLoader;
						if (NetworkFragment.downloading) {
							searchLoader = null;
						}
					}
					if (searchLoader != null) {
						// With a download already running, no new one starts, yet the search still
						// counts as pending, so the offline fallback is skipped. Otherwise the
						// static callback is pointed at this activity before the download starts.
						if (!NetworkFragment.downloading) {
							searchLoader.url = resourceKey;
							NetworkFragment.callback = this;
							searchLoader.startDownload(true);
						}
						pending = true;
					}
				}
				// No network or no usable loader: the offline index search runs with a
				// network-error message.
				if (!pending) {
					showOfflineResults(getApplicationContext().getString(R.string.search_network_error));
				}
			}
		}
		// Shows the store's result adapter whenever it has one, even after the placeholder or
		// offline results were set above; the return value is ignored.
		searchLocally();
	}
	
	/**
	 * A new search reaching the running activity becomes its current intent, so onRestart reruns
	 * that query.
	 */
	@Override public void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Rebuilds the placeholder and store without a bundle, leaving the query fields as they are.
	 * It then reruns the stored query, since the intent's action was cleared.
	 */
	@Override public void onRestart() {
		super.onRestart();
		initState(null);
		handleIntent(getIntent());
	}
	
	/**
	 * Saves the store's state and both query strings under the keys initState reads back.
	 */
	@Override public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (hymnStore != null) {
			hymnStore.saveState(bundle);
		}
		bundle.putString("query", encodedQuery);
		bundle.putString("raw_query", rawQuery);
	}
	
	/**
	 * Shows the local result list when the store has one.
	 * 
	 * @return false if local results were shown, true otherwise
	 */
	public boolean searchLocally() {
		SimpleAdapter entries = hymnStore.buildSearchAdapter(this, rawQuery);
		if (entries != null) {
			setListAdapter(entries);
			FloatingActionButton fab = findViewById(R.id.fab_searchs_search);
			fab.show();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * The toolbar and search button are optional in the layout and skipped when missing.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_searchable);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.title_search_results);
			toolbar.setNavigationContentDescription(R.string.back_button);
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
			toolbar.setNavigationOnClickListener(new SearchableCloseListener(this));
		}
		
		FloatingActionButton fab = findViewById(R.id.fab_searchs_search);
		if (fab != null) {
			fab.setOnClickListener(new SearchButtonClickListener(this, fab));
		}
		
		initState(bundle);
		handleIntent(getIntent());
  }
  
  /**
   * Opens a mail composer with the address and subject from resources, but only when some
   * installed activity handles this ACTION_SEND type. startActivity would otherwise throw
   * ActivityNotFoundException; with no handler, the tap does nothing.
   */
  public void onEmailClick(View v) {
		  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		  emailIntent.setType(getString(R.string.email_type));
		  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_address)});
		  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.request_subject));

		  final PackageManager pm = getPackageManager();
		  final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
		  boolean isEmailAppInstalled = false;
		  if( matches.size() > 0) {
			  isEmailAppInstalled = true;
		  }

		  if (isEmailAppInstalled) {
			  startActivity(emailIntent);
		  }
  }
	
}
