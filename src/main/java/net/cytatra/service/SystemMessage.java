/*
 * A status line with its text and background colors as Android color ints; MainActivity.show
 * applies all three to the status view. Immutable once built.
 */
package net.cytatra.service;

public class SystemMessage {

    private final String text;
    private final int textColor;
    private final int backgroundColor;

    public SystemMessage(String text, int textColor, int backgroundColor) {
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
