/*
 * Keeps the computer connection settings, the last buffer text and a retry step in one private
 * SharedPreferences file, and checks addresses taken from input or free text. godnyyAdres accepts
 * only http links whose host is a private IPv4 address or a .local name and whose path is /k/ plus
 * eight lowercase letters or digits, and rebuilds them in one normalized form. adresIzTeksta scans
 * text with it, sorts the hits into a private-network slot and a name slot, and picks up the
 * computer name. uzhe compares such results with the stored addresses.
 */
package com.obvavik.nakompyuter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Настройки подключения к компьютеру: локальный адрес, адрес по имени (.local),
 * имя компьютера, последний буфер и шаг повтора.
 *
 * Принимаются только адреса вида http://хост[:порт]/k/КОД, где хост — адрес
 * своей сети (IPv4) или имя в зоне .local.
 */
final class Nastroyki
{
    private static final String FAYL = "nastroyki";

    private Nastroyki()
    {}

    /**
     * Every accessor here reads and writes through this same named private preferences file.
     */
    private static SharedPreferences prefs(Context kontekst)
    {
        return kontekst.getSharedPreferences(FAYL, Context.MODE_PRIVATE);
    }

    /** Адрес в своей сети. Пусто, если не запомнен. */
    static String adresIp(Context kontekst)
    {
        return prefs(kontekst).getString("adres_ip", "");
    }

    /** Адрес по имени. Пусто, если не запомнен. */
    static String adresImya(Context kontekst)
    {
        return prefs(kontekst).getString("adres_imya", "");
    }

    static String imyaKompyutera(Context kontekst)
    {
        return prefs(kontekst).getString("kompyuter", "");
    }

    /** Есть ли вообще к чему подключаться. */
    static boolean podklyucheno(Context kontekst)
    {
        // True when at least one of the two addresses is stored; a stored computer name alone does
        // not count.
        return !adresIp(kontekst).isEmpty() || !adresImya(kontekst).isEmpty();
    }

    static void zapomnit(Context kontekst, String adresIp, String adresImya,
            String imyaKompyutera)
    {
        // All three values go through one editor, so they are replaced together; apply makes them
        // visible to the getters at once and writes the file in the background.
        prefs(kontekst).edit()
                .putString("adres_ip", adresIp)
                .putString("adres_imya", adresImya)
                .putString("kompyuter", imyaKompyutera)
                .apply();
    }

    static void zabyt(Context kontekst)
    {
        // Only the connection keys are removed; the buffer text and the retry step stay.
        prefs(kontekst).edit()
                .remove("adres_ip")
                .remove("adres_imya")
                .remove("kompyuter")
                .apply();
    }

    /** Последний запомненный текст буфера. */
    static String posledniyBufer(Context kontekst)
    {
        return prefs(kontekst).getString("bufer", "");
    }

    static void posledniyBufer(Context kontekst, String bufer)
    {
        // Null is stored as an empty string, so the getter never returns null for this key.
        prefs(kontekst).edit().putString("bufer", bufer == null ? "" : bufer).apply();
    }

    /** Текущий шаг повтора. */
    static int shagPovtora(Context kontekst)
    {
        // Gives 0 when no step has been stored yet.
        return prefs(kontekst).getInt("shag_povtora", 0);
    }

    static void shagPovtora(Context kontekst, int shag)
    {
        prefs(kontekst).edit().putInt("shag_povtora", shag).apply();
    }

