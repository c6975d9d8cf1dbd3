/*
 * A frameless dialog shows the actions available for one vehicle as a grid of tiles. Its arguments
 * bundle holds the device id, plate number, owner or driver role, device type, car type, engine
 * type and flow number. ActionListAdapter picks which tile ids to show, through getVisibleList or
 * the fixed hide lists when Const.hideCarReportItem is set, looks each id up in SPECS, and adds
 * unread-message badges from NotificationService. A tap comes back to onClick through the
 * ViewHolder tag on the tile. Depending on the tile, onClick starts the matching screen with the
 * device's extras, or fetches the car's location in the background and opens a map route. canShow
 * lets other code ask the same visibility question for an ActionTitle.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.solveren.enen.R;

public class CarActionFragment extends DialogFragment
    implements View.OnClickListener{

    /**
     * Each value equals a tile id in SPECS, so canShow can test an ActionTitle against the id
     * arrays that getVisibleList returns.
     */
    public enum ActionTitle {
        DRIVING_REPORT(0),
        FUEL_CONSUMPTION(1),
        DRIVING_BEHAVIOR(2),
        DIAGNOSE(3),
        MAINTENANCE(4),
        SAVING_OIL(5),
        STATUS(6),
        SHARE_LOCATION(7);

        private int value;

        ActionTitle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final String ARG_DEVICE_ID = "carActionFragment.deviceId";
    private static final String ARG_PLATE_NUMBER = "carActionFragment.plateNumber";
    private static final String ARG_SHOW_OWNER_ACTION = "carActionFragment.show.owner.action";
    private static final String ARG_DEVICE_TYPE = "carActionFragment.deviceType";
    private static final String ARG_CAR_TYPE = "carActionFragment.carType";
    private static final String ARG_ENGINE_TYPE = "carActionFragment.engineType";
    private static final String ARG_CAR_FLOW_NO = "carActionFragment.carFlowNo";
    private AccountService accountService;
    private NotificationService notificationService;
    private CarLocationService carLocationService;
    /**
     * Holds the id list last chosen by getCount, and getItem indexes into it. It starts as
     * OWNER_ACTIONS_Q1 so it is never null before the first getCount call.
     */
    private int[] roleType = OWNER_ACTIONS_Q1;

    /**
     * Each entry's id equals its index in this array, which is why id lists can be used directly
     * as indexes into SPECS.
     */
    private static final ActionTileSpec[] SPECS = {
        new ActionTileSpec(0, R.drawable.s_purple, R.string.driving_report, R.drawable.ic_large_driving_report),
        new ActionTileSpec(1, R.drawable.s_darkgreen, R.string.fuel_consumption, R.drawable.ic_large_fuel_consumption),
        new ActionTileSpec(2, R.drawable.s_orange, R.string.drivingbehavior, R.drawable.ic_large_driving_behavior),
        new ActionTileSpec(3, R.drawable.s_blue, R.string.diagnose, R.drawable.ic_large_diagnosis),
        new ActionTileSpec(4, R.drawable.s_green, R.string.maintenance, R.drawable.ic_large_maintenance),
        new ActionTileSpec(5, R.drawable.s_yellow, R.string.saving_tips, R.drawable.ic_large_saving_tips),
        new ActionTileSpec(6, R.drawable.s_brown, R.string.state, R.drawable.ic_large_status),
        new ActionTileSpec(7, R.drawable.s_pinkpurple, R.string.share_location, R.drawable.ic_large_sharelocation),
        new ActionTileSpec(8, R.drawable.s_darkgreen, R.string.working_monitor, R.drawable.ic_large_working_monitor),
        new ActionTileSpec(9, R.drawable.s_darkblue, R.string.vehicle_tracking, R.drawable.ic_large_vehicle_tracking),
    };

    /**
     * Each list gives the tile ids, in display order, for one role, device type and car-type
     * combination. The tile order in the grid follows the array order, so OWNER_ACTIONS_G6_SHIP
     * shows tile 8 before tile 7.
     */
    private static final int[] OWNER_ACTIONS_G6 = {0,4,6,7,9};
    private static final int[] OWNER_ACTIONS_A3 = {0,2,3,4,6,7,9};
    private static final int[] OWNER_ACTIONS_Q1 = {0,2,3,4,6,7,9};
    private static final int[] OWNER_ACTIONS_Q2 = {0,1,2,3,4,6,7,9};
    private static final int[] OWNER_ACTIONS_E3 = {0,3,4,6,7,9};
    private static final int[] OWNER_ACTIONS_E6 = {0,2,3,4,6,7,8,9};
    private static final int[] OWNER_ACTIONS_G1 = {0,4,6,7,9};

    private static final int[] OWNER_ACTIONS_G6_SHIP = {0,4,6,8,7,9};
    private static final int[] OWNER_ACTIONS_A3_SHIP = {0,2,3,4,6,7,8};
    private static final int[] OWNER_ACTIONS_Q1_SHIP = {0,2,3,4,6,7,8,9};
    private static final int[] OWNER_ACTIONS_Q2_SHIP = {0,1,3,4,6,7,8,9};
    private static final int[] OWNER_ACTIONS_E3_SHIP = {0,3,4,6,7,9};
    private static final int[] OWNER_ACTIONS_E6_SHIP = {0,3,4,6,7,8,9};
    private static final int[] OWNER_ACTIONS_G1_SHIP = {0,4,6,7,9};

    private static final int[] DRIVER_ACTIONS_G6 = {0,4,6,7,9};
    private static final int[] DRIVER_ACTIONS_A3 = {0,3,4,6,7,9};
    private static final int[] DRIVER_ACTIONS_Q1 = {0,3,4,6,7,9};
    private static final int[] DRIVER_ACTIONS_Q2 = {0,1,3,4,6,7,9};
    private static final int[] DRIVER_ACTIONS_E3 = {0,3,4,6,7,9};
    private static final int[] DRIVER_ACTIONS_E6 = {0,2,3,4,6,7,8,9};
    private static final int[] DRIVER_ACTIONS_G1 = {0,4,6,7,9};

    /**
     * These lists are used only when Const.hideCarReportItem is true, and then they replace the
     * device-based lists for owners and drivers respectively.
     */
    private static final int[] HIDE_OWNER_ACTIONS = {0,1,5};
    private static final int[] HIDE_DRIVER_ACTIONS = {0,5};

    /**
     * Keeping every value in the arguments Bundle lets the values survive when the system
     * recreates the fragment. showOwnerAction picks between the owner and driver tile lists.
     */
    public static CarActionFragment newInstance(String id,
                                                String plateNumber,
                                                boolean showOwnerAction,
                                                String devType,
                                                String carType,
                                                String engineType,
                                                String carFlowNo) {
        CarActionFragment frag = new CarActionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, id);
        args.putString(ARG_PLATE_NUMBER, plateNumber);
        args.putBoolean(ARG_SHOW_OWNER_ACTION, showOwnerAction);
        args.putString(ARG_DEVICE_TYPE, devType);
        args.putString(ARG_CAR_TYPE, carType);
        args.putString(ARG_ENGINE_TYPE, engineType);
        args.putString(ARG_CAR_FLOW_NO, carFlowNo);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built, for the no-frame style to take
        // effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_noframe);
        accountService = AndroidApplication.getApplication().getService(
            AccountService.class);
        notificationService = AndroidApplication.getApplication().
            getService(NotificationService.class);
        carLocationService = AndroidApplication.getApplication().
            getService(CarLocationService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_monitor_action, container, false);
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarActionFragment.this.dismiss();
            }
        });

        Bundle args = getArguments();
        // If the role flag is missing from the arguments, it defaults to false, which selects the
        // driver lists.
        boolean showOwnerAction = args.getBoolean(ARG_SHOW_OWNER_ACTION, false);
        String deviceType = args.getString(ARG_DEVICE_TYPE);
        String carType = args.getString(ARG_CAR_TYPE);
        String engineType = args.getString(ARG_ENGINE_TYPE);

        GridView actions = (GridView) v.findViewById(R.id.actions);
        actions.setAdapter(new ActionListAdapter(getActivity(), showOwnerAction, deviceType, carType, engineType));

        return v;
    }

    @Override
    public void onClick(View v) {
        // The tapped view is a tile whose tag is the ViewHolder set in getView, so the spec read
        // here is the one most recently bound to that tile.
        Bundle args = getArguments();

        ActionTileSpec spec = ((ViewHolder) v.getTag()).spec;

        String devId = args.getString(ARG_DEVICE_ID);
        String plateNumber = args.getString(ARG_PLATE_NUMBER);
        String carFlowNo = args.getString(ARG_CAR_FLOW_NO);

        // Every action needs the device id and plate number. If either is empty, the dialog shows
        // an error toast and closes instead of launching anything.
        if (spec != null &&
            !TextUtils.isEmpty(devId) &&
            !TextUtils.isEmpty(plateNumber)) {
            boolean isIntentSet = true;
            Intent i = new Intent();

            // The extra keys differ for each target screen and must match what that screen reads.
            // Cases 5, 7 and 9 clear isIntentSet because they either do nothing or start work
            // themselves.
            switch (spec.id) {
                case 0:
                    i.setClass(getActivity(), DrivingReportAcitivty.class);
                    i.putExtra("vehicle.tracking.devid", devId);
                    break;
                case 1:
                    i.setClass(getActivity(), FuelConsumptionActivity.class);
                    i.putExtra("device_id", devId);
                    break;
                case 2:
                    i.setClass(getActivity(), DrivingBehaviorActivity.class);
                    i.putExtra("plate_number", plateNumber);
                    i.putExtra("device_id", devId);
                    break;
                case 3:
                    i.setClass(getActivity(), FailureAlertActivity.class);
                    i.putExtra("plateNumber", plateNumber);
                    i.putExtra("CDevCde", devId);
                    break;
                case 4:
                    i.setClass(getActivity(), CarMaintenanceExActivity.class);
                    i.putExtra("vehicle.locating.dev.id", devId);
                    i.putExtra("plate_num", plateNumber);
                    break;
                case 5:
                    isIntentSet = false;
                    break;
                case 6:
                    i.setClass(getActivity(), NotificationCenterActivity2.class);
                    i.putExtra("type", 2);
                    i.putExtra("plateNum", plateNumber);
                    i.putExtra("CDevCde", devId);
                    break;
                case 7:
                    i.setClass(getActivity(), ShareLocationActivity.class);
                    i.putExtra("shareTitle", "分享[我的位置]到");

                    // When the dialog is nested in a parent fragment, that fragment starts the
                    // share screen, so the result for request code 22 goes to the parent's
                    // onActivityResult and not to the activity.
                    if (getParentFragment() != null) {
                        getParentFragment().startActivityForResult(i, 22);
                    } else {
                        getActivity().startActivityForResult(i, 22);
                    }

                    isIntentSet = false;
                    break;
                case 8:
                    i.setClass(getActivity(), WorkingMonitorActivity.class);
                    i.putExtra("arg_car_flow_no", carFlowNo);
                    break;
                case 9:
                    // The location lookup runs off the UI thread. Its result opens a route in a
                    // local map app, so no Intent is started here.
                    new FetchCarLocationTask().execute(devId);
                    isIntentSet = false;
                    break;
            }

            if (isIntentSet) {
                startActivity(i);
            }
        } else {
            Toast.makeText(getActivity(), R.string.abnormal_operation, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Describes one tile: its id, background, label string and top icon.
     */
    static class ActionTileSpec {
        public int id;
        public int bgDrawableRes;
        public int textRes;
        public int drawableRes;

        public ActionTileSpec(int id, int bgDrawableRes, int textRes, int drawableRes) {
            this.id = id;
            this.bgDrawableRes = bgDrawableRes;
            this.textRes = textRes;
            this.drawableRes = drawableRes;
        }
    }

    /**
     * One holder is shared by the recycled row view and its tile. The tile's tag lets onClick find
     * the spec currently bound to it.
     */
    private static final class ViewHolder {
        public ActionTileSpec spec;
        public View tile;
        public TextView text;
        public TextView messageNum;
    }

    /**
     * Chooses and draws the visible tiles. Its count and its items both depend on
     * Const.hideCarReportItem, and in the normal case on the shared roleType field.
     */
    class ActionListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private final boolean showOwnerAction;
        private final String deviceType;
        private final String carType;
        private final String engineType;

        ActionListAdapter(Context context, boolean showOwnerAction, String deviceType, String carType, String engineType) {
            this.inflater = LayoutInflater.from(context);
            this.showOwnerAction = showOwnerAction;
            this.deviceType = deviceType;
            this.carType = carType;
            this.engineType = engineType;
        }

        @Override
        public int getCount() {
            int hideLength = 0;
            if (Const.hideCarReportItem){
                hideLength = showOwnerAction ? HIDE_OWNER_ACTIONS.length : HIDE_DRIVER_ACTIONS.length;
            }else{
                roleType = getVisibleList(showOwnerAction, deviceType, carType);
                hideLength = roleType.length;
            }
            return hideLength;
        }

        @Override
        public ActionTileSpec getItem(int position) {

            // Turns a grid position into a tile id through the active list, then into a spec
            // through SPECS. For example, position 1 in DRIVER_ACTIONS_Q2 gives id 1, which is
            // SPECS[1].
            return Const.hideCarReportItem ?
                    SPECS[showOwnerAction ?
                            HIDE_OWNER_ACTIONS[position] :
                            HIDE_DRIVER_ACTIONS[position]] :
                    SPECS[roleType[position]];
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, because the grid only uses positions and never item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled view reuses its holder, so every field set below must be set again on
            // each bind, or an old tile's spec and badge would carry over.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_car_action, parent, false);
                holder = new ViewHolder();
                holder.tile = convertView.findViewById(R.id.action);
                holder.text = (TextView) convertView.findViewById(R.id.action_text);
                holder.messageNum = (TextView) convertView.findViewById(R.id.tv_message_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ActionTileSpec spec = getItem(position);
            holder.tile.setBackgroundResource(spec.bgDrawableRes);

            // The fuel-consumption tile takes its label from the engine type instead of its fixed
            // string resource.
            if (spec.id == 1) {
                holder.text.setText(Device.getConsumeReportText(engineType));
            } else {
                holder.text.setText(spec.textRes);
            }

            holder.text.setCompoundDrawablesWithIntrinsicBounds(0,spec.drawableRes,0,0);
            holder.tile.setOnClickListener(CarActionFragment.this);
            holder.tile.setTag(holder);
            holder.spec = spec;

            String deviceId = null;
            long msgCount = 0;

            if (getArguments() != null) {
                deviceId = getArguments().getString(ARG_DEVICE_ID);
            }

            // Only the diagnose, maintenance and status tiles have badges, each counting a
            // different unread message type for the current account and this device. Every other
            // tile keeps a count of 0, which hides the badge.
            switch (spec.id) {
                case 3:
                    msgCount = notificationService.getUnReadCountByDevId(accountService.getAccountNumSmartly(), deviceId, MessageInfoType.FailureAlert);
                    break;
                case 4:
                    msgCount = notificationService.getUnReadCountByDevId(accountService.getAccountNumSmartly(), deviceId, MessageInfoType.MaintenanceAlert);
                    break;
                case 6:
                    msgCount = notificationService.getUnReadCountByDevId(accountService.getAccountNumSmartly(), deviceId, MessageInfoType.getStateMsgType());
                    break;
                default:
                    break;
            }

            if (msgCount > 0) {
                holder.messageNum.setVisibility(View.VISIBLE);
                // Counts above 99 are capped for display, so 150 shows as "99+" and 7 shows as
                // "7".
                holder.messageNum.setText(msgCount > 99 ? "99+" : String.valueOf(msgCount));
            } else {
                holder.messageNum.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
    
    /**
     * Fetches the car's location for the device id given to execute and hands it to a map app for
     * routing. The constructor calls getActivity, so the task must be created while the fragment
     * is attached.
     */
    private class FetchCarLocationTask extends ApiInvocationTask<String, CarLocation> {

        public FetchCarLocationTask() {
            super(getActivity());
        }

        @Override
        protected CarLocation doInBackgroundInternal(String... params) {
            CarLocation carLocation = carLocationService.getCarLocation(accountService.currentUser(), params[0]);

            return carLocation;
        }

        @Override
        protected void onPostExecuteInternal(CarLocation carLocation) {
            super.onPostExecuteInternal(carLocation);
            // When no location is returned, nothing is opened and the user gets no message from
            // this method.
            if (carLocation == null) {
                return;
            }
            // Only the destination coordinates are passed; the other arguments to
            // openLocalMapRoute are null.
            OpenLocalMapUtils.openLocalMapRoute(getContext(), null, null, (double) carLocation.getLatitude(), (double) carLocation.getLongitude(), null, null);
        }

        @Override
        protected void onInvocationFailed(String status, String message) {
            super.onInvocationFailed(status, message);
            // The failure message is shown as a toast after the base class has handled the
            // failure.
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives the same answer as the grid when Const.hideCarReportItem is off. For example,
     * FUEL_CONSUMPTION (1) is visible to an owner whose type maps to Q2 on a non-ship car, but not
     * for A3, whose list {0,2,3,4,6,7,9} lacks 1.
     */
    public static boolean canShow(ActionTitle e, boolean showOwnerAction, String deviceType, String carType) {
        int[] visibleTypes = getVisibleList(showOwnerAction, deviceType, carType);
        int expectedType = e.getValue();
        boolean isVisible = false;

        for (int actionType : visibleTypes) {
            if (actionType == expectedType) {
                isVisible = true;
                break;
            }
        }

        return isVisible;
    }

    /**
     * Chooses a list by role first and then by device type. For owners only, the car-type literal
     * also selects the ship lists. A null deviceType returns OWNER_ACTIONS_Q1 for either role, and
     * an unmatched type falls back to the Q1 list of the selected role.
     */
    public static int[] getVisibleList(boolean showOwnerAction, String deviceType, String carType) {
        int[] retArray = OWNER_ACTIONS_Q1;
        if (deviceType != null) {
            if (showOwnerAction) {
                // The constant is written first in equals, so a null carType takes the non-ship
                // branch instead of throwing.
                if ("船机".equals(carType)) {
                    Account.DevType devT = Account.DevType.getType(deviceType);
                    switch (devT) {
                        case G6:
                            retArray = OWNER_ACTIONS_G6_SHIP;
                            break;
                        case A3:
                            retArray = OWNER_ACTIONS_A3_SHIP;
                            break;
                        case E3:
                            retArray = OWNER_ACTIONS_E3_SHIP;
                            break;
                        case Q1:
                            retArray = OWNER_ACTIONS_Q1_SHIP;
                            break;
                        case Q2:
                            retArray = OWNER_ACTIONS_Q2_SHIP;
                            break;
                        case E6:
                            retArray = OWNER_ACTIONS_E6_SHIP;
                            break;
                        case G1:
                            retArray = OWNER_ACTIONS_G1_SHIP;
                            break;
                        default:
                            retArray = OWNER_ACTIONS_Q1_SHIP;
                            break;
                    }
                } else {
                    Account.DevType devT = Account.DevType.getType(deviceType);
                    switch (devT) {
                        case G6:
                            retArray = OWNER_ACTIONS_G6;
                            break;
                        case A3:
                            retArray = OWNER_ACTIONS_A3;
                            break;
                        case E3:
                            retArray = OWNER_ACTIONS_E3;
                            break;
                        case Q1:
                            retArray = OWNER_ACTIONS_Q1;
                            break;
                        case Q2:
                            retArray = OWNER_ACTIONS_Q2;
                            break;
                        case E6:
                            retArray = OWNER_ACTIONS_E6;
                            break;
                        case G1:
                            retArray = OWNER_ACTIONS_G1;
                            break;
                        default:
                            retArray = OWNER_ACTIONS_Q1;
                            break;
                    }
                }
            } else {
                Account.DevType devT = Account.DevType.getType(deviceType);
                switch (devT) {
                    case G6:
                        retArray = DRIVER_ACTIONS_G6;
                        break;
                    case A3:
                        retArray = DRIVER_ACTIONS_A3;
                        break;
                    case E3:
                        retArray = DRIVER_ACTIONS_E3;
                        break;
                    case Q1:
                        retArray = DRIVER_ACTIONS_Q1;
                        break;
                    case Q2:
                        retArray = DRIVER_ACTIONS_Q2;
                        break;
                    case E6:
                        retArray = DRIVER_ACTIONS_E6;
                        break;
                    case G1:
                        retArray = DRIVER_ACTIONS_G1;
                        break;
                    default:
                        retArray = DRIVER_ACTIONS_Q1;
                        break;
                }
            }
        }

        return retArray;
    }

}
