/*
 * Turns a connection error into a phase key and the key into a Russian message for the user.
 */
package su.bravavo.android.runtime;

public final class ConnectionFailure {
    private ConnectionFailure() {}

    /**
     * The two country exceptions map to their own keys; otherwise the caller's phase is kept, and
     * null or empty becomes "configuration".
     */
    public static String phase(Throwable error, String native_phase) {
        if (error instanceof CountrySelection.CountryUnavailableException) return "country_unavailable";
        if (error instanceof CountrySelection.NoReachableCountryException) return "country_unreachable";
        return native_phase == null || native_phase.isEmpty() ? "configuration" : native_phase;
    }

    /**
     * Each known key has its own text; any other key, including null, gets the generic failure
     * message.
     */
    public static String message(String phase) {
        if ("country_unavailable".equals(phase)) {
            return "Выбранной страны сейчас нет в подписке. Выберите другую страну или режим Авто.";
        }
        if ("country_unreachable".equals(phase)) {
            return "Не удалось проверить доступные страны через VPN. Проверьте сеть и повторите подключение.";
        }
        if ("country_preflight".equals(phase)) {
            return "Не удалось выполнить проверку стран. Скопируйте диагностику и повторите подключение.";
        }
        if ("tun_start".equals(phase)) {
            return "Не удалось запустить VPN-туннель. Проверьте разрешение Android и скопируйте диагностику.";
        }
        if ("configuration".equals(phase)) {
            return "Не удалось запустить профиль. Обновите конфигурацию.";
        }
        if ("tls".equals(phase)) return "Не удалось установить защищённое соединение.";
        if ("dns".equals(phase)) return "Не отвечает DNS. Восстанавливаем подключение.";
        return "Подключение VPN завершилось с ошибкой. Проверьте сеть и скопируйте диагностику.";
    }
}
