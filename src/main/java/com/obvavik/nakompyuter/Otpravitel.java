/*
 * Sends queued entries to the paired computer, one run at a time per process. zapustit calls krug
 * repeatedly. krug finds the computer's address through Svyaz.nayti, falling back to a network
 * search via Poisk and Nastroyki, and then passes each waiting entry to tekst or fayl. Those
 * return 100 once the entry is settled as gotovo or oshibka, or a status code that ends the pass,
 * after which krug stamps the remaining entries with a user-facing message. Entry state lives in
 * Ochered and is reread before use, so a snapshot taken earlier can go stale.
 */
package com.obvavik.nakompyuter;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Идёт по очереди и понемногу отправляет записи на компьютер.
 *
 * Тут же собраны тексты, которые показываются человеку.
 */
final class Otpravitel {

    /**
     * Receives the entry name, a percent (or -1 for text, where no progress is measured) and how
     * many snapshot entries follow the current one.
     */
    interface Slushatel { void sostoyanie(String imya, int procent, int ostalos); }

    static final String T_NET_SVYAZI = "Компьютер не отвечает — отправится само, когда он появится. "
            + "Телефон должен быть в той же сети Wi-Fi, а на компьютере — открыт «Голосовой блокнот» → «С телефона».";
    static final String T_NE_PODKLYUCHENO = "Ждёт подключения к компьютеру: откройте на компьютере «С телефона», "
            + "наведите камеру телефона на код и вернитесь в приложение — отправится само.";
    static final String T_STARYY_KLYUCH = "На компьютере сменили ключ. Откройте там «С телефона», "
            + "наведите камеру на код и на странице нажмите «Подключить приложение».";

    /**
     * Status codes returned by zapustit and krug. tekst and fayl may also return 100, which lies
     * outside this set and means the entry is settled and the loop moves on.
     */
    static final int VSE = 0;        // в очереди больше ничего не ждёт
    static final int NET_SVYAZI = 1; // свой компьютер не отвечает
    static final int STARYY_KLYUCH = 2; // на компьютере сменили ключ, прежний не подходит
    static final int OSTANOVLENO = 3;   // нажали «Пауза»
    static final int NE_PODKLYUCHENO = 4; // этот компьютер ещё не подключён к блокноту
    static final int ZANYATO = 5;    // отправкой уже занят другой поток

    /**
     * Shared by every caller in the process. It is held for the whole of zapustit, so a concurrent
     * caller gets ZANYATO instead of sending the same entries twice.
     */
    private static final AtomicBoolean IDET = new AtomicBoolean(false);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Не больше стольких проходов по очереди за один запуск. */
    private static final int ZAPISEY_MAX = 50;
    /** Не больше стольких попыток отправить один файл. */
    private static final int PRIEMOV_MAX = 8;
    /** Больше этого из текстовой записи не читаем. */
    private static final long TEKST_MAX_BAYT = 1048576L;

    private Otpravitel() {}

    /** Ход отправки сохраняем не чаще раза в столько миллисекунд. */
    private static final long MGNOVENIY = 500;

    /** Идёт ли сейчас отправка. */
    static boolean idet() { return IDET.get(); }

    /**
     * Поехали. Пока не кончится очередь, компьютер не ответит или не попросят паузы.
     * Второй поток не запускаем, пока работает первый.
     */
    static int zapustit(Context k, Slushatel slushatel, AtomicBoolean stopFlag) {
        // compareAndSet checks and claims the flag in one step. The early return sits before the
        // try, so the finally only clears a flag this call actually claimed.
        if (!IDET.compareAndSet(false, true)) return ZANYATO;
        try {
            // A pass returns VSE after walking its whole snapshot, so entries queued meanwhile
            // start another pass. ZAPISEY_MAX (50) caps this so a queue that keeps refilling
            // cannot hold the flag forever.
            int pass = 0, sostoyanie;
            // Не зацикливаемся: не больше ZAPISEY_MAX проходов.
            while (pass++ < ZAPISEY_MAX && Ochered.estZhdushchie(k)
                    && !stopFlag.get()) {
                sostoyanie = krug(k, slushatel, stopFlag);
                if (sostoyanie != VSE) return sostoyanie;
            }
            // When the cap is reached without a pause, VSE is returned even if entries still wait.
            // OSTANOVLENO is reported only for a pause that left work behind.
            return stopFlag.get() && Ochered.estZhdushchie(k) ? OSTANOVLENO : VSE;
        } finally {
            IDET.set(false);
        }
    }

