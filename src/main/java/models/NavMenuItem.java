package models;

/**
 * A drawer menu entry: title and icon drawable.
 */
public class NavMenuItem {
    private String title;
    private int icon;

    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }

    public void setIcon(int icon) { this.icon = icon; }
    public int getIcon() { return icon; }
}
