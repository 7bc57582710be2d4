/*
 * Stand-in for the servers the app calls (OTP, members, C@shless, smartdesa, and the payment
 * gateways), which can't be had here. It serves every path the app calls on 127.0.0.1, over http
 * (port 80) and https (port 443); the app's host names reach it through the JVM's hosts file
 * (stubs/hosts) and its certificate through the trust store that the build makes (target/stub.p12).
 * Replies are computed from the request and a small in-memory store, loaded from stubs/data.txt or
 * the file named by -Dstub.data. Nothing leaves the machine: OTPs, receipts and e-mail codes go to
 * the outbox, which is printed and kept in memory for the tests.
 * Standalone: java stubs/server/stub/StubServer.java [data file]   (as root, from the project top)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final long BANK_FEE = 6500, PLN_ADMIN = 2500;

    /** One member: the fields of a "member|" line of the data file, in that order. */
    public static class Member {
        public String nickname, name, email, telepon, pin, keamanan, paket, va, vabni, agen1, agen2;
        public long saldo, used;
        String usedDay = today();

        long usedToday() {
            if (!usedDay.equals(today())) {
                used = 0;
                usedDay = today();
            }
            return used;
        }
    }

    public static final List<Member> members = new ArrayList<>();
    public static final Map<String, Long> limits = new HashMap<>();
    public static final Map<String, String[]> meters = new HashMap<>();
    /** Card payments: va, no_inv, jumlah, status, waktu_edit. */
    public static final List<String[]> cards = new ArrayList<>();
    public static final Set<String> access = new HashSet<>();
    public static final Map<String, String> pidCodes = new HashMap<>(), otps = new HashMap<>();
    /** Gateway records (inquiries, card payment requests) by invoice number. */
    public static final Map<String, Map<String, String>> invoices = new HashMap<>();
    /** Every record the app writes (logs, memberships), with the path that took it as "path". */
    public static final List<Map<String, String>> logs = new ArrayList<>();
    /** Messages sent: via, to, text. */
    public static final List<String[]> outbox = new ArrayList<>();
    /** The paths asked for over plain http, not https. */
    public static final List<String> cleartext = new ArrayList<>();

    private static final SecureRandom random = new SecureRandom();
    private static String dataFile;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : System.getProperty("stub.data", "stubs/data.txt"));
    }

    /** Loads the data and serves on ports 80 and 443; a second call only reloads the data. */
    public static synchronized void start(String file) throws Exception {
        boolean first = dataFile == null;
        dataFile = file;
        reset();
        if (!first) {
            return;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        char[] pass = System.getProperty("stub.keypass", "stubpass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StubServer::handle);
            server.start();
        }
        System.out.println("stub: serving on 127.0.0.1:80 and :443 with " + file);
    }

    /** Empties the store and loads the data file again. */
    public static synchronized void reset() throws IOException {
        for (Collection<?> c : List.of(members, cards, access, logs, outbox, cleartext)) {
            c.clear();
        }
        for (Map<?, ?> m : List.of(limits, meters, pidCodes, otps, invoices)) {
            m.clear();
        }
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "member":
                    Member m = new Member();
                    m.nickname = f[1]; m.name = f[2]; m.email = f[3]; m.telepon = f[4]; m.pin = f[5];
                    m.keamanan = f[6]; m.paket = f[7]; m.va = f[8]; m.vabni = f[9]; m.agen1 = f[10];
                    m.agen2 = f[11]; m.saldo = Long.parseLong(f[12]); m.used = Long.parseLong(f[13]);
                    members.add(m);
                    break;
                case "limit": limits.put(f[1], Long.parseLong(f[2])); break;
                case "meter": meters.put(f[1], new String[] {f[2], f[3], f[4]}); break;
                case "card": cards.add(new String[] {f[1], f[2], f[3], f[4], f[5]}); break;
                case "access": access.add(f[1] + "|" + f[2]); break;
                default: break;
            }
        }
    }

    public static synchronized Member member(Predicate<Member> test) {
        return members.stream().filter(test).findFirst().orElse(null);
    }

    /** The text of the last message sent to this address, or null. */
    public static synchronized String lastMessageTo(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i)[1].equals(to)) {
                return outbox.get(i)[2];
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath(), reply;
        synchronized (StubServer.class) {
            if (!(exchange instanceof HttpsExchange)) {
                cleartext.add(path);
            }
            Object answer = answer(path, p);
            reply = answer == null ? null : answer.toString();
        }
        byte[] bytes = (reply == null ? "Not Found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/faspay/pay/") ? "text/html; charset=utf-8"
                : reply != null && (reply.startsWith("{") || reply.startsWith("[")) ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object answer(String path, Map<String, String> p) {
        final String v10 = "/ic/gfa-android/v10/", desa = "/ic/smartvillage-android/smartdesa/";
        switch (path) {
            case "/otp/api/regis": {
                String to = p.getOrDefault("nohp", "");
                if (to.isEmpty()) {
                    return o("status", "false", "message", "Phone number is empty");
                }
                String text = p.get("isi");
                if ("OTP".equals(p.get("jenis"))) {
                    String code = String.format("%06d", random.nextInt(1000000));
                    otps.put(to, code);
                    text = "Your " + p.get("app") + " OTP code is " + code;
                }
                send(p.get("via"), to, text);
                return o("status", "true", "message", "Sent to " + to);
            }
            case "/otp/api/cekotp":
                return p.getOrDefault("otp", "").equals(otps.get(p.get("nohp")))
                        ? o("status", "true", "message", "OTP code is valid")
                        : o("status", "false", "message", "Wrong OTP code");
            case v10 + "cekreferensi.php": {
                Member m = member(x -> x.nickname.equals(p.get("txtReferensi")));
                return o("result", List.of(m == null ? o("nama", null, "agen1", null, "agen2", null)
                        : o("nama", m.name, "agen1", m.agen1, "agen2", m.agen2)));
            }
            case v10 + "ceknickname.php":
                return found(member(x -> x.nickname.equalsIgnoreCase(p.get("txtNickName"))) != null);
            case v10 + "cektelepon.php":
                return found(member(x -> x.telepon.equals(p.get("txtTelepon"))) != null);
            case v10 + "cekemail.php":
                return found(member(x -> x.email.equalsIgnoreCase(p.get("txtEmail"))) != null);
            case v10 + "insert_user_otp_tahap_1_email_gfa.php":
                if (p.getOrDefault("txtEmail", "").isEmpty() || p.getOrDefault("txtOTP", "").isEmpty()) {
                    return "failed";
                }
                pidCodes.put(p.get("txtEmail"), p.get("txtOTP"));
                send("email", p.get("txtEmail"), "Your Email PID code is " + p.get("txtOTP"));
                return "success";
            case v10 + "insert_user_otp_tahap_2_email_gfa.php": {
                String code = pidCodes.get(p.get("email"));
                return o("result", code == null ? List.of() : List.of(o("otp", code)));
            }
            case v10 + "cekhakakses.php":
                return found(access.contains(p.get("txtEmailHakAkses") + "|" + p.get("txtAplikasi")));
            case v10 + "insert_hakakses.php":
                access.add(p.get("txtEmailHakAkses") + "|" + p.get("txtAplikasi"));
                return "success";
            case v10 + "insert_user_email_gfa_membership.php":
                return log(path, p);
            case v10 + "lihat_kode_agen.php": {
                Member m = member(x -> x.telepon.equals(p.get("no")));
                return o("result", m == null ? List.of() : List.of(o("kode_agen", m.nickname, "va_agen", m.vabni)));
            }
            case "/ic/cashless/va_gfa.php": {
                Member m = member(x -> x.email.equalsIgnoreCase(p.get("kunci")));
                return o("result", m == null ? List.of()
                        : List.of(o("vanumber", m.va, "vanumberbni", m.vabni, "cifa_paket", m.paket)));
            }
            case "/saldo.php": {
                Member m = member(x -> x.va.equals(p.get("VI_VANUMBER")));
                return o("result", m == null ? List.of() : List.of(o("SALDO", String.valueOf(m.saldo))));
            }
            case "/saldolimit_c_to_c.php": {
                Member m = member(x -> x.vabni.equals(p.get("VA")));
                return o("result", m == null ? List.of() : List.of(o("LIMIT", String.valueOf(m.usedToday()))));
            }
            case "/ic/cashless/batas_limit_cifa.php": {
                Long limit = limits.get(p.get("kunci"));
                return o("result", limit == null ? List.of() : List.of(o("limit_c_to_c", String.valueOf(limit))));
            }
            case "/ic/cashless/log_cashless_to_cashless.php":
            case "/ic/cashless/log_cashless_to_bank_lain_v2.php":
            case desa + "insert_log_beli_listrik_pln.php":
                return log(path, p);
            case desa + "cek_user_pin.php": {
                Member m = member(x -> x.email.equalsIgnoreCase(p.get("txtUser")));
                return found(m != null && !m.pin.isEmpty() && m.pin.equals(p.get("txtPin")));
            }
            case desa + "insert_cashless_bayar_cc.php": {
                String inv = p.getOrDefault("txtNo_Inv", "");
                if (inv.isEmpty() || cards.stream().anyMatch(c -> c[1].equals(inv))) {
                    return "failed";
                }
                Map<String, String> request = invoices.get(p.get("txtIdUpload"));
                cards.add(new String[] {p.get("txtVa"), inv, String.valueOf(amount(p.get("txtJumlah"))),
                        request == null ? "PENDING" : request.get("status"), now()});
                return log(path, p);
            }
            case desa + "list_cashless_bayar_dengan_cc.php": {
                List<Json> rows = new ArrayList<>();
                for (String[] c : cards) {
                    if (c[0].equals(p.get("va"))) {
                        rows.add(o("no_inv", c[1], "jumlah", c[2], "status", c[3], "waktu_edit", c[4]));
                    }
                }
                return new Json("[" + join(rows) + "]");
            }
            case "/CV/api/CreateVa": {
                String nick = p.getOrDefault("t_xtnickname", ""), email = p.getOrDefault("t_xtemail", "");
                if (nick.isEmpty() || email.isEmpty()
                        || member(x -> x.nickname.equalsIgnoreCase(nick) || x.email.equalsIgnoreCase(email)) != null) {
                    return o("response", o("status", "409", "message", "Account already exists"));
                }
                Member m = new Member();
                m.nickname = nick; m.name = p.get("t_xtname"); m.email = email; m.telepon = p.get("t_xttelephone_number");
                m.pin = ""; m.keamanan = p.get("t_xtkeamanan_vanumber"); m.paket = p.get("t_xtcifa_paket");
                m.agen1 = p.get("t_xtagen1"); m.agen2 = p.get("t_xtagen2");
                m.va = newNumber("88"); m.vabni = newNumber("98");
                members.add(m);
                return o("response", o("status", "200", "message", "Virtual account created", "virtual_account", m.vabni));
            }
            case "/STBC/api/CtoC": {
                Member from = member(x -> x.vabni.equals(p.get("vapermata"))), to = member(x -> x.vabni.equals(p.get("virtual_account")));
                long amount = amount(p.get("payment_amount"));
                String refused = from == null || to == null ? "Account not found"
                        : amount < 1 || from.saldo < amount ? "Insufficient balance" : null;
                if (refused != null) {
                    return o("response", o("responseCode", "400", "message", refused));
                }
                from.saldo -= amount;
                from.used = from.usedToday() + amount;
                to.saldo += amount;
                return o("response", o("responseCode", "200", "id_referensi", "CTC" + newNumber("")));
            }
            case "/ppob/transferbank/inquiry": {
                if (member(x -> x.vabni.equals(p.get("viva"))) == null) {
                    return o("status", "404", "message", "Account not found");
                }
                String noinv = "TRF" + newNumber(""), token = UUID.randomUUID().toString();
                Map<String, String> inquiry = new HashMap<>(p);
                inquiry.put("token", token);
                invoices.put(noinv, inquiry);
                return o("status", "102", "message", "Inquiry accepted", "data", o("token", token, "noinv", noinv));
            }
            case "/ppob/transferbank/dopayment": {
                Map<String, String> inquiry = invoices.get(p.get("noinv"));
                Member m = member(x -> x.vabni.equals(p.get("viva")));
                if (inquiry == null || m == null || !inquiry.get("token").equals(p.get("token"))
                        || !inquiry.get("viva").equals(p.get("viva"))) {
                    return o("status", "404", "message", "Inquiry not found");
                }
                long amount = amount(inquiry.get("nominal"));
                if (m.saldo < amount + BANK_FEE) {
                    return o("status", "400", "message", "Insufficient balance");
                }
                invoices.remove(p.get("noinv"));
                m.saldo -= amount + BANK_FEE;
                m.used = m.usedToday() + amount;
                return o("status", "102", "message", "Payment accepted", "data", o("reff", "BNK" + newNumber("")));
            }
            case "/ppob/cektagihan": {
                String[] meter = meters.get(p.get("nomor"));
                long nominal = nominal(p.getOrDefault("kodebarang", ""));
                if (meter == null || nominal <= 0) {
                    return o("status", "false", "message", "Bill not found");
                }
                return o("ppob_tanggal", now(), "ppob_produk", "PLN PRABAYAR", "ppob_kodeproduk", p.get("kodebarang"),
                        "ppob_namapelanggan", meter[1], "ppob_nomorpelanggan", meter[0], "ppob_tarifdaya", meter[2],
                        "ppob_voucher", rupiah(nominal), "ppob_totaltagihan", rupiah(nominal),
                        "ppob_admin", rupiah(PLN_ADMIN), "ppob_totalbayar", rupiah(nominal + PLN_ADMIN));
            }
            case "/ppob/belippob": {
                Member m = member(x -> x.vabni.equals(p.get("viva")));
                String[] meter = meters.values().stream().filter(x -> x[0].equals(p.get("notujuan"))).findFirst().orElse(null);
                long nominal = nominal(p.getOrDefault("kodebarang", "")), total = nominal + PLN_ADMIN;
                if (m == null || meter == null || nominal <= 0 || m.saldo < total) {
                    return o("message", o("result", "failed", "message", m == null || meter == null ? "Not found" : "Insufficient balance"));
                }
                m.saldo -= total;
                m.used = m.usedToday() + total;
                String token = String.format("%04d-%04d-%04d-%04d-%04d", random.nextInt(10000), random.nextInt(10000),
                        random.nextInt(10000), random.nextInt(10000), random.nextInt(10000));
                String meterNo = meters.entrySet().stream().filter(e -> e.getValue() == meter).findFirst().get().getKey();
                return o("message", o("result", "ok", "ppob_invoice", "PLN" + newNumber(""), "ppob_produk", "PLN PRABAYAR",
                        "ppob_kodeproduk", p.get("kodebarang"), "ppob_tanggal", now(), "ppob_nomorpelanggan", meter[0],
                        "ppob_nomormeter", meterNo, "ppob_namapelanggan", meter[1], "ppob_tarifdaya", meter[2],
                        "ppob_materai", "0", "ppob_ppn", "0", "ppob_ppj", "0", "ppob_angsuran", "0",
                        "ppob_rptoken", rupiah(nominal), "ppob_admin", rupiah(PLN_ADMIN), "ppob_totalbayar", rupiah(total),
                        "ppob_nominal", rupiah(nominal), "ppob_stroomtoken", token, "ppob_totalkwh", String.valueOf(nominal / 1500),
                        "ppob_reff", "REF" + newNumber("")));
            }
            case "/faspay/api/request": {
                if (member(x -> x.vabni.equals(p.get("viva"))) == null) {
                    return o("status", "false", "message", "Account not found");
                }
                String noinv = "CC" + newNumber(""), token = UUID.randomUUID().toString();
                Map<String, String> request = new HashMap<>(p);
                request.put("status", "PENDING");
                invoices.put(noinv, request);
                return o("status", "true", "token", token, "noinv", noinv, "url", "https://payment.example/faspay/pay/" + noinv);
            }
            default:
                Map<String, String> request = path.startsWith("/faspay/pay/") ? invoices.get(path.substring(12)) : null;
                return request == null ? null : "<html><body><h1>Card payment " + path.substring(12) + "</h1><p>"
                        + request.get("custname") + ": Rp. " + rupiah(amount(request.get("amount"))) + " (" + request.get("status")
                        + ")</p><script>document.title = 'Pay " + path.substring(12) + "';</script></body></html>";
        }
    }

    private static String found(boolean taken) {
        return taken ? "success" : "failed";
    }

    private static String log(String path, Map<String, String> p) {
        Map<String, String> record = new LinkedHashMap<>(p);
        record.put("path", path);
        logs.add(record);
        return "success";
    }

    private static void send(String via, String to, String text) {
        outbox.add(new String[] {via, to, text});
        System.out.println("stub outbox [" + via + "] " + to + ": " + text);
    }

    private static long amount(String s) {
        try {
            return (long) Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The price of a token product: PLNS20 is Rp. 20,000. */
    private static long nominal(String kodebarang) {
        return kodebarang.matches("PLNS\\d+") ? Long.parseLong(kodebarang.substring(4)) * 1000 : 0;
    }

    private static String rupiah(long amount) {
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.GERMANY)).format(amount);
    }

    private static String newNumber(String prefix) {
        return prefix + String.format("%014d", Math.abs(random.nextLong()) % 100000000000000L);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A JSON text. */
    record Json(String text) {
        public String toString() {
            return text;
        }
    }

    private static String join(List<?> values) {
        StringBuilder s = new StringBuilder();
        for (Object v : values) {
            s.append(s.length() == 0 ? "" : ",").append(v);
        }
        return s.toString();
    }

    /** A JSON object of name, value pairs: a Json or a List of them is written as it is, any other value as a string. */
    private static Json o(Object... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            s.append(i == 0 ? "" : ",").append(q(kv[i])).append(':');
            Object v = kv[i + 1];
            s.append(v instanceof List ? "[" + join((List<?>) v) + "]" : v instanceof Json ? v : q(v));
        }
        return new Json(s.append('}').toString());
    }

    private static String q(Object v) {
        return v == null ? "null" : "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
