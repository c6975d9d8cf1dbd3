/*
 * Shows a list of service stations filtered by the province, city and area passed in the starting
 * intent. Each row has buttons for route navigation, a phone call, an appointment and a booking.
 * onCreate starts the station fetch and a coarse location request at the same time, and the two
 * run independently. The fetch result is kept in the stations field, which the adapter reads
 * directly. The location callback fills curlat and curlong, which are read later, when a booking
 * screen is opened, to pass a distance string.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.prisavel.app.car.util.PermissionUtils;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.solveren.enen.R;

import java.util.List;

public class ServiceRangeActivity extends HeaderActivity implements View.OnClickListener {
    /**
     * Taken from the application in onCreate and used by getRangeService on a background thread.
     */
    private ServingStationService servingStationService;
    private ListView list;
    /**
     * Placeholder view set as the list's empty view when the fetch or the location request fails.
     */
    private View EmptyView;
    /**
     * Replaced with a new instance each time a fetch succeeds, rather than notified of changes.
     */
    ServiceRangeAdapter serviceRangeAdapter;
    LayoutInflater inflater;
    /**
     * Null until the first fetch returns; the adapter reports zero rows while it is null.
     */
    List<ServiceStation> stations;
    LocationService locationService;
    /**
     * Longitude and latitude of the device. -1 means no fix has arrived yet; onClick checks both
     * against -1 before asking a station for its distance.
     */
    float curlong = -1;
    float curlat = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_range);
        setTitle(getString(R.string.service_list));
        list = (ListView) findViewById(R.id.search_list);
        EmptyView = (View) findViewById(R.id.ss_default);
        AndroidApplication app = (AndroidApplication) this.getApplication();
        servingStationService = app.getService(ServingStationService.class);
        locationService = app.getService(LocationService.class);
        Intent intent = getIntent();
        // A selection still equal to the "please select" hint means no filter for that level, so
        // null is passed. For example, a chosen province with the city left at the hint sends the
        // province and a null city.
        String province = (intent.getStringExtra("province").equals(getString(R.string.please_select_hint))) ? null : intent.getStringExtra("province");
        String city = (intent.getStringExtra("city").equals(getString(R.string.please_select_hint))) ? null : intent.getStringExtra("city");
        String area = (intent.getStringExtra("area").equals(getString(R.string.please_select_hint))) ? null : intent.getStringExtra("area");
        // Started before the location request and not made to wait for it, so rows can appear
        // before any position is known.
        getRangeService(province, city, area);
        locationService.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
                              @Override
                              public void onLocated(LocationService.Location location) {
                                  // The location arrives as doubles and is narrowed to float for
                                  // the -1 sentinel fields.
                                  curlat = (float) location.latitude;
                                  curlong = (float) location.longitude;
                              }

                              @Override
                              public void onFailedLocating() {
                                  Toast.makeText(ServiceRangeActivity.this, R.string.get_my_location_error, Toast.LENGTH_SHORT).show();
                                  // Without a position the list still works, but bookings will
                                  // carry the unknown-distance text.
                                  list.setEmptyView(findViewById(R.id.ss_default));
                              }
                          }
        );
    }

    /**
     * Runs the area query through ApiInvocationTask: doInBackgroundInternal makes the service call
     * off the UI thread, and onPostExecuteInternal stores the result and installs a fresh adapter.
     * The task's loading view is disabled.
     */
    public void getRangeService(final String province, final String city, final String area) {
        new ApiInvocationTask<Void, List<ServiceStation>>(this) {
            @Override
            protected List<ServiceStation> doInBackgroundInternal(Void... params) {
                return servingStationService.getNearStationListByArea(province, city, area);
            }

            @Override
            protected void onPostExecuteInternal(List<ServiceStation> result) {
                super.onPostExecuteInternal(result);
                stations = result;
                serviceRangeAdapter = new ServiceRangeAdapter();
                list.setAdapter(serviceRangeAdapter);
            }

            @Override
            protected void onInvocationFailed(String errorCode, String errorMessage) {
                super.onInvocationFailed(errorCode, errorMessage);
                // No adapter is set on failure, so the list stays empty and shows the placeholder.
                list.setEmptyView(EmptyView);
            }
        }.disableLoadingView(true).execute();
    }

    @Override
    public void onClick(final View v) {
        // Each row button carries its ServiceStation as a tag set in getView, so the handler knows
        // which station was tapped.
        switch (v.getId()) {
            case R.id.navigation:
                ServiceStation station = (ServiceStation) v.getTag();
                // A zero latitude or longitude is treated as an unknown position, and a toast is
                // shown instead of opening a route.
                if (station.getLatitude() != 0 && station.getLongitude() != 0)
                    OpenLocalMapUtils.openLocalMapRoute(this, null, null, (double) station.getLatitude(), (double) station.getLongitude(), null, null);
                else
                    Toast.makeText(this, "定位不到目的地的位置,无法导航", Toast.LENGTH_LONG).show();
                break;
            case R.id.call:
                CustomerDialogBuilder builder = new CustomerDialogBuilder(ServiceRangeActivity.this);
                ServiceStation station1 = (ServiceStation) v.getTag();
                // Only the first telephone is used: "regionNum-teleNum", or teleNum alone when the
                // region is empty. For example, region 010 and number 12345678 give 010-12345678.
                String tel = null;
                if (station1.hasTeles()) {
                    ServiceStation.Telephone telephone = station1.getTeles().get(0);
                    tel = TextUtils.isEmpty(telephone.getRegionNum()) ? telephone.getTeleNum()
                            : telephone.getRegionNum() + "-" + telephone.getTeleNum();
                }
                final String phone = tel;
                String messageFormat = getString(R.string.confirm_call_format, tel);
                // Finds the phone number inside the formatted confirmation text, so the two spans
                // below cover just the number.
                int index = messageFormat.indexOf(phone);
                SpannableStringBuilder builder1 = new SpannableStringBuilder(messageFormat);
                // Both spans cover the range from index to index plus the phone length, making the
                // number bold and light blue.
                builder1.setSpan(new BoldTextSpan(), index, index + phone.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), index, index + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setMessage(builder1).setRightButton(R.string.cancel, null)
                    .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // When the permission helper returns true, the dial intent is not
                            // started on this tap.
                            if (PermissionUtils.requestLackedPermissions(ServiceRangeActivity.this, Manifest.permission.CALL_PHONE)) {
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            // Removes the dash added above, so 010-12345678 becomes
                            // tel:01012345678.
                            intent.setData(Uri.parse("tel:" + phone.replace("-","")));
                            startActivity(intent);
                        }
                    }).show();
                break;
            case R.id.appointment:
                // Only loginSuccess acts. The back, reset-password and failure callbacks do
                // nothing, so the tap ends there.
                CheckLoginView.checkLogin(this, new CheckLoginView.OnLoginListener() {
                    @Override
                    public void onBack() {
                    }

                    @Override
                    public void ResetPwdCall() {
                    }

                    @Override
                    public void loginSuccess() {
                        // The tag is read again inside the callback, which runs after login and so
                        // may run some time after the click.
                        ServiceStation station = (ServiceStation) v.getTag();
                        String tel = null;
                        if (station.hasTeles()) {
                            ServiceStation.Telephone telephone = station.getTeles().get(0);
                            tel = TextUtils.isEmpty(telephone.getRegionNum()) ? telephone.getTeleNum()
                                    : telephone.getRegionNum() + "-" + telephone.getTeleNum();
                        }
                        Intent intent = new Intent(ServiceRangeActivity.this, ServiceStationBookActivity.class);
                        intent.putExtra("code", station.getCode());
                        intent.putExtra("name", station.getName());
                        intent.putExtra("phone", tel);
                        // The only difference from the book button is this bookType extra.
                        intent.putExtra("bookType", "repair");
                        // The coordinates are read when login succeeds. If the location callback
                        // has not filled both fields by then, the unknown-distance text is sent.
                        if (curlat != -1 && curlong != -1) {
                            // The station's getDistance is given the device longitude first, then
                            // latitude, and the result is formatted as kilometres.
                            intent.putExtra("distance", getString(R.string.distance_in_km_format, station.getDistance(curlong, curlat)));
                        } else {
                            intent.putExtra("distance", getString(R.string.unknown_distance));
                        }
                        startActivity(intent);
                    }

                    @Override
                    public void loginFail(String err_msg) {
                    }
                }, false);
                break;
            case R.id.book:
                CheckLoginView.checkLogin(this, new CheckLoginView.OnLoginListener() {
                    @Override
                    public void onBack() {
                    }

                    @Override
                    public void ResetPwdCall() {
                    }

                    @Override
                    public void loginSuccess() {
                        // Same flow as the appointment case, but with no bookType extra.
                        ServiceStation station = (ServiceStation) v.getTag();
                        String tel = null;
                        if (station.hasTeles()) {
                            ServiceStation.Telephone telephone = station.getTeles().get(0);
                            tel = TextUtils.isEmpty(telephone.getRegionNum()) ? telephone.getTeleNum()
                                    : telephone.getRegionNum() + "-" + telephone.getTeleNum();
                        }
                        Intent intent = new Intent(ServiceRangeActivity.this, ServiceStationBookActivity.class);
                        intent.putExtra("code", station.getCode());
                        intent.putExtra("name", station.getName());
                        intent.putExtra("phone", tel);
                        if (curlat != -1 && curlong != -1) {
                            intent.putExtra("distance", getString(R.string.distance_in_km_format, station.getDistance(curlong, curlat)));
                        } else {
                            intent.putExtra("distance", getString(R.string.unknown_distance));
                        }
                        startActivity(intent);
                    }

                    @Override
                    public void loginFail(String err_msg) {
                    }
                }, false);
                break;
            default:
                break;
        }
    }

    /**
     * Inner adapter that reads the activity's stations field, so replacing that field without
     * setting a new adapter would not refresh the list.
     */
    public class ServiceRangeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero rows when stations is null, so getView is then never called with an
            // index.
            return (stations == null) ? 0 : stations.size();
        }

        @Override
        public Object getItem(int i) {
            return (stations == null) ? null : stations.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the row id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            StationHolder holder;
            // Inflates a row only when no recycled view is given, caching its child views in a
            // holder stored as the view's tag, so recycled rows skip the lookups.
            if (convertView == null) {
                holder = new StationHolder();
                convertView = LayoutInflater.from(ServiceRangeActivity.this).inflate(R.layout.item_service_station, parent, false);
                inflateHolder(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (StationHolder) convertView.getTag();
            }
            ServiceStation station = (ServiceStation) getItem(i);
            // The number shown is the position plus one, so the first row shows 1.
            holder.count.setText(getString(R.string.position_with_comma_format, i + 1));
            holder.name.setText(station.getName());
            // Distance is hidden on every row, even when a location fix exists.
            holder.distance.setVisibility(View.GONE);
            holder.address.setText(station.getAddress());
            // Starts as the "none" string, which the enabled checks below compare against.
            String tel = getString(R.string.none);
            if (station.hasTeles()) {
                ServiceStation.Telephone telephone = station.getTeles().get(0);
                tel = TextUtils.isEmpty(telephone.getRegionNum()) ? telephone.getTeleNum()
                        : telephone.getRegionNum() + "-" + telephone.getTeleNum();
            }
            holder.phone.setText(tel);
            // Tags and listeners are reset on every bind, because a recycled row may still hold an
            // earlier station.
            holder.book.setTag(station);
            holder.book.setOnClickListener(ServiceRangeActivity.this);
            // Book and call are disabled when there is no phone, meaning an empty string or the
            // "none" text. Appointment and navigation stay enabled.
            holder.book.setEnabled(!TextUtils.isEmpty(tel) && !tel.equals(getString(R.string.none)));
            holder.call.setTag(station);
            holder.call.setEnabled(!TextUtils.isEmpty(tel) && !tel.equals(getString(R.string.none)));
            holder.call.setOnClickListener(ServiceRangeActivity.this);
            holder.appointment.setTag(station);
            holder.appointment.setOnClickListener(ServiceRangeActivity.this);
            holder.navigation.setTag(station);
            holder.navigation.setOnClickListener(ServiceRangeActivity.this);
            holder.province.setText(station.getProvince());
            holder.city.setText(station.getCity());
            holder.area.setText(station.getArea());
            holder.scope.setText(station.getScope());
            // A core value of exactly "y" shows the yes label, and any other value shows the no
            // label.
            holder.core.setText(station.getCore().equals("y") ? "是" : "否");
            String title = "";
            // The level is parsed as an integer. Values 1 to 5 get fixed station-grade labels, and
            // any other number leaves the title empty.
            switch (Integer.parseInt(station.getLevel())) {
                case 1:
                    title = "一级站";
                    break;
                case 2:
                    title = "二级站";
                    break;
                case 3:
                    title = "三级站";
                    break;
                case 4:
                    title = "四级站";
                    break;
                case 5:
                    title = "五级站";
                    break;
            }
            holder.level.setText(title);
            return convertView;
        }
    }

    /**
     * Per-row cache of child views, filled once by inflateHolder when a row is inflated.
     */
    public class StationHolder {
        public TextView count, name, distance, address,
                phone, book, appointment, navigation, call, scope,
                province, city, area, core, level;
        public RatingBar ratingBar;
        public View provinceLine, cityLine, areaLine, coreLine, hierarchyLine,
                scopeLine;
    }

    /**
     * Looks up every child view of an item_service_station row by id and stores it in the holder.
     * An id absent from that layout leaves the field null.
     */
    private void inflateHolder(StationHolder holder, View view) {
        holder.count = (TextView) view.findViewById(R.id.count);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.distance = (TextView) view.findViewById(R.id.distance);
        holder.address = (TextView) view.findViewById(R.id.address_text);
        holder.phone = (TextView) view.findViewById(R.id.tell_text);
        holder.book = (TextView) view.findViewById(R.id.book);
        holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        holder.appointment = (TextView) view.findViewById(R.id.appointment);
        holder.navigation = (TextView) view.findViewById(R.id.navigation);
        holder.call = (TextView) view.findViewById(R.id.call);
        holder.scope = (TextView) view.findViewById(R.id.scope_text);
        holder.provinceLine = view.findViewById(R.id.province_line);
        holder.cityLine = view.findViewById(R.id.city_line);
        holder.areaLine = view.findViewById(R.id.city_area_line);
        holder.coreLine = view.findViewById(R.id.core_line);
        holder.hierarchyLine = view.findViewById(R.id.hierarchy_line);
        holder.scopeLine = view.findViewById(R.id.scope_line);
        holder.province = (TextView) view.findViewById(R.id.province);
        holder.city = (TextView) view.findViewById(R.id.city);
        holder.area = (TextView) view.findViewById(R.id.city_area);
        holder.core = (TextView) view.findViewById(R.id.core_text);
        holder.level = (TextView) view.findViewById(R.id.hierarchy_text);
    }
}
