package com.fenrino.bt_scanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Local HTTP server: hands the commands to MainActivity's control timer through these static fields. */
public class TinyWebServer {
    public static volatile String sett_Timeout = "", sett_exitCounterMax = "", sett_SelectedDevice = "",
            sett_PackageName = "", sett_PackageExtr = "", sett_PlaySound = "", actionCommand = "",
            webServerData = "", workStatus = "", htmlSettingsPage = "", connectedDevicesHtml = "",
            connectedDevicesJson = "", scanData = "";
    public static volatile Boolean keepSending = false, scanMultiple = false;
    private static ServerSocket server;

    public static synchronized void startServer(String host, int port) {
        if (server != null) return;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName(host));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Thread accept = new Thread(() -> {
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
            String[] target = request.split(" ")[1].split("\\?", 2);
            Map<String, String> query = new HashMap<>();
            if (target.length > 1) {
                for (String pair : target[1].split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String status = "200 OK", body;
            switch (target[0]) {
                case "/setting.html":
                    body = settingsPage();
                    break;
                case "/SaveSettings":
                    sett_SelectedDevice = query.getOrDefault("SelectedDevice", sett_SelectedDevice);
                    sett_exitCounterMax = query.getOrDefault("exitCounterMax", sett_exitCounterMax);
                    sett_Timeout = query.getOrDefault("Timeout", sett_Timeout);
                    sett_PlaySound = query.getOrDefault("PlaySound", sett_PlaySound);
                    sett_PackageName = query.getOrDefault("PackageName", sett_PackageName);
                    sett_PackageExtr = query.getOrDefault("PackageExtr", sett_PackageExtr);
                    runCommand("SaveSettings");
                    body = settingsPage();
                    break;
                case "/ListDevices":
                    runCommand("ListDevices");
                    body = connectedDevicesJson;
                    break;
                case "/Status":
                    runCommand("Status");
                    body = webServerData;
                    break;
                case "/ConnectBT":
                    keepSending = true;
                    scanMultiple = "true".equals(query.get("multiple"));
                    // fall through
                case "/Stop":
                    body = runCommand(target[0].substring(1)) ? "OK" : "Busy";
                    break;
                default:
                    status = "404 Not Found";
                    body = "Not found";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Hands the command to the activity's control timer and waits (at most 5 s) until it has taken it. */
    private static boolean runCommand(String command) {
        actionCommand = command;
        try {
            for (int i = 0; i < 500 && !actionCommand.isEmpty(); i++) Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return actionCommand.isEmpty();
    }

    private static String settingsPage() {
        return htmlSettingsPage.replace("{{devices}}", connectedDevicesHtml)
                .replace("{{exitCounterMax}}", attribute(sett_exitCounterMax))
                .replace("{{Timeout}}", attribute(sett_Timeout))
                .replace("{{PlaySound}}", attribute(sett_PlaySound))
                .replace("{{PackageName}}", attribute(sett_PackageName))
                .replace("{{PackageExtr}}", attribute(sett_PackageExtr));
    }

    private static String attribute(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
