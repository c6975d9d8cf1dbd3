// Stand-in for the POI search servers behind the Baidu and AMap search SDKs: answers keyword,
// type, city and distance queries from the data file pois.csv (GCJ-02 coordinates) beside this file.
package sdkstub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PoiStore {
    public static final class Poi {
        public String id, name, tags, city, address, phone, hours;
        public double lat, lng;
    }

    private static List<Poi> all;

    private PoiStore() {
    }

    /**
     * Reads the data file only on the first search and keeps its rows for the process, where the
     * servers it stands in for answer live.
     */
    private static synchronized List<Poi> all() {
        if (all == null) {
            List<Poi> list = new ArrayList<>();
            String file = System.getProperty("sdk.poi.file", "stubs/sdk/sdkstub/pois.csv");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    String[] f = line.split("\\|", -1);
                    Poi p = new Poi();
                    p.id = f[0];
                    p.name = f[1];
                    p.tags = f[2];
                    p.city = f[3];
                    p.address = f[4];
                    p.phone = f[5];
                    p.hours = f[6];
                    p.lat = Double.parseDouble(f[7]);
                    p.lng = Double.parseDouble(f[8]);
                    list.add(p);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read POI file " + file, e);
            }
            all = list;
        }
        return all;
    }

    private static boolean matches(String text, String words) {
        if (words == null) return true;
        for (String w : words.trim().split("\\s+")) {
            if (!w.isEmpty() && !text.contains(w)) return false;
        }
        return true;
    }

    private static boolean inCity(Poi p, String city) {
        if (city == null || city.trim().isEmpty() || "全国".equals(city)) return true;
        String c = city.replace("市", "");
        return p.city.replace("市", "").equals(c);
    }

    /**
     * POIs whose name or tags hold every word of each of the given word strings, in city (empty: any),
     * within radius metres of centerGcj (null: anywhere), nearest first when a center is given.
     */
    public static List<Poi> search(String city, final double[] centerGcj, int radius, String... words) {
        List<Poi> out = new ArrayList<>();
        for (Poi p : all()) {
            boolean ok = inCity(p, city);
            for (String w : words) ok = ok && matches(p.name + ";" + p.tags, w);
            if (ok && centerGcj != null && distance(p, centerGcj) > radius) ok = false;
            if (ok) out.add(p);
        }
        if (centerGcj != null) {
            Collections.sort(out, new Comparator<Poi>() {
                @Override
                public int compare(Poi a, Poi b) {
                    return Double.compare(distance(a, centerGcj), distance(b, centerGcj));
                }
            });
        }
        return out;
    }

    public static int distance(Poi p, double[] centerGcj) {
        return (int) Geo.distance(p.lat, p.lng, centerGcj[0], centerGcj[1]);
    }

    public static <T> List<T> page(List<T> list, int pageNum, int pageSize) {
        int from = Math.min(list.size(), Math.max(0, pageNum) * pageSize);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
    }
}
