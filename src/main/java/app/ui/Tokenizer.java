/*
 * Splits a string at a single separator character. It counts the tokens up front and then hands
 * them out in order through next.
 */
package app.ui;

public final class Tokenizer {
    public int count;
    private final String text;
    private final char separator;
    private int position = 0;

    public Tokenizer(String text, char separator) {
        this.text = text;
        this.separator = separator;
        int from = 0;
        while (from < text.length()) {
            int end = text.indexOf(separator, from);
            count++;
            // A trailing separator adds no token and an empty string gives 0, while "a^^b" counts
            // 3, with an empty middle token.
            from = end == -1 ? text.length() : end + 1;
        }
    }

    public final String next() {
        int end = text.indexOf(separator, position);
        if (end == -1) {
            end = text.length();
        }
        String token = text.substring(position, end);
        // Skips past the separator so the next call starts at the following token.
        position = end + 1;
        return token;
    }
}
