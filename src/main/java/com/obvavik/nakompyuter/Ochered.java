/*
 * Stores a queue of records on disk, each as a JSON description plus a data file in the app's
 * "ochered" folder, with no networking involved. novaya creates a record in the preparing state
 * and saves it at once, and sohranit replaces a description through a synced temporary file.
 * spisok reads every description and sorts it newest first. zhdushchie, estZhdushchie,
 * ochistitGotovye, podrezat and ubratZastryavshie each build on spisok, either to pick the waiting
 * records or to delete finished, surplus or stale ones. Reads, writes and deletes of a single
 * record share one lock.
 */
package com.obvavik.nakompyuter;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Очередь записей.
 *
 * Каждая запись хранится парой файлов: <id>.json — описание записи и
 * <id>.dat — сами данные.
 *
 * Здесь нет ничего про сеть — только то, что кладётся, читается и удаляется.
 */
final class Ochered
{
    /**
     * Values of Zapis.sostoyanie: zhdet treats both ZHDET and IDET as waiting, and ochistitGotovye
     * removes GOTOVO and OSHIBKA records.
     */
    static final String ZHDET = "zhdet";
    static final String IDET = "idet";
    /** Запись ещё готовится. */
    static final String GOTOVLYU = "gotovlyu";
    static final String GOTOVO = "gotovo";
    static final String OSHIBKA = "oshibka";

    /**
     * Values of Zapis.vid.
     */
    static final String FAYL = "fayl";
    static final String TEKST = "tekst";

    /**
     * podrezat keeps this many newest records before it considers deleting any.
     */
    private static final int MAKS_STROK = 40;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Guards file access within this process; spisok holds no lock across its loop, only inside
     * each single read.
     */
    private static final Object ZAMOK = new Object();

    private Ochered()
    {}

