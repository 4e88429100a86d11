/*
 * Sends the queue to the computer from a foreground service: each start shows a progress
 * notification, bumps a pending-start counter and hands one otpravit() run to a single worker
 * thread. otpravit() keeps calling Otpravitel.zapustit while it reports no connection, pausing
 * between tries until a three-minute deadline. It then turns the result code into a separate
 * result notification, a PovtorJob retry, or both. The shared stop flag lets onTimeout and
 * onDestroy end the loop early, and the worker whose decrement brings the counter to zero stops
 * the service through zakonchit.
 */
package com.obvavik.nakompyuter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Передний сервис: отправляет очередь на компьютер и, пока компьютер не
 * отвечает, повторяет попытки.
 *
 * Каждый запуск попадает в onStartCommand одного и того же сервиса, а поток
 * отправки ровно один. {@link #zadaniy} считает ещё не обслуженные запуски;
 * сервис завершается, когда счётчик дошёл до нуля.
 */
public final class OtpravkaService extends Service {

    /**
     * ID_HOD is shared by the foreground notification and every progress update, so they replace
     * each other; ID_ITOG is a separate id, so stopping the foreground with removal leaves the
     * result in place.
     */
    private static final String KANAL = "otpravka";
    private static final int ID_HOD = 1;
    private static final int ID_ITOG = 2;

    /** Сколько ждать, пока появится связь с компьютером. */
    private static final long ZHDAT_SVYAZ_MS = 3 * 60 * 1000L;
    /**
     * With the three-minute window this allows at most about 36 pauses, fewer when the attempts
     * themselves take time.
     */
    private static final long PAUZA_MS = 5_000L;

    /**
     * A single thread means overlapping starts run their otpravit() calls one after another, never
     * in parallel.
     */
    private final ExecutorService potok = Executors.newSingleThreadExecutor();
    private final AtomicInteger zadaniy = new AtomicInteger();
    /**
     * Cleared on every start, so a start arriving after onTimeout or a stop re-enables the loop
     * for runs that are still queued.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);

    /** Запустить сервис. */
    static void zapustit(Context context) {
        Intent intent = new Intent(context, OtpravkaService.class);
        try {
            // From API 26 a start from the background must use startForegroundService, which
            // requires onStartCommand to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException e) {
            // Система может не дать запустить сервис — планируем повтор.
            Log.w("NaKompyuter", "служба отправки не запустилась — повтор", e);
            PovtorJob.zaplanirovat(context, true);
        }
    }

    /**
     * procent from 0 to 100 gives a determinate bar; any negative value, such as the -1 used at
     * start, gives an indeterminate one.
     */
    private Notification hod(String zagolovok, String tekst, int procent) {
        Notification.Builder b = builder()
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(zagolovok)
                .setContentText(tekst)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (procent >= 0) b.setProgress(100, procent, false);
        else b.setProgress(0, 0, true);
        return b.build();
    }

    /**
     * Reusing ID_HOD updates the foreground notification in place; if the manager is unavailable
     * the update is dropped.
     */
    private void pokazatHod(String zagolovok, String tekst, int procent) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_HOD, hod(zagolovok, tekst, procent));
    }

    /**
     * Итог — отдельным уведомлением, чтобы висело после завершения сервиса.
     */
    private void itog(String zagolovok, String tekst, boolean uspekh) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification n = builder()
                .setSmallIcon(uspekh ? android.R.drawable.stat_sys_upload_done
                                     : android.R.drawable.stat_notify_error)
                .setContentTitle(zagolovok)
                .setContentText(tekst)
                .setStyle(new Notification.BigTextStyle().bigText(tekst))
                .setAutoCancel(true)
                .build();
        nm.notify(ID_ITOG, n);
    }

    /**
     * On API 26+ the low-importance channel is created only when it is still missing, so repeated
     * calls cost a lookup.
     */
    private Notification.Builder builder() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(KANAL) == null) {
                NotificationChannel ch = new NotificationChannel(
                        KANAL, "Отправка на компьютер", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, KANAL);
        } else {
            b = new Notification.Builder(this);
        }
        // Every notification opens GlavnayaActivity when tapped; FLAG_IMMUTABLE is added from API
        // 23, where the flag exists.
        b.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, GlavnayaActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        return b;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground нужно вызвать сразу после каждого запуска,
        // до начала работы в потоке.
        Notification n = hod("На компьютер", "Отправляю…", -1);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID_HOD, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID_HOD, n);
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A new start removes the result notification left by an earlier run.
        if (nm != null) nm.cancel(ID_ITOG);
        // Incremented before the task is queued, so a task that is already finishing cannot bring
        // the count to zero while this start is still pending. For two starts, the count goes 1,
        // 2, then 1 and 0, and only the second run calls zakonchit with its own startId.
        zadaniy.incrementAndGet();
        stop.set(false);
        potok.execute(new Runnable() {
            @Override public void run() {
                try {
                    otpravit();
                } finally {
                    // Последний обслуженный запуск завершает сервис.
                    if (zadaniy.decrementAndGet() == 0) zakonchit(startId);
                }
            }
        });
        return START_NOT_STICKY;  // повтором займётся планировщик, не система
    }

    /** Останавливает сервис и убирает уведомление хода, если после startId запусков не было. */
    private void zakonchit(int startId) {
        if (!stopSelfResult(startId)) return; // новый запуск — его задание и закончит
        // Removes the progress notification; the ID_ITOG result stays.
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
    }

    // Время переднего сервиса вышло: останавливаем цикл отправки и
    // планируем повтор. Сервис завершит zakonchit(), когда поток выйдет.
    @Override
    public void onTimeout(int startId, int fgServiceTypeAndPermission) {
        // The loop notices this when the current Otpravitel.zapustit call returns, since it
        // receives the same flag, or after the running pause ends.
        stop.set(true);
        PovtorJob.zaplanirovat(this, false);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Останавливаем цикл отправки и поток.
        stop.set(true);
        // shutdown() accepts no new tasks but lets the running and queued ones finish.
        potok.shutdown();
        super.onDestroy();
    }

    /** Отправляет всё, что есть, повторяя попытки, пока ждёт связь. */
    private void otpravit() {
        // Counted before sending; itogOtpravki uses it to tell whether anything was queued at all.
        int skolko = Ochered.zhdushchie(this).size();

        Otpravitel.Slushatel slushatel = new Otpravitel.Slushatel() {
            @Override public void sostoyanie(String imya, int procent, int ostalos) {
                // For example "photo.jpg — 40 % · ещё 2"; a negative percent shows only the name.
                String text = procent >= 0 ? imya + " — " + procent + " %" : imya;
                if (ostalos > 0) text += " · ещё " + ostalos;
                pokazatHod("Отправляю на компьютер", text, procent);
            }
        };

        // elapsedRealtime is unaffected by wall-clock changes, and the deadline is fixed once per
        // run.
        long konec = SystemClock.elapsedRealtime() + ZHDAT_SVYAZ_MS;
        int kod;
        while (true) {
            kod = Otpravitel.zapustit(this, slushatel, stop);
            // kod leaves the loop as NET_SVYAZI only when stop was set or the deadline passed; any
            // other code ends the loop at once.
            if (kod != Otpravitel.NET_SVYAZI
                    || stop.get()
                    || SystemClock.elapsedRealtime() > konec) break;
            pokazatHod("Ждёт связь с компьютером",
                    "Пробую снова…", -1);
            // The sleep does not check stop, so stopping can lag by up to five seconds.
            SystemClock.sleep(PAUZA_MS);
        }

        switch (kod) {
            case Otpravitel.VSE:
                // Удачная отправка сбрасывает шаг повтора.
                Nastroyki.shagPovtora(this, 0);
                itogOtpravki(skolko);
                break;

            case Otpravitel.NET_SVYAZI:
                // Время ожидания вышло — компьютер так и не ответил.
                itog("Ждёт компьютер", Otpravitel.T_NET_SVYAZI, false);
                PovtorJob.zaplanirovat(this, false);
                break;

            // This case, NE_PODKLYUCHENO and ZANYATO schedule no PovtorJob; the first two only
            // show a result.
            case Otpravitel.STARYY_KLYUCH:
                itog("Нужно подключить заново", Otpravitel.T_STARYY_KLYUCH, false);
                break;

            case Otpravitel.NE_PODKLYUCHENO:
                itog("Не подключено к компьютеру", Otpravitel.T_NE_PODKLYUCHENO, false);
                break;

            case Otpravitel.ZANYATO:
                // Без итога и без повтора.
                break;

            // Any other code schedules a retry and shows no result notification.
            default:
                PovtorJob.zaplanirovat(this, false);
                break;
        }
    }

    /**
     * Показать итог отправки: ошибку или число доставленных файлов.
     */
    private void itogOtpravki(int skolko) {
        // Только записи за последние полчаса.
        long s = System.currentTimeMillis() - 30 * 60_000L;
        // Counts every list entry from the last 30 minutes, so entries from earlier runs in that
        // window are included.
        int gotovo = 0, oshibki = 0;
        String pervoe = "";
        for (Ochered.Zapis z : Ochered.spisok(this)) {
            if (z.vremya < s) continue;
            if (Ochered.GOTOVO.equals(z.sostoyanie)) gotovo++;
            if (Ochered.OSHIBKA.equals(z.sostoyanie)) {
                oshibki++;
                // Keeps only the first error in list order, for example "a.pdf: <error text>".
                if (pervoe.isEmpty()) pervoe = z.imya + ": " + z.tekst;
            }
        }
        // Nothing was queued at start and there are no recent errors, so no result is shown.
        if (skolko == 0 && oshibki == 0) return;
        if (oshibki > 0) {
            itog("Не всё отправилось", pervoe, false);
        } else {
            // gotovo 3 gives "Файлов на компьютере: 3."; 0 gives the same form when skolko > 0 but
            // no finished entry falls in the window.
            itog("Отправлено на компьютер",
                    gotovo == 1 ? "Файл на компьютере."
                                : "Файлов на компьютере: " + gotovo + ".", true);
        }
    }
}