    /** Помечает ещё ждущие записи сообщением. */
    private static void pometit(Context k, List<Ochered.Zapis> ostalis, String soobshchenie) {
        for (Ochered.Zapis z : ostalis) {
            // Rereads each entry by id because the list may be stale, so entries already settled
            // keep their own result text.
            Ochered.Zapis nyne = Ochered.prochitat(k, z.id);
            if (nyne != null && nyne.zhdet()) {
                nyne.sostoyanie = Ochered.ZHDET;
                nyne.tekst = soobshchenie;
                Ochered.sohranit(k, nyne);
            }
        }
    }

    /**
     * Один проход по очереди: найти компьютер и по одной отдать ему ждущие записи;
     * если нажали паузу — остановиться.
     */
    private static int krug(Context k, Slushatel slushatel, AtomicBoolean stopFlag) {
        List<Ochered.Zapis> ochered = Ochered.zhdushchie(k);
        if (ochered.isEmpty()) return VSE;

        // Не подключены — пробуем найти компьютер в сети.
        if (!Nastroyki.podklyucheno(k) && !naytiVSeti(k)) {
            pometit(k, ochered, T_NE_PODKLYUCHENO);
            return NE_PODKLYUCHENO;
        }
        // A one-element array used as an out-parameter: Svyaz.nayti returns the address, or an
        // empty string, and writes a status into stati[0].
        int[] stati = new int[1];
        String adres = Svyaz.nayti(k, stati);
        // По старому адресу не ответил — ищем в сети и пробуем ещё раз.
        if (adres.isEmpty() && naytiVSeti(k)) adres = Svyaz.nayti(k, stati);
        if (adres.isEmpty()) {
            // 404 — на компьютере сменили ключ.
            boolean staryy = stati[0] == 404;
            pometit(k, ochered, staryy ? T_STARYY_KLYUCH : T_NET_SVYAZI);
            return staryy ? STARYY_KLYUCH : NET_SVYAZI;
        }

        for (int i = 0; i < ochered.size(); i++) {
            // Нажали «Пауза»: остальное не отправляем.
            if (stopFlag.get()) {
                // The sublist starts at i and so includes the entry that was about to be sent.
                pometit(k, ochered.subList(i, ochered.size()), "Пауза — продолжится само.");
                return OSTANOVLENO;
            }
            // Rereads the entry so that one settled by another path since the snapshot is skipped.
            Ochered.Zapis z = Ochered.prochitat(k, ochered.get(i).id);
            if (z == null || !z.zhdet()) continue; // запись уже не ждёт

            // For example, with 5 entries in the snapshot, at i = 1 the listener is told 3 remain.
            int ostalos = ochered.size() - i - 1;
            int sostoyanie = Ochered.TEKST.equals(z.vid)
                    ? tekst(k, adres, z, slushatel, ostalos)
                    : fayl(k, adres, z, slushatel, stopFlag, ostalos);

            // Связи нет — нет смысла идти дальше. Паузу тоже хотим сразу уважить.
            if (sostoyanie == NET_SVYAZI || sostoyanie == STARYY_KLYUCH
                    || sostoyanie == OSTANOVLENO) {
                // Includes the current entry. If it is still waiting it gets the message; if it
                // was settled, pometit leaves it alone.
                List<Ochered.Zapis> ostalis = ochered.subList(i, ochered.size());
                pometit(k, ostalis, sostoyanie == STARYY_KLYUCH ? T_STARYY_KLYUCH
                        : sostoyanie == OSTANOVLENO ? "Пауза — продолжится само."
                        : T_NET_SVYAZI);
                return sostoyanie;
            }
            // иначе — к следующей записи
        }
        return VSE;
    }

    /** Ищет компьютер в сети; true — если нашёлся новый адрес и он запомнен. */
    private static boolean naytiVSeti(Context k) {
        Poisk.Itog itog = Poisk.nayti(k);
        if (!itog.nashli()) return false;
        // Такой адрес уже помнится и подключён — нового ничего.
        if (Nastroyki.uzhe(k, new String[]{itog.adresIp, itog.adresImya, itog.kompyuter})
                && Nastroyki.podklyucheno(k)) {
            return false;
        }
        Nastroyki.zapomnit(k, itog.adresIp, itog.adresImya, itog.kompyuter);
        return true;
    }

