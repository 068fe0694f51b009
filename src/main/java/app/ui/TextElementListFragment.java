package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.velnolor.litehymns.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnElementSelectedListener}
 * interface.
 */
public class TextElementListFragment extends Fragment {

    public OnElementSelectedListener listener;
    public TextElementAdapter adapter;
    public RecyclerView recyclerView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TextElementListFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference on detach so the fragment does not hold on to it.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        ArrayList<KeyValue> elements = new ArrayList<>();
        // The first row, with an empty key, is the add-new-item entry.
        elements.add(new KeyValue("", getString(R.string.add_new_item_title)));
        HymnStore store = HymnStore.initInstance(context);
        try {
            String[] fileNames = context.fileList();
            File filesDir = context.getFilesDir();
            for (String fileName : fileNames)
                if (fileName.startsWith("element") && fileName.endsWith(".txt")) {
                    // The identifier is the name up to the first dot, the same key the bookmarks
                    // use.
                    String identifier = fileName.substring(0, fileName.indexOf('.'));
                    // Files that are already bookmarked are left out of this list.
                    if (!store.isBookmarked(identifier)) {
                        File file = new File(filesDir, fileName);
                        KeyValue kv = null;
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                            // The label is the file's header line; it is null for an empty file,
                            // and the entry is still added.
                            String label = br.readLine();
                            kv = new KeyValue(fileName, label);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (kv != null)
                            elements.add(kv);
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set the Adapter
        adapter = new TextElementAdapter(elements, listener);
        // This assumes onCreateView produced a RecyclerView, otherwise recyclerView is null here.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the callback, so a wrong host fails fast at attach time.
        if (context instanceof OnElementSelectedListener) {
            listener = (OnElementSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_textelement_list, container, false);

        // The recycler setup only happens when the layout's root is the RecyclerView itself.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            DividerItemDecoration decoration = new DividerItemDecoration(context, RecyclerView.VERTICAL);
            recyclerView.addItemDecoration(decoration);
            LinearLayoutManager lm = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(lm);
        }
        return view;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnElementSelectedListener {
        void onElementSelected(KeyValue item);
    }
}
