/*
 * Checks the built app as a whole: the launcher resolves to GlavnayaActivity, the theme and title
 * come from resources, and a text shared with no computer connected is kept waiting. That waiting
 * entry is then announced by a toast, by opening the main screen, and by a result notification.
 */
package com.obvavik.nakompyuter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Сборка целиком: манифест, ресурсы aapt2 и очередь без подключённого компьютера. */
public class SborkaTest extends Osnova {

    @Test
    public void zapuskITekstBezKompyutera() throws Exception {
        // Asks the package manager which activity the launcher would start for this package.
        ResolveInfo zapusk = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(GlavnayaActivity.class.getName(), zapusk.activityInfo.name);
        GlavnayaActivity glavnaya = Robolectric.buildActivity(GlavnayaActivity.class).setup().get();
        assertEquals(R.style.Tema, (int) shadowOf(glavnaya).callGetThemeResId());
        assertEquals("На компьютер", glavnaya.getTitle().toString());
        assertTrue(ekran(glavnaya).contains("Не подключено к компьютеру"));

        podelitsya(tekst("Купить хлеба"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сохранено. Подключите приложение"));
        assertEquals(GlavnayaActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The service runs without a connection, leaving the entry ZHDET with the not-connected
        // text.
        sluzhby();
        Ochered.Zapis z = zapis();
        assertEquals("Текст: Купить хлеба", z.imya);
        assertEquals(Ochered.ZHDET, z.sostoyanie);
        assertEquals(Otpravitel.T_NE_PODKLYUCHENO, z.tekst);
        assertEquals("Не подключено к компьютеру: " + Otpravitel.T_NE_PODKLYUCHENO,
                tekstUvedomleniya(uvedomlenie(2)));
    }
}
