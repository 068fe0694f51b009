/*
 * Shows a HymnStore as a vertical RecyclerView list with dividers and forwards row selections to
 * the hosting activity. onAttach takes the host as the selection listener and throws if it does
 * not implement OnItemSelectListener. onCreate obtains the store, passing any saved state along.
 * onCreateView builds the list with a first adapter, and onResume replaces it with a fresh one.
 * onDetach drops the listener, and the store writes itself into the outgoing state on save.
 */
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

import org.velnolor.litehymns.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnItemSelectListener}
 * interface.
 */
public class HymnListFragment extends Fragment {

    public OnItemSelectListener listener;

    /**
     * Obtained in onCreate, which runs before onCreateView, so the adapter built there already
     * sees it.
     */
    public HymnStore hymns;

    /**
     * Set only when the inflated root is a RecyclerView; onResume uses it without a check, so the
     * layout must have a RecyclerView root.
     */
    public RecyclerView recyclerView;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        recyclerView.setHasFixedSize(true);
        // A new adapter is made on each resume with the current listener and store, replacing the
        // one set in onCreateView.
        HymnIndexAdapter indexAdapter = new HymnIndexAdapter(hymns, listener);
        recyclerView.setAdapter(indexAdapter);

        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnItemSelectListener) {
            listener = (OnItemSelectListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hymns = HymnStore.getInstance(savedInstanceState, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_indexedhymn_list, container, false);

        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            HymnIndexAdapter indexAdapter = new HymnIndexAdapter(hymns, listener);
            recyclerView.setAdapter(indexAdapter);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (hymns != null) {
            hymns.saveState(outState);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnItemSelectListener {
        void onItemSelected(ListElement item);
    }
}
