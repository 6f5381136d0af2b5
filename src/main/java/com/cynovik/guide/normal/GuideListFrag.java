/*
 * Lists item titles either from the top of the catalog, when there is no group id, or from the
 * children of the item found by that id. Tapping an item with children replaces the container with
 * a new list for that item, tagged and stacked as sublist so back returns. Tapping a leaf asks the
 * host activity, which must implement GuideListFragCallback, to open it.
 */
package com.cynovik.guide.normal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The catalog as a list, or with a group id a group's guides (the "sublist"). */
public class GuideListFrag extends Fragment {
    private static final String ARG_GROUP_ID = "group_id";

    public interface GuideListFragCallback {
        void openGuide(LfyCatalogItem info);

        void openMarker(MapMarker info);

        void redeemCode(String code);
    }

    static GuideListFrag newInstance(String groupId) {
        GuideListFrag frag = new GuideListFrag();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LfyMaster.LfyCatalogManager catalog = LfyMaster.getInstance().getCatalogManager();
        // getArguments is null when the fragment is created directly rather than through
        // newInstance, and that case shows the whole catalog.
        String groupId = getArguments() != null ? getArguments().getString(ARG_GROUP_ID) : null;
        List<LfyCatalogItem> found = groupId == null ? catalog.getCatalogItems() : catalog.findGuideById(groupId).getItems();
        // A missing list shows an empty screen instead of failing.
        List<LfyCatalogItem> items = found != null ? found : Collections.emptyList();
        List<String> titles = new ArrayList<>();
        for (LfyCatalogItem item : items) {
            titles.add(item.getTitle());
        }

        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Positions line up because titles were built from items in the same order.
            LfyCatalogItem item = items.get(position);
            if (item.getItems() != null) {
                // Each group level adds one back stack entry, so back walks up one level at a
                // time.
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.frag_container, newInstance(item.getId()), "sublist")
                        .addToBackStack("sublist")
                        .commit();
            } else {
                ((GuideListFragCallback) requireActivity()).openGuide(item);
            }
        });
        return list;
    }
}
