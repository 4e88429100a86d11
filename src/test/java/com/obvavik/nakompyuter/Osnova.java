/*
 * Shared base for the Robolectric tests. It starts Kompyuter servers that write into a temporary
 * folder and stops them after each test. It drives the app the way the system would: sharing
 * through PodelitsyaActivity, running each started OtpravkaService, and calling PovtorJob
 * directly. Work the app does on its own threads is awaited by joining threads by name ("prinyat",
 * "povtor") or by polling a condition. Helpers also read back queue entries, notifications and the
 * visible screen text.
 */
package com.obvavik.nakompyuter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kompyuter.Kompyuter;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Общее для тестов: компьютер из stubs/, «Поделиться», запуск сервиса и задачи повтора. */
@RunWith(RobolectricTestRunner.class)
public abstract class Osnova {

    @Rule public TemporaryFolder vremennaya = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every server started through kompyuter is recorded here so vyklyuchit can stop it after the
     * test, even when an assertion failed.
     */
    private final List<Kompyuter> kompyutery = new ArrayList<>();

    @After public void vyklyuchit() {
        for (Kompyuter k : kompyutery) k.stop();
    }

    /** Компьютер на 127.0.0.1 и свободном порту; настройки key=value — поверх. */
    Kompyuter kompyuter(String... nastroyki) throws IOException {
        // The defaults come first and the caller's settings are appended after them. Later keys
        // therefore take effect over port=0 and the default folder.
        List<String> vse = new ArrayList<>(Arrays.asList("port=0", "papka=" + papkaKompyutera()));
        vse.addAll(Arrays.asList(nastroyki));
        Kompyuter k = Kompyuter.zapustit(vse.toArray(new String[0]));
        kompyutery.add(k);
        return k;
    }

    /**
     * The folder where the server saves what it receives. Tests compare its files with the bytes
     * sent.
     */
    File papkaKompyutera() {
        return new File(vremennaya.getRoot(), "С телефона");
    }

    static Intent tekst(String tekst) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tekst);
    }

    Uri fayl(String imya, byte[] bayty) throws IOException {
        File f = new File(vremennaya.getRoot(), imya);
        Files.write(f.toPath(), bayty);
        return Uri.fromFile(f);
    }

    /** Делится с PodelitsyaActivity и ждёт, пока принятое ляжет в очередь. */
    void podelitsya(Intent intent) throws InterruptedException {
        Robolectric.buildActivity(PodelitsyaActivity.class, intent).setup();
        // Joining the acceptance thread makes sure the entry is stored. Idling the main looper
        // then runs whatever it posted, such as toasts and activity starts.
        dozhdatsyaPotoka("prinyat");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Подключает приложение, поделившись текстом подключения компьютера. */
    void podklyuchit(Kompyuter k) throws InterruptedException {
        podelitsya(tekst(k.svyaz()));
        assertTrue(Nastroyki.podklyucheno(app));
    }

    /** Запускает каждый OtpravkaService, что запустило приложение, и ждёт, пока он остановится. */
    void sluzhby() {
        Intent intent;
        // Each iteration consumes one started-service intent. A service started while an earlier
        // one ran is picked up by a later iteration.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            OtpravkaService s = Robolectric.buildService(OtpravkaService.class, intent)
                    .create().startCommand(0, 1).get();
            // The service counts as finished only once it stops itself. Waiting is bounded by
            // dozhdatsya's 60 s limit.
            dozhdatsya(() -> shadowOf(s).isStoppedBySelf());
        }
    }

    /** Задача повтора, как её запускает JobScheduler. */
    void povtor() throws InterruptedException {
        // onStartJob is called with null parameters, and the job's work is then awaited on its
        // "povtor" thread.
        Robolectric.buildService(PovtorJob.class).create().get().onStartJob(null);
        dozhdatsyaPotoka("povtor");
    }

    /**
     * Polls every 5 ms and fails the test with "не дождались" once 60 s pass without the condition
     * becoming true.
     */
    static void dozhdatsya(BooleanSupplier uslovie) {
        long konec = System.currentTimeMillis() + 60_000;
        while (!uslovie.getAsBoolean()) {
            assertTrue("не дождались", System.currentTimeMillis() < konec);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void dozhdatsyaPotoka(String imya) throws InterruptedException {
        // Only threads alive at this moment are joined. If the named thread has already finished,
        // or was never started, this returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (imya.equals(t.getName())) t.join();
    }

    /** Единственная запись очереди. */
    Ochered.Zapis zapis() {
        List<Ochered.Zapis> vse = Ochered.spisok(app);
        // The list is the failure message, so a wrong count shows what the queue held.
        assertTrue(vse.toString(), vse.size() == 1);
        return vse.get(0);
    }

    Notification uvedomlenie(int id) {
        // Returns null when no notification with this id exists. The tests use id 1 for progress
        // and id 2 for results.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String tekstUvedomleniya(Notification n) {
        // Formats a notification as "title: text", the shape the assertions compare against.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Все тексты экрана (и кнопок) по порядку. */
    static String ekran(Activity a) {
        StringBuilder s = new StringBuilder();
        obayti(a.getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void obayti(View v, StringBuilder s) {
        // An invisible or gone view is skipped with its whole subtree, so hidden buttons and texts
        // are absent from the result.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels appear among the screen texts.
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) obayti(((ViewGroup) v).getChildAt(i), s);
        }
    }
}
