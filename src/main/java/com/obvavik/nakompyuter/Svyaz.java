/*
 * HTTP client that finds a server which answers, then asks it about files, uploads files from an
 * offset so an upload can resume, and posts text commands. nayti tests each candidate address with
 * /ping, first over the default route and then over each Wi-Fi network. It stores the first
 * address and network that answer 200 in static volatile fields. zapros, otpravit and tekst then
 * connect through that stored network, or over the default route while it is null. The request
 * methods turn an IOException into code 0 and disconnect in finally.
 */
package com.obvavik.nakompyuter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP-клиент к серверу NaKompyuter.
 *
 * Если сервер не отвечает по обычному маршруту, запросы идут явно
 * через сеть Wi-Fi.
 */
final class Svyaz {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Upload buffer size, 256 KiB; each read, write and progress report in otpravit covers at most
     * this many bytes.
     */
    private static final int KUSOK = 256 * 1024;

    /** Последний рабочий адрес — чтобы не искать каждый раз. */
    private static volatile String rabochiyAdres = "";
    /** Сеть, через которую сервер ответил (null — обычный маршрут). */
    private static volatile Network rabochayaSet;

    private Svyaz() {
    }

    /** Обратный вызов отправки: отчёт о прогрессе и запрос остановки. */
    interface Hod {
        void hod(long polozheno);

        boolean stop();
    }

    /** Результат запроса: код ответа и тело (json, если сервер его отдал). */
    static final class Otvet {
        int kod;
        String tekst = "";
        JSONObject json;

        Otvet() {
        }
    }

