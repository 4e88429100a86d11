/*
 * Builds the main screen in code and keeps it in step with Nastroyki, Ochered and Otpravitel.
 * pokazat redraws the connection text, the visibility of both buttons and the whole queue list
 * from their current state. While the screen is resumed, tik re-posts itself every second on the
 * main looper, but it redraws only while sending runs and once just after it ends. Gaining window
 * focus makes izBufera check the clipboard for a connection link. It stores that link and starts
 * OtpravkaService if entries are waiting.
 */
package com.obvavik.nakompyuter;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Главный экран: к какому компьютеру подключено, очередь отправки
 * и кнопки «Пауза», «Очистить», «Забыть компьютер».
 */
public final class GlavnayaActivity extends Activity {

    /**
     * Bound to the main looper, so tik runs on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView svyaz;
    private Button zabyt, pauza;
    private LinearLayout spisok;
    /**
     * vidno is true only between onResume and onPause and stops tik from re-posting itself. shlo
     * holds Otpravitel.idet() from the previous tick.
     */
    private boolean vidno, shlo;

    /** Пока экран виден — раз в секунду; список обновляем, пока идёт отправка. */
    private final Runnable tik = new Runnable() {
        // Redrawing when either the current or the previous tick saw sending gives one final
        // redraw after sending stops, so the last percent turns into the final state text.
        @Override public void run() {
            boolean idet = Otpravitel.idet();
            if (idet || shlo) pokazat();
            shlo = idet;
            if (vidno) handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Density is truncated to a whole pixel factor. For example, 2.625 becomes 2, so the
        // 16-unit padding becomes 32 px.
        int dp = (int) getResources().getDisplayMetrics().density;

        LinearLayout koren = new LinearLayout(this);
        koren.setOrientation(LinearLayout.VERTICAL);
        koren.setPadding(16 * dp, 16 * dp, 16 * dp, 16 * dp);

        svyaz = new TextView(this);
        svyaz.setTextSize(16);
        koren.addView(svyaz);

        zabyt = new Button(this);
        zabyt.setText("Забыть компьютер");
        zabyt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // pokazat runs right after forgetting, so the not-connected text appears and this
                // button hides itself.
                Nastroyki.zabyt(GlavnayaActivity.this);
                pokazat();
            }
        });
        koren.addView(zabyt);

        LinearLayout knopki = new LinearLayout(this);
        pauza = new Button(this);
        pauza.setText("Пауза");
        pauza.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // onDestroy сервиса поднимает флаг остановки, дальше продолжит PovtorJob.
                stopService(new Intent(GlavnayaActivity.this, OtpravkaService.class));
                pokazat();
            }
        });
        knopki.addView(pauza);
        Button ochistit = new Button(this);
        ochistit.setText("Очистить");
        ochistit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The list is redrawn at once rather than waiting for tik, which redraws only
                // around sending.
                Ochered.ochistitGotovye(GlavnayaActivity.this);
                pokazat();
            }
        });
        knopki.addView(ochistit);
        koren.addView(knopki);

        ScrollView prokrutka = new ScrollView(this);
        spisok = new LinearLayout(this);
        spisok.setOrientation(LinearLayout.VERTICAL);
        prokrutka.addView(spisok);
        koren.addView(prokrutka);
        setContentView(koren);

        // Ход и итог отправки — уведомления; с Android 13 на них нужно разрешение.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The savedInstanceState check asks only on a fresh start, not again after recreation.
            // Request code 1 is not read anywhere in this class.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // vidno must be set before posting tik, or the first tick would not re-post itself.
        vidno = true;
        pokazat();
        // pokazat has just drawn the screen, so the first tick is delayed by a second rather than
        // run at once.
        handler.postDelayed(tik, 1000);
    }

    @Override
    protected void onPause() {
        // Together with removing the pending tick, this ends the loop until the next onResume.
        vidno = false;
        handler.removeCallbacks(tik);
        super.onPause();
    }

    /** Буфер читается только в фокусе — тогда и ищем в нём ссылку подключения. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) izBufera();
    }

    /**
     * Reads the first clip item as text and connects only if it holds a new link that is not
     * already the stored connection.
     */
    private void izBufera() {
        ClipboardManager bufer = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData klip = bufer == null ? null : bufer.getPrimaryClip();
        if (klip == null || klip.getItemCount() == 0) return;
        CharSequence cs = klip.getItemAt(0).coerceToText(this);
        String tekst = cs == null ? "" : cs.toString();
        // The text is remembered before it is parsed. The same clipboard text is then ignored on
        // every later focus, even when it holds no link or the computer was forgotten in between.
        if (tekst.isEmpty() || tekst.equals(Nastroyki.posledniyBufer(this))) return;
        Nastroyki.posledniyBufer(this, tekst);

        String[] adres = new String[3];
        // adresIz Teksta fills the three slots and returns false when the text has no connection
        // link. Nastroyki.uzhe returning true also ends here, with no toast.
        if (!Nastroyki.adresIzTeksta(tekst, adres) || Nastroyki.uzhe(this, adres)) return;
        // Slots the parser left unset are stored as empty strings, which pokazat's isEmpty checks
        // rely on.
        for (int i = 0; i < adres.length; i++) if (adres[i] == null) adres[i] = "";
        Nastroyki.zapomnit(this, adres[0], adres[1], adres[2]);
        // Resets the retry step to 0 for the new computer.
        Nastroyki.shagPovtora(this, 0);
        Toast.makeText(this, "Подключено к компьютеру", Toast.LENGTH_SHORT).show();
        // The service starts only when Ochered reports waiting entries. Connecting with an empty
        // queue sends nothing.
        if (Ochered.estZhdushchie(this)) OtpravkaService.zapustit(this);
        pokazat();
    }

    /**
     * Rebuilds everything from scratch on each call, so it can be called after any change without
     * tracking what differs.
     */
    private void pokazat() {
        if (Nastroyki.podklyucheno(this)) {
            String imya = Nastroyki.imyaKompyutera(this);
            StringBuilder s = new StringBuilder("Подключено к компьютеру");
            if (!imya.isEmpty()) s.append(" «").append(imya).append("»");
            for (String a : new String[]{Nastroyki.adresIp(this), Nastroyki.adresImya(this)}) {
                if (!a.isEmpty()) s.append('\n').append(a);
            }
            svyaz.setText(s);
            zabyt.setVisibility(View.VISIBLE);
        } else {
            svyaz.setText("Не подключено к компьютеру. Откройте на компьютере «С телефона»: "
                    + "там есть ссылка подключения. Поделитесь ею с приложением или скопируйте её "
                    + "и вернитесь в приложение — подключится само.");
            zabyt.setVisibility(View.GONE);
        }
        // The pause button shows only while Otpravitel reports sending, and tik keeps this up to
        // date.
        pauza.setVisibility(Otpravitel.idet() ? View.VISIBLE : View.GONE);

        // Removing all rows first keeps repeated calls from stacking duplicate rows.
        spisok.removeAllViews();
        for (Ochered.Zapis z : Ochered.spisok(this)) {
            TextView stroka = new TextView(this);
            stroka.setPadding(0, 12, 0, 12);
            String tekst = z.tekst;
            // The percent is added only to IDET entries with a known positive size, which also
            // avoids division by zero. It uses integer division: est 50 of razmer 200 gives
            // 50*100/200 = 25 %.
            if (Ochered.IDET.equals(z.sostoyanie) && z.razmer > 0) {
                tekst += " " + (z.est * 100 / z.razmer) + " %";
            }
            stroka.setText(z.imya + "\n" + tekst);
            spisok.addView(stroka);
        }
    }
}
