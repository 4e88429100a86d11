package com.obvavik.nakompyuter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kompyuter.Kompyuter;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Поиск компьютера в сети, повторы по JobScheduler и уведомления. */
public class PoiskIPovtorTest extends Osnova {

    @Test
    public void poiskVSeti() throws Exception {
        int port = Poisk.PORTY[1];
        Kompyuter k = kompyuter("adres=127.0.0.7", "port=" + port, "kod=abcd1234", "imya=Дом", "local=dom.local");
        // Телефон не в сети с адресами — не ищет вовсе.
        assertFalse(Poisk.nayti(app).nashli());
        assertTrue(k.zhurnal.isEmpty());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties svojstva = new LinkProperties();
        svojstva.addLinkAddress(new LinkAddress("10.0.2.15/24"));
        for (Network set : cm.getAllNetworks()) shadowOf(cm).setLinkProperties(set, svojstva);
        Poisk.Itog itog = Poisk.nayti(app);
        assertEquals("http://10.0.2.7:" + port + "/k/abcd1234", itog.adresIp);
        assertEquals("http://dom.local:" + port + "/k/abcd1234", itog.adresImya);
        assertEquals("Дом", itog.kompyuter);

        k.stop();
        // A server with ok=false answers but is not accepted. The result reports it as unknown yet
        // still names it.
        kompyuter("adres=127.0.0.7", "port=" + port, "imya=Чужой", "ok=false");
        itog = Poisk.nayti(app);
        assertFalse(itog.nashli());
        assertTrue(itog.neznakom);
        assertEquals("Чужой", itog.kompyuter);
    }

    private long zaderzhkaMinut() {
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        // The delay is read in whole minutes from pending job id 1.
        return job.getMinLatencyMillis() / 60_000;
    }

    @Test
    public void povtoryPokaKompyuterNeOtvetit() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port with nothing listening, so every
        // send attempt fails to connect.
        try (ServerSocket svobodnyy = new ServerSocket(0)) {
            port = svobodnyy.getLocalPort();
        }
        podelitsya(tekst("Подключение компьютера Дом: http://127.0.0.1:" + port + "/k/abcd1234"));
        podelitsya(tekst("Купить хлеба"));
        sluzhby();
        assertEquals(Otpravitel.T_NET_SVYAZI, zapis().tekst);
        assertTrue(tekstUvedomleniya(uvedomlenie(2)).startsWith("Ждёт компьютер"));
        List<Long> zaderzhki = new ArrayList<>(List.of(zaderzhkaMinut()));
        for (int i = 0; i < 5; i++) {
            povtor();
            zaderzhki.add(zaderzhkaMinut());
        }
        // The delay doubles from 1 minute and is capped at 15. After 8, doubling would give 16, so
        // 15 repeats.
        assertEquals(Arrays.asList(1L, 2L, 4L, 8L, 15L, 15L), zaderzhki);

        // With a server now on that port and the same key, one more retry delivers the text and
        // resets the retry step to 0.
        kompyuter("port=" + port, "kod=abcd1234");
        povtor();
        assertEquals(Ochered.GOTOVO, zapis().sostoyanie);
        assertEquals(0, Nastroyki.shagPovtora(app));
    }

    @Test
    public void uvedomleniyaOHodeIItoge() throws Exception {
        // medlenno=300 slows the server so that progress notifications can be seen while the
        // service runs.
        podklyuchit(kompyuter("medlenno=300"));
        podelitsya(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, fayl("a.bin", new byte[1000])));
        Intent intent = shadowOf(app).getNextStartedService();
        OtpravkaService s = Robolectric.buildService(OtpravkaService.class, intent).create().startCommand(0, 1).get();
        Notification hod = null;
        // Polls id 1 while the service runs and keeps the last notification that shows a percent.
        while (!shadowOf(s).isStoppedBySelf()) {
            Notification n = uvedomlenie(1);
            if (n != null && tekstUvedomleniya(n).contains("%")) hod = n;
            Thread.sleep(5);
        }
        assertTrue(tekstUvedomleniya(hod).matches("Отправляю на компьютер: a\\.bin — (0|100) %"));
        Notification itog = uvedomlenie(2);
        assertEquals("Отправлено на компьютер: Файл на компьютере.", tekstUvedomleniya(itog));
        // Both the progress and the result notification must open GlavnayaActivity when tapped.
        for (Notification n : new Notification[]{hod, itog}) {
            assertEquals(GlavnayaActivity.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }

        podelitsya(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, fayl("pusto.txt", new byte[0])));
        sluzhby();
        assertEquals("Не всё отправилось: pusto.txt: Файл пустой.", tekstUvedomleniya(uvedomlenie(2)));
    }
}
