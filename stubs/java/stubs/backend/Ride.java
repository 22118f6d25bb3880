package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the Cammeo backend (see Backend): one ride, with the dispatcher's and the
 * driver's part played from the ride's own data as the server clock moves on:
 * QUEUE (looking for a car) -> ACCEPTING (offered to the nearest free car) -> ACCEPTED (the car
 * drives to the pickup; on_address; after boarding service_started and it drives the route) ->
 * FINISHED. A cancelled ride reports UNKNOWN. Durations are in server-clock milliseconds.
 */
final class Ride {
    static final long QUEUE_MS = 10000, ACCEPTING_MS = 10000, BOARDING_MS = 30000, CANCEL_WINDOW_MS = 180000;
    static final long DRIVER_APPROVES_MS = 5000, APPROVAL_EXPIRES_MS = 120000;

    final int id, groupId, typeId, passengers;
    final String userId, details;
    final long created;
    final City.Addr from;
    List<City.Addr> dests;
    String payment, voucher, cancelReason = "", comment = "";
    int cardsId, partnersId, rating;
    double quote, price, driven;

    String status = "QUEUE";
    boolean onAddress, started, finished, rated;
    City.Car car;
    List<double[]> path;          // what the car is driving now, from tDepart on
    long tDepart, tNext, tStart, tEnd;
    Approval approval;

    /** A destination change the driver has to approve when the passenger asked for it, or the passenger when the driver did (byDriver). */
    static final class Approval {
        final List<City.Addr> dests; final long created; final double priceMin, priceMax;
        boolean byDriver;
        Approval(List<City.Addr> dests, long created, double priceMin, double priceMax) {
            this.dests = dests; this.created = created; this.priceMin = priceMin; this.priceMax = priceMax;
        }
        boolean driverAccepted(long now) { return !byDriver && now >= created + DRIVER_APPROVES_MS; }
        boolean expired(long now) { return now >= created + APPROVAL_EXPIRES_MS; }
    }

    Ride(int id, String userId, int groupId, City.Addr from, List<City.Addr> dests, int typeId, int passengers, String details,
         String payment, int cardsId, int partnersId, String voucher, double quote, long now) {
        this.id = id; this.userId = userId; this.groupId = groupId; this.from = from; this.dests = dests; this.typeId = typeId;
        this.passengers = passengers; this.details = details; this.payment = payment; this.cardsId = cardsId;
        this.partnersId = partnersId; this.voucher = voucher; this.quote = quote; this.created = now;
        this.tNext = now + QUEUE_MS;
    }

    boolean active() { return !finished && !"UNKNOWN".equals(status); }

    @Override
    public String toString() {
        StringBuilder to = new StringBuilder();
        for (City.Addr a : dests) to.append(to.length() == 0 ? "" : "; ").append(a.street).append(' ').append(a.houseNo);
        return "from " + from.street + " " + from.houseNo + ", to " + to + ", type " + typeId + ", passengers " + passengers
                + ", details " + details.replaceAll("\\s+", " ").trim() + ", payment " + payment + (cardsId == 0 ? "" : " card " + cardsId)
                + ", voucher " + voucher + ", " + status + (cancelReason.isEmpty() ? "" : " (" + cancelReason + ")");
    }

    /** Stops in order: pickup, then the destinations. */
    double[][] stops(double[] first) {
        double[][] s = new double[dests.size() + 1][];
        s[0] = first;
        for (int i = 0; i < dests.size(); i++) s[i + 1] = dests.get(i).p();
        return s;
    }

    /** Carries out every step whose time has come. */
    void advance(long now) {
        while (active() && now >= tNext) {
            if (status.equals("QUEUE")) {
                City.Car c = City.nearestFree(from.p(), typeId);
                if (c == null) { tNext = now; return; }             // waits for a car to free up
                car = c; c.ride = this; status = "ACCEPTING"; tNext += ACCEPTING_MS;
            } else if (status.equals("ACCEPTING")) {
                status = "ACCEPTED";
                drive(City.route(City.pos(car), from.p()), tNext);
            } else if (!onAddress) {
                onAddress = true; park(from.p()); tNext += BOARDING_MS;
            } else if (!started) {
                started = true; tStart = tNext;
                drive(City.route(stops(from.p())), tNext);
            } else {
                driven += City.length(path);
                double[] end = path.get(path.size() - 1);
                finished = true; status = "FINISHED"; tEnd = tNext;
                park(end); car.ride = null;
                price = Backend.discounted(City.tariff(typeId).price(driven), voucher);
            }
        }
    }

