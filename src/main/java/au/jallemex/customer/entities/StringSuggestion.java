package au.jallemex.customer.entities;

/**
 * One entry of a saved search history.
 */
public class StringSuggestion {

    private final String body;

    public StringSuggestion(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
