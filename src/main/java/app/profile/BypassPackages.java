/*
 * Holds one fixed list of 31 Android application package names; the abstract class has no other
 * members.
 */
package app.profile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class BypassPackages {
    /**
     * Wrapped with Collections.unmodifiableList, so add, remove or set on it throws
     * UnsupportedOperationException; the names keep the order written here.
     */
    public static final List<String> bypassPackages = Collections.unmodifiableList(Arrays.asList(new String[]{"com.vkontakte.android", "com.vk.vkvideo", "com.uma.musicvk", "ru.ok.android", "ru.mail.mailapp", "ru.rutube.app", "ru.zen.android", "ru.yandex.yandexmaps", "ru.yandex.taxi", "ru.beru.android", "ru.foodfox.client", "ru.yandex.music", "ru.dublgis.dgismobile", "ru.ozon.app.android", "com.wildberries.ru", "com.avito.android", "ru.megamarket.marketplace", "ru.kinopoisk", "ru.sberbankmobile", "com.idamob.tinkoff.android", "ru.alfabank.mobile.android", "ru.vtb24.mobilebanking.android", "ru.gazprombank.android.mobilebank.app", "ru.mkb.mobile", "ru.nspk.mirpay", "ru.mts.mymts", "ru.megafon.mlk", "ru.rostel", "ru.vk.store", "ru.oneme.app", "ru.sbcs.store"}));
}
