/*
 * Searches the phone's non-cellular IPv4 networks for a computer that answers an HTTP request to
 * /vn/para. seti lists each usable network together with our own four octets. nayti then walks
 * those networks and, for each port in PORTY, probes hosts 1..254 built from our first three
 * octets, whatever the link's prefix length. Each probe goes through sprosit on a pool of POTOKOV
 * threads, and the workers share their results through AtomicReferences. The first reply with ok
 * true ends the search; a reply with ok false marks neznakom and skips the remaining ports of that
 * network.
 */
package com.obvavik.nakompyuter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Ищет в сетях телефона (кроме мобильной) компьютер, отвечающий на /vn/para.
 *
 * Перебирает адреса 1..254 подсети по каждому из портов PORTY. Запросы идут
 * через Network.openConnection, чтобы попасть именно в нужную сеть.
 * Параллелизм ограничен (48 потоков), ожидание одного прохода — до 20 с.
 */
final class Poisk {

    private Poisk() {}

    /** Какие порты пробовать — по порядку. */
    static final int[] PORTY = {47861, 47862, 47863};

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Thread count for each pass over one network and port; a new pool of this size is created for
     * every such pass.
     */
    private static final int POTOKOV = 48;

    /** Итог поиска. */
    static final class Itog {
        /** Адрес приёмника с путём из ответа (отдельно — по IP и по имени). */
        String adresIp = "", adresImya = "";
        /**
         * Computer name, taken from the "kompyuter" field of whichever reply, agreeing or not, was
         * used last.
         */
        String kompyuter = "";
        /** На /vn/para кто-то ответил, но без согласия (ok = false). */
        boolean neznakom;

        /**
         * Success is judged by adresIp alone, so the search counts as found only when the IP form
         * of the address is non-empty.
         */
        boolean nashli() {
            return !adresIp.isEmpty();
        }
    }

    private static final class Set4 {
        Network set;             // сеть
        /**
         * Our own address is kept so the scan can reuse its first three octets and skip its
         * fourth.
         */
        int[] svoy;              // наш адрес в ней 4 октетами
    }

    /** Все не мобильные сети с IPv4-адресом, подсеть которых годится для поиска. */
    private static List<Set4> seti(Context kontekst) {
        List<Set4> vyh = new ArrayList<Set4>();
        ConnectivityManager cm = (ConnectivityManager)
                kontekst.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the list stays empty, and nayti then returns an Itog with nothing
        // found.
        if (cm == null) return vyh;
        try {
            for (Network set : cm.getAllNetworks()) {
                NetworkCapabilities cfg = cm.getNetworkCapabilities(set);
                // A network whose capabilities are unknown (null) is not skipped; only one that
                // reports a cellular transport is.
                if (cfg != null && cfg.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) continue;
                LinkProperties svojstva = cm.getLinkProperties(set);
                if (svojstva == null) continue;
                for (LinkAddress adres : svojstva.getLinkAddresses()) {
                    InetAddress inet = adres.getAddress();
                    if (!(inet instanceof Inet4Address) || inet.isLoopbackAddress()) continue;
                    int[] svoy = new int[4];
                    byte[] oktety = inet.getAddress();
                    // The & 0xFF turns Java's signed byte into 0..255, so byte -64 becomes 192.
                    for (int i = 0; i < 4; i++) svoy[i] = oktety[i] & 0xFF;
                    String ip = svoy[0] + "." + svoy[1] + "." + svoy[2] + "." + svoy[3];
                    // Only addresses accepted by Nastroyki.svoyaSet are kept, and a network with
                    // several IPv4 addresses yields one entry per address.
                    if (!Nastroyki.svoyaSet(ip)) continue;
                    Set4 podset = new Set4();
                    podset.set = set;
                    podset.svoy = svoy;
                    vyh.add(podset);
                }
            }
        } catch (RuntimeException prochee) { /* вернём что есть */ }
        return vyh;
    }