    // ---- одна запись целиком ----

    /** Компьютер принял запись — данные на телефоне стираются, остаётся только итог. */
    private static void gotovo(Context k, Ochered.Zapis z, String rezultat) {
        // Setting est to razmer shows the transfer as complete. The record is saved before the
        // data file is deleted.
        z.sostoyanie = Ochered.GOTOVO;
        z.est = z.razmer;
        z.tekst = rezultat;
        Ochered.sohranit(k, z);
        Ochered.dannye(k, z).delete();
    }

    /**
     * Deletes the data too, so a failed entry cannot be resent from this copy, which is why the
     * messages ask to share again.
     */
    private static void oshibka(Context k, Ochered.Zapis z, String tekst) {
        z.sostoyanie = Ochered.OSHIBKA;
        z.tekst = tekst;
        Ochered.sohranit(k, z);
        Ochered.dannye(k, z).delete();
    }

    /** Текст ошибки из ответа компьютера, иначе — заглушка. */
    private static String chtoSkazal(Svyaz.Otvet o, String zaglushka) {
        // A missing JSON body or a missing "oshibka" key both fall back to zaglushka.
        String oshibka = o.json != null ? o.json.optString("oshibka", "") : "";
        return oshibka.isEmpty() ? zaglushka : oshibka;
    }

    /** Текст уходит одним запросом. */
    private static int tekst(Context k, String adres, Ochered.Zapis z,
                             Slushatel slushatel, int ostalos) {
        if (slushatel != null) slushatel.sostoyanie(z.imya, -1, ostalos);
        File data = Ochered.dannye(k, z);
        String slova;
        // try-с-ресурсами: файл закроется в любом исходе.
        try (InputStream in = new FileInputStream(data)) {
            // Reads at most TEKST_MAX_BAYT (1 MiB); anything longer is cut. The loop repeats read
            // because a single call may return fewer bytes, and it stops early at end of stream.
            int dlina = (int) Math.min(data.length(), TEKST_MAX_BAYT);
            byte[] kusok = new byte[dlina];
            int prochitano = 0, n;
            while (prochitano < dlina && (n = in.read(kusok, prochitano, dlina - prochitano)) >= 0) {
                prochitano += n;
            }
            slova = new String(kusok, 0, prochitano, UTF8);
        } catch (IOException e) {
            oshibka(k, z, "Текст не сохранился на телефоне — поделитесь ещё раз.");
            return 100;
        }
        Svyaz.Otvet otvet = Svyaz.tekst(k, adres, slova);
        // Code 0 means no reply, 404 a changed key. The entry stays waiting, and krug ends the
        // pass with the matching message.
        if (otvet.kod == 0) return NET_SVYAZI;
        if (otvet.kod == 404) return STARYY_KLYUCH;
        if (otvet.kod == 200) {
            // Strips a leading "Готово" prefix with an optional check mark and spaces, keeping
            // only the rest. An empty remainder becomes a default text.
            String itog = otvet.tekst.trim().replaceFirst("^Готово\\s*✓?\\s*", "");
            gotovo(k, z, itog.isEmpty() ? "На компьютере." : itog);
        } else {
            oshibka(k, z, otvet.tekst.trim().isEmpty() ? "Компьютер не принял."
                    : otvet.tekst.trim());
        }
        return 100; // с записью покончено, идём дальше
    }

