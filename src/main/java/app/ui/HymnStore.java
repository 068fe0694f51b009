package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.widget.SimpleAdapter;

import androidx.collection.ArrayMap;

import app.image.ImgSize;
import app.util.NameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velnolor.litehymns.R;

/**
 * Holds the essential 'state' of the app
 * and also has many methods related to the state.
 */
public class HymnStore {
	/**
	 * Padding in seconds for portrait; getPaddingMillis converts it to milliseconds, and a 0 or
	 * missing value in the saved file keeps this default.
	 */
	public int secondsPaddingPortrait = 7;
	public int secondsPaddingLandscape = 10;
	/**
	 * When true, getListSize and getItemAt read from hymnIndex; when false they read from the
	 * history list.
	 */
	public boolean indexIsAllHymns;
	/**
	 * Stepped by countDownRatePrompt and saved as its own line in bookmarkHymns.
	 */
	public int ratePromptCountdown = 0;
	/**
	 * Playlist. Positions returned by indexOfBookmark are 1-based, while selectBookmark takes
	 * 0-based positions. Several getters create an empty list here when it is null.
	 */
	public ArrayList<ListElement> bookmarks;
	/**
	 * Recent items, most recent first. The first item is the current hymn, and addToHistory caps
	 * the list at 30.
	 */
	public HymnList history;
	/**
	 * Entries read from the versions file by loadVersions, one per "flags" line.
	 */
	public ArrayList<ElementEntry> versions;
	/**
	 * Organisation titles; saveToFile writes them joined by ';' on one line, and
	 * parseImportedStream checks imported org paths against them.
	 */
	public ArrayList<SortableItem> orgList;
	public ArrayList<ScheduledItem> copyrightedItems;
	/**
	 * Index entries from menu.txt. Each entry's type is its own position in this list, and
	 * startIndex/endIndex are the positions of its neighbours, which getNeighbor and findByNumber
	 * follow.
	 */
	public ArrayList<ListElement> hymnIndex;
	public boolean scrollWithAudio = false;
	public boolean browsingPlaylist = true;

	/**
	 * Read from the last line of menu.txt.
	 */
	public int menuVersion = 0;
	/**
	 * Number of entries read from menu.txt; entries later appended by loadVersions are not
	 * counted.
	 */
	public int hymnCount = 0;
	/**
	 * Version name read back from bookmarkHymns; falls back to "1.0" when that line is missing.
	 */
	public String version = "1.0";
	public String defaultOrgDisplayName = "";
	/**
	 * Org path taken from an imported playlist; the import clears it when the org is not
	 * recognised.
	 */
	public String currentListOrg = "";
	/**
	 * Numeric session string; restoreState generates a random one ending in 0 when the file has
	 * none.
	 */
	public String sessionId = "";
	/**
	 * Size codes; saveState stores their ImgSize.indexOf positions and restoreState maps those
	 * positions back through ImgSize.values().
	 */
	public int portraitSize, landscapeSize;
	/**
	 * Lower bound used by clampScale; the upper bound is getMaxScale, three times scaleToFill.
	 */
	public float min = 1f;
	public float scale, scaleToFill;
	/**
	 * Vertical scroll position; addToHistory resets it to 0 on every selection.
	 */
	public float yPercent;
	public boolean doPlayThrough = false;
	/**
	 * When true, addToHistory resets scale to scaleToFill on each new selection.
	 */
	public boolean alwaysResetScale = true;
	/**
	 * Stored inverted in the flag digit of bookmarkHymns: value 2 means precaching is off.
	 */
	public boolean doPrecaching = true;
	public int numberRepeats = 1;
	/**
	 * True while bookmarkHymns matches the in-memory state; saveToFile returns early when it is
	 * set.
	 */
	public boolean isSavedToFile;
	/**
	 * Shared instance created by getInstance or initInstance. clearBookmarks and
	 * parseImportedStream write some fields through it rather than through this.
	 */
	public static HymnStore instance = null;

	/**
	 * Image name suffixes indexed by the size passed to getImageFileName; getFileName's default
	 * case uses index 1.
	 */
	public static final String[] suffixes = {"nrw","reg","wde","swd"};

	/**
	 * With a null Bundle, restoreState falls back to the saved bookmarkHymns file.
	 */
	public HymnStore(Bundle savedState, Context context) {
		restoreState(savedState, context);
	}

	public static boolean isInstanceNull() {
		return instance == null;
	}

	/**
	 * An existing instance is re-restored from the Bundle instead of being rebuilt; restoreState
	 * only reloads defaults and the file when history is empty afterwards.
	 */
	public static HymnStore getInstance(Bundle savedState, Context context) {
		if (isInstanceNull()) instance = new HymnStore(savedState, context);
		else instance.restoreState(savedState, context);
		return instance;
	}

	/**
	 * Unlike getInstance, an existing instance is returned unchanged, without restoring anything.
	 */
	public static HymnStore initInstance(Context context) {
		if (isInstanceNull()) instance = new HymnStore(null, context);
		return instance;
	}
	