    /** Спрашивает /vn/para по адресу; возвращает ответ с ключом «ok» или null. */
    private static JSONObject sprosit(Network set, String adres, int port) {
        HttpURLConnection soed = null;
        try {
            URL url = new URL("http://" + adres + ":" + port + "/vn/para");
            // With a network given, the request is routed through it rather than through the
            // default network; null falls back to ordinary routing.
            soed = (HttpURLConnection) (set != null ? set.openConnection(url) : url.openConnection());
            // The short connect timeout matters because most of the 253 probed hosts do not exist,
            // while the longer read timeout gives a real server time to answer.
            soed.setConnectTimeout(400);
            soed.setReadTimeout(2500);
            soed.setUseCaches(false);
            soed.setRequestProperty("User-Agent", "NaKompyuter-Android/1");
            if (soed.getResponseCode() != 200) return null;
            InputStream potok = soed.getInputStream();
            ByteArrayOutputStream telo = new ByteArrayOutputStream();
            byte[] bufer = new byte[4096];
            int prochitano;
            // ответ маленький; больше 16 КБ не копим
            while ((prochitano = potok.read(bufer)) > 0 && telo.size() < 16384) {
                telo.write(bufer, 0, prochitano);
            }
            potok.close();
            // Malformed JSON throws and is caught below, giving null like any other failure.
            JSONObject otvet = new JSONObject(new String(telo.toByteArray(), UTF8));
            // JSON without an "ok" key is treated as no answer, so other servers on the port are
            // ignored.
            return otvet.has("ok") ? otvet : null;
        } catch (Exception vsyako) {
            return null;
        } finally {
            // Runs on every path, including the early return on a non-200 code.
            if (soed != null) soed.disconnect();
        }
    }

    /**
     * Ищет приёмник во всех наших сетях. Блокирующий — звать с фонового потока.
     */
    static Itog nayti(Context kontekst) {
        // One Itog is shared across all networks, so neznakom and kompyuter set on one network
        // stay in the result if later networks find nothing.
        Itog itog = new Itog();
        for (Set4 podset : seti(kontekst)) {
            for (final int port : PORTY) {
                final AtomicReference<JSONObject> znakomyy = new AtomicReference<JSONObject>();
                final AtomicReference<String> gde = new AtomicReference<String>();
                final AtomicReference<JSONObject> chuzhoy = new AtomicReference<JSONObject>();
                ExecutorService pul = Executors.newFixedThreadPool(POTOKOV);
                for (int uzel = 1; uzel <= 254; uzel++) {
                    if (uzel == podset.svoy[3]) continue;
                    final String adres = podset.svoy[0] + "." + podset.svoy[1] + "."
                            + podset.svoy[2] + "." + uzel;
                    pul.execute(new Runnable() {
                        public void run() {
                            // This only stops tasks that start after a success; requests already
                            // in flight finish anyway.
                            if (znakomyy.get() != null) return; // уже нашли
                            JSONObject otvet = sprosit(podset.set, adres, port);
                            if (otvet == null) return;
                            if (otvet.optBoolean("ok")) {
                                // compareAndSet lets only the first agreeing reply win, and its
                                // address is stored alongside it.
                                if (znakomyy.compareAndSet(null, otvet)) gde.set(adres);
                            } else {
                                // Only the first reply with ok false is kept.
                                chuzhoy.compareAndSet(null, otvet);
                            }
                        }
                    });
                }
                // No new tasks are accepted after this, but the queued ones still run.
                pul.shutdown();
                try {
                    // The 20 s bound roughly covers the worst case: 253 tasks over 48 threads
                    // makes 6 waves of up to 2.9 s each, about 17.4 s.
                    pul.awaitTermination(20, TimeUnit.SECONDS);
                } catch (InterruptedException prervali) {
                    // The interrupt flag is restored, and the scan carries on with the next port
                    // or network.
                    Thread.currentThread().interrupt();
                }
                // If the wait timed out, queued tasks are dropped and running ones are
                // interrupted.
                pul.shutdownNow();
                JSONObject podhodit = znakomyy.get();
                if (podhodit != null) {
                    String put = podhodit.optString("put", "");
                    itog.adresIp = Nastroyki.godnyyAdres("http://" + gde.get() + ":" + port + put);
                    String imya = podhodit.optString("imya_local", "");
                    if (!imya.isEmpty()) {
                        itog.adresImya = Nastroyki.godnyyAdres("http://" + imya + ":" + port + put);
                    }
                    itog.kompyuter = podhodit.optString("kompyuter", "");
                    // If the IP address did not pass, the search falls through to the check below
                    // and continues with the next port.
                    if (itog.nashli()) return itog;
                }
                if (chuzhoy.get() != null) {
                    itog.neznakom = true;
                    itog.kompyuter = chuzhoy.get().optString("kompyuter", "");
                    // остальные порты этой сети не пробуем
                    break;
                }
            }
        }
        return itog;
    }
}