    /**
     * Отправляет файл по частям, продолжая с того места, до которого дошёл компьютер.
     *
     * @return 100 — с записью покончено; {@link #NET_SVYAZI}, {@link #STARYY_KLYUCH}
     * или {@link #OSTANOVLENO} — дальше не идти.
     */
    private static int fayl(Context k, String adres, Ochered.Zapis z,
                            Slushatel slushatel, AtomicBoolean stopFlag, int ostalos) {
        File data = Ochered.dannye(k, z);
        // A size that differs from z.razmer means the copy is incomplete, which sends no bytes and
        // settles the entry as an error.
        if (!data.isFile() || data.length() != z.razmer) {
            // Файла на телефоне нет или он записан не целиком.
            oshibka(k, z, "Файл не сохранился на телефоне — поделитесь им ещё раз.");
            return 100;
        }
        z.sostoyanie = Ochered.IDET;
        z.tekst = "Отправляю…";
        Ochered.sohranit(k, z);

        // Throttles progress saves to one per MGNOVENIY (500 ms), except the call where est
        // reaches razmer, which always saves. Math.max(1, razmer) avoids dividing by zero; for
        // example, est 750 of 3000 gives 25 percent. stop() lets the transfer abort on pause.
        Svyaz.Hod hod = new Svyaz.Hod() {
            long posledniy;
            @Override
            public void hod(long est) {
                long sejchas = SystemClock.elapsedRealtime();
                if (sejchas - posledniy < MGNOVENIY && est < z.razmer) return;
                posledniy = sejchas;
                z.est = est;
                Ochered.sohranit(k, z);
                if (slushatel != null) {
                    int v = (int) (est * 100 / Math.max(1L, z.razmer));
                    slushatel.sostoyanie(z.imya, v, ostalos);
                }
            }
            @Override public boolean stop() { return stopFlag.get(); }
        };

        // Makes up to PRIEMOV_MAX (8) attempts, each starting with a check that asks the computer
        // how much of the file it already holds.
        for (int pass = 0; pass < PRIEMOV_MAX; pass++) {
            if (stopFlag.get()) return OSTANOVLENO;

            Svyaz.Otvet proverka = Svyaz.proverit(k, adres, z);
            if (proverka.kod == 0) return NET_SVYAZI;
            if (proverka.kod == 404) return STARYY_KLYUCH;
            // A reply without JSON is treated as no connection, so the entry stays waiting instead
            // of being marked failed.
            if (proverka.json == null) return NET_SVYAZI;
            if (!proverka.json.optBoolean("ok")) {
                oshibka(k, z, chtoSkazal(proverka, "Компьютер не принял этот файл."));
                return 100;
            }

            // Запоминаем номер, который дал записи компьютер.
            String novoe = proverka.json.optString("id", "");
            if (!novoe.isEmpty() && !novoe.equals(z.nomer)) {
                z.nomer = novoe;
                Ochered.sohranit(k, z);
            }
            if (proverka.json.optBoolean("gotovo")) {
                gotovo(k, z, naKompyutere(proverka.json));
                return 100;
            }

            // Clamps the reported offset into 0..razmer. For example, 5000 for a 3000-byte file
            // becomes 3000, and a negative value becomes 0.
            long est = Math.max(0, Math.min(z.razmer, proverka.json.optLong("est", 0)));
            if (slushatel != null) slushatel.sostoyanie(z.imya,
                    (int) (est * 100 / Math.max(1L, z.razmer)), ostalos);

            Svyaz.Otvet prinyato = Svyaz.otpravit(k, adres, z, data, est, hod);
            // -1 comes back when the hod's stop() reported a pause during the transfer.
            if (prinyato.kod == -1) return OSTANOVLENO; // отправку прервали паузой

            if (prinyato.kod == 200 && prinyato.json != null && prinyato.json.optBoolean("gotovo")) {
                gotovo(k, z, naKompyutere(prinyato.json));
                return 100;
            }
            // 200 и 400 — пробуем ещё раз; 0 — тоже, если компьютер всё ещё отвечает.
            if (prinyato.kod == 200 || prinyato.kod == 400
                    || (prinyato.kod == 0 && !Svyaz.nayti(k, new int[1]).isEmpty())) {
                SystemClock.sleep(1000);
                continue;
            }
            // Компьютер пропал.
            if (prinyato.kod == 0) return NET_SVYAZI;
            // On 409 with "drugoy", clearing nomer lets the next check proceed without the old
            // number. Either way, the loop waits 1.5 s and tries again.
            if (prinyato.kod == 409) {
                // Если компьютер сообщил о другой записи — забываем её номер и пробуем снова.
                if (prinyato.json != null && prinyato.json.optBoolean("drugoy")) {
                    z.nomer = "";
                    Ochered.sohranit(k, z);
                }
                SystemClock.sleep(1500);
                continue;
            }
            if (prinyato.kod == 404) return STARYY_KLYUCH;

            oshibka(k, z, chtoSkazal(prinyato, "Компьютер не принял этот файл."));
            return 100;
        }
        // Попытки кончились — попробуем в следующий раз.
        return NET_SVYAZI;
    }

    /**
     * The "fayl" flag in the reply picks which of the two result texts is stored.
     */
    private static String naKompyutere(JSONObject json) {
        return json.optBoolean("fayl")
                ? "На компьютере — в папке «С телефона»."
                : "На компьютере — расшифровывается.";
    }
}
