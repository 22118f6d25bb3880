package stubs.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the Cammeo backend (see Backend): the one city group it serves, with the
 * server's own data (streets, points of interest, taxi fleet, tariffs) and the geography done over
 * it: geocoding, reverse geocoding, street/POI search, routing and encoded polylines.
 * Routes run along two sides of the rectangle between consecutive stops, like a street grid.
 */
final class City {
    static final int GROUP_ID = 1;
    static final String NAME = "Sarajevo", CURRENCY = "BAM";
    static final double LAT = 43.8563, LNG = 18.4131;          // centre
    static final double SERVICE_RADIUS_M = 25000;              // farther away: group-not-found
    static final int CAR_DISPLAY_RADIUS_M = 3000;
    static final double MAX_GPS_DISTANCE_M = 2000;
    static final double CAR_SPEED_MPS = 10;                    // 36 km/h in town

    static final class Street {
        final String name; final double lat1, lng1, lat2, lng2; final int maxNo;
        Street(String name, double lat1, double lng1, double lat2, double lng2, int maxNo) {
            this.name = name; this.lat1 = lat1; this.lng1 = lng1; this.lat2 = lat2; this.lng2 = lng2; this.maxNo = maxNo;
        }
        /** House numbers run evenly from the first end (1) to the second (maxNo). */
        double[] at(int no) {
            double t = maxNo == 1 ? 0 : (no - 1) / (double) (maxNo - 1);
            return new double[]{lat1 + (lat2 - lat1) * t, lng1 + (lng2 - lng1) * t};
        }
    }

    static final Street[] STREETS = {
        new Street("Ferhadija", 43.8590, 18.4300, 43.8587, 18.4225, 40),
        new Street("Marsala Tita", 43.8587, 18.4225, 43.8560, 18.4130, 60),
        new Street("Obala Kulina bana", 43.8585, 18.4330, 43.8570, 18.4140, 50),
        new Street("Zmaja od Bosne", 43.8560, 18.4120, 43.8480, 18.3600, 120),
        new Street("Alipasina", 43.8575, 18.4080, 43.8660, 18.4080, 80),
        new Street("Kosevo", 43.8660, 18.4080, 43.8720, 18.4090, 40),
        new Street("Branilaca Sarajeva", 43.8590, 18.4190, 43.8625, 18.4200, 30),
        new Street("Grbavicka", 43.8530, 18.4000, 43.8500, 18.3850, 60),
        new Street("Dzemala Bijedica", 43.8500, 18.3800, 43.8470, 18.3300, 180),
        new Street("Bulevar Mese Selimovica", 43.8480, 18.3600, 43.8410, 18.3200, 100),
        new Street("Aerodromska", 43.8300, 18.3350, 43.8260, 18.3310, 20),
    };

    static final class Poi {
        final String name, street; final int no, type;   // type: the app's icon index
        Poi(String name, String street, int no, int type) { this.name = name; this.street = street; this.no = no; this.type = type; }
    }

    static final Poi[] POIS = {
        new Poi("City Airport", "Aerodromska", 1, 1),
        new Poi("University Campus", "Zmaja od Bosne", 8, 2),
        new Poi("Clinical Centre", "Kosevo", 30, 3),
        new Poi("Central Bus Station", "Dzemala Bijedica", 10, 4),
        new Poi("Grand Hotel", "Marsala Tita", 12, 11),
        new Poi("Old Town Restaurant", "Ferhadija", 5, 16),
        new Poi("Arena Hall", "Obala Kulina bana", 45, 18),
        new Poi("Shopping Mall", "Zmaja od Bosne", 60, 20),
    };

    /** A service type with its tariff; price = max(price_min, start_price + km * per_km + minutes * per_minute). */
    static final class Tariff {
        final int id; final String name; final double startPrice, perKm, perMinute, min;
        Tariff(int id, String name, double startPrice, double perKm, double perMinute, double min) {
            this.id = id; this.name = name; this.startPrice = startPrice; this.perKm = perKm; this.perMinute = perMinute; this.min = min;
        }
        double price(double metres) {
            return round1(Math.max(min, startPrice + metres / 1000 * perKm + metres / CAR_SPEED_MPS / 60 * perMinute));
        }
    }

