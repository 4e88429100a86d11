/*
 * Retries sending the queue in the background with growing delays. zaplanirovat schedules the
 * single job ID with a delay taken from MINUT at the step stored in Nastroyki, and advances that
 * step. onStartJob runs Otpravitel.zapustit on its own thread, resets the step after VSE, and
 * reschedules itself after NET_SVYAZI or OSTANOVLENO while records still wait. onStopJob sets the
 * stop flag that the thread checks before rescheduling.
 */
package com.obvavik.nakompyuter;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Повторная отправка очереди через JobScheduler с нарастающей задержкой.
 */
public final class PovtorJob extends JobService {

    /**
     * Every call schedules under this one ID, so a new schedule replaces any pending one.
     */
    private static final int ID = 1;
    /** Задержки повтора в минутах по шагам; после последнего шаг не растёт. */
    private static final int[] MINUT = {1, 2, 4, 8, 15};

    /**
     * Shared between onStopJob and the worker thread; when set, the thread does not reschedule.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);

    /** Ставит задачу повтора: сразу или с задержкой текущего шага (шаг при этом растёт). */
    static void zaplanirovat(Context context, boolean srazu) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) return;
        int shag = Nastroyki.shagPovtora(context);
        // At step 2 the delay is 4 minutes, which is 240000 ms; at step 4 or above it stays at 15
        // minutes.
        long zaderzhka = srazu ? 0 : MINUT[Math.min(shag, MINUT.length - 1)] * 60000L;
        // An immediate schedule leaves the step unchanged; the step never rises above 4.
        if (!srazu) Nastroyki.shagPovtora(context, Math.min(shag + 1, MINUT.length - 1));

        // The deadline is one minute after the earliest start, so the job runs within that window.
        JobInfo.Builder stroitel = new JobInfo.Builder(ID, new ComponentName(context, PovtorJob.class))
                .setMinimumLatency(zaderzhka)
                .setOverrideDeadline(zaderzhka + 60000L)
                .setPersisted(true);
        try {
            jobScheduler.schedule(stroitel.build());
        } catch (RuntimeException oshibka) {
            stroitel.setPersisted(false); // не вышло с сохранением после перезагрузки — ставим без него
            try {
                jobScheduler.schedule(stroitel.build());
            } catch (RuntimeException uzhVse) { /* поставить не удалось */ }
        }
    }

    @Override
    public boolean onStartJob(final JobParameters parametry) {
        // Returning false tells the system the work is already done.
        if (!Ochered.estZhdushchie(this)) return false; // отправлять нечего
        // Clears a stop request left over from an earlier run.
        stop.set(false);
        new Thread(new Runnable() {
            public void run() {
                int vyh = Otpravitel.zapustit(PovtorJob.this, null, stop);
                if (vyh == Otpravitel.VSE) {
                    Nastroyki.shagPovtora(PovtorJob.this, 0); // отправили — задержки сначала
                }
                // Only NET_SVYAZI and OSTANOVLENO lead to another attempt, and only while the queue
                // still holds waiting records.
                boolean eshchePovtor = (vyh == Otpravitel.NET_SVYAZI
                        || vyh == Otpravitel.OSTANOVLENO) && Ochered.estZhdushchie(PovtorJob.this);
                jobFinished(parametry, false); // повтор планируем сами
                // A job stopped by the system does not reschedule itself here.
                if (eshchePovtor && !stop.get()) {
                    zaplanirovat(PovtorJob.this, vyh == Otpravitel.OSTANOVLENO); // после паузы — сразу
                }
            }
        }, "povtor").start();
        return true; // работа продолжается в потоке
    }

    @Override
    public boolean onStopJob(JobParameters parametry) {
        stop.set(true); // просим поток остановиться
        // Returning true asks the system to reschedule the interrupted job.
        return true;
    }
}
