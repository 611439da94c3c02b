/*
 * Plain mutable holder that ties a drawer menu item id to the title, page target, group and icon
 * it is shown with; the constructor stores its five arguments as given, with no checks.
 */
package ua.bradevex.zk;

/**
 * A drawer entry: its menu item id, title, the site page it loads, its drawer group (1 to 4)
 * and its icon.
 */
public class MenuEntry {
    public int id;
    public String title;
    public String target;
    public int group;
    public int icon;

    public MenuEntry(int id, String title, String target, int group, int icon) {
        this.id = id;
        this.title = title;
        this.target = target;
        this.group = group;
        this.icon = icon;
    }
}
