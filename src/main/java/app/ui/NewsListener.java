package app.ui;

import java.util.List;

/**
 * Recebe a lista de notícias do site oficial assim que o download em
 * {@link NewsService#fetchNews(NewsListener)} termina com resposta. O callback roda na
 * thread de render, então não precisa de postRunnable.
 */
public interface NewsListener {

    /** @param news notícias já limitadas às 5 mais recentes e ordenadas (nunca null). */
    void onLoaded(List news);
}
