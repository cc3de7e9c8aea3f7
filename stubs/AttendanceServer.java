/*
 * Stand-in for the attendance server that WorkSheet asks for the hours an employee worked.
 * It serves GET /scripts/dochazka/hodiny.asp?OSCISLO=<employee id>&OD=<d.m.yyyy>&DO=<d.m.yyyy> and answers
 * <HTML>hours</HTML>: the sum of that employee's hours from OD to DO inclusive, read from a data file of
 * lines "employee id,yyyy-mm-dd,hours".
 *
 * Run: java stubs/AttendanceServer.java <address> <port> <data file>
 * (stubs/hosts points the name attendance.example at 127.0.0.7; WorkSheet calls it on port 80).
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class AttendanceServer {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d.M.yyyy");

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        server.createContext("/scripts/dochazka/hodiny.asp", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String employee = query.get("OSCISLO");
            LocalDate from = LocalDate.parse(query.get("OD"), DAY);
            LocalDate to = LocalDate.parse(query.get("DO"), DAY);
            BigDecimal hours = BigDecimal.ZERO;
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] record = line.trim().split(",");
                if (record.length < 3 || !record[0].trim().equals(employee)) continue;
                LocalDate day = LocalDate.parse(record[1].trim());
                if (!day.isBefore(from) && !day.isAfter(to)) hours = hours.add(new BigDecimal(record[2].trim()));
            }
            byte[] body = ("<HTML>" + hours.toPlainString().replace('.', ',') + "</HTML>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("attendance server on " + args[0] + ":" + args[1]);
    }
}
