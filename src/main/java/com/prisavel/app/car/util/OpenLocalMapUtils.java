/*
 * Opens an installed third-party map app, either for driving directions or to show one point. It
 * prefers the Gd map app, falls back to the Baidu map app, and shows a toast when neither package
 * is installed. Each open method checks installation through isInstallPackage, builds a URI string
 * with the matching get…Uri helper and starts a VIEW intent. Exceptions from the launch are caught
 * and only printed. Coordinates sent to the Baidu app are converted first: through the Baidu SDK's
 * CoordinateConverter for routes, and through gaoDeToBaidu for the point view.
 */
package com.prisavel.app.car.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.prisavel.app.car.app.AndroidApplication;

import java.util.Locale;

public class OpenLocalMapUtils {

    // 高德坐标转换为百度坐标
    public static double[] gaoDeToBaidu(double gdLon, double gdLat)
    {
        double[] bd_lat_lon = new double[2];
        // PI here holds π·3000/180, not π. The input is turned into polar form (radius z, angle
        // theta), and each part is nudged by a small sine or cosine term of that scaled value. The
        // result is then turned back into x and y with fixed offsets added: element 0 comes from
        // the cosine and element 1 from the sine.
        double PI = 3.14159265358979324 * 3000.0 / 180.0;
        double x = gdLon, y = gdLat;
        double z =Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * PI);
        bd_lat_lon[0] = z * Math.cos(theta) + 0.0065;
        bd_lat_lon[1] = z * Math.sin(theta) + 0.006;

