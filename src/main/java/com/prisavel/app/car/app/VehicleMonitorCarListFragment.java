/*
 * Lets the user pick cars from a filterable list and reports the choice to the hosting activity.
 * createInstance packs the full car list and the preselected device ids into arguments.
 * onViewCreated builds the adapter from these, using the argument ids only when no selection set
 * is held yet. The search button filters by the typed text. Confirm clears the filter, sends the
 * adapter's selected ids to the activity, and selects everything again if none were chosen. The
 * host activity must implement OnCarListConfirmedListener.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.prisavel.app.car.adapter.VehicleMonitorCarListAdapter;
import com.prisavel.app.car.entity.CarPositionInfo;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VehicleMonitorCarListFragment extends Fragment {

    private static final String ARG_FULL_LIST = "full.list";
    private static final String ARG_SELECTED_LIST = "selected.list";

    private ListView carList;
    private View confirm;
    private VehicleMonitorCarListAdapter carListAdapter;
    private OnCarListConfirmedListener listener;
    private EditText filterText;
    private View search;
    private Set<String> selected;

    /**
     * Both collections are copied into ArrayLists because Bundle stores lists, not sets; the set's
     * order is not kept. Each call also turns on FragmentManager debug logging for the whole
     * process.
     */
    public static VehicleMonitorCarListFragment createInstance(List<CarPositionInfo> allCars, Set<String> selected) {
        FragmentManager.enableDebugLogging(true);

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FULL_LIST, new ArrayList<>(allCars));
        args.putStringArrayList(ARG_SELECTED_LIST, new ArrayList<>(selected));
        VehicleMonitorCarListFragment frag = new VehicleMonitorCarListFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_monitor_car_list, container, false);
        carList = (ListView) v.findViewById(R.id.cars_list);
        confirm = v.findViewById(R.id.confirm);
        filterText = (EditText) v.findViewById(R.id.search_text);
        search = v.findViewById(R.id.search);
        return v;
    }

    /**
     * Stored under "selected", a key separate from the argument keys, so the original preselection
     * in the arguments stays unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selected != null) {
            outState.putStringArrayList("selected", new ArrayList<>(selected));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key leaves the field as it was.
            ArrayList<String> selectedList = savedInstanceState.getStringArrayList("selected");
            if (selectedList != null) {
                selected = new HashSet<>(selectedList);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        List<CarPositionInfo> fullList = args.getParcelableArrayList(ARG_FULL_LIST);
        // Builds a new HashSet from the argument ids, and this same set is handed to the adapter.
        if (selected == null) {
            selected = new HashSet<>(args.getStringArrayList(ARG_SELECTED_LIST));
        }

        carListAdapter = new VehicleMonitorCarListAdapter(getActivity(), fullList, selected);
        carList.setAdapter(carListAdapter);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box and the adapter filter are both cleared before the selection is read.
                filterText.setText("");
                carListAdapter.getFilter().filter("");
                // This local hides the field and is the adapter's own set.
                Set<String> selected = carListAdapter.getSelectedDeviceIds();
                // The listener is told before selectAll runs, so if the user unticks every car, an
                // empty set is reported and then the list shows all cars selected.
                listener.onCarListConfirmed(selected);
                if (selected.size() == 0) {
                    carListAdapter.selectAll();
                }
            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text is passed as is, so an empty box filters with an empty string.
                carListAdapter.getFilter().filter(filterText.getText());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement the
        // interface.
        listener = (OnCarListConfirmedListener) getActivity();
    }

    public interface OnCarListConfirmedListener {
        void onCarListConfirmed(Set<String> selectedIds);
    }

}