    static final Tariff[] TARIFFS = {
        new Tariff(1, "Standard", 2.0, 1.0, 0.2, 4.0),
        new Tariff(2, "Premium", 3.0, 1.5, 0.3, 6.0),
        new Tariff(3, "Baby seat", 2.5, 1.1, 0.2, 5.0),
        new Tariff(5, "Kombi", 4.0, 1.6, 0.3, 8.0),
    };

    static Tariff tariff(int id) {
        for (Tariff t : TARIFFS) if (t.id == id) return t;
        return null;
    }

    /** A taxi and its driver; a Standard (type 1) ride may go to any car, the others need their type. */
    static final class Car {
        final int id, number, typeId; final String plate, make, driver, phone;
        double lat, lng; int bearing;
        double ratingSum = 48; int ratings = 10;
        Ride ride;
        Car(int id, int number, int typeId, String plate, String make, String driver, String phone, String street, int no) {
            this.id = id; this.number = number; this.typeId = typeId; this.plate = plate; this.make = make; this.driver = driver; this.phone = phone;
            double[] p = find(street).at(no); lat = p[0]; lng = p[1];
        }
        double rating() { return round1(ratingSum / ratings); }
        boolean serves(int type) { return type == 1 || type == typeId; }
    }

    static final List<Car> CARS = new ArrayList<>();
    static {
        CARS.add(new Car(1, 101, 1, "A12-K-301", "Dacia Logan", "Amir H.", "+38761100101", "Marsala Tita", 30));
        CARS.add(new Car(2, 102, 2, "E45-J-112", "Renault Talisman", "Selma K.", "+38761100102", "Alipasina", 20));
        CARS.add(new Car(3, 103, 1, "K71-M-655", "Dacia Logan", "Edin S.", "+38761100103", "Zmaja od Bosne", 40));
        CARS.add(new Car(4, 104, 3, "M03-T-870", "Skoda Octavia", "Lejla M.", "+38761100104", "Obala Kulina bana", 10));
        CARS.add(new Car(5, 105, 5, "T88-A-214", "Renault Trafic", "Haris B.", "+38761100105", "Dzemala Bijedica", 50));
        CARS.add(new Car(6, 106, 1, "J29-E-431", "Dacia Logan", "Nina P.", "+38761100106", "Grbavicka", 15));
    }

    /** The nearest free car that serves the type, or null. */
    static Car nearestFree(double[] p, int type) {
        Car best = null;
        for (Car c : CARS)
            if (c.ride == null && c.serves(type) && (best == null || dist(p, pos(c)) < dist(p, pos(best)))) best = c;
        return best;
    }

    static double[] pos(Car c) { return new double[]{c.lat, c.lng}; }

    /** Minutes a car needs to drive from a to b, at least 1. */
    static int minutes(double[] a, double[] b) {
        return (int) Math.max(1, Math.ceil(length(route(a, b)) / CAR_SPEED_MPS / 60));
    }

    /** An address as the server knows it. */
    static final class Addr {
        final String street, houseNo, city; final double lat, lng;
        Addr(String street, String houseNo, String city, double lat, double lng) {
            this.street = street; this.houseNo = houseNo; this.city = city; this.lat = lat; this.lng = lng;
        }
        double[] p() { return new double[]{lat, lng}; }
        boolean same(Addr o) { return street.equalsIgnoreCase(o.street) && houseNo.equalsIgnoreCase(o.houseNo) && city.equalsIgnoreCase(o.city); }
    }

    static Street find(String name) {
        for (Street s : STREETS) if (s.name.equalsIgnoreCase(name.trim())) return s;
        return null;
    }

    /** Leading digits of a house number ("12a" is 12); 1 when empty; -1 when none. */
    static int houseNo(String h) {
        h = h.trim();
        if (h.isEmpty()) return 1;
        int i = 0;
        while (i < h.length() && Character.isDigit(h.charAt(i))) i++;
        return i == 0 || i > 6 ? -1 : Integer.parseInt(h.substring(0, i));
    }

