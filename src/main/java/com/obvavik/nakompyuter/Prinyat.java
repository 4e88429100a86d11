/*
 * Turns content received from sharing into Ochered records. Records stuck for ten minutes or more
 * are cleared first. Each Uri is then copied into its own record's data file by skopirovat, and
 * non-blank text is stored as a text/plain record. Every record is saved with state "zhdet" once
 * its data is written, or "oshibka" with a message shown to the user. The queue is trimmed at the
 * end, and all of this runs on the caller's thread.
 */
package com.obvavik.nakompyuter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Кладёт в очередь то, что пришло через «Поделиться»: текст, ссылку или файлы.
 */
final class Prinyat {

    private Prinyat() {}

    private static final Charset UTF8 = Charset.forName("UTF-8");
    static final String TAG = "NaKompyuter";

    /**
     * Кладёт пришедшее в очередь. Блокирующий: читает потоки, но без сети.
     *
     * @return сколько записей создано в очереди.
     */
    static int vOchered(Context kontekst, List<Uri> fajly, String tekst) {
        // The threshold is 10 minutes, which is 600000 ms.
        Ochered.ubratZastryavshie(kontekst, 10 * 60_000L);
        int vsego = 0;
        if (fajly != null) {
            for (Uri uri : fajly) {
                // The 1-based number and the total are used only for generated names; records that
                // end in an error still count.
                skopirovat(kontekst, uri, ++vsego, fajly.size());
            }
        }
        // Whitespace-only text creates no record.
        if (tekst != null && !tekst.trim().isEmpty()) {
            Ochered.Zapis zapis = Ochered.novaya(kontekst, Ochered.TEKST, opisanieTeksta(tekst),
                    "text/plain");
            try (OutputStream vyhod = new FileOutputStream(Ochered.dannye(kontekst, zapis))) {
                vyhod.write(tekst.getBytes(UTF8));
                // The size is read back from the written file rather than computed from the
                // string.
                zapis.razmer = Ochered.dannye(kontekst, zapis).length();
                zapis.sostoyanie = Ochered.ZHDET;
                zapis.tekst = "Ждёт отправки…";
            } catch (IOException oshibka) {
                Log.w(TAG, "текст не сохранился", oshibka);
                zapis.sostoyanie = Ochered.OSHIBKA;
                zapis.tekst = "Не получилось сохранить текст на телефоне.";
            }
            // Saved on both paths, so a failed write still leaves a visible error record.
            Ochered.sohranit(kontekst, zapis);
            vsego++;
        }
        // Trimming happens after all new records are added.
        Ochered.podrezat(kontekst);
        return vsego;
    }

    private static String opisanieTeksta(String tekst) {
        String ch = tekst.trim();
        // A link anywhere in the text marks the whole text as a link.
        if (ch.contains("http://") || ch.contains("https://")) return "Ссылка: " + korotko(ch, 60);
        return "Текст: " + korotko(ch, 60);
    }

    private static String korotko(String stroka, int dlina) {
        String szhato = stroka.replaceAll("\\s+", " ");
        // Whitespace runs collapse to one space, and a longer string keeps dlina-1 characters plus
        // "…"; a 100-character text becomes 59 characters and the ellipsis, 60 in all.
        return szhato.length() > dlina ? szhato.substring(0, dlina - 1) + "…" : szhato;
    }

    /** Копирует присланный файл в очередь; имя берёт из описания, из пути или придумывает по дате. */
    private static void skopirovat(Context kontekst, Uri otkuda, int nomer, int vsego) {
        ContentResolver ishodnik = kontekst.getContentResolver();
        String imya = null;
        long razmer = -1;
        // The provider may return a null or empty cursor, in which case the name stays null and
        // the size stays -1.
        try (Cursor kursor = ishodnik.query(otkuda, null, null, null, null)) {
            if (kursor != null && kursor.moveToFirst()) {
                int kolImya = kursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int kolRazmer = kursor.getColumnIndex(OpenableColumns.SIZE);
                if (kolImya >= 0) imya = kursor.getString(kolImya);
                if (kolRazmer >= 0 && !kursor.isNull(kolRazmer)) razmer = kursor.getLong(kolRazmer);
            }
        } catch (RuntimeException prochee) {
            Log.w(TAG, "нет описания файла: " + otkuda, prochee);
        }
        String tip = null;
        try {
            tip = ishodnik.getType(otkuda);
        } catch (RuntimeException prochee) {
            Log.w(TAG, "нет типа файла", prochee);
        }
        if (imya == null || imya.trim().isEmpty()) {
            String segment = otkuda.getLastPathSegment();
            // A path segment is used only if it contains a dot, so "IMG_1.jpg" is accepted but a
            // bare id such as "1234" is not.
            imya = (segment != null && segment.contains(".")) ? segment : null;
        }
        if (imya == null || imya.trim().isEmpty()) {
            String raskhirenie = tip == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(tip);
            String vremya = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
            // The second of several shared files of type image/jpeg gets "С телефона ", the time,
            // " (2)" and ".jpg".
            imya = "С телефона " + vremya + (vsego > 1 ? " (" + nomer + ")" : "") + (raskhirenie != null ? "." + raskhirenie : "");
        }
        // Characters not allowed in file names, and control characters, become underscores, so
        // "a/b:c.txt" becomes "a_b_c.txt".
        imya = imya.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();

        Ochered.Zapis zapis = Ochered.novaya(kontekst, Ochered.FAYL, imya, tip);
        File kuda = Ochered.dannye(kontekst, zapis);
        try (InputStream potok = ishodnik.openInputStream(otkuda);
             OutputStream vyhod = new FileOutputStream(kuda)) {
            // A null stream is handled as a read failure by the catch below.
            if (potok == null) throw new IOException("нет потока");
            byte[] bufer = new byte[256 * 1024];
            long prochitali = 0;
            int schitano;
            while ((schitano = potok.read(bufer)) > 0) {
                vyhod.write(bufer, 0, schitano);
                prochitali += schitano;
            }
            zapis.razmer = prochitali;
            // An empty copy is treated as an error, and its data file is removed.
            if (prochitali == 0) {
                zapis.sostoyanie = Ochered.OSHIBKA;
                zapis.tekst = "Файл пустой.";
                kuda.delete();
            } else {
                zapis.sostoyanie = Ochered.ZHDET;
                zapis.tekst = "Ждёт отправки…";
            }
        } catch (IOException | RuntimeException oshibka) {
            Log.w(TAG, "не прочитался файл: " + otkuda, oshibka);
            // Any partial copy is deleted before the record is marked as failed.
            kuda.delete();
            zapis.sostoyanie = Ochered.OSHIBKA;
            // свободного места меньше размера файла с запасом 50 МБ — скорее всего, дело в нём
            File disk = kuda.getParentFile();
            // An unknown size (-1) counts as 0. A 200 MB file with 220 MB free gives 220 < 250, so
            // the space message is chosen.
            zapis.tekst = disk != null && disk.getUsableSpace() < Math.max(razmer, 0) + 50 * 1024 * 1024
                    ? "На телефоне не хватило места, чтобы подготовить файл."
                    : "Телефон не дал прочитать этот файл. Попробуйте поделиться им из другого приложения (например, из «Файлов»).";
        }
        // The record is saved whether the copy succeeded, was empty or failed.
        Ochered.sohranit(kontekst, zapis);
    }
}
