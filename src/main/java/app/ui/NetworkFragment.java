/*
 * Retained headless fragment that downloads one URL at a time on a background AsyncTask and stores
 * the response under a local file name derived from the URL path. getInstance keeps a single
 * static instance and records the calling context as the ViewHost callback; startDownload cancels
 * any running task and starts a new one. The task opens an HTTPS connection, streams the body to a
 * temp file in the cache folder, renames it into place, then reports through showMessage and reset
 * on the UI thread. The static fields callback, tempFile and downloading are shared between
 * fragment and task, which reaches its host only through them.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.velnolor.litehymns.R;

public class NetworkFragment extends Fragment {
    /**
     * Set on attach and by getInstance, cleared on detach; the task's UI callbacks check it for
     * null and skip their work while no host is attached.
     */
    public static ViewHost callback;
    /**
     * The one fragment reused by every getInstance call, so later calls only replace its url and
     * callback.
     */
    public static NetworkFragment instance;
    /**
     * The partial download being written; saveStream nulls it after the rename and cancelDownload
     * deletes it.
     */
    public static File tempFile;
    /**
     * True from the start of a download until onPostExecute or cancelDownload clears it.
     */
    public static boolean downloading = false;
    public DownloadTask task;
    public String url;
    public boolean showProgress = true;

    /**
     * Reuses the static instance, else looks one up by tag, else adds a new one; the url is always
     * overwritten and the context must implement ViewHost.
     */
    public static NetworkFragment getInstance(FragmentManager manager, String url, Context context) {
        // True only when the static instance was empty, so arguments are set only on a fragment
        // found or made in this call.
        boolean create = false;
        if (instance == null) {
            instance = (NetworkFragment) manager.findFragmentByTag("NetworkFragment");
            create = true;
        }
        if (instance == null) {
            instance = new NetworkFragment();
            // commit() only schedules the add, so onAttach and onCreate run later and read the url
            // back from the arguments set below.
            manager.beginTransaction().add(instance, "NetworkFragment").commit();
        }
        if (create) {
            Bundle args = new Bundle();
            args.putString("UrlKey", url);
            instance.setArguments(args);
        }
        instance.url = url;
        callback = (ViewHost) context;
        return instance;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps this object, and the task it holds, across configuration changes such as rotation.
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            // Restores url from the arguments that getInstance set when it first found or made the
            // fragment.
            this.url = args.getString("UrlKey");
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here also deletes any partial temp file before the fragment goes away.
        cancelDownload();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static callback stops the task's later UI calls from reaching a detached
        // activity.
        callback = null;
    }

    // Appends the image width suffix (swd, nrw, wde or reg) unless the name already has one
    public static String getImageFileName(String cacheFileName, String originalUrl) {
        // Example: "h12wde" becomes "h12wde.png" unchanged, while "h12" with a URL containing
        // "narrow" becomes "h12nrw.png".
        if (cacheFileName.endsWith("wde") || cacheFileName.endsWith("swd") || cacheFileName.endsWith("nrw") || cacheFileName.endsWith("reg")) {
            return cacheFileName + ".png";
        }
        // "superwide" is tested before "wide" because it contains it and would otherwise get the
        // wde suffix.
        if (originalUrl.contains("superwide")) {
            return new StringBuilder().append(cacheFileName).append("swd.png").toString();
        }
        if (originalUrl.contains("narrow")) {
            return new StringBuilder().append(cacheFileName).append("nrw.png").toString();
        }
        if (originalUrl.contains("wide")) {
            return new StringBuilder().append(cacheFileName).append("wde.png").toString();
        }
        return new StringBuilder().append(cacheFileName).append("reg.png").toString();
    }

    // Maps a download path to the name of the local file it is stored in
    public static String getCacheFileName(String file) {
        String filenameString;
        // Matching uses a lowercase copy, but substrings are cut from the original so ids keep
        // their case.
        String filenameString2 = file.toLowerCase();
        // Directory or index URLs are named after their folder, e.g. "/songs/index.html" and
        // "/songs/" become "songs.html"; the trailing empty piece of a folder URL is kept.
        if (filenameString2.endsWith("/") || filenameString2.endsWith("index.html") || filenameString2.contains("index.py")) {
            String[] pieces = filenameString2.split("/", -1);
            filenameString = new StringBuilder().append(pieces[pieces.length - 2]).append(".html").toString();
        } else if (filenameString2.contains("org_info")) {
            filenameString = "org_info.txt";
        } else if (filenameString2.contains("verify_app.py")) {
            filenameString = "verify_app.txt";
        } else if (filenameString2.contains("get_access_info.py")) {
            filenameString = "copyright_access_info.txt";
        } else if (filenameString2.contains("get_private_content.py")) {
            // The id lies between the first '=' and the first '&'; e.g.
            // "get_private_content.py?h=123&w=wide" gives "123wde.png", and with "mp3" in the path
            // "full123.mp3".
            int hymnStart = file.indexOf('=') + 1;
            int hymnEnd = file.indexOf('&');
            if (filenameString2.contains("mp3")) {
                StringBuilder sb = new StringBuilder().append("full").append(hymnEnd > 0 ? file.substring(hymnStart, hymnEnd) : file.substring(hymnStart));
                sb.append(".mp3");
                filenameString = sb.toString();
            } else if (hymnEnd > 0) {
                filenameString = getImageFileName(file.substring(hymnStart, hymnEnd), file);
            } else {
                filenameString = new StringBuilder().append(file.substring(hymnStart)).append("reg.png").toString();
            }
        } else if (file.contains("/")) {
            // Other paths keep their last segment, query included, e.g. "/a/b/song.txt" gives
            // "song.txt".
            filenameString = file.substring(file.lastIndexOf('/') + 1);
            if (filenameString.length() == 0) {
                filenameString = "temp.html";
            }
        } else {
            filenameString = file;
        }
        // Any ".png" result is passed through getImageFileName so it gains a width suffix:
        // "/img/h5.png" becomes "h5reg.png"; names already suffixed come back unchanged.
        int idx = filenameString.lastIndexOf('.');
        return (idx < 0 || !filenameString.substring(idx).equalsIgnoreCase(".png")) ? filenameString : getImageFileName(filenameString.substring(0, idx), file);
    }

    public void startDownload(boolean showMessages) {
        this.showProgress = showMessages;
        // Cancelling first leaves one task running and removes a stale temp file.
        cancelDownload();
        downloading = true;
        this.task = new DownloadTask();
        // The url becomes urlParam[0] in doInBackground, where null means the default menu file.
        this.task.execute(this.url);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callback = (ViewHost) context;
    }

    public void cancelDownload() {
        if (task != null) {
            task.cancel(true);
            File tfile = tempFile;
            if (tfile != null) {
                tfile.delete();
            }
            this.task = null;
        }
        downloading = false;
    }

    /**
     * Static nested task, so it holds no reference to the fragment and reaches its host only
     * through the static fields.
     */
    public static class DownloadTask extends AsyncTask<String, Integer, DownloadTask.DownloadResult> {

        /**
         * Built with either content or an error; each constructor sets only one of them.
         */
        public class DownloadResult {
            public Exception error;
            public String content;

            public DownloadResult(String contentIn) {
                this.content = contentIn;
            }

            public DownloadResult(Exception errorIn) {
                this.error = errorIn;
            }
        }

        // Writes the stream to a temporary file first, then moves it into place
        public final void saveStream(URL url, InputStream stream) throws IOException {
            NetworkFragment.downloading = true;
            BufferedInputStream inBuf = new BufferedInputStream(stream);
            String fileName = NetworkFragment.getCacheFileName(url.getFile());
            Context context = (Context) NetworkFragment.callback;
            File file = new File(context.getCacheDir(), fileName);
            File destFile;
            // A "?" survives only from the last-segment branch, e.g. "/search.py?q=abc", and any
            // such query result is stored as search_results.txt.
            if (fileName.contains("?")) {
                destFile = new File(context.getCacheDir(), "search_results.txt");
            } else if (fileName.equals("menu.txt") || fileName.equals("versions.txt")) {
                // These two files go to the persistent files folder instead of the cache.
                destFile = new File(context.getFilesDir(), fileName);
            } else {
                destFile = file;
            }
            // Every download shares this one temp name; publishing it in the static field lets
            // cancelDownload delete it.
            NetworkFragment.tempFile = new File(context.getCacheDir(), "tempDownload1234.bin");
            try (FileOutputStream out = new FileOutputStream(NetworkFragment.tempFile)) {
                byte[] buffer = new byte[1024*16];
                int readIn = 0;
                // The loop ends only when read returns -1 at end of stream; a zero-byte read just
                // loops again.
                while (readIn >= 0) {
                    readIn = inBuf.read(buffer, 0, buffer.length);
                    if (readIn >= 0) {
                        out.write(buffer, 0, readIn);
                    }
                }
            }
            // The old copy is removed first so the renamed download takes its place.
            if (destFile.exists()) {
                destFile.delete();
            }
            NetworkFragment.tempFile.renameTo(destFile);
            NetworkFragment.tempFile = null;
            inBuf.close();
        }

        @Override
        public DownloadResult doInBackground(String[] urlParam) {
            if (!isCancelled()) {
                NetworkFragment.downloading = true;
                try {
                    URL url;
                    if (urlParam[0] == null) {
                        url = new URL("https://www.songbook.example/programs/menu.txt");
                    } else if (!urlParam[0].toLowerCase().startsWith("http")) {
                        url = new URL("https://www.songbook.example/programs/" + urlParam[0]);
                    } else {
                        String str = urlParam[0];
                        if (!urlParam[0].toLowerCase().startsWith("https")) {
                            str = "https" + urlParam[0].substring(4);
                        }
                        url = new URL(str);
                    }
                    fetchUrl(url);
                    // On success the result carries the request string, which onPostExecute shows
                    // via showMessage; a failure carries the exception, whose message is shown
                    // instead.
                    return new DownloadResult(urlParam[0]);
                } catch (Exception e) {
                    return new DownloadResult(e);
                }
            }
            // Returned only when cancelled; AsyncTask then calls onCancelled, which does nothing
            // here, instead of onPostExecute.
            return null;
        }

        @Override
        public void onPostExecute(DownloadResult result) {
            // A null result or a missing host skips all messages and only clears the flag.
            if (!(result == null || NetworkFragment.callback == null)) {
                if (result.error != null) {
                    String errorMessage = result.error.getMessage();
                    NetworkFragment.callback.showMessage(errorMessage);
                } else if (result.content != null) {
                    NetworkFragment.callback.showMessage(result.content);
                }
                // Cleared before reset, which may start the next queued download.
                NetworkFragment.downloading = false;
                NetworkFragment.callback.reset();
            } else {
                NetworkFragment.downloading = false;
            }
        }

        @Override
        public void onCancelled(DownloadResult result) {
        }

        @Override
        public void onPreExecute() {
            NetworkFragment.downloading = true;
            ViewHost callback = NetworkFragment.callback;
            // A host that is not ready is treated as having no network: the message is shown and
            // cancel(true) makes doInBackground skip the download.
            if (callback != null && !callback.isReady()) {
                NetworkFragment.downloading = false;
                NetworkFragment.callback.showMessage(((Context) callback).getApplicationContext().getString(R.string.no_network_connection));
                cancel(true);
            }
        }

        @Override
        public void onProgressUpdate(Integer[] progressCode) {
            super.onProgressUpdate(progressCode);
            // fetchUrl publishes (0), (1, 0) and (3, 0); only two-value codes reach setDimensions,
            // so the lone (0) is ignored.
            if (progressCode != null && progressCode.length >= 2) {
                ViewHost callback = NetworkFragment.callback;
                if (callback != null) {
                    callback.setDimensions(progressCode[0].intValue(), progressCode[1].intValue());
                }
            }
        }

        public final void fetchUrl(URL url) throws IOException {
            InputStream stream = null;
            HttpsURLConnection connection = null;
            try {
                NetworkFragment.downloading = true;
                // The cast relies on doInBackground having forced the https scheme.
                connection = (HttpsURLConnection) url.openConnection();
                // A timeout throws, and doInBackground turns that into an error result shown to
                // the user.
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                publishProgress(0);
                int responseCode = connection.getResponseCode();
                // Any status but 200, redirects included, becomes an IOException whose message,
                // such as "HTTP error code: 404", reaches showMessage.
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }
                stream = connection.getInputStream();
                publishProgress(1, 0);
                if (stream != null) {
                    saveStream(url, stream);
                    publishProgress(3, 0);
                }
            } finally {
                // Closed in finally so stream and connection are released on success and on
                // failure alike.
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
