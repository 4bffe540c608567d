package app.http;

/**
 * The text of a reply body, read as UTF-8.
 */
public class ResponseBody {
    private final String text;

    /**
     * The text may be null; HttpResponse.describe skips a null or empty text.
     */
    public ResponseBody(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