    /** Coordinates of street + house number (or of a POI named as the street) in this city, or null. */
    static double[] geocode(String street, String houseNo, String city) {
        if (!city.trim().isEmpty() && !city.trim().equalsIgnoreCase(NAME)) return null;
        Street s = find(street);
        if (s != null) {
            int no = houseNo(houseNo);
            return no >= 1 && no <= s.maxNo ? s.at(no) : null;
        }
        for (Poi p : POIS) if (p.name.equalsIgnoreCase(street.trim())) return find(p.street).at(p.no);
        return null;
    }

    /** The nearest street and house number to a point: {street, houseNo}. */
    static Object[] reverse(double[] p) {
        Street best = null; double bestD = Double.MAX_VALUE, bestT = 0;
        double k = Math.cos(Math.toRadians(LAT));
        for (Street s : STREETS) {
            double dx = (s.lng2 - s.lng1) * k, dy = s.lat2 - s.lat1;
            double t = ((p[1] - s.lng1) * k * dx + (p[0] - s.lat1) * dy) / (dx * dx + dy * dy);
            t = Math.max(0, Math.min(1, t));
            double d = dist(p, new double[]{s.lat1 + dy * t, s.lng1 + (s.lng2 - s.lng1) * t});
            if (d < bestD) { bestD = d; best = s; bestT = t; }
        }
        return new Object[]{best, 1 + (int) Math.round(bestT * (best.maxNo - 1))};
    }

    /** Streets and POIs whose name contains the query's words; a trailing number is taken as the house number. */
    static List<Object[]> search(String query) {
        List<Object[]> out = new ArrayList<>();
        String q = query.trim().toLowerCase();
        String no = "";
        int sp = q.lastIndexOf(' ');
        if (sp > 0 && houseNo(q.substring(sp + 1)) > 0) { no = q.substring(sp + 1); q = q.substring(0, sp).trim(); }
        if (q.length() < 2) return out;
        for (Poi p : POIS) if (p.name.toLowerCase().contains(q)) out.add(new Object[]{p, ""});
        for (Street s : STREETS)
            if (s.name.toLowerCase().contains(q)) out.add(new Object[]{s, !no.isEmpty() && houseNo(no) <= s.maxNo ? no : ""});
        return out;
    }

    /** Metres between two points (haversine). */
    static double dist(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** A route through the stops, each leg going first along the latitude, then along the longitude. */
    static List<double[]> route(double[]... stops) {
        List<double[]> path = new ArrayList<>();
        path.add(stops[0]);
        for (int i = 1; i < stops.length; i++) {
            double[] a = stops[i - 1], b = stops[i];
            if (a[1] != b[1] && a[0] != b[0]) path.add(new double[]{a[0], b[1]});
            path.add(b);
        }
        return path;
    }

    static double length(List<double[]> path) {
        double l = 0;
        for (int i = 1; i < path.size(); i++) l += dist(path.get(i - 1), path.get(i));
        return l;
    }

    /** The point m metres along the path, with the bearing (degrees) of its segment: {lat, lng, bearing}. */
    static double[] along(List<double[]> path, double m) {
        for (int i = 1; i < path.size(); i++) {
            double[] a = path.get(i - 1), b = path.get(i);
            double d = dist(a, b);
            if (m <= d || i == path.size() - 1) {
                double t = d == 0 ? 1 : Math.min(1, m / d);
                double bearing = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
                return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, (bearing + 360) % 360};
            }
            m -= d;
        }
        double[] p = path.get(0);
        return new double[]{p[0], p[1], 0};
    }

    /** What is left of the path after m metres. */
    static List<double[]> rest(List<double[]> path, double m) {
        List<double[]> out = new ArrayList<>();
        double[] here = along(path, m);
        out.add(new double[]{here[0], here[1]});
        double l = 0;
        for (int i = 1; i < path.size(); i++) {
            l += dist(path.get(i - 1), path.get(i));
            if (l > m) out.add(path.get(i));
        }
        return out;
    }

    /** Google's encoded polyline format (1e-5 degrees, deltas, zig-zag, 5-bit groups + 63). */
    static String encode(List<double[]> path) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : path) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(sb, lat - lastLat);
            encode(sb, lng - lastLng);
            lastLat = lat; lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) { sb.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
        sb.append((char) (v + 63));
    }

    static double round1(double v) { return Math.round(v * 10) / 10.0; }
}
