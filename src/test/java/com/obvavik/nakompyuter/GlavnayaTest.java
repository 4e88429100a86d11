/*
 * Robolectric checks of GlavnayaActivity built through its real lifecycle. One test connects from
 * a clipboard link, forgets the computer, and shows that the same clipboard text is not taken
 * twice. The other seeds four queue entries, one in each state, and checks their order, the
 * percent line and what Очистить removes. Buttons are found and pressed by their visible text.
 */
package com.obvavik.nakompyuter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GlavnayaTest extends Osnova {

    /**
     * The connection text has the form "Подключение компьютера <name>: <link>", which izBufera
     * must recognise.
     */
    private static final String SVYAZ = "Подключение компьютера Дом: http://127.0.0.1:47861/k/abcd1234";

    @Test
    public void podklyucheniyeIzBuferaIZabyt() throws Exception {
        // Sharing first puts a waiting entry in the queue, and the start intent it causes is
        // consumed at once. The service intent asserted later therefore has to come from izBufera.
        podelitsya(tekst("Купить хлеба"));
        shadowOf(app).getNextStartedService();
        GlavnayaActivity g = Robolectric.buildActivity(GlavnayaActivity.class).setup().get();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", SVYAZ));
        // Focus is signalled by hand because the clipboard is read only on focus gain.
        g.onWindowFocusChanged(true);

        assertEquals("http://127.0.0.1:47861/k/abcd1234", Nastroyki.adresIp(app));
        assertEquals("Дом", Nastroyki.imyaKompyutera(app));
        assertEquals("Подключено к компьютеру", ShadowToast.getTextOfLatestToast());
        assertEquals(OtpravkaService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ekran(g).contains("Подключено к компьютеру «Дом»\nhttp://127.0.0.1:47861/k/abcd1234"));

        nazhat(g, "Забыть компьютер");
        assertFalse(Nastroyki.podklyucheno(app));
        assertTrue(ekran(g).contains("Не подключено к компьютеру"));

        // Тот же текст в буфере второй раз ничего не делает.
        ShadowToast.reset();
        // The clipboard still holds SVYAZ, which izBufera already remembered as the last seen
        // text, so nothing reconnects and no toast appears.
        g.onWindowFocusChanged(true);
        assertFalse(Nastroyki.podklyucheno(app));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void ocheredIOchistit() {
        // The entries are created a, b, c, d with growing vremya. The expected screen lists them
        // newest first, d to a.
        zapis("a.txt", Ochered.GOTOVO, "На компьютере — в папке «С телефона».", 0);
        zapis("b.txt", Ochered.OSHIBKA, "Файл пустой.", 0);
        zapis("c.txt", Ochered.ZHDET, "Ждёт отправки…", 0);
        // est 50 of the fixed razmer 200 shows as 25 %.
        zapis("d.txt", Ochered.IDET, "Отправляю…", 50);
        GlavnayaActivity g = Robolectric.buildActivity(GlavnayaActivity.class).setup().get();
        String ekran = ekran(g);
        assertTrue(ekran, ekran.contains("d.txt\nОтправляю… 25 %\nc.txt\nЖдёт отправки…\nb.txt\nФайл пустой.\n"
                + "a.txt\nНа компьютере — в папке «С телефона».\n"));

        // Only the GOTOVO and OSHIBKA entries go, while the ZHDET and IDET entries stay, both on
        // screen and in storage.
        nazhat(g, "Очистить");
        ekran = ekran(g);
        assertTrue(ekran, ekran.contains("d.txt\nОтправляю… 25 %\nc.txt\nЖдёт отправки…\n"));
        assertFalse(ekran, ekran.contains("a.txt") || ekran.contains("b.txt"));
        assertEquals(2, Ochered.spisok(app).size());
    }

    private void zapis(String imya, String sostoyanie, String tekst, long est) {
        Ochered.Zapis z = Ochered.novaya(app, Ochered.FAYL, imya, "text/plain");
        z.sostoyanie = sostoyanie;
        z.tekst = tekst;
        z.razmer = 200;
        z.est = est;
        // Adding the current count makes each entry's time distinct and increasing, even when all
        // are created within the same millisecond.
        z.vremya += Ochered.spisok(app).size();
        Ochered.sohranit(app, z);
    }

    private static void nazhat(GlavnayaActivity g, String nadpis) {
        assertTrue(nadpis, nazhat(g.getWindow().getDecorView(), nadpis));
    }

    /**
     * Searches the view tree depth first and clicks the first Button whose text equals nadpis
     * exactly. It returns false when none matches, so the assertion in the caller fails.
     */
    private static boolean nazhat(View v, String nadpis) {
        if (v instanceof Button && nadpis.contentEquals(((Button) v).getText())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (nazhat(((ViewGroup) v).getChildAt(i), nadpis)) return true;
        }
        return false;
    }
}
