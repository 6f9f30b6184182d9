/*
 * Serves a small HTTP interface and passes each request to a consumer through the public static
 * volatile fields: settings, one command slot, and texts the consumer fills in (page template,
 * device lists, status). startServer binds once and gives each connection its own thread. serve
 * reads only the request line, decodes the query, picks a route and posts a command into
 * actionCommand. runCommand then polls until the consumer empties the slot. The response is built
 * from the shared fields, so the consumer must have updated them before it clears actionCommand.
 */
package com.fenrino.bt_scanner;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Local HTTP server: hands the commands to MainActivity's control timer through these static fields. */
public class TinyWebServer {
    public static volatile String sett_Timeout = "", sett_exitCounterMax = "", sett_SelectedDevice = "",
            sett_PackageName = "", sett_PackageExtr = "", sett_PlaySound = "", actionCommand = "",
            webServerData = "", workStatus = "", htmlSettingsPage = "", connectedDevicesHtml = "",
            connectedDevicesJson = "", scanData = "";
    public static volatile Boolean keepSending = false, scanMultiple = false;
    private static final String[] SETTINGS = {"sett_SelectedDevice", "sett_exitCounterMax", "sett_Timeout",
            "sett_PlaySound", "sett_PackageName", "sett_PackageExtr"};
    private static ServerSocket server;

    public static synchronized void startServer(String host, int port) {
        // Later calls do nothing once a socket is bound; a failed bind leaves server null, so
        // another call can try again.
        if (server != null) return;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName(host));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Thread accept = new Thread(() -> {
            // A failing accept is printed and the loop keeps accepting; the thread is a daemon, so
            // it does not keep the JVM alive.
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            String request = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (request == null) return;
            // A request line of "GET /Status?x=1 HTTP/1.1" gives target {"/Status", "x=1"}; a line
            // without a space throws, and the catch below drops that connection.
            String[] target = request.split(" ")[1].split("\\?", 2);
            Map<String, String> query = new HashMap<>();
            for (String pair : target.length > 1 ? target[1].split("&") : new String[0]) {
                String[] kv = pair.split("=", 2);
                // A pair without "=" maps to "", a repeated key keeps its last value, and "+"
                // decodes to a space, so "beep+err" becomes "beep err".
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String status = "200 OK", body;
            switch (target[0]) {
                case "/SaveSettings":
                    for (String name : SETTINGS) {
                        // Only parameters that are present overwrite the field with the same name,
                        // so omitted settings keep their values.
                        if (query.containsKey(name)) TinyWebServer.class.getField(name).set(null, query.get(name));
                    }
                    runCommand("SaveSettings");
                    // fall through: answer the page with the saved values
                case "/setting.html":
                    // The device list is inserted as it stands, while each setting value is
                    // escaped below. "&" is replaced first so the entities added after it are not
                    // escaped twice: a"b becomes a&quot;b.
                    body = htmlSettingsPage.replace("{{devices}}", connectedDevicesHtml);
                    for (String name : SETTINGS) {
                        String value = (String) TinyWebServer.class.getField(name).get(null);
                        body = body.replace("{{" + name + "}}", value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"));
                    }
                    break;
                case "/ListDevices":
                    runCommand("ListDevices");
                    body = connectedDevicesJson;
                    break;
                case "/Status":
                    runCommand("Status");
                    // The body is sent even if runCommand timed out, so it may be the previous
                    // value.
                    body = webServerData;
                    break;
                case "/ConnectBT":
                    keepSending = true;
                    // Only the exact value "true" selects multiple scans; a missing parameter
                    // gives false.
                    scanMultiple = "true".equals(query.get("multiple"));
                    // fall through
                case "/Stop":
                    // Strips the slash to get the command, "ConnectBT" or "Stop". The answer is
                    // "Busy" when the consumer did not take the command within the wait.
                    body = runCommand(target[0].substring(1)) ? "OK" : "Busy";
                    break;
                default:
                    status = "404 Not Found";
                    body = "Not found";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = c.getOutputStream();
            // Content-Length counts UTF-8 bytes, not characters, and the socket is closed when the
            // try block ends.
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Hands the command to the activity's control timer and waits (at most 5 s) until it has taken it. */
    private static boolean runCommand(String command) {
        actionCommand = command;
        try {
            // Polls every 10 ms for at most 500 rounds, about 5 s. After a timeout the command
            // stays in the slot for the consumer to take later.
            for (int i = 0; i < 500 && !actionCommand.isEmpty(); i++) Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return actionCommand.isEmpty();
    }
}
