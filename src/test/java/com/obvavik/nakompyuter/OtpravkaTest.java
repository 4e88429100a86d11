/*
 * End-to-end sending to a local Kompyuter server. Each test connects by sharing the connection
 * text, shares something, runs every started service, and then checks the queue entry and the
 * bytes that reached the server folder. The cases cover text, a single file, multiple files,
 * ClipData, a file from another app's content provider, and resuming after the server cuts an
 * upload. They also cover a changed key, a refusal from the server, and shares that are empty or
 * unreadable.
 */
package com.obvavik.nakompyuter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import kompyuter.Kompyuter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Отправка на компьютер из stubs/: текст, файлы, докачка и отказы. */
public class OtpravkaTest extends Osnova {

    /**
     * Seeding Random with the size makes the content repeatable between runs while differing by
     * size.
     */
    private static byte[] bayty(int skolko) {
        byte[] b = new byte[skolko];
        new Random(skolko).nextBytes(b);
        return b;
    }

    private byte[] naKompyutere(String imya) throws Exception {
        return Files.readAllBytes(new File(papkaKompyutera(), imya).toPath());
    }

    @Test
    public void tekstDohoditSOtvetomKompyutera() throws Exception {
        podklyuchit(kompyuter());
        assertEquals("Подключено к компьютеру", ShadowToast.getTextOfLatestToast());
        podelitsya(tekst("Купить хлеба и молока"));
        sluzhby();
        Ochered.Zapis z = zapis();
        assertEquals(Ochered.GOTOVO, z.sostoyanie);
        // The count in the reply is 21 because "Купить хлеба и молока" has 6+1+5+1+1+1+6 = 21
        // characters.
        assertEquals("Текст в «Текст 1.txt» (21 зн.): Купить хлеба и молока", z.tekst);
        assertEquals("Купить хлеба и молока", new String(naKompyutere("Текст 1.txt"), "UTF-8"));
    }

