package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the billing library's server (hosts billing-api.example, monetization.example,
 * status.payments.example), which can't be had here. Runs point http.proxyHost/http.proxyPort at
 * it; it answers by path:
 * <ul>
 * <li>GET /api3/get_settings: the blocks whose flag bits are set in "setting", built from this
 * stub's own settings data; entries bound to an operator are kept only for the asked mcc/mnc.</li>
 * <li>GET /api3/payment_status: unpaid, i.e. status 2 (failed), unless {@link #confirm} marked the
 * event_id confirmed, then status 4, or {@link #pending} marked it under way, then status 0; with
 * reg=2 (the library asks for its registration) also "reg_info": the asked operator, its region
 * from this stub's data and a number for the IMEI.</li>
 * <li>POST /api3/event/NAME: the library's events, recorded and answered with success.</li>
 * <li>POST /api3/Pay/MCommerce: a mobile-commerce payment, accepted only when its md5 is the one
 * the app's payment key gives for its parameters (else 403).</li>
 * <li>GET /api3/reservation: the operator's reserved number for a payment from another phone, with
 * a code, the asked price and an expiry time; an operator without one gets an error.</li>
 * </ul>
 * Run alone: java stubs/BillingStub.java 8082
 */
public class BillingStub {
    /** The texts of the library's screens and dialogs, by id, for every locale. */
    private static final String[][] TEXTS = {
            {"text_purchase_dialog", "Buy for $price $currency: SMS to $phone"},
            {"aok_dialog", "Confirm the payment of $price $currency"},
            {"aok_label", "The operator asks to confirm"},
            {"button_close", "X"},
            {"confirm_button", "Pay"},
            {"title_choose_dialog", "Choose how to pay"},
            {"SMS", "SMS"},
            {"MCOMMERCE", "Mobile commerce"},
            {"Global.Dialog.Fly", "Turn off airplane mode to pay"},
            {"Global.Dialog.Fly.ExitButton", "OK"},
            {"Global.Dialog.NoSim", "Insert a SIM card to pay"},
            {"Global.Dialog.NoSim.ExitButton", "OK"},
            {"Global.Dialog.NotAvailable", "Payments are not available"},
            {"Global.Dialog.NotAvailable.ExitButton", "OK"},
            {"Global.Permissions.Content", "Allow sending SMS to pay"},
            {"Global.Permissions.SettingsButton", "Settings"},
            {"Global.Permissions.CancelButton", "Cancel"},
            {"Global.Notifications.ReservationStart", "Waiting for the payment"},
            {"Global.CountryNames.250", "Russia"},
            {"Global.OperatorNames.250.01", "North Mobile"},
            {"Global.OperatorNames.250.20", "South Mobile"},
            {"Dialogs.Reservation.Title", "Pay from another phone"},
            {"Dialogs.Reservation.SuccessText", "Send ${code} to ${service_number}\\\\nPrice: ${amount}"},
            {"Dialogs.Reservation.ErrorText", "No number can be reserved now"},
            {"Dialogs.Reservation.ConfirmButton", "Check payment"},
            {"Global.Confirmation.SimPriceText", "SIM %d: %s"},
            {"Global.CountryNames.default", "Country"},
            {"Global.OperatorNames.default", "Operator"},
    };
    /** Each app's promotion id and the payment key its mobile-commerce payments are signed with. */
    private static final String[][] PAYMENT_KEYS = {{"1001", "example-payment-key"}};
    /** Numbers reserved for payments from another phone: mcc, mnc, service number, seconds a reservation lasts. */
    private static final String[][] RESERVATIONS = {{"250", "01", "7133", "600"}, {"250", "20", "7135", "2"}};
    /** Settings block name, its flag bit, and its data entries: [mcc, mnc, val JSON array]. */
    private static final Object[][] BLOCKS = {
            {"system_settings", 1, new String[][]{
                    {null, null, "[{\"request_sn\":\"7100\",\"payment_timeout_sec\":60,\"aoc_timeout_sec\":120}]"}}},
            {"available_payment_methods", 2, new String[][]{
                    {null, null, "[{\"payment_method\":\"SMS\"}]"},
                    {"250", "2", "[{\"payment_method\":\"MCOMMERCE\"}]"}}},
            {"currencies", 4, new String[][]{
                    {null, null, "[{\"cur_src\":\"USD\",\"val_src\":1,\"cur_dst\":\"RUB\",\"val_dst\":90}]"}}},
            {"tariffs", 8, new String[][]{
                    {null, null, "[{\"amount\":5000,\"currency\":\"RUB\",\"prefix\":\"P2P\",\"service_number\":\"7132\"}]"},
                    {"250", "1", "[{\"amount\":9900,\"currency\":\"RUB\",\"prefix\":\"P2P\",\"service_number\":\"7133\"},"
                            + "{\"amount\":4500,\"currency\":\"RUB\",\"prefix\":\"P2P\",\"service_number\":\"7134\"}]"}}},
            {"response_templates", 16, new String[][]{
                    {null, null, "[{\"templates\":[{\"id\":1,\"pay_method\":0,\"regex\":\"reply YES\","
                            + "\"answer_ok\":\"YES\",\"answer_cancel\":\"NO\"}],\"restrictions\":[]}]"}}},
            {"tariff_groups", 32, new String[][]{
                    {null, null, "[{\"id\":\"1\",\"name\":\"coins\",\"items\":[{\"method\":\"SMS\",\"price\":9900,\"currency\":\"RUB\"}]},"
                            + "{\"id\":\"2\",\"name\":\"gems\",\"items\":[{\"method\":\"SMS\",\"price\":50,\"currency\":\"USD\"}]}]"}}},
            {"payment_scenarios", 64, new String[][]{
                    {null, null, "[{\"name\":\"default\",\"scenario_case_id\":\"1\",\"offer_channel_choice_ui\":false,"
                            + "\"ui_channel_switch_behavior\":\"BlockScreen\",\"steps\":[{\"order_no\":1,\"payment_method\":\"SMS\","
                            + "\"parameters\":{\"landing_page\":false}}]},"
                            + "{\"name\":\"choice\",\"scenario_case_id\":\"2\",\"offer_channel_choice_ui\":true,"
                            + "\"ui_channel_switch_behavior\":\"BlockScreen\",\"steps\":[{\"order_no\":1,\"payment_method\":\"MCOMMERCE\","
                            + "\"parameters\":{\"landing_page\":false}},{\"order_no\":2,\"payment_method\":\"SMS\","
                            + "\"parameters\":{\"landing_page\":false}}]}]"}}},
            {"localization_words", 128, new String[][]{{null, null, localization()}}},
            {"confirmation_settings", 256, new String[][]{
                    {null, null, "[{\"payment_method\":0,\"settings\":[{\"service_number\":\"7132\",\"aoc\":false,"
                            + "\"client_confirmation_needed\":true},{\"service_number\":\"7133\",\"aoc\":false,"
                            + "\"client_confirmation_needed\":true},{\"service_number\":\"7134\",\"aoc\":true,"
                            + "\"client_confirmation_needed\":false}]},{\"payment_method\":5,\"settings\":[]}]"}}},
            {"delegated_payment_settings", 512, new String[][]{
                    {null, null, "[{\"allowed_operators\":{\"SMS\":[{\"mcc\":\"250\",\"mnc\":\"01\"},{\"mcc\":\"250\",\"mnc\":\"20\"}],\"MCOMMERCE\":[]},"
                            + "\"default_reservation_expiration_sec\":600}]"}}},
    };
    /** Region ids by MCC. */
    private static final String[][] REGIONS = {{"250", "77"}, {"262", "12"}};
    private static final int SETTINGS_VERSION = 20318;
    private static final int EXPIRATION_SEC = 3600;
    private static final int STATUS_STARTED = 0;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_CONFIRMED = 4;

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> confirmed = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<>());

    private BillingStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static BillingStub start(int port) {
        try {
            BillingStub stub = new BillingStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks a transaction paid: its status becomes confirmed. */
    public void confirm(String eventId) {
        confirmed.add(eventId);
    }

    /** Marks a transaction under way (e.g. waiting for the operator): its status is started, not final. */
    public void pending(String eventId) {
        pending.add(eventId);
    }

    /** Each request received, as "METHOD /path?query" (POST bodies appended after a space). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        String body = read(ex.getRequestBody());
        requests.add(ex.getRequestMethod() + " " + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
                + (body.isEmpty() ? "" : " " + body));
        Map<String, String> q = params(uri.getRawQuery());
        q.putAll(params(body));
        int code = 200;
        String answer;
        if (path.equals("/api3/get_settings")) {
            answer = settings(q);
        } else if (path.equals("/api3/payment_status")) {
            String id = q.getOrDefault("event_id", "");
            int status = confirmed.contains(id) ? STATUS_CONFIRMED : pending.contains(id) ? STATUS_STARTED : STATUS_FAILED;
            answer = "{\"result\":\"success\",\"status\":" + status + ",\"app_response\":\"" + (status == STATUS_CONFIRMED ? "paid" : "unpaid") + " " + id + "\""
                    + ("2".equals(q.get("reg")) ? ",\"reg_info\":" + regInfo(q) : "") + "}";
        } else if (path.startsWith("/api3/event/")) {
            answer = "{\"result\":\"success\",\"event\":\"" + path.substring("/api3/event/".length()) + "\"}";
        } else if (path.equals("/api3/Pay/MCommerce")) {
            boolean signed = isSignedPayment(q);
            code = signed ? 200 : 403;
            answer = "{\"result\":\"" + (signed ? "success" : "error") + "\",\"event_id\":\"" + q.getOrDefault("eventId", "") + "\"}";
        } else if (path.equals("/api3/reservation")) {
            answer = reservation(q);
        } else {
            code = 404;
            answer = "{\"result\":\"error\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The blocks asked for by the "setting" bits, each entry kept when unbound or bound to mcc/mnc. */
    private String settings(Map<String, String> q) {
        int bits;
        try {
            bits = Integer.parseInt(q.getOrDefault("setting", "0"));
        } catch (NumberFormatException e) {
            return "{\"success\":false}";
        }
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("{\"success\":true,\"ver\":" + SETTINGS_VERSION);
        for (Object[] block : BLOCKS) {
            if ((bits & (Integer) block[1]) == 0) continue;
            StringBuilder data = new StringBuilder();
            for (String[] entry : (String[][]) block[2]) {
                if (entry[0] != null && !(sameCode(entry[0], q.get("mcc")) && sameCode(entry[1], q.get("mnc")))) continue;
                if (data.length() > 0) data.append(',');
                data.append('{');
                if (entry[0] != null) data.append("\"mcc\":").append(entry[0]).append(",\"mnc\":").append(entry[1]).append(',');
                data.append("\"val\":").append(entry[2]).append('}');
            }
            sb.append(",\"").append(block[0]).append("\":{\"updated_at_ts\":").append(now)
                    .append(",\"expiration_sec\":").append(EXPIRATION_SEC).append(",\"data\":[").append(data).append("]}");
        }
        return sb.append('}').toString();
    }

    /** The registration for the asked MCC/MNC: region from REGIONS, a number made from the IMEI. */
    private static String regInfo(Map<String, String> q) {
        String mcc = q.getOrDefault("MCC", "0");
        String region = "0";
        for (String[] r : REGIONS) {
            if (sameCode(r[0], mcc)) region = r[1];
        }
        String msisdn = String.format("7900%07d", Math.floorMod(q.getOrDefault("imei", "").hashCode(), 10000000));
        return "{\"msisdn\":\"" + msisdn + "\",\"mcc\":\"" + mcc + "\",\"mnc\":\"" + q.getOrDefault("MNC", "0")
                + "\",\"regionId\":" + region + ",\"available_payment_methods\":[\"SMS\"]}";
    }

    private static String localization() {
        StringBuilder sb = new StringBuilder("[");
        for (String[] t : TEXTS) {
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"id\":\"").append(t[0]).append("\",\"loc\":\"default\",\"val\":\"").append(t[1]).append("\"}");
        }
        return sb.append(']').toString();
    }

    /**
     * True when the payment's md5 is the one its app signs with its key: md5 of msisdn, eventId,
     * imei, account, promotionId, price, currency, the decoded metaInfo, debug and the key.
     */
    private static boolean isSignedPayment(Map<String, String> q) {
        String key = null;
        for (String[] k : PAYMENT_KEYS) {
            if (k[0].equals(q.get("promotionId"))) key = k[1];
        }
        if (key == null) return false;
        String meta = new String(Base64.getDecoder().decode(q.getOrDefault("metaInfo", "")), StandardCharsets.UTF_8);
        String signed = q.get("msisdn") + q.get("eventId") + q.get("imei") + q.getOrDefault("account", "")
                + q.get("promotionId") + q.get("price") + q.get("currency") + meta + q.get("debug") + key;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(q.get("md5"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reserves the operator's number for the event: a code made from event_id, the asked amount
     * and currency, and the expiry time of the reservation.
     */
    private static String reservation(Map<String, String> q) {
        for (String[] r : RESERVATIONS) {
            if (sameCode(r[0], q.get("mcc")) && sameCode(r[1], q.get("mnc"))) {
                String code = String.format("%05d", Math.floorMod(q.getOrDefault("event_id", "").hashCode(), 100000));
                String expiration = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                        .format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(Long.parseLong(r[3])));
                return "{\"result\":\"success\",\"code\":\"" + code + "\",\"service_number\":\"" + r[2]
                        + "\",\"amount\":" + q.getOrDefault("amount", "0") + ",\"currency\":\"" + q.get("currency")
                        + "\",\"expiration\":\"" + expiration + "\"}";
            }
        }
        return "{\"result\":\"error\"}";
    }

    private static boolean sameCode(String a, String b) {
        try {
            return b != null && Integer.parseInt(a) == Integer.parseInt(b);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) {
        BillingStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("BillingStub listening on 127.0.0.1:" + stub.port());
    }
}