    /**
     * Годится ли адрес: только http, хост — адрес своей сети (IPv4) или имя
     * в зоне .local, путь — /k/ и восемь знаков [a-z0-9].
     *
     * @return нормализованный адрес или "", если адрес не годится
     */
    static String godnyyAdres(String vvedeno)
    {
        if (vvedeno == null || vvedeno.isEmpty()) return "";
        Uri adres;
        try
        {
            // Surrounding spaces are trimmed first, and a parse failure yields "" like any other
            // rejected address.
            adres = Uri.parse(vvedeno.trim());
        }
        catch (RuntimeException oshibka)
        {
            return "";
        }
        if (!"http".equals(adres.getScheme())) return "";
        String host = adres.getHost();
        if (host == null) return "";
        // The host must pass svoyaSet or end with .local in any letter case, so public addresses
        // and other names are rejected.
        if (!svoyaSet(host) && !host.toLowerCase().endsWith(".local")) return "";
        String put = adres.getPath() == null ? "" : adres.getPath();
        while (put.endsWith("/")) put = put.substring(0, put.length() - 1);
        // Trailing slashes were stripped just above, so "/k/abcd1234/" passes as "/k/abcd1234",
        // while a longer, shorter or uppercase code fails.
        if (!put.matches("/k/[a-z0-9]{8}")) return "";
        int port = adres.getPort();
        return "http://" + host + (port > 0 ? ":" + port : "") + put;
    }

    /**
     * Ищет в тексте годные адреса и имя компьютера.
     *
     * @param vzyato заполняется: [0] — адрес своей сети, [1] — адрес по имени, [2] — имя компьютера
     * @return нашёлся ли хоть один адрес
     */
    static boolean adresIzTeksta(String vvedeno, String[] vzyato)
    {
        // vzyato must have at least three slots; a slot that is already filled is kept, so the
        // first valid address of each kind wins.
        if (vvedeno == null) return false;
        boolean nashlos = false;
        // The pattern only finds candidates; each one is checked again by godnyyAdres, which also
        // drops public hosts.
        Matcher matcher = Pattern.compile(
                "http://[A-Za-z0-9.\\-]+(?::\\d{1,5})?/k/[a-z0-9]{8}/?").matcher(vvedeno);
        while (matcher.find())
        {
            String adres = godnyyAdres(matcher.group());
            if (adres.isEmpty()) continue;
            String host = Uri.parse(adres).getHost();
            // Slot 0 takes private IPv4 hosts, and slot 1 takes every other address that passed,
            // which can only be a .local name.
            int kuda = host != null && svoyaSet(host) ? 0 : 1;
            if (vzyato[kuda] == null || vzyato[kuda].isEmpty()) vzyato[kuda] = adres;
            nashlos = true;
        }
        if (nashlos)
        {
            // The name is searched for only once an address is found: up to 60 characters after
            // "компьютера " that end at the first colon and contain no line break, trimmed.
            Matcher imya = Pattern.compile("компьютера ([^:\\n]{1,60}):").matcher(vvedeno);
            if (imya.find())
            {
                vzyato[2] = imya.group(1).trim();
            }
        }
        return nashlos;
    }

    /** Совпадает ли хоть один из адресов с уже запомненным. */
    static boolean uzhe(Context kontekst, String[] adres)
    {
        // Null or empty entries are skipped, so an empty slot never matches an empty stored
        // address; the result is true if either slot equals its stored counterpart.
        boolean est = false;
        if (adres[0] != null && !adres[0].isEmpty())
        {
            est |= adres[0].equals(adresIp(kontekst));
        }
        if (adres[1] != null && !adres[1].isEmpty())
        {
            est |= adres[1].equals(adresImya(kontekst));
        }
        return est;
    }

    /** Свой ли это адрес: 10/8, 127/8, 172.16/12, 192.168/16 или 169.254/16. */
    static boolean svoyaSet(String host)
    {
        // Exactly four dot-separated decimal parts, each from 0 to 255, are required, so a name
        // such as "pc.local" fails on the part count or on parsing.
        String[] chasti = host.split("\\.");
        if (chasti.length != 4) return false;
        int[] bayty = new int[4];
        for (int i = 0; i < 4; i++)
        {
            try
            {
                bayty[i] = Integer.parseInt(chasti[i]);
            }
            catch (NumberFormatException oshibka)
            {
                return false;
            }
            if (bayty[i] < 0 || bayty[i] > 255) return false;
        }
        return bayty[0] == 10
                || bayty[0] == 127
                || (bayty[0] == 172 && bayty[1] >= 16 && bayty[1] <= 31)
                || (bayty[0] == 192 && bayty[1] == 168)
                || (bayty[0] == 169 && bayty[1] == 254);
    }
}