    @Test
    public void faylyOdinNeskolkoIClipData() throws Exception {
        podklyuchit(kompyuter());
        // Four files reach the app in three ways: a single EXTRA_STREAM, a list in
        // ACTION_SEND_MULTIPLE, and only ClipData with no extra.
        byte[] a = bayty(300_000), b = bayty(10), c = bayty(70_000), d = bayty(5);
        podelitsya(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, fayl("a.bin", a)));
        podelitsya(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(fayl("b.txt", b), fayl("bez_tochki", c)))));
        Intent klip = new Intent(Intent.ACTION_SEND).setType("*/*");
        klip.setClipData(ClipData.newRawUri("", fayl("d.jpg", d)));
        podelitsya(klip);
        sluzhby();

        List<Ochered.Zapis> vse = Ochered.spisok(app);
        // All four entries are expected, one per file, each with the same delivered text.
        assertEquals(4, vse.size());
        for (Ochered.Zapis z : vse) {
            assertEquals(z.imya, "На компьютере — в папке «С телефона».", z.tekst);
        }
        assertArrayEquals(a, naKompyutere("a.bin"));
        assertArrayEquals(b, naKompyutere("b.txt"));
        assertArrayEquals(d, naKompyutere("d.jpg"));
        // Без имени у поставщика и без точки в пути — имя по дате, со своим номером.
        String poDate = "";
        for (Ochered.Zapis z : vse) if (z.imya.startsWith("С телефона")) poDate = z.imya;
        assertTrue(poDate, poDate.matches("С телефона \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d \\(2\\)"));
        assertArrayEquals(c, naKompyutere(poDate));
    }

    /** Другое приложение, что делится записью через своего поставщика (content://). */
    public static class Zapisi extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. The test sets the file before
         * sharing its Uri.
         */
        static File fayl;

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) { return "audio/ogg"; }

        /**
         * Returns a single row with the display name and the real file length, whatever the query
         * asks.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {"Запись 1.ogg", fayl.length()});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(fayl, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Uri insert(Uri uri, ContentValues v) { return null; }

        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void zapisIzDrugogoPrilozheniyaRasshifrovyvaetsya() throws Exception {
        Kompyuter k = kompyuter();
        podklyuchit(k);
        byte[] a = bayty(7000);
        // The bytes are written as "zapis", a name with no extension. The name the server receives
        // can only come from the provider's DISPLAY_NAME.
        Zapisi.fayl = new File(fayl("zapis", a).getPath());
        // Registers the provider under the "zapisi" authority used by the shared content Uri.
        Robolectric.setupContentProvider(Zapisi.class, "zapisi");
        podelitsya(new Intent(Intent.ACTION_SEND).setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://zapisi/1")));
        sluzhby();
        assertEquals("На компьютере — расшифровывается.", zapis().tekst);
        assertArrayEquals(a, naKompyutere("Запись 1.ogg"));
        assertTrue(k.zhurnal.toString(), k.zhurnal.stream().anyMatch(
                s -> s.contains("proverit?imya=Запись 1.ogg&tip=audio/ogg&razmer=7000")));
    }

    @Test
    public void oborvannayaOtpravkaIdetDalshe() throws Exception {
        // obryv=300000 makes the server cut the first upload, and the 700000-byte file still has
        // to arrive whole.
        Kompyuter k = kompyuter("obryv=300000");
        podklyuchit(k);
        byte[] a = bayty(700_000);
        podelitsya(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, fayl("a.bin", a)));
        sluzhby();
        assertEquals(Ochered.GOTOVO, zapis().sostoyanie);
        assertArrayEquals(a, naKompyutere("a.bin"));
        List<String> put = new ArrayList<>();
        // Keeps, for each PUT line in the server log, only what follows "&s=". Exactly two uploads
        // are expected, the second starting at 300000 rather than 0.
        for (String s : k.zhurnal) if (s.startsWith("PUT")) put.add(s.replaceAll(".*&s=", ""));
        assertEquals(Arrays.asList("0 → 0", "300000 → 200"), put);
    }

    @Test
    public void klyuchSmenilsya() throws Exception {
        Kompyuter k = kompyuter("kod=abcd1234");
        podklyuchit(k);
        // The port is cut out of the connection text so a new server with a different kod can take
        // the same address. The stored link then still reaches a server, but the key no longer
        // matches.
        int port = Integer.parseInt(k.svyaz().replaceAll(".*:(\\d+)/k/.*", "$1"));
        k.stop();
        kompyuter("port=" + port, "kod=efgh5678");
        podelitsya(tekst("Купить хлеба"));
        sluzhby();
        assertEquals(Otpravitel.T_STARYY_KLYUCH, zapis().tekst);
        // Notification id 2 carries the result and must ask to connect again.
        assertTrue(tekstUvedomleniya(uvedomlenie(2)).startsWith("Нужно подключить заново"));
    }

    @Test
    public void klyuchSmenilsyaPosleProverkiTekstZhdet() throws Exception {
        // smena=1 is a server setting under which the text entry is expected to stay ZHDET with
        // T_STARYY_KLYUCH. Its stored data file must also remain for a later attempt.
        Kompyuter k = kompyuter("smena=1");
        podklyuchit(k);
        podelitsya(tekst("Купить хлеба"));
        sluzhby();
        Ochered.Zapis z = zapis();
        assertEquals(k.zhurnal.toString(), Ochered.ZHDET, z.sostoyanie);
        assertEquals(Otpravitel.T_STARYY_KLYUCH, z.tekst);
        assertTrue(Ochered.dannye(app, z).isFile());
    }

    @Test
    public void kompyuterOtkazyvaet() throws Exception {
        // The server's refusal text must become each entry's text word for word.
        podklyuchit(kompyuter("otkaz=На диске нет места."));
        podelitsya(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, fayl("a.bin", bayty(10))));
        podelitsya(tekst("Купить хлеба"));
        sluzhby();
        for (Ochered.Zapis z : Ochered.spisok(app)) {
            assertEquals(Ochered.OSHIBKA, z.sostoyanie);
            assertEquals("На диске нет места.", z.tekst);
        }
        assertEquals(2, Ochered.spisok(app).size());
    }

    @Test
    public void nechegoPustoyINechitaemyy() throws Exception {
        // No computer is connected and no service is run here. Both cases are settled while the
        // share is accepted.
        podelitsya(new Intent(Intent.ACTION_SEND));
        assertEquals("Здесь нечего отправить на компьютер.", ShadowToast.getTextOfLatestToast());
        // An empty file and a path that does not exist are each kept as an OSHIBKA entry rather
        // than dropped. Each gets its own text.
        podelitsya(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(Arrays.asList(fayl("pusto.txt", new byte[0]),
                        Uri.fromFile(new File(vremennaya.getRoot(), "net.txt"))))));
        List<Ochered.Zapis> vse = Ochered.spisok(app);
        assertEquals(2, vse.size());
        for (Ochered.Zapis z : vse) {
            assertEquals(Ochered.OSHIBKA, z.sostoyanie);
            assertEquals(z.imya.equals("pusto.txt") ? "Файл пустой." : "Телефон не дал прочитать этот файл. "
                    + "Попробуйте поделиться им из другого приложения (например, из «Файлов»).", z.tekst);
        }
    }
}
