/*
 * Receives what was shared: it collects stream URIs from ACTION_SEND or ACTION_SEND_MULTIPLE,
 * falls back to ClipData, and reads EXTRA_TEXT only when no file was found. Text under 400
 * characters that holds a connection link is saved as the computer's address instead of being
 * queued. Other text is queued on the UI thread, files on a background thread. Both queue paths
 * end in gotovo, which starts OtpravkaService and finishes the activity.
 */
package com.obvavik.nakompyuter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Принимает то, чем поделились через «Поделиться», и складывает в очередь
 * на отправку на компьютер. Ссылку подключения из текста сразу запоминает.
 */
public final class PodelitsyaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        List<Uri> uris = new ArrayList<>();
        String tekst = null;

        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action)) {
                // ACTION_SEND gives at most one URI; in the multiple case, non-Uri items are
                // skipped.
                Uri u = potok(intent);
                if (u != null) uris.add(u);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<? extends Parcelable> many = potoki(intent);
                if (many != null) {
                    for (Parcelable p : many) if (p instanceof Uri) uris.add((Uri) p);
                }
            }

            // Файлы могут прийти только через ClipData, без EXTRA_STREAM.
            if (uris.isEmpty() && intent.getClipData() != null) {
                // Also reached for actions other than the two send actions, and only while no URI
                // has been found.
                for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    Uri u = intent.getClipData().getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
            }

            if (uris.isEmpty()) {
                // Файлов нет — берём текст.
                CharSequence cs = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (cs != null) tekst = cs.toString();
            }
        }

        // With no files and text that is missing or only whitespace, the activity shows a message
        // and ends without queuing.
        if (uris.isEmpty() && (tekst == null || tekst.trim().isEmpty())) {
            Toast.makeText(this, "Здесь нечего отправить на компьютер.",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Короткий текст со ссылкой подключения не ставим в очередь,
        // а запоминаем адрес компьютера.
        if (uris.isEmpty()) {
            // The three slots are read as IP address, address name and computer name; null slots
            // become empty strings.
            String[] vzyato = new String[3];
            if (Nastroyki.adresIzTeksta(tekst, vzyato)
                    && tekst.trim().length() < 400) {
                String adresIp = vzyato[0] != null ? vzyato[0] : "";
                String adresImya = vzyato[1] != null ? vzyato[1] : "";
                String imyaKompyutera = vzyato[2] != null ? vzyato[2] : "";
                Nastroyki.zapomnit(this, adresIp, adresImya, imyaKompyutera);
                Nastroyki.shagPovtora(this, 0);
                Toast.makeText(this, "Подключено к компьютеру",
                        Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, GlavnayaActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // Sending starts only if something was already waiting in the queue.
                if (Ochered.estZhdushchie(this)) OtpravkaService.zapustit(this);
                finish();
                return;
            }
            // Text is queued synchronously as a single entry, hence the count of 1.
            Prinyat.vOchered(this, null, tekst);
            gotovo(1);
            return;
        }

        Toast.makeText(this, "Готовлю отправку…", Toast.LENGTH_SHORT).show();

        // File queuing runs off the UI thread with the application context, and the result is
        // posted back so that gotovo's toasts and startActivity run on the main thread. The
        // activity stays open until then.
        new Thread(new Runnable() {
            @Override public void run() {
                int skolko = Prinyat.vOchered(getApplicationContext(), uris, null);
                runOnUiThread(new Runnable() {
                    @Override public void run() { gotovo(skolko); }
                });
            }
        }, "prinyat").start();
    }

    /**
     * skolko 1 shows the singular message; 3 shows "Отправляю на компьютер: 3".
     */
    private void gotovo(int skolko) {
        // Сервис запускаем всегда, даже без подключения.
        OtpravkaService.zapustit(this);
        if (Nastroyki.podklyucheno(this)) {
            Toast.makeText(this,
                    skolko == 1 ? "Отправляю на компьютер…"
                                : "Отправляю на компьютер: " + skolko,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,
                    "Сохранено. Подключите приложение к компьютеру — "
                            + "отправится само.",
                    Toast.LENGTH_LONG).show();
            // When not connected, the main screen is opened so a connection can be set up.
            startActivity(new Intent(this, GlavnayaActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    /**
     * API 33+ uses the typed getter; older versions use the untyped one, and anything that is not
     * a Uri becomes null.
     */
    private static Uri potok(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        return p instanceof Uri ? (Uri) p : null;
    }

    private static ArrayList<? extends Parcelable> potoki(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        // Before API 33 the list is untyped and may hold non-Uri items, which the caller filters
        // with instanceof.
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
}
