package app.ui;

/**
 * Item de notícia extraído do JSON do site oficial — já com a data formatada
 * (DD/MM/YYYY).
 */
public final class NewsItem {

    /** Título da notícia (vazio se ausente no JSON). */
    public final String title;

    /** Data formatada como DD/MM/YYYY, o valor bruto se não parsear, ou "" se ausente. */
    public final String date;

    /** Resumo da notícia (vazio se ausente no JSON). */
    public final String summary;

    /**
     * Values are stored as given, with no null checks here.
     */
    public NewsItem(String title, String date, String summary) {
        this.title = title;
        this.date = date;
        this.summary = summary;
    }
}
