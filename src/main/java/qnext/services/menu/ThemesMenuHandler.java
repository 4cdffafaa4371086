/*
 * Builds the skinned popup menu that lists installed themes and applies the one the user picks.
 * getThemeHeaders scans the install folder's resources/themes directory once, loading each jar
 * through the skin's theme manager, and later calls ask the manager for its headers instead.
 * populateThemeMenu fills a popup with a "None" entry, a separator and one entry per other theme,
 * storing each Theme in the item's "theme" client property. This handler is the listener for every
 * item, so actionPerformed reads that property back, turns the theme's jar name into a theme name
 * and tells the server to switch. setThemeImage bypasses the menu and applies the static theme
 * with a background image.
 */
package qnext.services.menu;

import com.zalrelix.skin.BackgroundImageSettings;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.theme.Theme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import qnext.client.server.QnextServerCore;
import qnext.services.api.BaseAPI;

public final class ThemesMenuHandler
implements ActionListener {
    /**
     * Supplies the install path, the skin and its menu factory, the active theme, and the calls
     * that switch and persist themes.
     */
    private QnextServerCore server;
    /**
     * Set after the first directory scan, even a failed one, so the folder is read at most once
     * and every later call goes to the theme manager.
     */
    private boolean themesLoaded = false;
    private static final String themeKey = "theme";
    public static final String DEFAULT_THEME = "default";
    public static final String STATIC_THEME = "static";

    public ThemesMenuHandler(QnextServerCore qnextServerCore) {
        this.server = qnextServerCore;
    }

    /**
     * The item is built by the skin menu with the string key, the listener and its position in the
     * menu.
     */
    private InstanceMenuItem createMenuItem(JComponent jComponent, ActionListener actionListener, String textKey, int position) {
        return this.server.skin.skinMenu.constructMenuItem(textKey, "???", actionListener, jComponent, position);
    }

    public Theme[] getThemeHeaders() {
        // After the first scan the theme manager's own list is returned, so themes added to the
        // folder later are not picked up here.
        if (this.themesLoaded) {
            return this.server.skin.getThemeManager().getThemeHeaders();
        }
        ArrayList<Theme> arrayList = new ArrayList<Theme>();
        try {
            // The install path is joined with no separator, so it must already end with one.
            // listFiles gives null when the path is not a readable directory, which leaves the
            // list empty.
            File[] files = new File(String.valueOf(this.server.getInstallPath()) + "resources/themes/").listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    // Only regular files whose path ends in ".jar" are loaded; folders and other
                    // files are skipped.
                    if (!files[i].isFile() || !files[i].getAbsolutePath().endsWith(".jar")) continue;
                    // Each jar loads on its own, so a jar that throws is logged and skipped while
                    // the rest still load.
                    try {
                        arrayList.add(this.server.skin.getThemeManager().loadTheme(files[i].getAbsolutePath(), true));
                        continue;
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // Marked loaded even when nothing loaded, so an empty result is not retried.
        this.themesLoaded = true;
        Theme[] themes = new Theme[arrayList.size()];
        arrayList.toArray(themes);
        return themes;
    }

    /**
     * Switches the server to the static theme with the given image as background, then writes the
     * configuration through a BaseAPI bound to this server so the choice persists.
     */
    public void setThemeImage(String imagePath) {
        BackgroundImageSettings backgroundImageSettings = new BackgroundImageSettings();
        backgroundImageSettings.setBackgroundMode(0);
        backgroundImageSettings.setBackgroundImage(imagePath);
        this.server.setTheme(STATIC_THEME, backgroundImageSettings);
        BaseAPI baseAPI = new BaseAPI();
        baseAPI.setServer(this.server);
        baseAPI.writeConfiguration();
    }

    /**
     * Returns the first theme whose description name matches ignoring case, or null if none does;
     * name must not be null.
     */
    public Theme findTheme(Theme[] themes, String name) {
        for (int i = 0; i < themes.length; ++i) {
            if (!name.equalsIgnoreCase(themes[i].getDescription().getName())) continue;
            return themes[i];
        }
        return null;
    }

    /**
     * Case-insensitive name comparison with the server's active theme.
     */
    private boolean isCurrentTheme(Theme theme) {
        return theme.getDescription().getName().equalsIgnoreCase(this.server.getActiveTheme().getDescription().getName());
    }

    private void populateThemeMenu(JComponent jComponent, ActionListener actionListener) {
        Theme[] themes = this.getThemeHeaders();
        // Sorted by Theme's natural ordering, so menu order follows that ordering rather than
        // directory order.
        Arrays.sort(themes);
        ImageIcon itemIcon = Skin.findImage("Menu.Themes.Item", true);
        ImageIcon selectedIcon = Skin.findImage("Menu.Themes.Item.Selected", true);
        InstanceMenuItem noneItem = this.createMenuItem(jComponent, actionListener, "Menu.Themes.None", 1);
        // Bound to the theme named "default", or to null when no such jar loaded; actionPerformed
        // treats null as "default" too.
        noneItem.putClientProperty("theme", this.findTheme(themes, DEFAULT_THEME));
        noneItem.setIcon(itemIcon);
        // "None" is shown as selected when the active theme is the default one.
        if (DEFAULT_THEME.equalsIgnoreCase(this.server.getActiveTheme().getDescription().getName())) {
            noneItem.setIcon(selectedIcon);
        }
        this.server.skin.skinMenu.addSeparator(jComponent);
        for (int i = 0; i < themes.length; ++i) {
            // The default theme is already covered by "None", and the static theme is reached only
            // through setThemeImage, so neither gets its own entry.
            if (STATIC_THEME.equalsIgnoreCase(themes[i].getDescription().getName()) || DEFAULT_THEME.equalsIgnoreCase(themes[i].getDescription().getName())) continue;
            // Positions come from the sorted index, so skipped themes leave gaps: for sorted
            // [alpha, default, beta] the items get positions 2 and 4.
            InstanceMenuItem themeItem = this.createMenuItem(jComponent, actionListener, "Menu.Themes.Item", 2 + i);
            themeItem.putClientProperty("theme", themes[i]);
            themeItem.setText(themes[i].getDescription().getName());
            themeItem.setIcon(itemIcon);
            if (!this.isCurrentTheme(themes[i])) continue;
            themeItem.setIcon(selectedIcon);
        }
    }

    /**
     * Returns a filled popup for the caller to show; performThemeMenu below builds the same popup
     * and shows it itself.
     */
    public SkinPopupMenu buildThemeMenu() {
        SkinPopupMenu skinPopupMenu = new SkinPopupMenu();
        this.server.skin.skinMenu.initializePopup(skinPopupMenu);
        this.populateThemeMenu(skinPopupMenu, this);
        return skinPopupMenu;
    }

    public void performThemeMenu(JComponent jComponent) {
        SkinPopupMenu skinPopupMenu = new SkinPopupMenu();
        this.server.skin.skinMenu.initializePopup(skinPopupMenu);
        this.populateThemeMenu(skinPopupMenu, this);
        new MenuHost(jComponent, skinPopupMenu);
        // Shown at the left edge with its top on the component's last pixel row, so the menu drops
        // down from the component.
        skinPopupMenu.show(jComponent, 0, jComponent.getHeight() - 1);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The cast holds because every item this handler listens to was made in populateThemeMenu.
        InstanceMenuItem instanceMenuItem = (InstanceMenuItem)actionEvent.getSource();
        Theme theme = (Theme)instanceMenuItem.getClientProperty("theme");
        // Stays "default" when the item carries no theme, the case for "None" when no default jar
        // was found.
        String themeName = DEFAULT_THEME;
        if (theme != null) {
            String jarName = new File(theme.getJar()).getName();
            // theme name is the jar file name without its extension
            themeName = jarName.substring(0, jarName.lastIndexOf(46));
        }
        // No background settings are passed for jar themes; the server is then told the
        // configuration changed.
        this.server.setTheme(themeName, null);
        this.server.notifyConfigChanged();
    }
}