    static File papka(Context kontekst)
    {
        File dir = new File(kontekst.getFilesDir(), "ochered");
        // The folder is created on demand, so each path helper works before anything has been
        // stored.
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    static File dannye(Context kontekst, Zapis zapis)
    {
        return new File(papka(kontekst), zapis.id + ".dat");
    }

    private static File opisanie(Context kontekst, String id)
    {
        return new File(papka(kontekst), id + ".json");
    }

    /** Новая запись в состоянии GOTOVLYU, сразу сохранённая. */
    static Zapis novaya(Context kontekst, String vid, String imya, String tip)
    {
        Zapis zapis = new Zapis();
        zapis.vremya = System.currentTimeMillis();
        // The id is the creation time in base 36 followed by a random number below 2^20 in base
        // 36, so two records made in the same millisecond almost always get different ids.
        zapis.id = Long.toString(zapis.vremya, 36)
                + Integer.toString(new Random().nextInt(1 << 20), 36);
        zapis.vid = vid;
        zapis.imya = imya;
        zapis.tip = tip == null ? "" : tip;
        zapis.sostoyanie = GOTOVLYU;
        // Saved at once, so the record appears in spisok and is removed by ubratZastryavshie if it
        // stays in this state too long.
        sohranit(kontekst, zapis);
        return zapis;
    }

    /** Пишет описание во временный файл и переименовывает его на место. */
    static void sohranit(Context kontekst, Zapis zapis)
    {
        synchronized (ZAMOK)
        {
            File fayl = opisanie(kontekst, zapis.id);
            // The name ends in ".json.tmp", so spisok never reads it as a description.
            File vremenniy = new File(fayl.getPath() + ".tmp");
            try (FileOutputStream vyhod = new FileOutputStream(vremenniy))
            {
                vyhod.write(zapis.json().toString().getBytes(UTF8));
                // sync pushes the bytes to storage before the rename, so the description file
                // holds either the old text or the complete new one.
                vyhod.getFD().sync();
            }
            catch (IOException | JSONException oshibka)
            {
                // On a write or JSON error the existing description is left as it was and the
                // change is not stored.
                return;
            }
            // If the rename fails, the old description is deleted and the rename is tried once
            // more.
            if (!vremenniy.renameTo(fayl))
            {
                fayl.delete();
                vremenniy.renameTo(fayl);
            }
        }
    }

    static Zapis prochitat(Context kontekst, String id)
    {
        synchronized (ZAMOK)
        {
            File fayl = opisanie(kontekst, id);
            if (!fayl.isFile()) return null;
            try (InputStream vhod = new FileInputStream(fayl))
            {
                // The buffer is sized from the file length; the loop repeats reads because one
                // read may return fewer bytes, and stops early at end of stream.
                byte[] bufer = new byte[(int) fayl.length()];
                int koncheno = 0;
                while (koncheno < bufer.length)
                {
                    int schitano = vhod.read(bufer, koncheno, bufer.length - koncheno);
                    if (schitano < 0) break;
                    koncheno += schitano;
                }
                return Zapis.iz(new JSONObject(new String(bufer, 0, koncheno, UTF8)));
            }
            catch (IOException | JSONException oshibka)
            {
                // A missing, unreadable or malformed description gives null, which spisok skips.
                return null;
            }
        }
    }

    /** Все записи, свежие сверху. */
    static List<Zapis> spisok(Context kontekst)
    {
        List<Zapis> spisok = new ArrayList<>();
        File[] fayly = papka(kontekst).listFiles();
        if (fayly == null) return spisok;
        for (File fayl : fayly)
        {
            String imya = fayl.getName();
            // Only descriptions are read; .dat and .tmp files are ignored.
            if (!imya.endsWith(".json")) continue;
            Zapis zapis = prochitat(kontekst, imya.substring(0, imya.length() - 5));
            if (zapis != null) spisok.add(zapis);
        }
        Collections.sort(spisok, new Comparator<Zapis>()
        {
            @Override
            public int compare(Zapis a, Zapis b)
            {
                // Comparing b before a sorts by vremya in descending order, newest first.
                return Long.compare(b.vremya, a.vremya);
            }
        });
        return spisok;
    }

    /** Что ждёт, слева направо в очереди — старое раньше нового. */
    static List<Zapis> zhdushchie(Context kontekst)
    {
        List<Zapis> spisok = new ArrayList<>();
        for (Zapis zapis : spisok(kontekst))
        {
            // Inserting at the front reverses the newest-first order: waiting records created at
            // times 3, 2, 1 end up as 1, 2, 3. Records in IDET are included too.
            if (zapis.zhdet()) spisok.add(0, zapis);
        }
        return spisok;
    }

    static boolean estZhdushchie(Context kontekst)
    {
        for (Zapis zapis : spisok(kontekst))
        {
            // A record in IDET also makes this true.
            if (zapis.zhdet()) return true;
        }
        return false;
    }

    static void udalit(Context kontekst, Zapis zapis)
    {
        synchronized (ZAMOK)
        {
            // The data file is removed before the description; deleting a file that does not exist
            // has no effect here.
            dannye(kontekst, zapis).delete();
            opisanie(kontekst, zapis.id).delete();
        }
    }

    /** Убрать готовые записи и записи с ошибкой. */
    static void ochistitGotovye(Context kontekst)
    {
        for (Zapis zapis : spisok(kontekst))
        {
            if (GOTOVO.equals(zapis.sostoyanie) || OSHIBKA.equals(zapis.sostoyanie))
            {
                udalit(kontekst, zapis);
            }
        }
    }

    /** Держать только MAKS_STROK свежих. ЖДЕТ, ИДЕТ и ГОТОВЛЮ не трогать. */
    static void podrezat(Context kontekst)
    {
        List<Zapis> spisok = spisok(kontekst);
        // spisok is newest first, so indices from 40 upward are the oldest; with 45 records,
        // indices 40 to 44 are checked. Deleting files does not change this in-memory list, so the
        // indices stay valid.
        for (int i = MAKS_STROK; i < spisok.size(); i++)
        {
            Zapis zapis = spisok.get(i);
            // Skipped records stay even beyond the limit, so more than 40 can remain.
            if (zapis.zhdet() || GOTOVLYU.equals(zapis.sostoyanie)) continue;
            udalit(kontekst, zapis);
        }
    }

    /** Удалить записи в состоянии GOTOVLYU, созданные раньше, чем lifetime мс назад. */
    static void ubratZastryavshie(Context kontekst, long lifetime)
    {
        long sejchas = System.currentTimeMillis();
        for (Zapis zapis : spisok(kontekst))
        {
            if (!GOTOVLYU.equals(zapis.sostoyanie)) continue;
            // Example: with lifetime 60000, a record created 90000 ms ago is removed and one
            // created 30000 ms ago stays.
            if (sejchas - zapis.vremya > lifetime)
            {
                udalit(kontekst, zapis);
            }
        }
    }

    /**
     * In-memory form of one record: json and iz convert it to and from the stored description, and
     * id names both of its files.
     */
    static final class Zapis
    {
        String id = "";
        /**
         * A new object defaults to a file record in the preparing state.
         */
        String vid = FAYL;                // файл | текст

        String imya = "";
        String tip = "";
        long razmer;
        String izm = "";
        String sostoyanie = GOTOVLYU;
        long est;
        String nomer = "";
        String tekst = "";
        long vremya;

        JSONObject json() throws JSONException
        {
            JSONObject obyekt = new JSONObject();
            obyekt.put("id", id).put("vid", vid).put("imya", imya).put("tip", tip)
                    .put("razmer", razmer).put("izm", izm).put("sostoyanie", sostoyanie)
                    .put("est", est).put("nomer", nomer).put("tekst", tekst)
                    .put("vremya", vremya);
            return obyekt;
        }

        /**
         * Missing keys give "" or 0, vid falls back to FAYL, and a missing state falls back to
         * ZHDET rather than the GOTOVLYU default of a new object.
         */
        static Zapis iz(JSONObject obyekt)
        {
            Zapis zapis = new Zapis();
            zapis.id = obyekt.optString("id");
            zapis.vid = obyekt.optString("vid", FAYL);
            zapis.imya = obyekt.optString("imya");
            zapis.tip = obyekt.optString("tip");
            zapis.razmer = obyekt.optLong("razmer");
            zapis.izm = obyekt.optString("izm");
            zapis.sostoyanie = obyekt.optString("sostoyanie", ZHDET);
            zapis.est = obyekt.optLong("est");
            zapis.nomer = obyekt.optString("nomer");
            zapis.tekst = obyekt.optString("tekst");
            zapis.vremya = obyekt.optLong("vremya");
            return zapis;
        }

        /**
         * Every waiting filter here relies on this, and podrezat uses it to keep records from
         * deletion.
         */
        boolean zhdet()
        {
            return ZHDET.equals(sostoyanie) || IDET.equals(sostoyanie);
        }
    }
}