	/**
	 * Null or over 10 characters gives false; otherwise every character must pass
	 * Character.isDigit, which also accepts non-ASCII digits.
	 */
	public static boolean isDigits(String str) {
		if (str == null || str.length() > 10) return false;
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) return false;
		}
		return true;
	}

	public String getCurrentName() {
		return getCurrentHymn().getAltKey();
	}

	/** The list position while browsing the list, else the hymn number; -1 when there is none. */
	public int getCurrentNumber() {
		// While cycling through the playlist with the current item bookmarked, this returns its
		// 1-based playlist position; for example, the third bookmark gives 3.
		if (isCyclic() && isCurrentBookmarked()) return getCurrentIndex();
		final ListElement current = getCurrentHymn();
		// The current hymn's type is its index position; if no index is loaded or the position is
		// out of range, the result is -1.
		if (hymnIndex == null || current.type < 0 || current.type >= hymnIndex.size()) return -1;
		return hymnIndex.get(current.type).order;
	}

	/** A text element has only its text to show, no page image. */
	public boolean isLyricsOnly() {
		return isCurrentElement();
	}

	public boolean isIndexed(String baseName) {
		// Compares baseName with key 2 of the index entry at the current hymn's position, not with
		// the current hymn's own key.
		final ListElement current = getCurrentHymn();
		return hymnIndex != null && current.type >= 0 && current.type < hymnIndex.size()
				&& hymnIndex.get(current.type).getKey(2).equals(baseName);
	}

	public String getCurrentTitle() {
		return getCurrentHymn().getKey(2);
	}

	/**
	 * For example, size 0 and key "abc" give "abcnrw.png".
	 */
	public String getImageFileName(int size) {
		return getCurrentHymn().getKey(2) + suffixes[size] + ".png";
	}

	public String getFileName(ListElement element, int type) {
		// Type codes map as 4 to mp3, 16 to txt, 32 to pptx and 8 to pdf; any other code gives the
		// current hymn's image name with suffix index 1, whatever element was passed.
		if (type == 4) return element.getKey(type) + ".mp3";
		else if (type == 16) return element.getKey(type) + ".txt";
		else if (type == 32) return getPptxName(element);
		else if (type == 8) return getPdfName(element);
		else return getImageFileName(1);
	}

	public int getListSize() {
		// Returns 0 while no index is loaded, even when history has items.
		if (hymnIndex == null) return 0;
    	else if (indexIsAllHymns) return hymnIndex.size();
    	else return history.size();
	}

	public int getBookmarkCount() {
		// Creates the list when it is null, so callers can iterate over bookmarks after calling
		// this.
		if (bookmarks == null) {
			bookmarks = new ArrayList<>();
			return 0;
		}
		return bookmarks.size();
	}

	public String getFileNameForType(int type) {
		return getFileName(getCurrentHymn(), type);
	}

	public String getPdfName(ListElement element) {
		return element.getKey(8) + ".pdf";
	}

	public String getPptxName(ListElement element) {
		return element.getKey(32) + ".pptx";
	}

	public String buildXmlPath(Context context, String baseName, int hymnNumber) {
		StringBuilder path = new StringBuilder();
		path.append(context.getString(R.string.home_page));
		if (isRegularSong(baseName)) {
			path.append(context.getString(R.string.language_folder));
			// For example, 150 adds the christmas segment and 200 does not.
			if (hymnNumber >= 100 && hymnNumber < 200)
				path.append(context.getString(R.string.christmas));
			path.append(baseName);
			if (!(baseName.endsWith(context.getString(R.string.html))
					|| baseName.endsWith(context.getString(R.string.py)))) {
				path.append(context.getString(R.string.html));
			}
		} else {
			path.append(context.getString(R.string.copyright_page));
			path.append(baseName);
		}
		return path.toString();
	}

	public String[] buildShareContent(Context context) {
		// Result [0] is a numbered plain-text list and result [1] is the XML playlist; with no
		// bookmarks, both hold the no-list message.
		StringBuilder shareText = new StringBuilder();
		StringBuilder attachmentText = new StringBuilder();
		if (getBookmarkCount() < 1) {
			shareText.append(context.getString(R.string.no_list_to_share));
			return new String[]{shareText.toString(), shareText.toString()};
		}
		attachmentText.append(context.getString(R.string.xmlHeading));
		shareText.append(context.getString(R.string.attachment_explanation)).append('\n');
		int lineNumber = 1;
		for (ListElement bookmark : bookmarks) {
			File lyricFile;
			String lyricFname;
			// Element bookmarks are read from their text file in the files dir. A list element
			// puts each line into the numbered text, and a text element puts its header once; both
			// kinds write every line as a <line> tag. When the file cannot be loaded, the bookmark
			// is left out and the numbering does not advance.
			if (bookmark.isElement) {
				String baseName = bookmark.getKey(16);
				lyricFname = NameUtils.withExtension(baseName, ".txt");
				lyricFile = new File(context.getFilesDir(), lyricFname);
				TextElementList listItem = TextElementList.load(lyricFile, lyricFname);
				if (listItem != null) {
	    			attachmentText.append("\n\t<entry>\n\t\t<name>");
	    			attachmentText.append(listItem.header).append("</name>");
	    			if (listItem.isElementList) {
	    				attachmentText.append("\n\t\t<type>list</type>");
		    			attachmentText.append("\n\t\t<basename>");
				        attachmentText.append(baseName).append(".html</basename>\n");
		        		for (String val : listItem.lines) {
		        			shareText.append(lineNumber++).append(". ").append(val).append("\n");
		        		}
		        	} else {
	    				attachmentText.append("\n\t\t<type>text</type>");
		    			attachmentText.append("\n\t\t<basename>");
			        	attachmentText.append(baseName).append(".html</basename>\n");
			        	shareText.append(lineNumber++).append(". ").append(listItem.header).append("\n");
		        	}
		        	for (String val : listItem.lines) {
		        		attachmentText.append("\t\t<line>").append(val).append("</line>\n");
		    		}
		        	attachmentText.append("\t</entry>\n");
				}
			} else {
				// Song bookmarks use toString as their name. Their basename is resourceKey plus
				// the py resource for cross-references, else the html resource, and their path
				// comes from buildXmlPath with the bookmark's order as the hymn number.
				shareText.append(lineNumber++).append(". ").append(bookmark).append("\n");
				attachmentText.append("\n\t<entry>\n\t\t<name>");
				attachmentText.append(bookmark).append("</name>\n\t\t<type>song</type>\n");
        		String baseName = bookmark.resourceKey + context.getString(bookmark.isCrossRef
						? R.string.py : R.string.html);
        		attachmentText.append("\t\t<basename>").append(baseName).append("</basename>\n");
        		attachmentText.append("\t\t<path>").append(buildXmlPath(context,
						baseName, bookmark.order)).append("</path>\n");
        		attachmentText.append("\t</entry>");
			}
		}
		attachmentText.append("</playlist>");
		return new String[]{shareText.toString(), attachmentText.toString()};
	}
	
	public final void deleteOldElementFiles(Context context, ListElement nextElement) {
		// A file is deleted when its name contains "element", its base name (the text before the
		// first dot) differs from nextElement's key, and its name does not contain "Custom". Each
		// deletion also drops the first history entry with that key.
		for (String file : context.fileList()) {
			if (file.contains("element")) {
				int start = file.indexOf('.');
				String baseName = file;
				// A dot at position 0 leaves the whole file name as the base name.
				if (start > 0) baseName = file.substring(0, start);
				if (!nextElement.resourceKey.equals(baseName) && !file.contains("Custom")) {
					context.deleteFile(file);
					// only the first matching history entry is removed
					for (Iterator<ListElement> it = history.items.iterator(); it.hasNext();) {
						if (it.next().resourceKey.equals(baseName)) {
							it.remove();
							break;
						}
					}
				}
			}
		}
	}

	public void resetHistory() {
		// Keeps only the current item and marks the state unsaved.
		isSavedToFile = false;
		ListElement currentItem = getCurrentHymn();
		history.items.clear();
		history.items.add(currentItem);
	}

	public final boolean isRegularSong(String baseName) {
		return !isElementKey(baseName) && !isCopyrightKey(baseName);
	}

	public final int indexOfBookmark(String baseName) {
		// Returns a 1-based position (for example, the second bookmark gives 2), or -1 when the
		// key is absent or null; getCurrentNumber and getNeighbor rely on the 1-based value.
		if (bookmarks == null || baseName == null) {
			if (bookmarks == null) bookmarks = new ArrayList<>();
			return -1;
		}
		int foundIndex = 1;
		for (ListElement bookmark : bookmarks) {
			if (bookmark.resourceKey.equals(baseName)) {
				return foundIndex;
			}
			foundIndex++;
		}
		return -1;
	}

	public void clearBookmarks(Menu menu) {
		// Empties the playlist, clears the shared instance's list org, and removes the menu group
		// that addBookmarkMenu adds.
		isSavedToFile = false;
		if (bookmarks == null) bookmarks = new ArrayList<>();
		else bookmarks.clear();
		instance.currentListOrg = "";
		menu.removeGroup(R.id.bookmarks);
	}
	
	public void addBookmark(ListElement element) {
		// There is no duplicate check here; parseImportedStream checks isBookmarked before calling
		// this.
		isSavedToFile = false;
		if (bookmarks == null) bookmarks = new ArrayList<>();
		bookmarks.add(element);
	}
	
	public boolean isBookmarked(String baseName) {
		return indexOfBookmark(baseName) != -1;
	}
	
	public boolean isCurrentCopyrighted() {
		return getCurrentHymn().isCrossRef;
	}
	
	public ScheduledItem getCurrentCopyrightedItem() {
		return getCopyrightedItem(getCurrentHymn());
	}
	
	public ListElement getCurrentHymn() {
		// An empty history gets a blank ListElement through addToHistory, which also resets
		// yPercent and possibly scale, so the first history item is then returned.
		if (history == null || history.size() < 1)
			addToHistory(new ListElement());
		return (history.items.size() > 0) ? history.items.getFirst() : null;
	}
	
	public boolean isCurrentElement() {
		return getCurrentHymn().isElement;
	}
	
	public boolean isNotCurrentElement() {
		return !isCurrentElement();
	}
	
	public boolean isCurrentBookmarked() {
		return isBookmarked(getCurrentHymn().resourceKey);
	}
	
	public int getCurrentIndex() {
		return indexOfBookmark(getCurrentHymn().resourceKey);
	}
		
	public ScheduledItem getCopyrightedItem(ListElement element) {
		// Returns the existing schedule entry for a cross-reference element, adding a new one when
		// none matches; any other element gives null.
		if (element.isCrossRef) {
			ScheduledItem copyrightItem = new ScheduledItem(element.resourceKey);
			int index = copyrightedItems.indexOf(copyrightItem);
			if (index < 0) {
				copyrightedItems.add(copyrightItem);
				index = copyrightedItems.size() - 1;
			}
			return copyrightedItems.get(index);
		}
		return null;
	}

	public void saveToFile(Context context) {
		// File layout: size index, flag digit, bookmark count, three lines per bookmark (key,
		// display text, type), history count, three lines per history item, org titles joined by
		// ';', portrait padding, landscape padding, scroll flag, rate countdown, app version name,
		// list org, default org display name, session id. restoreState reads the same order.
		if (isSavedToFile) return;
		StringBuilder builder = new StringBuilder();
		builder.append(ImgSize.indexOf(portraitSize));
		builder.append('\n');
		// Bit value 1 means alwaysResetScale and bit value 2 means precaching is off; for example,
		// reset on with precaching off gives 3.
		builder.append((alwaysResetScale ? 1 : 0) + (doPrecaching ? 0 : 2));
		builder.append('\n');
		builder.append(getBookmarkCount());
		builder.append('\n');
		// getBookmarkCount above has already created the list when it was null, so the loop branch
		// is the one taken.
		if (bookmarks == null) bookmarks = new ArrayList<>();
		else for (ListElement bookmark : bookmarks) {
			builder.append(bookmark.resourceKey).append('\n');
			builder.append(bookmark.toString()).append('\n');
			builder.append(bookmark.type).append('\n');
		}
		builder.append(history.size());
		builder.append('\n');
		for (ListElement histItem : history) {
			builder.append(histItem.resourceKey).append('\n');
			builder.append(histItem.toString()).append('\n');
			builder.append(histItem.type).append('\n');
		}
		for (SortableItem orgItem : orgList) {
			builder.append(orgItem.title).append(';');
		}
		builder.append('\n').append(secondsPaddingPortrait).append('\n').append(secondsPaddingLandscape)
				.append('\n').append(scrollWithAudio ? 1 : 0).append('\n').append(ratePromptCountdown).append('\n')
				.append(context.getString(R.string.version_name)).append('\n').append(currentListOrg)
				.append('\n').append(defaultOrgDisplayName).append('\n').append(sessionId).append('\n');
		try {
			// MODE_PRIVATE replaces the file's contents. On failure the flag stays false so that
			// the next call tries again.
			FileOutputStream fos = context.openFileOutput("bookmarkHymns", Context.MODE_PRIVATE);
			fos.write(builder.toString().getBytes());
			fos.close();
			isSavedToFile = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			isSavedToFile = false;
		}
	}

    public final void restoreState(Bundle savedState, Context context) {
	    // Bundle.getParcelable and getParcelableArrayList return null for missing keys, which
	    // leaves history null and lets the fallback below run.
	    if (savedState != null) {
			history = savedState.getParcelable("history");
			versions = savedState.getParcelableArrayList("versions");
			bookmarks = savedState.getParcelableArrayList("bookmarkHymns");
			orgList = savedState.getParcelableArrayList("orgList");
			hymnIndex = savedState.getParcelableArrayList("hymnIndex");
			copyrightedItems = savedState.getParcelableArrayList("copyrightedItems");
			indexIsAllHymns = savedState.getBoolean("indexIsAllHymns");
			// Maps the stored ImgSize.indexOf position back through ImgSize.values().
			portraitSize = ImgSize.values()[savedState.getInt("portraitSize")];
			landscapeSize = ImgSize.values()[savedState.getInt("landscapeSize")];
			doPlayThrough = savedState.getBoolean("doPlayThrough");
			numberRepeats = savedState.getInt("numberRepeats");
			isSavedToFile = savedState.getBoolean("isSavedToFile");
			alwaysResetScale = savedState.getBoolean("alwaysResetScale");
			doPrecaching = savedState.getBoolean("doPrecaching");
			yPercent = savedState.getFloat("yPercent");
			scale = savedState.getFloat("scale");
			scaleToFill = savedState.getFloat("scaleToFill");
			min = savedState.getFloat("min");
			secondsPaddingPortrait = savedState.getInt("secondsPaddingPortrait");
	        secondsPaddingLandscape = savedState.getInt("secondsPaddingLandscape");
		    scrollWithAudio = savedState.getBoolean("scrollWithAudio");
			browsingPlaylist = savedState.getBoolean("browsingPlaylist");
			currentListOrg = savedState.getString("currentListOrg");
			defaultOrgDisplayName = savedState.getString("defaultOrgDisplayName");
    	} if (history == null || history.size() < 1) {
    		hymnIndex = null;
    		portraitSize = 2;
    		landscapeSize = ImgSize.values()[2];
    		numberRepeats = 1;
    		doPlayThrough = false;
    		// Assumed true until the file turns out to be missing or unreadable.
    		isSavedToFile = true;
    		alwaysResetScale = true;
    		doPrecaching = true;
    		yPercent = 0.0f;
    		scale = -1f;
    		if (history == null)
    			history = new HymnList();
    		if (versions == null)
    			versions = new ArrayList<>();
    		if (bookmarks == null)
    			bookmarks = new ArrayList<>();
    		if (orgList == null)
    			orgList = new ArrayList<>();
		    // Sets the defaults again so they apply even when the file read below fails early.
		    portraitSize = 2;
		    landscapeSize = ImgSize.values()[2];
    		if (context != null) {
	    		File filesDir = context.getFilesDir();
	    		// A missing file sets the flag to false, so the next saveToFile writes one.
	    		if (!new File(filesDir, "bookmarkHymns").exists()) {
	    			isSavedToFile = false;
	    		} else try (BufferedReader reader = new BufferedReader(
	    				new InputStreamReader(context.openFileInput("bookmarkHymns")))) {
	        		String next, title;
	    			next = reader.readLine();
	    			// The first character of the first line is a size position; for example, "3"
	    			// selects ImgSize.values()[3]. Landscape takes the value one position above
	    			// portrait's, except when portrait equals 4.
	    			portraitSize = ImgSize.values()[next.charAt(0) - '0'];
					if (portraitSize == 4)
						landscapeSize = portraitSize;
		    		else
		    			landscapeSize = ImgSize.values()[ImgSize.indexOf(portraitSize)+1];
	    			next = reader.readLine();
	    			// Decodes the flag digit: an odd value means alwaysResetScale, and a value
	    			// below 2 means precaching is on; for example, 3 gives reset on and precaching
	    			// off.
	    			int bits = next.charAt(0) - '0';
		    		alwaysResetScale = bits % 2 == 1;
					doPrecaching = (bits / 2) == 0;
	    			next = reader.readLine();
	    			int sz = Integer.parseInt(next);
	    			int count = 0;
	    			// Each record is three lines (key, title, type) passed to ListElement as
	    			// title, key, type.
	    			while (count < sz) {
	    				next = reader.readLine();
	    				title = reader.readLine();
	    				addBookmark(new ListElement(title, next, Integer.parseInt(reader.readLine())));
	    				count++;
	    			}
	    			next = reader.readLine();
	    			sz = Integer.parseInt(next);
	    			count = 0;
	    			while (count < sz) {
	    				next = reader.readLine();
	    				title = reader.readLine();
	    				// Adds directly to items, bypassing addToHistory, so scale and yPercent
	    				// are untouched and the cap of 30 is not applied here.
	    				history.items.add(new ListElement(title, next, Integer.parseInt(reader.readLine())));
	    				count++;
	    			}
	    			next = reader.readLine();
	    			if (next != null) {
	    				// Empty entries and the entry "100" are skipped.
	    				for (String orgStr : next.split(";")) {
	    					if (orgStr.length() > 0 && !orgStr.equals("100"))
	    						orgList.add(new SortableItem(orgStr, true));
	    				}
	    			}
	    			next = reader.readLine();
			        if (next != null && next.length() > 0) {
			            int val = Integer.parseInt(next);
			            // A 0 value keeps the default of 7.
			            if (val != 0) secondsPaddingPortrait = val;
			        }
	    			next = reader.readLine();
			        if (next != null && next.length() > 0) {
			            int val = Integer.parseInt(next);
			            if (val != 0) secondsPaddingLandscape = val;
			        }
	    			next = reader.readLine();
			        if (next != null && next.length() > 0)
			            scrollWithAudio = Integer.parseInt(next) != 0;
					next = reader.readLine();
			        if (next != null && next.length() > 0)
			            ratePromptCountdown = Integer.parseInt(next);
			        // Each trailing line may be absent; readLine then returns null and the field
			        // keeps a default.
			        version = reader.readLine();
		            if (version == null) version = "1.0";
			        currentListOrg = reader.readLine();
		            if (currentListOrg == null) currentListOrg = "";
			        defaultOrgDisplayName = currentListOrg;
			        sessionId = reader.readLine();
		            // The display-name line is optional. A line that is empty or starts with a
		            // non-digit is taken as the display name, and the session id is read from the
		            // next line; otherwise the display name copies currentListOrg.
		            if (sessionId != null && (sessionId.length() == 0
			                                 || !Character.isDigit(sessionId.charAt(0)))) {
		                defaultOrgDisplayName = sessionId;
			            sessionId = reader.readLine();
		            }
			        if (sessionId == null || sessionId.length() == 0)
			            sessionId = "" + (int) (Math.random() * 100000000d) * 10;
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    			isSavedToFile = false;
	    		}
	    	}
    	}
	}

	public void saveState(Bundle outState) {
		// Keys mirror restoreState; sessionId, version and ratePromptCountdown are not put in the
		// Bundle.
		outState.putParcelable("history", history);
		outState.putParcelableArrayList("versions", versions);
		outState.putParcelableArrayList("bookmarkHymns", bookmarks);
		outState.putParcelableArrayList("orgList", orgList);
		outState.putParcelableArrayList("hymnIndex", hymnIndex);
		outState.putParcelableArrayList("copyrightedItems", copyrightedItems);

		outState.putBoolean("indexIsAllHymns", indexIsAllHymns);
		outState.putInt("portraitSize", ImgSize.indexOf(portraitSize));
		outState.putInt("landscapeSize", ImgSize.indexOf(landscapeSize));
		outState.putBoolean("doPlayThrough", doPlayThrough);
		outState.putInt("numberRepeats", numberRepeats);
		outState.putBoolean("isSavedToFile", isSavedToFile);
		outState.putBoolean("alwaysResetScale", alwaysResetScale);
		outState.putBoolean("doPrecaching", doPrecaching);
		outState.putFloat("yPercent", yPercent);
		outState.putFloat("scale", scale);
		outState.putFloat("scaleToFill", scaleToFill);
		outState.putFloat("min", min);
		outState.putInt("secondsPaddingPortrait", secondsPaddingPortrait);
	    outState.putInt("secondsPaddingLandscape", secondsPaddingLandscape);
		outState.putBoolean("scrollWithAudio", scrollWithAudio);
		outState.putBoolean("browsingPlaylist", browsingPlaylist);
		outState.putString("currentListOrg", currentListOrg);
		outState.putString("defaultOrgDisplayName", defaultOrgDisplayName);
	}

	public boolean loadMenu(Context context) {
		// menu.txt holds a count line, then five lines per entry (base name, title, order, start,
		// end), then a menu version line. The method returns false when context is null, the file
		// is missing or parsing fails; on success it loads versions and links saved items.
		if (context == null) return false;
		if (!new File(context.getFilesDir(), "menu.txt").exists())
			return false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("menu.txt")))) {
			int sz = Integer.parseInt(reader.readLine());
			// Replaces the previous index. If parsing fails midway, the entries read so far
			// remain.
			hymnIndex = new ArrayList<>(sz);
			hymnCount = sz;
			if (copyrightedItems == null) copyrightedItems = new ArrayList<>();

			for (int count = 0; count < sz; count++) {
				String baseName = reader.readLine();
				String title = reader.readLine();
				int order = Integer.parseInt(reader.readLine());
				int start = Integer.parseInt(reader.readLine());
				int end = Integer.parseInt(reader.readLine());
				final ListElement indexElement = new ListElement(
						title, baseName, baseName, 0, order, start, end, count);
				hymnIndex.add(indexElement);
				// Each cross-reference entry gets a schedule entry unless an equal one is already
				// present.
				if (indexElement.isCrossRef) {
					ScheduledItem item = new ScheduledItem(indexElement.resourceKey);
					if (!copyrightedItems.contains(item)) copyrightedItems.add(item);
				}
			}      
	    	menuVersion = Integer.parseInt(reader.readLine());
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		// Versions are appended after the menu entries, forming the tail that findHymnByName and
		// findHymn scan separately.
		loadVersions(context);
		if (bookmarks == null) bookmarks = new ArrayList<>();

		// Linking after the reload lets saved bookmarks and history take the current index data.
		for (ListElement elementItem : bookmarks) linkToIndex(elementItem);
		if (history == null) history = new HymnList();

		for (ListElement elementItem : history) linkToIndex(elementItem);
		return true;
	}
	
	public void loadVersions(Context context) {
		// Reads "key: value" lines, taking the value two characters after the colon. original,
		// link and title values accumulate until a flags line, which adds an ElementEntry and
		// resets them. IOException is ignored, leaving versions as far as it was read.
		try {
			File versionFile = new File(context.getFilesDir(), context.getString(R.string.versions_local_file));
			if (!versionFile.exists()) return;
			FileInputStream fileInputStream = new FileInputStream(versionFile);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
			versions = new ArrayList<>();
			String title = "";
			String baseName = "";
			String altBase = "";
	        String line = reader.readLine();
	        while (line != null) {
	        	int colonIndex = line.indexOf(':');
	        	// Lines without a colon, lines starting with a colon, and unknown keys are
	        	// ignored.
	        	if (colonIndex > 0) switch (line.substring(0, colonIndex)) {
	        		case "original":
	        			altBase = line.substring(colonIndex + 2);
						break;
	        		case "link":
	        			baseName = line.substring(colonIndex + 2);
						break;
	        		case "title":
	        			title = line.substring(colonIndex + 2);
						break;
	        		case "flags": // "Flags" sort of doubles as the last field to read from
	        			int flags = Integer.parseInt(line.substring(colonIndex + 2));
						versions.add(new ElementEntry(altBase, title, baseName, flags));
	        			// For even flags, a link not already in the appended tail is looked up by
	        			// its original key, and a combined entry titled "<hymn> - <title>" is
	        			// appended; odd flags are recorded only in versions.
	        			if (flags % 2 == 0) {
		        			int dotPos = baseName.indexOf('.');
		        			if (dotPos > 0) baseName = baseName.substring(0, dotPos);
			        		// findHymn searches only the appended tail, which keeps a version from
			        		// being added twice.
			        		ListElement listItem = findHymn(baseName);
			        		if (listItem == null) {
	        					listItem = findHymnByName(altBase, altBase);
								if (listItem != null) {
	          						title = listItem.toString() + " - " + title;
	          						// The appended entry copies the original's order, neighbour
	          						// links and type, so the position-based lookups reach the
	          						// original entry.
	          						hymnIndex.add(new ListElement(title, baseName, altBase,
	          							flags, listItem.order, listItem.startIndex,
										listItem.endIndex, listItem.type));
	        					}
			        		}
		        		}
	        			title = "";
	        			baseName = "";
	        			altBase = "";
						break;
	        	}
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException ex) {
        	// do nothing
		}
	}
	
	/*	Copies the matching hymn index entry into the element,
	 *  keeping the element's own title.
	 */
	public final void linkToIndex(ListElement element) {
		final String title = element.title;
		if (!element.isElement) {
			// On a miss, Collections.binarySearch returns minus the insertion point minus one (for
			// example, -3), which fails the range check and triggers the key search. It requires
			// hymnIndex to be sorted in ListElement's compareTo order.
			element.type = Collections.binarySearch(hymnIndex, element);
			if (element.type >= 0 && element.type < hymnIndex.size())
				element.copyFrom(hymnIndex.get(element.type));
			else {
				// The fallback copies from the found entry only when its type is a valid position;
				// placeholders with type -1 leave the element unchanged apart from type.
				final ListElement other = findHymnByName(element.resourceKey, element.resourceKey);
				if (other != null) {
					element.type = other.type;
					if (element.type >= 0 && element.type < hymnIndex.size())
						element.copyFrom(other);
				}
			}
		}
		element.title = title;
	}
	
	public final boolean isElementKey(String resourceKey) {
		// Matches "element" anywhere in the key, so "myelement2" counts too.
		return resourceKey.contains("element");
	}
	
	public static boolean isCopyrightKey(String baseName) {
		// Unlike isElementKey, a null key gives false here.
		return baseName != null && baseName.startsWith("_cr_");
	}
	
	public final ListElement findByKey(String baseName) {
		// Normalises the key, returns a new placeholder with type -1 for element keys, and
		// otherwise looks for an exact key match in a linear scan.
		if (baseName == null || baseName.length() < 1) return null;
		baseName = normalizeKey(baseName);
		if (baseName == null) return null;
		if (isElementKey(baseName))
			return new ListElement("", baseName, -1);
		for (int i = 0; i < hymnIndex.size(); i++) {
			final ListElement listItem = hymnIndex.get(i);
			if (listItem.resourceKey.equals(baseName)) return listItem;
		}
		return null;
	}

	/**
	 * @param title Descriptive name of hymn to find.
	 *                 Used only if baseName is a 'special' key.
	 * @param baseName File base name (including any 'special' key)
	 *                 of the item to find.
	 * @return Hymn list item matching baseName
	 */
	public ListElement findHymnByName(String title, String baseName) {
		if (baseName == null || baseName.length() < 1) return null;
		baseName = normalizeKey(baseName);
		if (baseName == null) return null;
		// With no index loaded, any key gives a placeholder with type -1.
		if (isElementKey(baseName) || hymnIndex == null)
			return new ListElement(title, baseName, -1);
		if (isCopyrightKey(baseName)) {
			ListElement listItem = findByKey(baseName);
			if (listItem == null)
				listItem = new ListElement(title, baseName, -1);
			return listItem;
		}
		// The search has three stages: the tail of appended entries whose getAltKey is non-null is
		// scanned backward, then the front part is binary-searched by resource key, then every
		// entry is scanned ignoring case. For example, an index [a, b, c, X] with X appended stops
		// the tail scan at c.
		int startIndex = 0;
		int endIndex = hymnIndex.size() - 1;
		int pos;
		int compared;
		// entries with an alternate key are appended after the sorted part of the index
		for (; endIndex >= 0; endIndex--) {
			final ListElement listItem = hymnIndex.get(endIndex);
			if (listItem.getAltKey() == null) break;
			if (listItem.resourceKey.equals(baseName))
				return listItem;
		}
		while (startIndex <= endIndex) {
			pos = (startIndex + endIndex) / 2;
			if (pos >= hymnIndex.size() || pos < 0) continue;
			ListElement listItem = hymnIndex.get(pos);
			compared = listItem.resourceKey.compareTo(baseName);
			if (compared > 0) endIndex = pos-1;
			else if (compared < 0) startIndex = pos+1;
			else return listItem;
		}
		// This last pass finds keys that differ only in letter case.
		for (int i = 0; i < hymnIndex.size(); i++) {
			final ListElement listItem = hymnIndex.get(i);
			if (listItem.resourceKey.equalsIgnoreCase(baseName)) {
				return listItem;
			}
		}
		return null;	// not found
	}

	public ListElement findByTitle(String title) {
		// Checks bookmarks for an exact title first, then binary-searches the whole index by
		// title, which needs the index ordered by title, then scans from the end ignoring case.
		if (title.length() < 1) return null;
		for (ListElement listItem : bookmarks) {
			if (listItem.title.equals(title)) {
				return listItem;
			}
		}
		int startIndex = 0;
		int endIndex = hymnIndex.size() - 1;  
		int pos = endIndex / 2;
		int compared;
		while (startIndex <= endIndex) {
			pos = (startIndex + endIndex) / 2;
			if (pos >= hymnIndex.size() || pos < 0) continue;
			ListElement listItem = hymnIndex.get(pos);
			compared = listItem.title.compareTo(title);
			if (compared > 0) endIndex = pos-1;
			else if (compared < 0) startIndex = pos+1;
			else return listItem;
		}
		for (int i = hymnIndex.size() - 1; i >= 0; i--) {
			final ListElement listItem = hymnIndex.get(i);
			if (listItem.title.equalsIgnoreCase(title)) {
				return listItem;
			}
		}
		return null; // not found
	}

    public boolean isCyclic() {
        // Cycling needs playlist browsing to be on and at least two bookmarks.
        return browsingPlaylist && getBookmarkCount() > 1;
    }

	public final int parseImportedStream(BufferedReader xmlReader, Context context) throws IOException {
		// The first line selects the format: XML or an HTML list. The first accepted item clears
		// the bookmarks and deletes old element files. The result is the bookmark count, or 0 when
		// nothing was accepted, in which case the bookmarks are unchanged.
		int lineCount = 0;

		// check if XML format
		String content = xmlReader.readLine();
		boolean isFirst = true;
		// XML branch: at most 4000 lines are read, and each line is cut to 1000 characters.
		if (content != null && content.trim().startsWith("<?xml")) {
			Pattern basePattern = Pattern.compile(".*<basename>([^<]*)</basename>.*");
			Pattern namePattern = Pattern.compile(".*<name>([^<]*)</name>.*");
			Pattern typePattern = Pattern.compile(".*<type>([^<]*)</type>.*");
			Pattern orgPattern = Pattern.compile(".*<orgpath>/([^/]*)/</orgpath>.*");
			// The list org is cleared first; only an orgpath line sets it again.
			instance.currentListOrg = "";
			int elementCount = 1;
			String currName = "";
	        while (true) {
	        	content = xmlReader.readLine();
	        	if (content == null) break;
	        	if (lineCount++ >= 4000) break;
	        	if (content.length() > 1000) content = content.substring(0, 1000);
	        	final String lowerContent = content.toLowerCase();
	        	Matcher matcher;
		        ListElement curElement = null;
		        // One tag is handled per line, tried in the order name, type, orgpath, basename; a
		        // line holding both name and type is handled as name only.
		        if (lowerContent.contains("<name")) {
		        	matcher = namePattern.matcher(content);
		        	if (matcher.matches()) currName = matcher.group(1);
		        } else if (lowerContent.contains("<type")) {
		        	matcher = typePattern.matcher(content);
		        	final String type = matcher.matches() ? matcher.group(1) : null;
		        	// A non-song entry consumes lines up to </entry>, collecting <line> values
		        	// into a text file.
		        	if (type != null && !type.equals("song")) {
						final StringBuilder bonusContent = new StringBuilder();
						if (type.equals("text")) {
							// A text entry's file starts with its name and a blank line; a list
							// entry's file does not.
							bonusContent.append(currName).append('\n').append('\n');
						}
		        		final Pattern linePattern = Pattern.compile(".*<line>([^<]*)</line>.*");
		        		final Pattern basePattern1 = Pattern.compile(".*<basename>([^.]*)\\.html</basename>.*");
		        		// The default file name counts non-song entries; for example, the third
		        		// such entry of type list gets "elementList3".
		        		String newName = (type.equals("list") ? "elementList" : "element")
								+ elementCount;

		        		while (true) {
		        			content = xmlReader.readLine();
		        			if (content == null) break;
		        			if (content.contains("basename>")) {
		        				matcher = basePattern1.matcher(content);
			        			// only a text element's own file name is taken from the list
			        			if (matcher.matches() && matcher.group(1).matches("(?i)index|element\\w*")) {
			        				newName = matcher.group(1);
			        				if (newName != null && newName.equalsIgnoreCase("index")) {
			        					if (type.equals("list"))
											newName = "elementList1";
			        					else newName = "element1";
			        				}
			        			}
		        			} else if (content.contains("line>")) {
		        				matcher = linePattern.matcher(content);
		        				if (matcher.matches()) {
				        			bonusContent.append(matcher.group(1));
					        		bonusContent.append('\n');
					        		bonusContent.append('\n');
				        		}
		        			} else if (content.contains("</entry>")) break;
		        		}
		        		FileOutputStream fos;
		        		File outFile = new File(context.getFilesDir(),
		        					NameUtils.withExtension(newName, ".txt"));
		        		// The first element of an import truncates its file. A later entry whose
		        		// file already exists appends, so entries sharing a name merge into one
		        		// file.
		        		boolean newFile = !outFile.exists() || isFirst;
		        		fos = newFile ? new FileOutputStream(outFile)
		        					   : new FileOutputStream(outFile, true);
		        		// A newly written list file starts with the "beginning" resource for the
		        		// import's first element, otherwise the "next" resource.
		        		if (newFile && type.equals("list")) {
		        			if (isFirst)
		        				fos.write(context.getString(R.string.beginning).getBytes());
		        			else fos.write(context.getString(R.string.next).getBytes());
		        		}
		        		fos.write(bonusContent.toString().getBytes());
		        		fos.close();
		        		curElement = new ListElement(currName, newName, -1);
		        		elementCount++;
		        	}
		        } else if (lowerContent.contains("<orgpath")) {
		        	matcher = orgPattern.matcher(content);
		        	if (matcher.matches()) {
		        		instance.currentListOrg = matcher.group(1);
		        		boolean orgFound = false;
		        		// The org is kept only if it equals an orgList title exactly or equals
		        		// "bju" ignoring case; otherwise it is cleared.
		        		for (SortableItem orgItem : instance.orgList) {
		        			if (currentListOrg != null && orgItem.title.compareTo(currentListOrg) == 0) {
		        				orgFound = true;
		        				break;
		        			}
		        		}
		        		if (instance.currentListOrg == null
                                || (!orgFound && !instance.currentListOrg.equalsIgnoreCase("bju")))
		        			instance.currentListOrg = "";
		        	}
		        } else if (lowerContent.contains("<basename")) {
		        	matcher = basePattern.matcher(content);
		        	if (matcher.matches()) {
		        		final String baseName = matcher.group(1);
		        		if (isCopyrightKey(baseName))
							curElement = findByKey(baseName);
						else curElement = findHymnByName(currName, baseName);
		        		if (curElement != null) {
		        			// With an org set, a copy carries the playlist's name, so the shared
		        			// index entry keeps its own title.
		        			if (currentListOrg != null && currentListOrg.length() > 0) {
		        				curElement = new ListElement(curElement);
		        				curElement.title = currName;
		        			}
		        		} else if (baseName != null && (isCopyrightKey(baseName)
		        				|| (currentListOrg != null && currentListOrg.length() > 0))) {
		        			String key = baseName;
			        		int dotPos = key.indexOf('.');
			        		if (dotPos > 0) key = key.substring(0, dotPos);
			        		curElement = new ListElement(currName, key, -1);
		        		}
		        	}
		        }
		        // Items with an empty or null title are skipped.
		        if (curElement != null && curElement.title != null && curElement.title.length() > 0) {
	        		if (isFirst) {
				        if (bookmarks == null) bookmarks = new ArrayList<>();
				        else bookmarks.clear();
				        deleteOldElementFiles(context, curElement);
				        isFirst = false;
	        		}
	        		if (!isBookmarked(curElement.resourceKey))
		        		instance.addBookmark(curElement);
                    else if (curElement.isList)
						for (int i = 0; i < bookmarks.size(); i++) {
							if (bookmarks.get(i).compareTo(curElement) == 0) {
								final String oldTitle = bookmarks.get(i).title;
								final String newTitle = curElement.title;
								bookmarks.get(i).setTitle(oldTitle + ", " + newTitle);
							}
						}
				}
			}
 		} else {
			// process a list of links or headed list items
			final Pattern basePattern = Pattern.compile(
						".*href=\"[a-zA-Z0-9\\-_.:/]*/([a-zA-Z0-9\\-_,]{5,60}" + "\\.[htmlpy]{2,4})\".*");
			final Pattern basePattern1 = Pattern.compile(
					".*href=\"([a-zA-Z0-9\\-_,]{5,60}\\.[htmlpy]{2,4})\".*");
			final Pattern namePattern = Pattern.compile(".*<li><h2[^<]*>([^<]*)<.*");
            int count = 1;
            int maxEntries = 20; // just a safety precaution
			final StringBuilder bonusContent = new StringBuilder();
	        while (true) {
	        	content = xmlReader.readLine();
	        	if (content == null) break;
	        	if (lineCount++ >= 500) break;  // just a safety precaution
		    	if (maxEntries <= 0) break;
	        	if (content.length() > 1000) content = content.substring(0, 1000);
	        	Matcher matcher;
	        	ListElement curElement = null;
    			if (content.toLowerCase().contains("href")) {
    				matcher = basePattern.matcher(content);
    				if (!matcher.matches()) matcher = basePattern1.matcher(content);
    	        	if (matcher.matches()) {
    	        		final String currName = matcher.group(1);
    	        		curElement = findHymnByName(currName, currName);
    	        	}
    	        } else if (content.toLowerCase().contains("<h2")) {
    	        	matcher = namePattern.matcher(content);
    	        	if (matcher.matches()) {
    	        		final String currName = matcher.group(1);
    	        		final String matchedLine = matcher.group(0);
    	        		bonusContent.setLength(0);
    	        		bonusContent.append(currName);
    	        		bonusContent.append('\n');
    	        		bonusContent.append('\n');
    	        		String newName = NameUtils.indexedName("element", count);
    	        		// A heading not closed on the same line marks a list element; for example,
    	        		// count 2 gives NameUtils.indexedName("elementList", 2).
    	        		if (matchedLine != null && !matchedLine.contains("</h2>"))
    	        			newName = NameUtils.indexedName("elementList", count);
    	        		boolean needMoreLines = true;
						while (needMoreLines) {
							String line = xmlReader.readLine();
							if (line == null) break;
							int brPos = line.indexOf('<');
							// Keeps the text before the first '<' of each line; the line
							// containing </li> is included.
							String text = brPos >= 0 ? line.substring(0, brPos) : line;
							if (line.contains("</li>")) needMoreLines = false;
							bonusContent.append(text);
				        	bonusContent.append('\n');
				        	bonusContent.append('\n');
    					}
    					File outFile = new File(context.getFilesDir(),
    							NameUtils.withExtension(newName, ".txt"));
    					// Each file is overwritten here, unlike the appending done in the XML
    					// branch.
    					FileOutputStream fos = new FileOutputStream(outFile);
    					fos.write(bonusContent.toString().getBytes());
    					fos.close();
		        		curElement = new ListElement(currName, newName, -1);
		        		count++;
    	        	}
		        }
	        	if (curElement != null && curElement.title.length() > 0) {
	        		if (isFirst) {
				        if (bookmarks == null) bookmarks = new ArrayList<>();
				        else bookmarks.clear();
				        deleteOldElementFiles(context, curElement);
				        isFirst = false;
	        		}
	        		// Only newly added bookmarks count against maxEntries.
	        		if (!isBookmarked(curElement.resourceKey)) {
		        		instance.addBookmark(curElement);
		        		maxEntries--;
	        		}
				}
			}
		}
		// If isFirst is still true, no item was accepted and the bookmarks are untouched.
		return isFirst ? 0 : getBookmarkCount();
	}

	public int importFromCache(Context context, String baseName) throws IOException {
		// Reads the cache file named by NetworkFragment.getCacheFileName.
		baseName = NetworkFragment.getCacheFileName(baseName);
		try (FileInputStream fileInputStream = new FileInputStream(
									new File(context.getCacheDir(), baseName));
		     BufferedReader xmlReader = new BufferedReader(
		    		    new InputStreamReader(fileInputStream))) {
			return parseImportedStream(xmlReader, context);
		}
	}

	public int importFromUri(Context context, Uri uri) throws IOException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             BufferedReader xmlReader = new BufferedReader(
                         	new InputStreamReader(Objects.requireNonNull(inputStream)))) {
			return parseImportedStream(xmlReader, context);
		}
	}

    public final String normalizeKey(String rawKey) {
        // A "?file=" after position 0 gives "_cr_" plus the rest, with any extension kept; for
        // example, "page?file=abc" gives "_cr_abc". Otherwise the last path segment is taken and
        // its last extension removed; for example, "a/b/song.html" gives "song". An empty
        // remainder, as in "dir/" or ".html", gives null.
        int adjustedIndex = rawKey.indexOf("?file=");
        String baseName = rawKey;
        if (adjustedIndex > 0) { // search for file:
            baseName = NameUtils.newBuilder("_cr_")
                    .append(rawKey.substring(adjustedIndex + 6)).toString();
        } else {
            if (baseName.contains("/")) { // check for scheme:
                baseName = baseName.substring(baseName.lastIndexOf('/') + 1);
                if (baseName.length() < 1) return null;
            }
            if (baseName.contains(".")) { // strip off extension if present:
                baseName = baseName.substring(0, baseName.lastIndexOf('.'));
                if (baseName.length() < 1) return null;
            }
        }
        return baseName;
    }

	public SimpleAdapter buildSearchAdapter(Context context, String searchString) {
		String[] fromColumns = {"title", "result"};
		int[] toViews = {R.id.text1, R.id.text2};
		ArrayList<ArrayMap<String, CharSequence>> resultList = new ArrayList<>();
		// A number match, if any, is listed first.
		addHymnNumberResult(resultList, searchString);
	    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
	    		new FileInputStream(new File(context.getCacheDir(), "search_results.txt"))))) {
	        // Returns null unless the cache file's first line equals the search string, ignoring
	        // case.
	        if (!searchString.equalsIgnoreCase(bufferedReader.readLine())) return null;
		    String currLine, resultLine, rawTitle;
		    ArrayMap<String, CharSequence> itemMap;
		    ListElement listItem;
		    while (true) {
		        currLine = bufferedReader.readLine();
		        if (currLine == null) break;
		        // Each record is a key line followed by a result line and a raw title line.
		        listItem = findHymnByName(currLine, currLine);
		        if (listItem == null || listItem.isCrossRef) {
		        	if (currLine.startsWith("_cr_")) {
		        		itemMap = new ArrayMap<>(4);
				        resultLine = bufferedReader.readLine();
				        rawTitle = bufferedReader.readLine();
				        // When the file ends inside a record, continue reaches the next readLine,
				        // which returns null and ends the loop.
				        if (resultLine == null || rawTitle == null) continue;
	        			itemMap.put("title", resultLine);
	        			itemMap.put("result", context.getString(R.string.protected_song) + " " + rawTitle);
	        			itemMap.put("url", currLine);
	        			itemMap.put("index", "0");
	        			resultList.add(itemMap);
		        	}
		            continue;
		        }
		        itemMap = new ArrayMap<>(4);
		        resultLine = bufferedReader.readLine();
		        if (listItem.title.length() < 1) listItem.setTitle(resultLine);
		        rawTitle = bufferedReader.readLine();
		        if (listItem.title.length() == 0) listItem.setTitle(resultLine);
	        	itemMap.put("title", listItem.title);
    			itemMap.put("result", rawTitle);
    			itemMap.put("url", listItem.resourceKey);
    			// The index column carries the entry's type, which is its position in hymnIndex.
    			itemMap.put("index", String.valueOf(listItem.type));
	        	resultList.add(itemMap);
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return new SimpleAdapter(context, resultList, R.layout.content_search, fromColumns, toViews);
	}

	public final void addHymnNumberResult(ArrayList<ArrayMap<String, CharSequence>> resultList,
	                                 String searchString) {
		// Only digit strings are tried. findByNumber picks the bookmark at that 1-based position
		// while cycling, else the index entry with that order.
		if (!isDigits(searchString)) return;
		int searchNum = Integer.parseInt(searchString);
	    final ListElement listItem = findByNumber(searchNum);
	    if (listItem != null) {
	    	final ArrayMap<String, CharSequence> itemMap;
			itemMap = new ArrayMap<>(4);
			itemMap.put("title", listItem.title);
			itemMap.put("result", "#" + searchNum);
			itemMap.put("url", listItem.resourceKey);
			itemMap.put("index", String.valueOf(listItem.type));
			resultList.add(itemMap);
        }
	}

    public ListElement findHymn(String baseName) {
		// Scans only the appended tail from the end and stops at the first entry whose getAltKey
		// is null, so menu entries are never returned; element keys get a placeholder.
		if (baseName == null || baseName.length() < 1) return null;
		baseName = normalizeKey(baseName);
		if (baseName == null) return null;
		if (isElementKey(baseName))
			return new ListElement("", baseName, -1);
		for (int i = hymnIndex.size() - 1; i >= 0; i--) {
			final ListElement listItem = hymnIndex.get(i);
			if (listItem.getAltKey() == null) return null;
			if (listItem.resourceKey.equals(baseName))
				return listItem;
		}
		return null;
    }

    public void addToHistory(ListElement selectedItem) {
		// A null argument re-selects the current item. The item moves to the front (an equal item
		// is removed first), the list is capped at 30, and scroll and possibly scale are reset.
		if (selectedItem == null) selectedItem = getCurrentHymn();
		if (selectedItem != null) {
			yPercent = 0;
			// A scale of exactly 1 is also reset, even when alwaysResetScale is false.
			if (alwaysResetScale || scale == 1) scale = scaleToFill;
			isSavedToFile = false;
			if (history == null) history = new HymnList();
			history.items.remove(selectedItem);
			history.items.addFirst(selectedItem);
			while (history.items.size() > 30)
				history.items.removeLast();
			// hasIndex checks the newly selected item. An item with order 0 gets its index
			// position by binary search, and its order copied from that entry.
			if (selectedItem.order == 0 && hasIndex() && !selectedItem.isElement) {
				getCurrentHymn().type = Collections.binarySearch(hymnIndex, selectedItem);
				if (getCurrentHymn().type >= 0)
					getCurrentHymn().order = hymnIndex.get(getCurrentHymn().type).order;
			}
		}
	}
	
	public boolean isIndexEmpty() {
        if (hymnIndex == null || hymnIndex.size() < 1) return true;
        final ListElement curElement = getCurrentHymn();
        if (curElement.type < 0 && !curElement.isElement && !isCurrentCopyrighted()) return true;
        return (!curElement.isElement && !isCurrentCopyrighted() && hymnIndex.get(curElement.type).order < 1);
    }

	public boolean hasIndex() {
		return !isIndexEmpty();
	}
	
	// Add a bookmarks sub menu listing every bookmark
	public void addBookmarkMenu(Menu bookmarkMenu, SpannableString bookmarkTitle) {
		if (getBookmarkCount() < 1) return;
		// Items are added in playlist order, each with the bookmark icon and its toString title.
		Menu bookmarkGroup = bookmarkMenu.addSubMenu(R.id.bookmarks, 0, 0, bookmarkTitle);
		bookmarkGroup.setGroupCheckable(R.id.bookmarks, false, true);
		int i = 0;
		for (ListElement bookmark : bookmarks) {
			bookmarkGroup.add(R.id.bookmarks, 
				0, i++, bookmark.toString()).setIcon(R.drawable.ic_bookmark_on);
		}
	}

	public boolean isCurrentCopyrightedItem() {
		// True only for a cross-reference item whose schedule entry reports isExpired.
		ScheduledItem copyrightedItem = getCurrentCopyrightedItem();
		return copyrightedItem != null && copyrightedItem.isExpired();
	}
	
	// steps the countdown down; 0 wraps to 5 and 1 wraps to 50
	public void countDownRatePrompt() {
		ratePromptCountdown = (ratePromptCountdown == 0) ? 5 : ((ratePromptCountdown == 1)
			? 50
			: ratePromptCountdown - 1);
	}
	
	public void selectBookmark(int order) {
		if (getBookmarkCount() == 0) return;
		// Positions here are 0-based; an out-of-range value falls back to the first bookmark.
		if (order < 0 || order >= getBookmarkCount()) order = 0;
		addToHistory(bookmarks.get(order));
	}

	public final void clampScale() {
		// NaN or infinite values become scaleToFill, then the value is clamped to [min, 3 ×
		// scaleToFill]; for example, scaleToFill 0.5 and scale 2 give 1.5.
		if (!isFiniteFloat(scale)) scale = scaleToFill;
		if (scale > getMaxScale()) scale = getMaxScale();
		else if (scale < min) scale = min;
	}

	public ListElement getNeighbor(int step) {
		if (isIndexEmpty()) return null;
		final ListElement curItem = getCurrentHymn();
		ListElement otherItem;
		if (isCyclic()) {
			// Converts the 1-based position to 0-based, adds step and wraps. With 3 bookmarks and
			// the first current, step -1 gives (-1 + 3) % 3 = 2, the last. An unbookmarked current
			// item starts from -1, so step 1 gives the first.
			int currIndex = getCurrentIndex();
			if (currIndex != -1) currIndex -= 1;
			currIndex += step;
			currIndex = (currIndex + bookmarks.size()) % bookmarks.size();
			otherItem = bookmarks.get(currIndex);
		} else {
			// Index walk: each step follows endIndex forward or startIndex backward; elements and
			// unindexed items start from entry 0.
			int pos = (curItem.isElement || curItem.type <= -1) ? 0 : curItem.type;
			if (step > 0) {
				for (int i = 0; i < step; i++) pos = hymnIndex.get(pos).endIndex;
			} else for (int i = 0; i > step; i--) pos = hymnIndex.get(pos).startIndex;
			otherItem = hymnIndex.get(pos);
		}
		return otherItem;
	}
	
	public ListElement findByNumber(int searchNum) {
        // While cycling, searchNum is a 1-based playlist position. Otherwise the walk starts at
        // whichever of the first 10 index entries has the closest order.
        if (bookmarks == null) {
            bookmarks = new ArrayList<>();
            return null;
        } else if (isCyclic() && searchNum > 0 && (searchNum - 1 < bookmarks.size())) {
            return bookmarks.get(searchNum - 1);
        } else if (hymnIndex == null) {
            return null;
        }
		int temp = 0;
		int index = 0;
		int closest = Integer.MAX_VALUE;
		for (int i = 0; i < hymnIndex.size() && i < 10; i++) {
			temp = Math.abs(hymnIndex.get(i).order - searchNum);
			if (temp < closest) {
				closest = temp;
				index = i;
			}
		}
		// The walk keeps the direction it chose first: a later reversal means the number was
		// passed without a match, and null is returned. It also stops when a link does not move
		// order in the expected direction.
		boolean higher = true;
		boolean lower = true;
		while (true) {
			// Position 0, negative or out-of-range positions restart at entry 0.
			if (index <= 0 || index >= hymnIndex.size()) index = 0;
			if (hymnIndex.get(index).order == searchNum) {
                ListElement result = hymnIndex.get(index);
                // Follows endIndex, then that entry's startIndex; if the entry reached has the
                // same resource key, it is returned instead.
                if (result.type != -1 && result.endIndex != -1) {
                    int nextIndex = hymnIndex.get(result.endIndex).startIndex;
                    if (nextIndex != -1) {
                        ListElement nextItem = hymnIndex.get(nextIndex);
                        if (nextItem.resourceKey.equals(result.resourceKey)) {
                            result = nextItem;
                        }
                    }
				}
				return result;
			}
			int next;
			if (hymnIndex.get(index).order > searchNum) {
				if (higher) higher = false;
				else if (!lower) break;
				next = hymnIndex.get(index).startIndex;
				if (hymnIndex.get(index).order <= hymnIndex.get(next).order) break;
			} else {
				if (higher) {
					higher = false;
					lower = false;
				} else if (lower) break;
				next = hymnIndex.get(index).endIndex;
				// An end link of 0 or out of range wraps to entry 0.
				if (next <= 0 || next >= hymnIndex.size()) next = 0;
				if (hymnIndex.get(index).order >= hymnIndex.get(next).order) break;
			}
			index = next;
		}
		return null;
	}

	public ListElement getItemAt(int order) {
		if (isIndexEmpty()) return null;
		// Negative positions become 0, and positions past the end give the last item; for example,
		// an index of size 5 and position 9 give entry 4.
		if (order < 0) order = 0;
		if (indexIsAllHymns) {
			return (hymnIndex.size() <= order) ?
					hymnIndex.get(hymnIndex.size() - 1) : hymnIndex.get(order);
		}
		return (history.size() <= order) ?
				((history.items.size() > 0) ? history.items.getLast() : null) : history.items.get(order);
	}

	public static boolean isFiniteFloat(float val) {
		return !Float.isNaN(val) && !Float.isInfinite(val);
	}
	
	public int getPaddingMillis(Configuration config) {
    	// For example, landscape padding 10 gives 10000 milliseconds.
    	int paddingSeconds = config.orientation == Configuration.ORIENTATION_LANDSCAPE
    			             ? secondsPaddingLandscape : secondsPaddingPortrait;
        return 1000 * paddingSeconds;
	}

	public float getMaxScale() {
		return scaleToFill * 3.0f;
	}

	public String getSizeName(boolean isLandscape) {
		int size = isLandscape ? landscapeSize : portraitSize;
		// Size code 2 gives an empty name; other codes use ImgSize.nameOf.
		if (size == 2) return "";
		else return ImgSize.nameOf(size);
	}

	public static void clearCache(final Context context) {
        // ClearCacheTask runs on a single-thread executor, and shutdown lets it finish before the
        // thread ends. Meanwhile this thread deletes the top-level cache files itself, and
        // File.delete leaves non-empty folders in place.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ClearCacheTask(context));
        executor.shutdown();
        String[] files = context.getCacheDir().list();
        if (files != null) {
            try {
                for (String name : files) {
                    new File(context.getCacheDir(), name).delete();
                }
            } catch (final Exception ioex) {
                ioex.printStackTrace();
            }
        }
	}
}