        return bd_lat_lon;

    }

    /**
     * 判断是否安装高德地图
     */
    public static boolean isGdMapInstalled() {
        return isInstallPackage("com.autonavi.minimap");
    }

    /**
     * 判断是否安装百度地图
     */
    public static boolean isBaiduMapInstalled() {
        return isInstallPackage("com.baidu.BaiduMap");
    }

    /**
     * 判断是否安已装
     *
     * @param packageName 应用包名
     */
    private static boolean isInstallPackage(String packageName) {
        // Asks the package manager: an app cannot see other apps' data directories.
        try {
            // Uses the application context, so callers need not pass one. NameNotFoundException
            // means the package is absent.
            AndroidApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getBaiduMapRouteUri(String dlat, String dlon, String dname) {
        String uri = "baidumap://map/direction?mode=driving";
        // Needs both latitude and longitude. For example, ("39.9", "116.4", "A") appends
        // "&destination=latlng:39.9,116.4|name:A", and without a name it appends just
        // "&destination=39.9,116.4".
        if ((!TextUtils.isEmpty(dlat)) && (!TextUtils.isEmpty(dlon))) {
            if(!TextUtils.isEmpty(dname)){
                uri = uri + String.format(Locale.CHINA, "&destination=latlng:%s,%s|name:%s", dlat, dlon, dname);
            }else{
                uri = uri + String.format(Locale.CHINA, "&destination=%s,%s", dlat, dlon);
            }
        } else {
            //表示无效的百度导航uri
            uri = uri + "&destination= ";
        }

        return uri;
    }

    public static String getGdMapRouteUri(String appName, String slat, String slon, String dlat, String dlon, String did, String dname) {
        String uri = "amapuri://route/plan/?t=0&sourceApplication=%s&dlat=%s&dlon=%s&did=%s&dname=%s&dev=1";
        // The placeholders are filled in order with appName, dlat, dlon, did and dname. A null
        // string would be printed as the text null.
        return String.format(Locale.CHINA, uri, appName, dlat, dlon, did, dname);
    }

    /**
     * 打开第三方地图导航
     *
     * @param context
     * @param slat    出发地纬度
     * @param slon    出发地经度
     * @param dlat    目的地纬度
     * @param dlon    目的地经度
     * @param did     目的地Id
     * @param dname   目的地名称
     */
    public static void openLocalMapRoute(Context context, Double slat, Double slon, Double dlat, Double dlon, String did, String dname) {

        // A null name becomes empty. The Gd URI then gets an empty dname instead of the text null,
        // and getBaiduMapRouteUri falls back to the form without a name.
        if (dname == null) {
            dname = "";
        }

        if (isGdMapInstalled()) {
            //打开高德地图导航界面
            try {
                String slatStr = "";
                if(slat != null)
                    slatStr = String.valueOf(slat);

                String slonStr = "";
                if(slon != null)
                    slonStr = String.valueOf(slon);

                String dlatStr = "";
                if(dlat != null)
                    dlatStr = String.valueOf(dlat);

                String dlonStr = "";
                if(dlon != null)
                    dlonStr = String.valueOf(dlon);

                String didStr = "";
                if(did != null)
                    didStr = did;

                String uri = getGdMapRouteUri("示例应用", slatStr, slonStr, dlatStr, dlonStr, didStr, dname);
                Intent intent = new Intent("android.intent.action.VIEW");
                // Setting the package sends the intent only to the Gd app, instead of letting the
                // system choose a handler.
                intent.setPackage("com.autonavi.minimap");
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (isBaiduMapInstalled()) {
            //打开百度地图导航界面
            try {
                //将GPS坐标转换为百度坐标
                CoordinateConverter converter = new CoordinateConverter();
                // The destination is taken as a GPS coordinate and converted to the Baidu SDK's
                // coordinate system before it goes into the URI.
                converter.from(CoordinateConverter.CoordType.GPS);
                // Without a destination the route opens with a blank one (see below).
                LatLng sourceLatLng = new LatLng(dlat != null ? dlat : 0, dlon != null ? dlon : 0);
                converter.coord(sourceLatLng);
                LatLng desLatLng = converter.convert();

                String dlatStr = "";
                String dlonStr = "";
                // The converted values are used only when both destination parts were given.
                // Otherwise the empty strings make getBaiduMapRouteUri emit a blank destination.
                if(dlat != null && dlon != null){
                    dlatStr = String.valueOf(desLatLng.latitude);
                    dlonStr = String.valueOf(desLatLng.longitude);
                }

                String uri = getBaiduMapRouteUri(dlatStr, dlonStr, dname);
                Intent intent = new Intent();
                // No package is set, so the system picks whatever handles the baidumap scheme. If
                // nothing does, startActivity throws and the catch only prints it.
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(context, "应用未安装地图APP，暂无法启动导航", Toast.LENGTH_SHORT).show();
        }
    }


    public static String getGdMapViewMapUri(String appName, String pointName, double lat, double lon) {
        // %f under Locale.CHINA prints six decimals with a dot separator, so a lat of 30.5 becomes
        // 30.500000.
        String uri = "androidamap://viewMap?sourceApplication=%s&poiname=%s&lat=%f&lon=%f&dev=0";
        return String.format(Locale.CHINA, uri, appName, pointName, lat, lon);
    }

    public static String getBaiduMapViewMapUri(String pointName, double lat, double lon) {
        String uri = "baidumap://map/marker?title=%s&location=%f,%f";
        return String.format(Locale.CHINA, uri, pointName, lat, lon);
    }

    /**
     * 打开第三方地图查看位置
     *
     * @param context
     * @param pointName 位置名称
     * @param lat       纬度
     * @param lon       经度
     */
    public static void openLocalMapViewMap(Context context, String pointName, double lat, double lon) {
        if (pointName == null) {
            pointName = "";
        }

        if (isGdMapInstalled()) {
            //打开高德地图查看位置
            try {

                String uri = getGdMapViewMapUri("示例应用", pointName, lat, lon);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setPackage("com.autonavi.minimap");
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (isBaiduMapInstalled()) {
            //打开百度地图查看位置
            try {
                // Unlike the Gd branch, the Baidu marker URI gets coordinates that have first been
                // passed through gaoDeToBaidu.
                double[] bd_latlng = gaoDeToBaidu(lat, lon);
                String uri = getBaiduMapViewMapUri(pointName, bd_latlng[0], bd_latlng[1]);
                Intent intent = new Intent();
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(context, "应用未安装地图APP，暂无法启动查看位置", Toast.LENGTH_SHORT).show();
        }
    }
}