    /**
     * Collects networks whose capabilities include Wi-Fi transport. A null manager gives an empty
     * list, and a RuntimeException partway through keeps the networks already added.
     */
    private static List<Network> wifi(Context kontekst) {
        List<Network> list = new ArrayList<>();
        try {
            ConnectivityManager upr = (ConnectivityManager)
                    kontekst.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (upr == null) {
                return list;
            }
            for (Network set : upr.getAllNetworks()) {
                NetworkCapabilities nc = upr.getNetworkCapabilities(set);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    list.add(set);
                }
            }
        } catch (RuntimeException e) {
            // при ошибке возвращаем то, что успели найти
        }
        return list;
    }

    private static HttpURLConnection otkryt(Network set, String adres,
                                            int tayaut) throws IOException {
        URL url = new URL(adres);
        HttpURLConnection cp = set != null
                ? (HttpURLConnection) set.openConnection(url)
                : (HttpURLConnection) url.openConnection();
        // Connecting is capped at 5 s, and the caller picks the read timeout. Redirects are not
        // followed, so a 3xx response reaches the caller as its own code.
        cp.setConnectTimeout(5000);
        cp.setReadTimeout(tayaut);
        cp.setUseCaches(false);
        cp.setInstanceFollowRedirects(false);
        cp.setRequestProperty("User-Agent", "NaKompyuter-Android/1");
        return cp;
    }

    private static Otvet prochitat(HttpURLConnection cp) throws IOException {
        Otvet otvet = new Otvet();
        otvet.kod = cp.getResponseCode();
        // For codes 400 and above the body comes from the error stream, which can be null; then
        // tekst stays "" and json stays null.
        InputStream vhod = (otvet.kod >= 400) ? cp.getErrorStream() : cp.getInputStream();
        if (vhod != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] kusok = new byte[8192];
            int n;
            // The size is checked before each write, so the body stops growing once it reaches 64
            // KiB, with at most one extra 8192-byte chunk past that.
            while ((n = vhod.read(kusok)) > 0 && buf.size() < 65536) {
                buf.write(kusok, 0, n);
            }
            vhod.close();
            otvet.tekst = new String(buf.toByteArray(), UTF8);
            String tip = cp.getContentType();
            // JSON is parsed only when Content-Type mentions json; if parsing fails, json is null
            // and tekst keeps the raw body.
            if (tip != null && tip.contains("json")) {
                try {
                    otvet.json = new JSONObject(otvet.tekst);
                } catch (JSONException ignoriruem) {
                    otvet.json = null;
                }
            }
        }
        return otvet;
    }

    /** Запрос через последнюю рабочую сеть; код 0 при сетевой ошибке. */
    private static Otvet zapros(Context kontekst, String metod,
                                String adres, int tayaut) {
        Otvet otvet = new Otvet();
        HttpURLConnection cp = null;
        try {
            cp = otkryt(rabochayaSet, adres, tayaut);
            cp.setRequestMethod(metod);
            otvet = prochitat(cp);
        } catch (IOException e) {
            // Code 0 tells the caller the request failed at the network level, not that the server
            // sent a code.
            otvet.kod = 0;
        } finally {
            if (cp != null) {
                cp.disconnect();
            }
        }
        return otvet;
    }

    /** Ищет рабочий адрес сервера; возвращает его либо "" если нет. */
    static String nayti(Context kontekst, int[] status) {
        // Candidate order: the cached address first, then the IP setting, then the name setting,
        // skipping empty and duplicate entries. For example, if the cached address equals the IP
        // setting, the list is [IP, name].
        List<String> adresa = new ArrayList<>();
        if (!rabochiyAdres.isEmpty()) {
            adresa.add(rabochiyAdres);
        }
        String[] kandidaty = {Nastroyki.adresIp(kontekst),
                Nastroyki.adresImya(kontekst)};
        for (String k : kandidaty) {
            if (!k.isEmpty() && !adresa.contains(k)) {
                adresa.add(k);
            }
        }
        List<Network> sposoby = new ArrayList<>();
        sposoby.add(null); // сначала обычный маршрут, потом — явно через Wi-Fi
        sposoby.addAll(wifi(kontekst));
        // status is an output slot; it is reset here and set to 404 if any probe answered
        // /ping with 404. This lets a caller that gets "" tell that case apart from no answer at
        // all.
        status[0] = 0;
        // Every address is tried over the default route before any Wi-Fi network. In the worst
        // case there are addresses × (1 + Wi-Fi networks) probes, each with its own 5 s connect
        // and 5 s read limits.
        for (Network set : sposoby) {
            for (String adres : adresa) {
                HttpURLConnection cp = null;
                try {
                    cp = otkryt(set, adres + "/ping", 5000);
                    int kod = cp.getResponseCode();
                    if (kod == 200) {
                        rabochiyAdres = adres;
                        rabochayaSet = set;
                        return adres;
                    }
                    if (kod == 404) {
                        status[0] = 404;
                    }
                } catch (IOException ignoriruem) {
                    // этот способ/адрес не сработал — пробуем дальше
                } finally {
                    if (cp != null) {
                        cp.disconnect();
                    }
                }
            }
        }
        // After a full failure the cache is cleared, so later requests use the default route and
        // the next search does not start with a stale address.
        rabochiyAdres = "";
        rabochayaSet = null;
        return "";
    }

    /**
     * Size goes in as a plain number; the text fields are URL-encoded.
     */
    private static String parametry(Ochered.Zapis zapis) {
        return "imya=" + Uri.encode(zapis.imya)
                + "&tip=" + Uri.encode(zapis.tip)
                + "&razmer=" + zapis.razmer
                + "&izm=" + Uri.encode(zapis.izm);
    }

    /** Спросить у сервера о состоянии файла (новый или по его id). */
    static Otvet proverit(Context kontekst, String adres, Ochered.Zapis zapis) {
        // A record with an empty nomer is asked about as a new file (novyy=1); otherwise its id is
        // sent. The read timeout is 30 s.
        return zapros(kontekst, "GET",
                adres + "/proverit?" + parametry(zapis)
                        + (zapis.nomer.isEmpty()
                        ? "&novyy=1" : "&id=" + Uri.encode(zapis.nomer)),
                30000);
    }

    /**
     * Отправить (дослать) файл, начиная с байта offset. код -1 — остановлено
     * через Hod.stop(), 0 — сбой сети, иначе ответ сервера.
     */
    static Otvet otpravit(Context kontekst, String adres, Ochered.Zapis zapis,
                          File fayl, long offset, Hod hod) {
        Otvet otvet = new Otvet();
        String adresFayla = adres + "/f?id=" + Uri.encode(zapis.nomer)
                + "&" + parametry(zapis) + "&s=" + offset;
        HttpURLConnection cp = null;
        try (InputStream vhod = new FileInputStream(fayl)) {
            // skip may move fewer bytes than asked, so it repeats. A result of 0 or less means the
            // file ends before the offset, which is reported as code 0.
            long propusk = offset;
            while (propusk > 0) {
                long propushcheno = vhod.skip(propusk);
                if (propushcheno <= 0) {
                    throw new IOException("skip");
                }
                propusk -= propushcheno;
            }
            cp = otkryt(rabochayaSet, adresFayla, 60000);
            cp.setRequestMethod("PUT");
            cp.setDoOutput(true);
            cp.setRequestProperty("Content-Type", "application/octet-stream");
            // Only the remaining bytes are declared and streamed. For example, razmer 1000000 and
            // offset 400000 give a 600000-byte body.
            cp.setFixedLengthStreamingMode(zapis.razmer - offset);
            OutputStream vyhod = cp.getOutputStream();
            byte[] kusok = new byte[KUSOK];
            long poslano = offset;
            // poslano counts from the file start, so hod reports absolute positions. With offset
            // 400000, the first full chunk reports 662144. Each read is capped at the bytes still
            // to send.
            while (poslano < zapis.razmer) {
                int n = vhod.read(kusok, 0,
                        (int) Math.min(kusok.length, zapis.razmer - poslano));
                if (n <= 0) {
                    break;
                }
                // Stop is checked after a chunk is read and before it is written, so that chunk is
                // never sent. The connection is dropped and -1 is returned.
                if (hod.stop()) {
                    cp.disconnect();
                    otvet.kod = -1;
                    return otvet;
                }
                vyhod.write(kusok, 0, n);
                poslano += n;
                hod.hod(poslano);
            }
            vyhod.flush();
            vyhod.close();
            // The response is read only after the body stream is closed.
            return prochitat(cp);
        } catch (IOException e) {
            otvet.kod = 0;
        } finally {
            if (cp != null) {
                cp.disconnect();
            }
        }
        return otvet;
    }

    /** Отправить текстовую команду на сервер. */
    static Otvet tekst(Context kontekst, String adres, String soobschenie) {
        Otvet otvet = new Otvet();
        HttpURLConnection cp = null;
        try {
            // The declared length counts UTF-8 bytes, not characters; for example, "привет" is 6
            // characters but 12 bytes.
            byte[] telo = soobschenie.getBytes(UTF8);
            cp = otkryt(rabochayaSet, adres + "/komanda", 60000);
            cp.setRequestMethod("POST");
            cp.setDoOutput(true);
            cp.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            cp.setFixedLengthStreamingMode(telo.length);
            OutputStream vyhod = cp.getOutputStream();
            vyhod.write(telo);
            vyhod.close();
            otvet = prochitat(cp);
        } catch (IOException e) {
            otvet.kod = 0;
        } finally {
            if (cp != null) {
                cp.disconnect();
            }
        }
        return otvet;
    }
}
