/*
 * Receives the news.json HTTP response and parses it on the network thread. It then posts the
 * cache update, the loading reset and the listener callback to the render thread.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;

import java.util.List;

final class NewsResponseHandler implements Net.HttpResponseListener {
    final NewsListener listener;

    NewsResponseHandler(NewsListener listener) {
        this.listener = listener;
    }

    @Override
    public final void handleHttpResponse(Net.HttpResponse response) {
        // Parseia aqui (thread de rede); só o cache e o callback rodam na thread de render.
        List news = NewsService.parseNews(response.getResultAsString());
        Gdx.app.postRunnable(() -> {
            NewsService.cachedNews = news;
            NewsService.loading = false;

            if (listener != null) {
                listener.onLoaded(news);
            }
        });
    }

    @Override
    public final void failed(Throwable t) {
        Gdx.app.error("OfficialNewsService", "Falha ao buscar news.json", t);
        // Only loading is reset and cachedNews stays null, so a later fetchNews sends a new
        // request.
        Gdx.app.postRunnable(() -> NewsService.loading = false);
    }

    @Override
    public final void cancelled() {
        // Set on the calling thread rather than posted, unlike the other two paths.
        NewsService.loading = false;
    }
}
