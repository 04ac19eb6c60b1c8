/*
 * Immutable data for one drawer row. The three-argument constructor makes an item of kind 0 with
 * no secondary icon, and the title-only one makes a section header with id -1 and no icons.
 */
package app.drawer;

public class DrawerItem {
    public static final int KIND_SECTION_HEADER = 1;
    public final int icon;
    public final int itemId;
    public final int kind;
    public final int secondaryIcon;
    public final String title;

    public DrawerItem(int id, String title, int icon) {
        this(id, 0, title, icon, 0);
    }

    public DrawerItem(String title) {
        this(-1, KIND_SECTION_HEADER, title, 0, 0);
    }

    public DrawerItem(int id, int kind, String title, int icon, int secondaryIcon) {
        itemId = id;
        this.kind = kind;
        this.icon = icon;
        this.title = title;
        this.secondaryIcon = secondaryIcon;
    }
}
