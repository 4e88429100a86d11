/*
 * A manual driver rather than a regular test. It runs the app through Robolectric step by step, as
 * chosen by -D system properties, and prints each step's toasts, notifications and main screen
 * text. Without svyaz it starts a Kompyuter server here and uses its connection text. Each step
 * runs every service the app started and, if one is pending, the retry job at once instead of
 * after its delay.
 */
package com.obvavik.nakompyuter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Запуск приложения, как его запускает человек; хозяин вместо Android — Robolectric.
 * Не входит в обычный прогон тестов: mvn test -Dtest=Zapusk с ключами -D (см. README):
 * svyaz (текст подключения уже запущенного компьютера; без него компьютер из stubs/
 * запускается здесь же с ключами -Dport, -Dimya, -Dpapka…), podklyuchenie (podelitsya, bufer
 * или net), tekst, fayly (file://…, через запятую), pusto (пустой «Поделиться»).
 */
public class Zapusk extends Osnova {

    /**
     * The controller is kept so shag can pause and resume the screen before each printout.
     */
    private ActivityController<GlavnayaActivity> glavnaya;
    /**
     * Index of the next toast to print, so each toast is printed once across steps.
     */
    private int tostov;

    @Test
    public void zapusk() throws Exception {
        String svyaz = System.getProperty("svyaz");
        if (svyaz == null) {
            // The defaults are port 47861 and the folder "target/С телефона" unless -Dport or
            // -Dpapka is given.
            svyaz = kompyuter("port=" + System.getProperty("port", "47861"),
                    "papka=" + System.getProperty("papka", "target/С телефона")).svyaz();
            System.out.println("Компьютер из stubs/: " + svyaz);
        }
        glavnaya = Robolectric.buildActivity(GlavnayaActivity.class).setup();
        shag("Главный экран");

        // Any value other than podelitsya or bufer connects nothing here.
        String podklyuchenie = System.getProperty("podklyuchenie", "podelitsya");
        if (podklyuchenie.equals("podelitsya")) {
            podelitsya(tekst(svyaz));
            shag("Поделились текстом подключения");
        } else if (podklyuchenie.equals("bufer")) {
            // The clipboard path needs an explicit focus signal, as izBufera reads it only on
            // focus gain.
            app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", svyaz));
            glavnaya.get().onWindowFocusChanged(true);
            shag("Текст подключения в буфере, главный экран в фокусе");
        }
        String tekst = System.getProperty("tekst");
        if (tekst != null) {
            podelitsya(tekst(tekst));
            shag("Поделились текстом");
        }
        String fayly = System.getProperty("fayly");
        if (fayly != null) {
            ArrayList<Uri> uri = new ArrayList<>();
            // Each comma-separated entry is trimmed and parsed as a Uri. One Uri is shared with
            // ACTION_SEND, and more with ACTION_SEND_MULTIPLE.
            for (String f : fayly.split(",")) uri.add(Uri.parse(f.trim()));
            podelitsya(uri.size() == 1
                    ? new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri.get(0))
                    : new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri));
            shag("Поделились файлами: " + uri.size());
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("pusto")) {
            podelitsya(new Intent(Intent.ACTION_SEND));
            shag("Поделились пустым");
        }
    }

    /** Тосты шага, затем сервис и задача повтора, что запустило приложение, и что на экране. */
    private void shag(String chto) throws Exception {
        System.out.println("\n== " + chto);
        tosty();
        // peek leaves the intent in place, and sluzhby consumes it. The loop repeats while
        // services are still being started.
        while (shadowOf(app).peekNextStartedService() != null) {
            System.out.println("-- OtpravkaService");
            sluzhby();
            tosty();
        }
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        if (job != null) {
            System.out.println("-- PovtorJob (через " + job.getMinLatencyMillis() / 60_000 + " мин)");
            // The pending job is cancelled and run at once. Running it can schedule a new job,
            // which the next step sees.
            app.getSystemService(JobScheduler.class).cancel(1);
            povtor();
        }
        List<Notification> vse = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : vse) System.out.println("Уведомление: " + tekstUvedomleniya(n));
        // Pausing and resuming makes onResume call pokazat, so the printed screen reflects the
        // latest state.
        glavnaya.pause().resume();
        System.out.print("Главный экран:\n" + ekran(glavnaya.get()));
    }

    private void tosty() {
        List<Toast> vse = shadowOf(app).getShownToasts();
        for (; tostov < vse.size(); tostov++) {
            // The toast's text is read from its Robolectric shadow field "text".
            System.out.println("Тост: " + ReflectionHelpers.getField(Shadow.extract(vse.get(tostov)), "text"));
        }
    }
}