    private void drive(List<double[]> p, long from) {
        path = p; tDepart = from; tNext = from + (long) (City.length(p) / City.CAR_SPEED_MPS * 1000);
    }

    private void park(double[] p) {
        car.lat = p[0]; car.lng = p[1]; path = null;
    }

    /** Where the car is: {lat, lng, bearing}. */
    double[] carPos(long now) {
        if (path == null) return new double[]{car.lat, car.lng, car.bearing};
        double[] p = City.along(path, Math.max(0, now - tDepart) / 1000.0 * City.CAR_SPEED_MPS);
        car.bearing = (int) p[2];
        return p;
    }

    void cancel(long now) {
        status = "UNKNOWN";
        if (car != null) {
            double[] p = carPos(now);
            park(p);
            car.ride = null;
        }
    }

    /** New destinations; once the ride has started the car turns from where it is. */
    void setDests(List<City.Addr> d, long now) {
        dests = d;
        if (started) {
            double m = Math.max(0, now - tDepart) / 1000.0 * City.CAR_SPEED_MPS;
            driven += Math.min(m, City.length(path));
            double[] p = carPos(now);
            drive(City.route(stops(new double[]{p[0], p[1]})), now);
        }
    }

    int timeLeftCancel(long now) {
        return started || !active() ? 0 : (int) Math.max(0, (created + CANCEL_WINDOW_MS - now) / 1000);
    }

    /** Minutes until the car is at the pickup. */
    int eta(long now) {
        if (onAddress || !active()) return 0;
        if (status.equals("ACCEPTED")) return (int) Math.max(1, Math.ceil((tNext - now) / 60000.0));
        if (car != null) return City.minutes(City.pos(car), from.p()) + 1;
        City.Car c = City.nearestFree(from.p(), typeId);
        return c == null ? 15 : City.minutes(City.pos(c), from.p()) + 1;
    }

    Map<String, Object> statusJson(long now) {
        City.Addr to = dests.isEmpty() ? from : dests.get(dests.size() - 1);
        List<Object> ds = new ArrayList<>();
        for (City.Addr a : dests) ds.add(Backend.m("street", a.street, "house_no", a.houseNo, "city", a.city, "lat", a.lat, "lng", a.lng));
        Map<String, Object> service = Backend.m("countries_groups_id", groupId, "service_status", status, "services_id", id,
                "rated", rated ? 1 : 0, "finished", finished ? 1 : 0,
                "from_address", from.street, "from_house_no", from.houseNo, "from_city", from.city, "from_lat", from.lat, "from_lng", from.lng,
                "to_address", to.street, "to_house_no", to.houseNo, "to_city", to.city, "to_lat", to.lat, "to_lng", to.lng,
                "time_left_cancel", timeLeftCancel(now), "destinations", ds, "eta", eta(now), "payment_method", payment,
                "cards_id", cardsId, "partners_id", partnersId, "voucher", voucher, "on_address", onAddress ? 1 : 0,
                "service_started", started ? 1 : 0, "call_car_enabled", 1, "corporate_change", 0, "price", finished ? price : quote);
        Map<String, Object> r = Backend.ok("service", service);
        if (car != null) r.put("driver", Backend.m("worker", car.driver, "driver_rating", car.rating()));
        if (car != null && status.equals("ACCEPTED")) {
            double[] p = carPos(now);
            r.put("car", Backend.m("car_number", car.number, "reg_plate", car.plate, "car_lat", p[0], "car_lng", p[1],
                    "bearing", (int) p[2], "speed", path == null ? 0 : (int) (City.CAR_SPEED_MPS * 3.6), "worker", car.driver,
                    "driver_rating", car.rating(), "car_phone_number", car.phone, "display", car.number + " " + car.make, "car_make", car.make));
        }
        r.put("stories", status.equals("ACCEPTED") ? Backend.STORIES : new ArrayList<Object>());
        r.put("eta", String.valueOf(eta(now)));
        List<String> route = new ArrayList<>();
        if (path != null) route.add(City.encode(City.rest(path, Math.max(0, now - tDepart) / 1000.0 * City.CAR_SPEED_MPS)));
        else if (active()) route.add(City.encode(City.route(stops(from.p()))));
        r.put("route", route);
        return r;
    }
}
