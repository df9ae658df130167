/*
 * Stand-in for the app's REST backend: the state, kept in memory, and the rules of each call. Registrations (app
 * code, PIN printed on the console as the real service would text it, password), accounts, vehicles, parkings with
 * fees from the zone's tariff, payment, company connections, web-login pages, and the move of the account to another
 * operator's app. Errors are Failures, which Server answers with the app's ApiError body.
 */
package se.tortenix.server;

import com.google.gson.JsonObject;
import se.tortenix.server.Server.Request;
import se.tortenix.server.Zones.Zone;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class Backend {
    /** Ongoing parkings one customer may have at a time. */
    static final int MAX_ACTIVE = 3;
    private static final int PIN_SECONDS = 600;
    private static final int PIN_ATTEMPTS = 3;
    private static final Set<String> WEB_PAGES = Set.of("mypages", "payment", "settings", "receipts", "invoices");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(Zones.TIME_ZONE);

    /** An error answer: HTTP status, the app's error code and the user's message. */
    static final class Failure extends RuntimeException {
        final int http;
        final int code;

        Failure(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    private static final class Registration {
        String appCode;
        String cellphone;
        String email = "";
        String socsec = "";
        String pin;
        Account account;
    }

    private static final class Account {
        String number;
        String cellphone;
        String email;
        String socsec;
        String password;
        String card;
        final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
        String moveStatus = "NOT_STARTED";
        String movePin;
        String movePhone;
        String verifiedPhone;
        String moveId;
        long movePinTime;
        int moveAttempts;
    }

    /** api/model ApiVehicle */
    static final class Vehicle {
        String regnum;
        String name;
        String vehicle_type;
        String vehicle_color_hex;
    }

    /** The bodies of easypark/sendpin and easypark/verifypin. */
    static final class PinRequest {
        String cellphone;
        Integer pin_code;
    }

    /** api/model Parking */
    static final class Parking {
        String number;
        int zonecode;
        String regnum;
        String location;
        String city;
        String company;
        int starttime;
        int endtime;
        int stoptime;
        boolean stoppable;
        float fee = -1;
        float estimated_fee = -1;
        double vat;
        double estimated_vat;
        int renew_time = -1;
        String comment;
        String long_term_name;
        String longterm_type;
        boolean longtime;
        boolean repeating;
        String evcs_status;
        Double evcs_consumption;
        boolean customer_connection;
        String customer_connection_name;
        String parking_status;
        String receipt_link;
        transient Account account;
        transient Zone zone;
        transient Zones.Outlet outlet;
        transient Zones.LongTerm term;
        transient int periods;
    }

    private final String web;
    private final Zones zones;
    private final Random random = new SecureRandom();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Parking> parkings = new LinkedHashMap<>();
    private final Map<String, Account> webTokens = new HashMap<>();
    private int nextCustomer = 100001;
    private int nextParking = 5000001;

    Backend(String web, Zones zones) {
        this.web = web;
        this.zones = zones;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- registration (form bodies, the app code in the form)

    Object createRegistration(Request r) {
        String cellphone = r.form.getOrDefault("cellphone", "").replaceAll("[\\s-]", "");
        if (!cellphone.matches("\\+?\\d{6,15}")) {
            throw bad(r, 10, "Ogiltigt mobilnummer.", "Invalid mobile number.");
        }
        Registration g = new Registration();
        identify(g, r);
        if (g.email.isEmpty() && g.socsec.isEmpty()) {
            throw bad(r, 11, "Ange e-postadress eller personnummer.", "Enter an e-mail address or a personal identity number.");
        }
        g.appCode = token();
        g.cellphone = cellphone;
        g.pin = pin();
        registrations.put(g.appCode, g);
        sms(cellphone, "registration PIN " + g.pin);
        return map("app_code", g.appCode);
    }

    /**
     * earlier_customer: the e-mail or personal number has an account; confirmed: this app code needs no password.
     * The app code reads an earlier customer's account from here on (the app syncs its vehicles at this step).
     */
    Object checkRegistration(Request r) {
        Registration g = registration(r);
        Account earlier = accountOf(g);
        g.account = earlier;
        // The PIN reached the phone that the account already has, which proves who it is.
        boolean confirmed = earlier != null && earlier.cellphone.equals(g.cellphone);
        return map("confirmed", confirmed, "earlier_customer", earlier != null);
    }

    /** Checks an earlier customer's password or creates the account with it, then activates the app code. */
    Object confirmRegistration(Request r) {
        Registration g = registration(r);
        String password = r.form.getOrDefault("password", "");
        if (password.isEmpty()) {
            throw bad(r, 13, "Ange ett lösenord.", "Enter a password.");
        }
        Account a = accountOf(g);
        String message;
        if (a != null) {
            if (!password.equals(a.password)) {
                throw bad(r, 14, "Fel lösenord.", "Wrong password.");
            }
            a.cellphone = g.cellphone;
            message = r.text("Välkommen tillbaka! Appen är kopplad till kundnummer ", "Welcome back! The app is linked to customer number ");
        } else {
            a = new Account();
            a.number = String.valueOf(nextCustomer++);
            a.cellphone = g.cellphone;
            a.email = g.email;
            a.socsec = g.socsec;
            a.password = password;
            accounts.add(a);
            message = r.text("Välkommen! Ditt kundnummer är ", "Welcome! Your customer number is ");
        }
        g.account = a;
        return map("message", message + a.number + ".");
    }

    /** The e-mail or personal number of the form, when it has one. */
    private static void identify(Registration g, Request r) {
        String email = r.form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        String socsec = r.form.getOrDefault("socsec", "").replaceAll("\\D", "");
        if (!email.isEmpty() || !socsec.isEmpty()) {
            g.email = email;
            g.socsec = socsec;
        }
    }

    private Registration registration(Request r) {
        Registration g = registrations.get(r.form.get("app_code"));
        if (g == null) {
            throw unknownApp(r);
        }
        identify(g, r);
        if (!g.pin.equals(r.form.get("pin_code"))) {
            throw bad(r, 222, "Fel PIN-kod.", "Wrong PIN code.");
        }
        return g;
    }

    private Account accountOf(Registration g) {
        for (Account a : accounts) {
            if (!g.socsec.isEmpty() && g.socsec.equals(a.socsec) || !g.email.isEmpty() && g.email.equals(a.email)) {
                return a;
            }
        }
        return null;
    }

    /** The account of the query's app code; an unknown or unconfirmed one is error 51. */
    private Account account(Request r) {
        Registration g = registrations.get(r.query.get("app_code"));
        if (g == null || g.account == null) {
            throw unknownApp(r);
        }
        return g.account;
    }

    private static Failure unknownApp(Request r) {
        return new Failure(401, 51, r.text("Appen är inte registrerad. Registrera den igen.",
                "This app is not registered. Please register it again."));
    }

    // ---- vehicles (JSON)

    Object vehicles(Request r) {
        return new ArrayList<>(account(r).vehicles.values());
    }

    Object vehicle(Request r, String regnum) {
        return vehicle(r, account(r), regnum);
    }

    Object createVehicle(Request r) {
        Account a = account(r);
        Vehicle v = valid(r, r.body(Vehicle.class));
        if (a.vehicles.containsKey(plate(v.regnum))) {
            throw bad(r, 21, "Fordonet finns redan.", "The vehicle already exists.");
        }
        a.vehicles.put(plate(v.regnum), v);
        return v;
    }

    /** Replaces the vehicle of the path's regnum with the body, whose regnum may be new. */
    Object updateVehicle(Request r, String regnum) {
        Account a = account(r);
        vehicle(r, a, regnum);
        Vehicle v = valid(r, r.body(Vehicle.class));
        if (!plate(v.regnum).equals(plate(regnum)) && a.vehicles.containsKey(plate(v.regnum))) {
            throw bad(r, 21, "Fordonet finns redan.", "The vehicle already exists.");
        }
        a.vehicles.remove(plate(regnum));
        a.vehicles.put(plate(v.regnum), v);
        return v;
    }

    Object deleteVehicle(Request r, String regnum) {
        Account a = account(r);
        vehicle(r, a, regnum);
        a.vehicles.remove(plate(regnum));
        return null;
    }

    private static Vehicle vehicle(Request r, Account a, String regnum) {
        Vehicle v = a.vehicles.get(plate(regnum));
        if (v == null) {
            throw new Failure(404, 404, r.text("Fordonet finns inte.", "No such vehicle."));
        }
        return v;
    }

    private static Vehicle valid(Request r, Vehicle v) {
        if (plate(v.regnum).isEmpty()) {
            throw bad(r, 20, "Ange ett registreringsnummer.", "Enter a registration number.");
        }
        v.regnum = v.regnum.trim();
        return v;
    }

    /** Registration numbers compare without case, spaces or dashes. */
    static String plate(String regnum) {
        return regnum == null ? "" : regnum.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    // ---- zones

    Object nearbyZones(Request r) {
        account(r);
        double[] point = point(r, "lng");
        double radius = r.decimal("distance", 5000);
        return near(r, point, radius).stream()
                .sorted(Comparator.comparingDouble(z -> zones.distance(z, point)))
                .skip(r.integer("offset", 0))
                .limit(r.integer("limit", Integer.MAX_VALUE))
                .map(z -> zoneJson(r, z, point, radius))
                .toList();
    }

    Object zone(Request r, int zonecode) {
        account(r);
        Zone z = zones.get(zonecode);
        if (z == null || z.easypark_migrated && r.integer("include_disabled_when_migrated", 0) != 1) {
            throw zoneNotFound(r, zonecode);
        }
        return zoneJson(r, z, null, 0);
    }

    /** time is the length in minutes (the app's parkingTimeMinutes); starttime, when above 0, replaces now. */
    Object checkZone(Request r, int zonecode) {
        account(r);
        Zone z = zones.get(zonecode);
        if (z == null) {
            throw zoneNotFound(r, zonecode);
        }
        int minutes = r.integer("time", 0);
        if (minutes <= 0) {
            throw bad(r, 30, "Ogiltig parkeringstid.", "Invalid parking time.");
        }
        int start = r.integer("starttime", 0);
        return Zones.check(z, start > 0 ? start : now(), minutes * 60L);
    }

    Object features(Request r) {
        account(r);
        return zones.features(near(r, point(r, "lon"), r.decimal("distance", 10000)), occupancy());
    }

    private List<Zone> near(Request r, double[] point, double radius) {
        boolean migrated = r.integer("include_disabled_when_migrated", 0) == 1;
        return zones.zones.stream()
                .filter(z -> migrated || !z.easypark_migrated)
                .filter(z -> zones.distance(z, point) <= radius)
                .toList();
    }

    private static double[] point(Request r, String longitude) {
        double lat = r.decimal("lat", Double.NaN);
        double lng = r.decimal(longitude, Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            throw bad(r, 400, "Position saknas.", "Position missing.");
        }
        return new double[] {lat, lng};
    }

    private JsonObject zoneJson(Request r, Zone z, double[] point, double radius) {
        return zones.json(z, r.english, occupancy().get(z.zonecode), web, point, radius);
    }

    /** Cars of other customers (from the data) plus the ongoing parkings here. */
    private Map<Integer, Integer> occupancy() {
        Map<Integer, Integer> count = new HashMap<>();
        zones.zones.forEach(z -> count.put(z.zonecode, z.rules.occupants));
        parkings.values().stream().filter(Backend::ongoing).forEach(p -> count.merge(p.zonecode, 1, Integer::sum));
        return count;
    }

    private static Failure zoneNotFound(Request r, int zonecode) {
        return new Failure(404, 404, r.text("Zon " + zonecode + " finns inte.", "Zone " + zonecode + " does not exist."));
    }

    // ---- parkings (form bodies)

    /** Duration ("time", seconds), stop time ("stoptime", epoch seconds) or long term ("long_term_id", "repeating"). */
    Object startParking(Request r) {
        Account a = account(r);
        int zonecode = (int) formLong(r, "zonecode");
        Zone z = zones.get(zonecode);
        if (z == null) {
            throw zoneNotFound(r, zonecode);
        }
        if (z.easypark_migrated) {
            throw bad(r, 90, "Zon " + zonecode + " har flyttats. Parkera med zonkod " + z.easypark_zonecode + " i den nya appen.",
                    "Zone " + zonecode + " has moved. Park with zone code " + z.easypark_zonecode + " in the new app.");
        }
        String regnum = r.form.getOrDefault("regnum", "").trim();
        if (plate(regnum).isEmpty()) {
            throw bad(r, 20, "Ange ett registreringsnummer.", "Enter a registration number.");
        }
        String company = "1".equals(r.form.get("use_available_customer_connection")) ? company(a, regnum) : null;
        if (company == null && paymentMethod(a, false) == null) {
            throw bad(r, 60, "Inget betalningssätt. Lägg till ett kort under Mina sidor.", "No payment method. Add a card under My pages.");
        }
        long now = now();
        Parking p = new Parking();
        if (r.form.containsKey("long_term_id")) {
            p.term = Zones.longTerm(z, r.form.get("long_term_id"));
            if (p.term == null) {
                throw bad(r, 34, "Zonen har inget sådant långtidsalternativ.", "The zone has no such long-term option.");
            }
            p.longtime = true;
            p.repeating = "1".equals(r.form.get("repeating")) && p.term.is_renewable;
            p.long_term_name = p.term.name;
            p.longterm_type = p.term.id;
            p.periods = 1;
            p.endtime = (int) (now + p.term.days * 86400L);
            p.renew_time = p.repeating ? p.endtime : -1;
        } else {
            long end;
            if (r.form.containsKey("time")) {
                end = now + formLong(r, "time");
            } else if (r.form.containsKey("stoptime")) {
                end = formLong(r, "stoptime");
                p.stoptime = (int) end;
            } else {
                end = now;
            }
            if (end <= now || end - now > 31 * 86400L) {
                throw bad(r, 30, "Ogiltig parkeringstid.", "Invalid parking time.");
            }
            requireTime(r, Zones.check(z, now, end - now));
            p.endtime = (int) end;
            p.stoppable = true;
        }
        List<Parking> ongoing = ongoing(a);
        if (ongoing.stream().anyMatch(q -> q.zonecode == zonecode && plate(q.regnum).equals(plate(regnum)))) {
            throw bad(r, 35, "Det finns redan en pågående parkering med samma regnummer på vald zon.",
                    "An ongoing parking for the same vehicle already exist at the selected zone.");
        }
        if (ongoing.size() >= MAX_ACTIVE) {
            throw bad(r, 36, "Fler parkeringar från samma kund tillåts ej.", "More parkings for the same customer is not allowed.");
        }
        if (r.form.containsKey("evcs_id")) {
            p.outlet = z.outlet(r.form.get("evcs_id"));
            if (p.outlet == null || !"AVAILABLE".equals(p.outlet.status)) {
                throw bad(r, 70, "Laddplatsen är inte ledig.", "The charging outlet is not available.");
            }
            p.outlet.status = "UNAVAILABLE";
            p.evcs_status = "INITIALIZING";
            p.evcs_consumption = 0.0;
        }
        p.number = String.valueOf(nextParking++);
        p.account = a;
        p.zone = z;
        p.zonecode = zonecode;
        p.regnum = regnum;
        p.location = z.location;
        p.city = z.city;
        p.company = z.company;
        p.starttime = (int) now;
        p.parking_status = "ONGOING";
        p.customer_connection = company != null;
        p.customer_connection_name = company;
        p.receipt_link = web + "/web/receipt?number=" + p.number;
        estimate(p);
        parkings.put(p.number, p);
        String info = p.outlet != null ? r.text("Laddningen startar inom en minut.", "Charging starts within a minute.")
                : z.label_requirement ? r.text("Zonen kräver att p-biljetten syns i vindrutan.", "The zone requires the ticket to show in the windscreen.")
                : null;
        return map("message", r.text("Parkering startad för " + regnum + " i zon " + zonecode + ".",
                "Parking started for " + regnum + " in zone " + zonecode + "."), "optional_info", info, "parking", p);
    }

    Object parking(Request r, String number) {
        return own(r, account(r), number);
    }

    /** selection "present": the ongoing ones; "past" or "history": the ended ones; else all; newest first. */
    Object parkings(Request r) {
        Account a = account(r);
        String selection = r.query.getOrDefault("selection", "");
        List<Parking> list = new ArrayList<>(parkings.values().stream().filter(p -> p.account == a).filter(p -> switch (selection) {
            case "present" -> ongoing(p);
            case "past", "history" -> !ongoing(p);
            default -> true;
        }).toList());
        Collections.reverse(list);
        return list;
    }

    Object stopParking(Request r) {
        Parking p = own(r, account(r), r.form.get("number"));
        if (!ongoing(p)) {
            throw bad(r, 40, "Parkeringen är redan avslutad.", "The parking has already ended.");
        }
        if (!p.stoppable) {
            throw bad(r, 41, "En långtidsparkering kan inte avslutas i förtid; stoppa förnyelsen i stället.",
                    "A long-term parking can't be stopped early; stop its renewal instead.");
        }
        finish(p, now());
        String fee = Zones.money(p.fee);
        return map("message", r.text("Parkeringen i zon " + p.zonecode + " är avslutad. Kostnad " + fee + " kr.",
                "The parking in zone " + p.zonecode + " has ended. Cost " + fee + " kr."), "parking", p);
    }

    Object stopRepeating(Request r) {
        Parking p = own(r, account(r), r.form.get("number"));
        if (!ongoing(p) || !p.repeating) {
            throw bad(r, 42, "Parkeringen förnyas inte.", "The parking does not renew.");
        }
        p.repeating = false;
        p.renew_time = -1;
        String end = CLOCK.format(Instant.ofEpochSecond(p.endtime));
        return map("message", r.text("Parkeringen förnyas inte längre och slutar " + end + ".",
                "The parking no longer renews and ends " + end + "."), "parking", p);
    }

    /** One field a call: comment, stoptime (epoch seconds, the new end) or regnum. */
    Object changeParking(Request r, String number) {
        Account a = account(r);
        Parking p = own(r, a, number);
        if (r.form.containsKey("comment")) {
            p.comment = r.form.get("comment");
            return p;
        }
        if (!ongoing(p)) {
            throw bad(r, 43, "Parkeringen är redan avslutad.", "The parking has already ended.");
        }
        if (r.form.containsKey("stoptime")) {
            if (!p.stoppable) {
                throw bad(r, 43, "En långtidsparkering kan inte förlängas.", "A long-term parking can't be extended.");
            }
            long stop = formLong(r, "stoptime");
            if (stop <= now() || stop - p.starttime > 31 * 86400L) {
                throw bad(r, 30, "Ogiltig parkeringstid.", "Invalid parking time.");
            }
            requireTime(r, Zones.check(p.zone, p.starttime, stop - p.starttime));
            p.stoptime = (int) stop;
            p.endtime = (int) stop;
            estimate(p);
            return p;
        }
        if (r.form.containsKey("regnum")) {
            String regnum = r.form.get("regnum").trim();
            if (plate(regnum).isEmpty()) {
                throw bad(r, 20, "Ange ett registreringsnummer.", "Enter a registration number.");
            }
            if (ongoing(a).stream().anyMatch(q -> q != p && q.zonecode == p.zonecode && plate(q.regnum).equals(plate(regnum)))) {
                throw bad(r, 35, "Det finns redan en pågående parkering med samma regnummer på vald zon.",
                        "An ongoing parking for the same vehicle already exist at the selected zone.");
            }
            p.regnum = regnum;
            return p;
        }
        throw bad(r, 400, "Inget att ändra.", "Nothing to change.");
    }

    /** Ends parkings whose time is out and renews repeating ones; called before each request. */
    void settle() {
        long now = now();
        for (Parking p : parkings.values()) {
            if (!ongoing(p)) {
                continue;
            }
            while (p.repeating && p.endtime <= now) {
                p.endtime += p.term.days * 86400;
                p.renew_time = p.endtime;
                p.periods++;
                estimate(p);
            }
            if (p.endtime <= now) {
                finish(p, p.endtime);
            } else if (p.outlet != null) {
                p.evcs_status = now - p.starttime < 60 ? "INITIALIZING" : "CHARGING";
                p.evcs_consumption = kwh(p, now);
            }
        }
    }

    private void finish(Parking p, long end) {
        if (p.stoptime > 0) {
            p.stoptime = (int) end;
        }
        p.endtime = (int) end;
        p.stoppable = false;
        p.repeating = false;
        p.renew_time = -1;
        p.parking_status = "ENDED";
        if (p.outlet != null) {
            p.evcs_consumption = kwh(p, end);
            p.evcs_status = "FINALIZED";
            p.outlet.status = "AVAILABLE";
        }
        estimate(p);
        p.fee = p.estimated_fee;
        p.vat = p.estimated_vat;
    }

    /** The fee of the planned (or, once ended, the actual) time: the tariff, or the long-term price per period. */
    private static void estimate(Parking p) {
        p.estimated_fee = (float) (p.longtime ? p.term.price * p.periods : Zones.fee(p.zone, p.starttime, p.endtime, kwh(p, p.endtime)));
        p.estimated_vat = Zones.round(p.estimated_fee * Zones.VAT_SHARE);
    }

    /** Energy charged until the given time; charging starts a minute after the parking. */
    private static double kwh(Parking p, long until) {
        return p.outlet == null ? 0 : Zones.round(p.outlet.effect_watt / 1000.0 * Math.max(0, Math.min(until, p.endtime) - p.starttime - 60) / 3600.0);
    }

    private static void requireTime(Request r, Zones.Restriction c) {
        if (c.time_ok) {
            return;
        }
        if (c.forbidden_now) {
            throw bad(r, 32, "Parkering är förbjuden i zonen just nu.", "Parking is not allowed in the zone now.");
        }
        if (c.forbidden_timestamp > 0 && c.endtime == c.forbidden_timestamp) {
            String from = CLOCK.format(Instant.ofEpochSecond(c.forbidden_timestamp));
            throw bad(r, 33, "Parkering är förbjuden i zonen från " + from + ".", "Parking is not allowed in the zone from " + from + ".");
        }
        throw bad(r, 31, "Längsta parkeringstid i zonen är " + c.max_time / 60 + " min.",
                "The maximum parking time in the zone is " + c.max_time / 60 + " min.");
    }

    private static boolean ongoing(Parking p) {
        return "ONGOING".equals(p.parking_status);
    }

    private List<Parking> ongoing(Account a) {
        return parkings.values().stream().filter(p -> p.account == a && ongoing(p)).toList();
    }

    private Parking own(Request r, Account a, String number) {
        Parking p = parkings.get(number);
        if (p == null || p.account != a) {
            throw new Failure(404, 404, r.text("Parkeringen finns inte.", "No such parking."));
        }
        return p;
    }

    // ---- account, payment, company connections, web login

    Object customerConnection(Request r) {
        Account a = account(r);
        String regnum = r.query.get("regnum");
        String byPhone = zones.companies.stream().filter(c -> c.cellphones.contains(a.cellphone)).map(c -> c.name).findFirst().orElse(null);
        String byRegnum = zones.companies.stream().filter(c -> c.regnums.stream().anyMatch(x -> plate(x).equals(plate(regnum))))
                .map(c -> c.name).findFirst().orElse(null);
        return map("cellphone_customer_connection_name", byPhone, "cellphone_customer_connection_exists", byPhone != null,
                "regnum_customer_connection_name", byRegnum, "regnum_customer_connection_exists", byRegnum != null);
    }

    /** The company that pays: one linked to the customer's phone, else one linked to the vehicle. */
    private String company(Account a, String regnum) {
        return zones.companies.stream()
                .filter(c -> c.cellphones.contains(a.cellphone) || c.regnums.stream().anyMatch(x -> plate(x).equals(plate(regnum))))
                .sorted(Comparator.comparing(c -> !c.cellphones.contains(a.cellphone)))
                .map(c -> c.name).findFirst().orElse(null);
    }

    /** A card added on the payment page; else an invoice, which needs a personal number; else none. */
    private static String paymentMethod(Account a, boolean english) {
        return a.card != null ? (english ? "Payment card" : "Betalkort") : !a.socsec.isEmpty() ? (english ? "Paper invoice" : "Pappersfaktura") : null;
    }

    Object payment(Request r) {
        String method = paymentMethod(account(r), r.english);
        return map("description", method, "payable", method != null);
    }

    /** payment_info entries carry "title" and "text". */
    Object accountDetails(Request r) {
        Account a = account(r);
        List<Object> info = new ArrayList<>();
        if (a.card != null) {
            info.add(map("title", r.text("Betalkort", "Payment card"), "text", a.card));
        }
        if (!a.socsec.isEmpty()) {
            info.add(map("title", r.text("Pappersfaktura", "Paper invoice"), "text", r.text("Månadsfaktura till din folkbokföringsadress.",
                    "A monthly invoice to your registered address.")));
        }
        long notInvoiced = parkings.values().stream().filter(p -> p.account == a && !ongoing(p) && !p.customer_connection).count();
        String nextInvoice = a.socsec.isEmpty() ? null : LocalDate.now(Zones.TIME_ZONE).with(TemporalAdjusters.lastDayOfMonth()).toString();
        Zones.Person person = zones.people.stream().filter(p -> p.socsec.equals(a.socsec)).findFirst().orElse(new Zones.Person());
        Map<String, Object> customer = map("full_name", person.full_name, "customer_number", a.number, "cellphone_number", a.cellphone,
                "cellphone_number_raw", a.cellphone, "email", a.email.isEmpty() ? null : a.email, "address", person.address);
        return map("unpaid_invoices", 0, "not_invoiced_parkings", notInvoiced, "payment_method", paymentMethod(a, r.english),
                "next_invoice", nextInvoice, "payment_info", info, "customer", customer);
    }

    /** page: payment, settings, receipts, invoices, or none for my pages; the URL logs in with a token. */
    Object webLogin(Request r) {
        Account a = account(r);
        String page = r.query.getOrDefault("page", "mypages");
        if (!WEB_PAGES.contains(page)) {
            throw bad(r, 50, "Okänd sida.", "Unknown page.");
        }
        String token = token();
        webTokens.put(token, a);
        return map("url", web + "/web/" + page + "?token=" + token);
    }

    /** The web pages that the app's links open: the logged-in pages, receipts, the moved zone and account. */
    String web(Request r, String method, String page) {
        switch (page) {
            case "receipt" -> {
                Parking p = parkings.get(r.query.get("number"));
                return p == null ? html(r.text("Kvitto", "Receipt"), r.text("Kvittot finns inte.", "No such receipt."))
                        : html(r.text("Kvitto ", "Receipt ") + p.number, p.regnum + ", " + r.text("zon ", "zone ") + p.zonecode + " " + p.location
                        + ", " + CLOCK.format(Instant.ofEpochSecond(p.starttime)) + " - " + CLOCK.format(Instant.ofEpochSecond(p.endtime))
                        + ", " + Zones.money(ongoing(p) ? p.estimated_fee : p.fee) + " kr (" + r.text("moms ", "VAT ")
                        + Zones.money(ongoing(p) ? p.estimated_vat : p.vat) + " kr)");
            }
            case "migration" -> {
                accounts.stream().filter(a -> a.moveId != null && a.moveId.equals(r.query.get("id"))).forEach(a -> a.moveStatus = "FINISHED");
                return html(r.text("Flytten är klar", "The move is done"), r.text("Ditt konto finns nu i den nya appen.", "Your account is now in the new app."));
            }
            case "zone" -> {
                return html(r.text("Zonen har flyttat", "The zone has moved"), r.text("Zonen heter ", "The zone is called ")
                        + r.query.get("code") + r.text(" i den nya appen.", " in the new app."));
            }
            case "move" -> {
                return html(r.text("Flytta till den nya appen", "Move to the new app"), r.text(
                        "Dina uppgifter, fordon och betalsätt flyttas till den nya appen.", "Your details, vehicles and payment method move to the new app."));
            }
            default -> {
                // the logged-in pages below
            }
        }
        Account a = webTokens.get(r.query.get("token"));
        if (a == null || !WEB_PAGES.contains(page)) {
            throw new Failure(404, 404, r.text("Sidan finns inte eller länken är ogiltig.", "No such page, or the link is not valid."));
        }
        if (page.equals("payment") && method.equals("POST")) {
            String digits = r.form.getOrDefault("card", "").replaceAll("\\D", "");
            if (digits.length() < 12) {
                return html(r.text("Betalning", "Payment"), r.text("Ogiltigt kortnummer.", "Invalid card number."));
            }
            a.card = "**** **** **** " + digits.substring(digits.length() - 4);
            return html(r.text("Betalning", "Payment"), r.text("Kortet är tillagt. Gå tillbaka till appen.", "The card is added. Go back to the app."));
        }
        return switch (page) {
            case "payment" -> html(r.text("Betalning", "Payment"), r.text("Betalningssätt: ", "Payment method: ")
                    + Objects.requireNonNullElse(paymentMethod(a, r.english), "-") + "</p><form method='post' action='/web/payment?token=" + r.query.get("token")
                    + "'><input name='card' value='4242 4242 4242 4242'> <button>" + r.text("Lägg till kort", "Add card") + "</button></form><p>");
            case "receipts" -> html(r.text("Kvitton", "Receipts"), String.join("<br>", parkings.values().stream()
                    .filter(p -> p.account == a && !ongoing(p))
                    .map(p -> "<a href='" + p.receipt_link + "'>" + p.number + "</a> " + p.regnum + " " + Zones.money(p.fee) + " kr").toList()));
            case "invoices" -> html(r.text("Fakturor", "Invoices"), a.socsec.isEmpty() ? r.text("Inga fakturor.", "No invoices.")
                    : r.text("Nästa faktura: ", "Next invoice: ") + LocalDate.now(Zones.TIME_ZONE).with(TemporalAdjusters.lastDayOfMonth()));
            default -> html(page.equals("settings") ? r.text("Inställningar", "Settings") : r.text("Mina sidor", "My pages"),
                    r.text("Kundnummer ", "Customer number ") + a.number + ", "
                    + a.cellphone + (a.email.isEmpty() ? "" : ", " + a.email));
        };
    }

    private static String html(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
    }

    // ---- the move of the account to the other operator's app (JSON)

    Object migrationCheck(Request r) {
        return map("migratable", !moved(account(r)));
    }

    /** NOT_STARTED, FLAGGED once the phone is confirmed, DATA_SENT once moved, FINISHED once the link is opened. */
    Object migrationStatus(Request r) {
        Account a = account(r);
        boolean moved = moved(a);
        return map("status", a.moveStatus, "deepLink", moved ? deepLink(a) : null, "migrationId", moved ? a.moveId : null,
                "profileId", moved ? "P" + a.number : null);
    }

    Object migrationTexts(Request r) {
        account(r);
        JsonObject texts = zones.migrationTexts(r.english);
        texts.addProperty("readMoreLink", web + "/web/move");
        return texts;
    }

    Object sendMigrationPin(Request r) {
        Account a = account(r);
        String given = r.body(PinRequest.class).cellphone;
        String phone = given == null ? "" : given.replaceAll("[\\s-]", "");
        if (!phone.matches("\\+?\\d{8,15}")) {
            throw bad(r, 201, "Det gick inte att skicka sms till " + given + ".", "Could not send a text message to " + given + ".");
        }
        if (moved(a)) {
            throw bad(r, 802, "Kontot är redan flyttat.", "The account has already been moved.");
        }
        a.movePin = pin();
        a.movePinTime = now();
        a.moveAttempts = 0;
        a.movePhone = phone;
        sms(phone, "migration PIN " + a.movePin);
        return map("cellphone", phone);
    }

    /** 801: no PIN sent or it is older than 10 minutes; 222: wrong; 803: the third wrong one. */
    Object verifyMigrationPin(Request r) {
        Account a = account(r);
        Integer pin = r.body(PinRequest.class).pin_code;
        if (a.movePin == null || now() - a.movePinTime > PIN_SECONDS) {
            a.movePin = null;
            throw bad(r, 801, "PIN-koden har gått ut. Begär en ny.", "The PIN code has expired. Request a new one.");
        }
        if (!a.movePin.equals(String.valueOf(pin))) {
            if (++a.moveAttempts >= PIN_ATTEMPTS) {
                a.movePin = null;
                throw bad(r, 803, "För många felaktiga försök. Begär en ny PIN-kod.", "Too many wrong attempts. Request a new PIN code.");
            }
            throw bad(r, 222, "Fel PIN-kod.", "Wrong PIN code.");
        }
        a.movePin = null;
        a.verifiedPhone = a.movePhone;
        a.moveStatus = "FLAGGED";
        return map("verified", true);
    }

    /** What would move, with the name and address from the register; the phone must be confirmed first (802). */
    Object migrationReview(Request r) {
        Account a = account(r);
        if (a.verifiedPhone == null) {
            throw bad(r, 802, "Bekräfta ditt mobilnummer först.", "Confirm your mobile number first.");
        }
        Zones.Person person = zones.people.stream().filter(p -> p.socsec.equals(a.socsec)).findFirst().orElse(null);
        String[] name = person == null ? new String[2] : person.full_name.split(" ", 2);
        return map("firstname", name[0], "lastname", name.length > 1 ? name[1] : null,
                "cellphone", a.verifiedPhone, "socsec", a.socsec.isEmpty() ? null : a.socsec, "email", a.email.isEmpty() ? null : a.email,
                "cardNumber", a.card, "paymentMethod", paymentMethod(a, r.english),
                "licenseNumbers", a.vehicles.values().stream().map(v -> v.regnum).toList(),
                "address", person == null || person.address.isEmpty() ? null : map("name", person.full_name, "address", person.address.get(0),
                        "zipcode_city", person.address.get(person.address.size() - 1)));
    }

    /** 801: already moved; 802: the phone is not confirmed. */
    Object migrate(Request r) {
        Account a = account(r);
        if (moved(a)) {
            throw bad(r, 801, "Kontot är redan flyttat.", "The account has already been moved.");
        }
        if (a.verifiedPhone == null) {
            throw bad(r, 802, "Bekräfta ditt mobilnummer först.", "Confirm your mobile number first.");
        }
        a.moveStatus = "DATA_SENT";
        a.moveId = UUID.randomUUID().toString();
        return map("deepLink", deepLink(a), "profileId", "P" + a.number, "migrationId", a.moveId);
    }

    private static boolean moved(Account a) {
        return a.moveStatus.equals("DATA_SENT") || a.moveStatus.equals("FINISHED");
    }

    private String deepLink(Account a) {
        return web + "/web/migration?id=" + a.moveId;
    }

    // ---- helpers

    private static Failure bad(Request r, int code, String swedish, String english) {
        return new Failure(400, code, r.text(swedish, english));
    }

    private static long formLong(Request r, String name) {
        try {
            return Long.parseLong(r.form.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            throw bad(r, 400, "Ogiltigt värde för " + name + ".", "Invalid value for " + name + ".");
        }
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String pin() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    /** The real service texts this; here it goes to the console and to the outbox. */
    private void sms(String phone, String text) {
        System.out.println("SMS to " + phone + ": " + text);
        outbox.add(phone + ": " + text);
    }

    /** The texts sent so far, oldest first, each as "PHONE: TEXT". */
    final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    /** A JSON object from keys and values; null values are left out. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
