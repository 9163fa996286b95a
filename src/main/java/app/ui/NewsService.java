package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Faz o download do news.json e mantém a lista em cache (uma única requisição
 * bem-sucedida por sessão do jogo). Funciona seja o JSON uma lista direta ou um
 * objeto que embrulha a lista num de seus campos.
 *
 * <p>Use {@link #fetchNews(NewsListener)}; o callback dispara na thread de render
 * assim que a resposta chega.
 */
public final class NewsService {

    private static final String NEWS_URL = System.getProperty("newsUrl", "https://game.example/src/data/news.json");

    /** Cache da última resposta bem-sucedida; null até o download terminar. */
    static List cachedNews = null;
    /** True enquanto uma requisição está em voo (evita requisições duplicadas). */
    static boolean loading = false;

    /** Lista em cache (notícias mais recentes primeiro), ou null se ainda não chegou. */
    public static List getCachedNews() {
        return cachedNews;
    }

    /**
     * Busca o news.json (no-op se já tem cache/busca em andamento). O callback é chamado
     * na thread de render quando os dados chegam; a lista já vem limitada às 5 mais
     * recentes e ordenada (mais nova primeiro).
     */
    public static void fetchNews(NewsListener listener) {
        // Only sends while nothing is cached and no request is in flight. loading is set before
        // the request goes out, so a second call made before the reply sees it and does nothing. A
        // failure leaves cachedNews null, so a later call tries again.
        if (cachedNews == null && loading == false) {
            loading = true;
            Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
            request.setUrl(NEWS_URL);
            Gdx.net.sendHttpRequest(request, new NewsResponseHandler(listener));
        }
    }

    /** Converte o corpo JSON numa lista de itens já limitada às 5 mais recentes. */
    static List parseNews(String body) {
        List raw = new ArrayList();

        try {
            JsonValue root = new JsonReader().parse(body);
            JsonValue arrayNode = null;

            // Only the first array child of a wrapper object is used. If there is none, arrayNode
            // stays null, the loop below never runs, and the result is an empty list.
            if (root.isArray()) {
                // Formato A: array direto na raiz.
                arrayNode = root;
            } else {
                // Formato B: objeto envelope — pega o primeiro filho que for array.
                for (JsonValue child = root.child; child != null; child = child.next) {
                    if (child.isArray()) {
                        arrayNode = child;
                        break;
                    }
                }
            }

            // Filtering happens before sorting and truncation, so the result is the 5 newest
            // active items. Inactive items never take a slot.
            for (JsonValue entry = arrayNode != null ? arrayNode.child : null; entry != null; entry = entry.next) {
                // Campo "active" opcional: exclui explicitamente notícias inativas,
                // mas mantém quem não tem o campo (assume ativa).
                if (entry.getBoolean("active", true)) {
                    raw.add(entry);
                }
            }
        } catch (Exception e) {
            // Any parse failure returns an empty list, never null. The handler caches that empty
            // list like a normal result.
            Gdx.app.error("OfficialNewsService", "Erro ao interpretar news.json", e);
            return new ArrayList();
        }

        // Ordena YYYY-MM-DD em ordem alfabética descendente (equivale à cronológica).
        raw.sort((Comparator<JsonValue>) (first, second) -> second.getString("date", "")
                .compareTo(first.getString("date", "")));

        // Entries without a date compare as "" and sort last. List.sort is stable, so equal dates
        // keep their file order.
        List news = new ArrayList();
        Iterator i = raw.iterator();

        // The cap of 5 is applied after sorting.
        while (i.hasNext() && news.size() < 5) {
            JsonValue entry = (JsonValue) i.next();
            String title = entry.getString("title", "");
            String date = formatDate(entry.getString("date", ""));
            String summary = entry.getString("summary", "");
            news.add(new NewsItem(title, date, summary));
        }

        return news;
    }

    /** Converte YYYY-MM-DD em DD/MM/YYYY; cai no valor bruto se a data não parsear. */
    private static String formatDate(String raw) {
        // A null or empty date gives "", not the raw value.
        if (raw != null && raw.isEmpty() == false) {
            try {
                // New formatters are built on every call because SimpleDateFormat is not
                // thread-safe and this runs on the network thread. Locale.US keeps the digits
                // ASCII whatever the device locale.
                SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SimpleDateFormat to = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                return to.format(from.parse(raw));
            } catch (ParseException e) {
                return raw;
            }
        }
        return "";
    }
}
