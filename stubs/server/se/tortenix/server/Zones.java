/*
 * Stand-in for the app's REST backend: the zones and their rules, read from data.json beside this class (zones,
 * company connections, the people register, the texts of the account move). It works out what the zone calls answer: the zone JSON with
 * its tariff rows and long-term options, distances, the time check (max time, forbidden times), fees and VAT from
 * the tariff and the clock (Europe/Stockholm), and the GeoJSON features of the map.
 */
package se.tortenix.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Zones {
    static final ZoneId TIME_ZONE = ZoneId.of("Europe/Stockholm");
    /** VAT is 25 % on top, so it is a fifth of a price that includes it. */
    static final double VAT_SHARE = 0.2;
    private static final Gson GSON = new Gson();
    private static final String[] DAYS_SV = {"Mån", "Tis", "Ons", "Tor", "Fre", "Lör", "Sön"};
    private static final String[] DAYS_EN = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    /** The zone JSON of the app (api/model Zone), plus the rules that only the server reads. */
    static final class Zone {
        int zonecode;
        int parent_zonecode = -1;
        String location;
        String city;
        String company;
        int day_price = -1;
        int week_price = -1;
        int two_week_price = -1;
        int month_price = -1;
        int season_price = -1;
        boolean label_requirement;
        int maximum_occupants = -1;
        List<Position> positions = List.of();
        String polygon_color;
        List<Polygon> polygons = List.of();
        boolean evcs;
        List<Outlet> evcs_options;
        int easypark_zonecode = -1;
        boolean easypark_migrated;
        Rules rules = new Rules();

        Outlet outlet(String id) {
            return evcs_options == null ? null
                    : evcs_options.stream().filter(o -> o.id.equals(id)).findFirst().orElse(null);
        }
    }

    static final class Position {
        float lat;
        float lng;
    }

    static final class Polygon {
        List<Float> exterior;
        List<List<Float>> interiors = List.of();
    }

    static final class Outlet {
        String id;
        String name;
        String type;
        int effect_watt;
        String status;
    }

    /** Tariff rows (per hour), forbidden times, max time, service fee, charging price, cars of other customers. */
    static final class Rules {
        List<Period> rates = List.of();
        List<Period> forbidden = List.of();
        int max_minutes;
        double service_fee;
        double energy_price;
        int occupants;
    }

    /** Days 1 (Monday) to 7, from HH:mm to HH:mm (24:00 = midnight). */
    static final class Period {
        List<Integer> days;
        String from;
        String to;
        double per_hour;
    }

    static final class Company {
        String name;
        List<String> cellphones = List.of();
        List<String> regnums = List.of();
    }

    /** The population register that the service looks customers up in by personal number: name and address. */
    static final class Person {
        String socsec;
        String full_name;
        List<String> address = List.of();
    }

    /** api/model ZoneRestriction */
    static final class Restriction {
        int time_rule;
        int endtime;
        int max_time;
        float fee;
        int forbidden_timestamp;
        boolean forbidden_now;
        boolean time_ok;
    }

    /** api/model LongTerm; days is the period, for the server alone. */
    static final class LongTerm {
        String id;
        String name;
        double price;
        boolean is_renewable;
        transient int days;
    }

    private static final class Data {
        List<Zone> zones;
        List<Company> companies;
        List<Person> people;
        Map<String, JsonObject> migration_texts;
    }

    final List<Zone> zones;
    final List<Company> companies;
    final List<Person> people;
    private final Map<String, JsonObject> migrationTexts;

    private Zones(Data data) {
        zones = data.zones;
        companies = data.companies;
        people = data.people;
        migrationTexts = data.migration_texts;
    }

    /** data.json from the class path, else from the source folder (the working directory is the project's). */
    static Zones load() throws IOException {
        InputStream in = Zones.class.getResourceAsStream("data.json");
        if (in == null) {
            in = Files.newInputStream(Path.of("stubs/server/se/tortenix/server/data.json"));
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Zones(GSON.fromJson(reader, Data.class));
        }
    }

    Zone get(int zonecode) {
        return zones.stream().filter(z -> z.zonecode == zonecode).findFirst().orElse(null);
    }

    JsonObject migrationTexts(boolean english) {
        return migrationTexts.get(english ? "en" : "sv").deepCopy();
    }

    /** The app's zone JSON; with a point, also the distance and which positions lie within the radius. */
    JsonObject json(Zone z, boolean english, int occupants, String web, double[] point, double radius) {
        JsonObject o = GSON.toJsonTree(z).getAsJsonObject();
        o.remove("rules");
        o.add("ratedesc", GSON.toJsonTree(rateRows(z, english)));
        o.add("long_term", GSON.toJsonTree(longTerms(z, english)));
        o.addProperty("occupants", occupants);
        if (z.easypark_migrated) {
            o.addProperty("easypark_migration_link", web + "/web/zone?code=" + z.easypark_zonecode);
        }
        if (point != null) {
            o.addProperty("distance", Math.round(distance(z, point)));
            for (int i = 0; i < z.positions.size(); i++) {
                Position p = z.positions.get(i);
                o.getAsJsonArray("positions").get(i).getAsJsonObject()
                        .addProperty("in_distance_radius", metres(p.lat, p.lng, point[0], point[1]) <= radius);
            }
        }
        return o;
    }

    /** The tariff as the rows the app shows: [when, price], with the service-fee row the app parses. */
    static List<List<String>> rateRows(Zone z, boolean english) {
        List<List<String>> rows = new ArrayList<>();
        boolean always = false;
        for (Period p : z.rules.rates) {
            rows.add(List.of(when(p, english), money(p.per_hour) + (english ? " kr/h" : " kr/tim")));
            always |= p.days.size() == 7 && minute(p.from) == 0 && minute(p.to) == 1440;
        }
        if (!always) {
            rows.add(List.of(english ? "Other times" : "Övrig tid", english ? "Free" : "Avgiftsfritt"));
        }
        if (z.rules.max_minutes > 0) {
            rows.add(List.of(english ? "Maximum parking time" : "Längsta parkeringstid", hours(z.rules.max_minutes, english)));
        }
        for (Period p : z.rules.forbidden) {
            rows.add(List.of(english ? "No parking" : "Parkering förbjuden", when(p, english)));
        }
        if (z.rules.energy_price > 0) {
            rows.add(List.of(english ? "Charging" : "Laddning", money(z.rules.energy_price) + " kr/kWh"));
        }
        if (z.rules.service_fee > 0) {
            rows.add(List.of(english ? "Service fee" : "Serviceavgift", String.format(Locale.forLanguageTag("sv"), "%.2f kr", z.rules.service_fee)));
        }
        return rows;
    }

    /** The long-term options come from the zone's period prices. */
    static List<LongTerm> longTerms(Zone z, boolean english) {
        List<LongTerm> list = new ArrayList<>();
        addLongTerm(list, "day", english ? "Day" : "Dygn", z.day_price, 1, false);
        addLongTerm(list, "week", english ? "Week" : "Vecka", z.week_price, 7, true);
        addLongTerm(list, "two_weeks", english ? "Two weeks" : "Två veckor", z.two_week_price, 14, true);
        addLongTerm(list, "month", english ? "Month" : "Månad", z.month_price, 30, true);
        return list;
    }

    private static void addLongTerm(List<LongTerm> list, String id, String name, int price, int days, boolean renewable) {
        if (price >= 0) {
            LongTerm t = new LongTerm();
            t.id = id;
            t.name = name;
            t.price = price;
            t.is_renewable = renewable;
            t.days = days;
            list.add(t);
        }
    }

    static LongTerm longTerm(Zone z, String id) {
        return longTerms(z, false).stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    /** The time check of a parking from start lasting length seconds: time rule 1 is max time, 2 forbidden times. */
    static Restriction check(Zone z, long start, long length) {
        Restriction c = new Restriction();
        long end = start + length;
        c.endtime = (int) end;
        c.time_ok = true;
        if (z.rules.max_minutes > 0) {
            c.time_rule = 1;
            c.max_time = z.rules.max_minutes * 60;
            if (length > c.max_time) {
                c.time_ok = false;
                c.endtime = (int) (start + c.max_time);
            }
        }
        if (!z.rules.forbidden.isEmpty()) {
            c.time_rule = 2;
            c.forbidden_now = match(z.rules.forbidden, start) != null;
            c.forbidden_timestamp = (int) nextForbidden(z, start);
            if (c.forbidden_now) {
                c.time_ok = false;
                c.endtime = (int) start;
            } else if (end > c.forbidden_timestamp) {
                c.time_ok = false;
                c.endtime = c.forbidden_timestamp;
            }
        }
        c.fee = (float) fee(z, start, c.endtime, 0);
        return c;
    }

    /** The parking fee from the tariff, minute by minute, plus the service fee and the charged energy. */
    static double fee(Zone z, long from, long to, double kwh) {
        double sum = 0;
        for (long t = from; t < to; t += 60) {
            Period p = match(z.rules.rates, t);
            if (p != null) {
                sum += p.per_hour * Math.min(60, to - t) / 3600.0;
            }
        }
        return round(sum + z.rules.service_fee + kwh * z.rules.energy_price);
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static Period match(List<Period> periods, long epochSecond) {
        ZonedDateTime t = Instant.ofEpochSecond(epochSecond).atZone(TIME_ZONE);
        int minute = t.getHour() * 60 + t.getMinute();
        for (Period p : periods) {
            if (p.days.contains(t.getDayOfWeek().getValue()) && minute >= minute(p.from) && minute < minute(p.to)) {
                return p;
            }
        }
        return null;
    }

    /** The start of the next forbidden time after the given second (within a week and a day). */
    private static long nextForbidden(Zone z, long after) {
        LocalDate day = Instant.ofEpochSecond(after).atZone(TIME_ZONE).toLocalDate();
        long next = Long.MAX_VALUE;
        for (int d = 0; d <= 8; d++, day = day.plusDays(1)) {
            for (Period p : z.rules.forbidden) {
                long at = day.atStartOfDay(TIME_ZONE).plusMinutes(minute(p.from)).toEpochSecond();
                if (p.days.contains(day.getDayOfWeek().getValue()) && at > after) {
                    next = Math.min(next, at);
                }
            }
        }
        return next == Long.MAX_VALUE ? 0 : next;
    }

    double distance(Zone z, double[] point) {
        return z.positions.stream().mapToDouble(p -> metres(p.lat, p.lng, point[0], point[1])).min().orElse(Double.MAX_VALUE);
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * One GeoJSON feature per zone, its polygons as geometry. Properties: id, zonecode, name, owner, city, electric,
     * occupants, maximum_occupants, color (#RRGGBB), migrated, parent_zonecode; a parent and its child zone also
     * carry multiTag, and the parent the childId of its child.
     */
    JsonObject features(List<Zone> list, Map<Integer, Integer> occupants) {
        JsonArray features = new JsonArray();
        for (Zone z : list) {
            JsonObject properties = new JsonObject();
            properties.addProperty("id", String.valueOf(z.zonecode));
            properties.addProperty("zonecode", z.zonecode);
            properties.addProperty("name", z.location);
            properties.addProperty("owner", z.company);
            properties.addProperty("city", z.city);
            properties.addProperty("electric", z.evcs);
            properties.addProperty("occupants", occupants.get(z.zonecode));
            properties.addProperty("maximum_occupants", z.maximum_occupants);
            properties.addProperty("color", "#" + z.polygon_color);
            properties.addProperty("migrated", z.easypark_migrated);
            properties.addProperty("parent_zonecode", z.parent_zonecode);
            if (z.parent_zonecode != -1) {
                properties.addProperty("multiTag", "child");
            }
            zones.stream().filter(child -> child.parent_zonecode == z.zonecode).findFirst().ifPresent(child -> {
                properties.addProperty("multiTag", "parent");
                properties.addProperty("childId", String.valueOf(child.zonecode));
            });
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            // the feature's own id (GeoJSON's), which the map matches its shapes by
            feature.addProperty("id", String.valueOf(z.zonecode));
            feature.add("geometry", geometry(z));
            feature.add("properties", properties);
            features.add(feature);
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", features);
        return collection;
    }

    private static JsonObject geometry(Zone z) {
        JsonObject g = new JsonObject();
        JsonArray polygons = new JsonArray();
        for (Polygon p : z.polygons) {
            JsonArray rings = new JsonArray();
            rings.add(ring(p.exterior));
            p.interiors.forEach(interior -> rings.add(ring(interior)));
            polygons.add(rings);
        }
        if (polygons.size() == 0) {
            g.addProperty("type", "Point");
            g.add("coordinates", lngLat(z.positions.get(0).lat, z.positions.get(0).lng));
        } else {
            g.addProperty("type", polygons.size() == 1 ? "Polygon" : "MultiPolygon");
            g.add("coordinates", polygons.size() == 1 ? polygons.get(0) : polygons);
        }
        return g;
    }

    /** A flat [lat, lng, ...] ring as GeoJSON [[lng, lat], ...], closed. */
    private static JsonArray ring(List<Float> flat) {
        JsonArray ring = new JsonArray();
        for (int i = 0; i <= flat.size(); i += 2) {
            int at = i % flat.size();
            ring.add(lngLat(flat.get(at), flat.get(at + 1)));
        }
        return ring;
    }

    private static JsonElement lngLat(Number lat, Number lng) {
        JsonArray point = new JsonArray();
        point.add(lng);
        point.add(lat);
        return point;
    }

    private static int minute(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String when(Period p, boolean english) {
        String[] names = english ? DAYS_EN : DAYS_SV;
        List<Integer> d = p.days;
        String days = d.size() == 7 ? (english ? "Every day" : "Alla dagar")
                : d.size() > 1 && d.get(d.size() - 1) - d.get(0) == d.size() - 1
                ? names[d.get(0) - 1] + "-" + names[d.get(d.size() - 1) - 1]
                : String.join(", ", d.stream().map(i -> names[i - 1]).toList());
        return days + " " + clock(p.from) + "-" + clock(p.to);
    }

    /** "08:00" reads 08, "08:30" stays. */
    private static String clock(String hhmm) {
        return hhmm.endsWith(":00") ? hhmm.substring(0, 2) : hhmm;
    }

    static String money(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount)
                : String.format(Locale.forLanguageTag("sv"), "%.2f", amount);
    }

    private static String hours(int minutes, boolean english) {
        return minutes % 60 == 0 ? minutes / 60 + (english ? " h" : " tim") : minutes + " min";
    }
}
