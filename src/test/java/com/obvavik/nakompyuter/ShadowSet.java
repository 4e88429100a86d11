package com.obvavik.nakompyuter;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Сетевая часть телефона под Robolectric: Network.openConnection открывает адрес, как JDK.
 * Тестовая сеть 10.0.2.0/24 ведёт на этот же компьютер (10.0.2.N — 127.0.0.N).
 */
@Implements(Network.class)
public class ShadowSet extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        if (url.getHost().startsWith("10.0.2.")) {
            url = new URL(url.getProtocol(), "127.0.0." + url.getHost().substring(7),
                    url.getPort(), url.getFile());
        }
        return url.openConnection();
    }
}
