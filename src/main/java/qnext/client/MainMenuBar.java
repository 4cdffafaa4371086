/*
 * Builds the application's main menu bar (File, Tools and Help) from skin-defined menus, fits it
 * inside the base component of a skin query, and routes every item selection by a numeric
 * identifier. The constructor applies an optional skin border and calls buildMenus, which
 * assembles the submenus through createMenu and createMenuItem, passing this class and an id to
 * the skin menu manager. When an item fires, actionPerformed asks the skin menu for that id and
 * hands it to handleMenuAction. Language and translation items carry their language and country as
 * client properties; picking one asks the user to confirm, rewrites qnext.properties through
 * AppProperties.writeProperties and restarts the application. The class also filters the language
 * directory listing and listens to the File popup to toggle the Properties item.
 */
package qnext.client;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinBorder;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import qnext.client.about.AboutDialog;
import qnext.client.connection.ConnectionWizard;
import qnext.client.contacts.EmailAccountDialog;
import qnext.client.dialog.AddPeerDialog;
import qnext.client.dialog.AlertDialog;
import qnext.client.dialog.FeedbackDialog;
import qnext.client.dialog.ShutdownDialog;
import qnext.client.explorer.Home;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.portmapping.ProxySettings;
import qnext.client.properties.PropertyRegister;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.url.OpenUrlDialog;
import qnext.client.user.AccountSource;
import qnext.client.user.PeerNode;
import qnext.services.support.ExtensionMenuLoader;

/**
 * This class builds the main menu bar and implements behaviors when the
 * sub-menus are selected.
 */
public class MainMenuBar extends JMenuBar implements ActionListener, FilenameFilter, PopupMenuListener {
    
    
    /**
     * Language Key 
     */
    private static final String  LANGUAGE_KEY = "language";
    /**
     * Country Key
     */
    private static final String COUNTRY_KEY = "country";
    /**
     * Prefix of the files name to filter.
     */
    private static final String  QNEXT_PREFIX = "qnext.";
    /**
     * File extension to filter.
     */
    private static final String  XML_SUFFIX   = ".xml";
    
    /** reserved identifier */
    public static final int ID_RESERVED_100 = 100;

    /** reserved identifier */
    public static final int ID_RESERVED_101 = 101;

    /** File Menu -> Manage Shares identifier */
    public static final int ID_MANAGE_SHARES = 102;

    /** File Menu -> Open identifier */
    public static final int ID_OPEN = 103;

    /** File Menu -> Toggle Always On Top identifier */
    public static final int ID_TOGGLE_ON_TOP = 104;

    /** File Menu -> Properties identifier */
    public static final int ID_PROPERTIES = 105;

    /** File Menu -> Close identifier */
    public static final int ID_CLOSE = 106;

    /** File Menu -> Edit Account identifier */
    public static final int ID_EDIT_ACCOUNT = 107;

    /**  File Menu -> Edit Contact identifier */
    public static final int ID_EDIT_CONTACT = 108;

    /** File Menu -> Sign Out identifier */
    public static final int ID_SIGN_OUT = 109;

    /**
     * IM account identifiers; handleMenuAction maps each to a lowercase protocol string passed to
     * addImAccount, e.g. ID_IM_ICQ (121) becomes "icq".
     */
    private static final int ID_IM_MSN = 120,
                             ID_IM_ICQ = 121,
                             ID_IM_AIM = 122,
                             ID_IM_YAHOO = 123,
                             ID_IM_JABBER = 124,
                             ID_IM_GOOGLE = 125,
                             ID_IM_ICHAT = 126,
                             ID_IM_FACEBOOK = 127,
                             ID_IM_MYSPACE = 128;

    /**
     * Email account identifiers; handleMenuAction maps each to an AccountSource constant for
     * openContactDialog, e.g. ID_EMAIL_HOTMAIL (130) opens the dialog with AccountSource.MSN.
     */
    private static final int ID_EMAIL_HOTMAIL = 130,
                            ID_EMAIL_AOL = 131,
                            ID_EMAIL_YAHOO = 132,
                            ID_EMAIL_GMAIL = 133,
                            ID_EMAIL_OTHER = 134;

    /**
     * Opens AddPeerDialog with no peer and no parent frame.
     */
    private static final int ID_ADD_FRIEND = 140;

    /** Tools Menu -> Options identifier */
    public static final int ID_OPTIONS = 301;

    /** Tools Menu -> Search identifier */
    public static final int ID_SEARCH = 302;

    /** Tools Menu -> Feedback identifier */
    public static final int ID_FEEDBACK = 303;

    /** Tools Menu -> Connection identifier */
    public static final int ID_CONNECTION = 304;

    /** Tools Menu -> Language (1 of N) */
    public static final int ID_LANGUAGE_FIRST = 1400;

    /** Tools Menu -> Language (Last) */
    public static final int ID_LANGUAGE_LAST = 1499;

    /** Tools Menu -> Translate (1 of N) */
    public static final int ID_TRANSLATE_FIRST = 1500;

    /** Tools Menu -> Translate (Last) */
    public static final int ID_TRANSLATE_LAST = 1599;

    /** Help Menu -> About identifier */
    public static final int ID_ABOUT = 401;

    /** Help Menu -> Help Contents identifier */
    public static final int ID_HELP_CONTENTS = 402;

    /** Help Menu -> Read Me identifier */
    public static final int ID_HELP_README = 403;

    /** Help Menu -> Qnext on the Web identifier */
    public static final int ID_HELP_WEB = 404;
    
    /**
     * Created on the first Open selection and kept, so later selections show the same dialog
     * instance again.
     */
    private OpenUrlDialog browser = null;

    /**
     * Supplies the skin, menu manager, server bridge and application services used by every
     * builder and action handler.
     */
    private QnextServerCore context;
    /**
     * Kept so the File popup listener can enable or disable this one item each time the menu opens
     * and closes.
     */
    private InstanceMenuItem propertiesItem;

    
    /**
     * Constructs the main menu bar and embeds it in the base component of
     * the given query.
     * 
     * @param context main class
     * @param link    query holding the base component
     */
    public MainMenuBar(QnextServerCore context, InstanceQuery link) {
        // Must be assigned before the border lookup and buildMenus, which both read context.skin.
        this.context = context;

        // A non-opaque bar leaves unpainted pixels, so whatever lies behind it shows through.
        setOpaque(false);

        /* Set the optional border */
        SkinBorder border = null;
        // The border is optional: when the skin has no MainMenu.Border property, or findBorder
        // fails, border stays null and setBorder(null) leaves the bar without one.
        String propertyName = context.skin.getProperty("MainMenu.Border");
        if(propertyName != null) {
            try {
                border = new SkinBorder(context.skin.findBorder(propertyName));
            } catch(Exception e) {
                // no border
            }
        }
        setBorder(border);

        // Menus must exist before the size loop below, which measures them.
        buildMenus();

        /* The component must be embedded in the link component (base). */
        link.getBaseComponent().add(this);

        /* Calculate the size of the menu based upon the length of the labels. */
        Dimension size = new Dimension(0, 0);
        // The bar is as wide as its menus laid end to end and as tall as the tallest: menus of
        // 40x20, 45x22 and 38x20 give 123x22.
        for(int i = 0; i < getComponentCount(); i++) {
            Dimension d = getComponent(i).getPreferredSize();
            size.width += d.width;
            size.height = Math.max(d.height, size.height);
        }
        // The base component is sized to exactly fit the measured menus.
        link.getBaseComponent().setSize(size);

        // The query stores its bounds as strings, so the computed pixel sizes are converted with
        // Integer.toString.
        link.getComponentBounds().setWidth(Integer.toString(size.width));
        link.getComponentBounds().setHeight(Integer.toString(size.height));

        // The bar then fills its parent from the origin, taking the size just given to the base
        // component.
        setLocation(0, 0);
        setSize(link.getBaseComponent().getSize());

        // Lays out the menus at the new size.
        validate();
    }

    /**
     * Create and configure the IM menu
     * @return InstanceMenu
     */
    public InstanceMenu createImMenu() {
        // Items get identifiers 120 to 128, which handleMenuAction turns into protocol names.
        InstanceMenu imMenu = createMenu("Menu.Container.Add.IM");
        createMenuItem(imMenu, "Menu.Container.Add.IM.MSN", ID_IM_MSN);
        createMenuItem(imMenu, "Menu.Container.Add.IM.ICQ", ID_IM_ICQ);
        createMenuItem(imMenu, "Menu.Container.Add.IM.AIM", ID_IM_AIM);
        createMenuItem(imMenu, "Menu.Container.Add.IM.Yahoo", ID_IM_YAHOO);
        createMenuItem(imMenu, "Menu.Container.Add.IM.Jabber", ID_IM_JABBER);
        createMenuItem(imMenu, "Menu.Container.Add.IM.Google", ID_IM_GOOGLE);
        createMenuItem(imMenu, "Menu.Container.Add.IM.IChat", ID_IM_ICHAT);
        createMenuItem(imMenu, "Menu.Container.Add.IM.Facebook", ID_IM_FACEBOOK);
        createMenuItem(imMenu, "Menu.Container.Add.IM.Myspace", ID_IM_MYSPACE);
        return (imMenu);
    }

    /**
     * Create and configure E-mail menu
     * @return InstanceMenu
     */
    public InstanceMenu createEmailMenu() {
        // Items get identifiers 130 to 133, each resolved to an AccountSource in handleMenuAction.
        InstanceMenu mailMenu = createMenu("Menu.Container.Add.Email");
        createMenuItem(mailMenu, "Menu.Container.Add.Email.Hotmail", ID_EMAIL_HOTMAIL);
        createMenuItem(mailMenu, "Menu.Container.Add.Email.AOL", ID_EMAIL_AOL);
        createMenuItem(mailMenu, "Menu.Container.Add.Email.Yahoo", ID_EMAIL_YAHOO);
        createMenuItem(mailMenu, "Menu.Container.Add.Email.Gmail", ID_EMAIL_GMAIL);
        return mailMenu;
    }

    /**
     * 
     * Build the main menu.
     */
    private void buildMenus() {
        // The menu manager is used here only to insert separators between item groups.
        SkinMenu menuMgr = context.skin.skinMenu;

        /* File Menu */
        InstanceMenu menu = createMenu("Menu.Main.File");
        // Only the File menu has this popup listener, so the Properties item's enabled state is
        // recomputed each time this menu opens.
        menu.getPopupMenu().addPopupMenuListener(this);
        /* Add */
        menu.add(createImMenu());
        menu.add(createEmailMenu());
        menuMgr.addSeparator(menu);
        // Add-friend item, ID 140, opens AddPeerDialog.
        menu.add(createMenuItem(menu, "Menu.Friend.Add.Qnext", ID_ADD_FRIEND));
        /* Manage Shares */
        menu.add(createMenuItem(menu, "Menu.Main.File.Manage.Shares", ID_MANAGE_SHARES));
        menu.add(createMenuItem(menu, "Menu.Main.File.Open", ID_OPEN));
        /* Edit */
        menuMgr.addSeparator(menu);
        menu.add(createMenuItem(menu, "Menu.Main.File.Edit.Contact", ID_EDIT_CONTACT));
        menu.add(createMenuItem(menu, "Menu.Main.File.Edit.Account", ID_EDIT_ACCOUNT));
        /* Properties */
        menuMgr.addSeparator(menu);
        // Starts enabled; popupMenuWillBecomeVisible sets the real state whenever the File menu is
        // shown.
        propertiesItem = createMenuItem(menu, "Menu.Main.File.Properties", ID_PROPERTIES);
        propertiesItem.setEnabled(true);
        menu.add(propertiesItem);
        menuMgr.addSeparator(menu);
        /* Sign out */
        menu.add(createMenuItem(menu, "Menu.Main.File.Sign", ID_SIGN_OUT));
        /* Close */
        menu.add(createMenuItem(menu, "Menu.Main.File.Close", ID_CLOSE));
        // Each top-level menu is made non-opaque, like the bar itself, before it is added.
        menu.setOpaque(false);
        add(menu);

        /* Tools Menu */
        menu = createMenu("Menu.Main.Tools");
        /* Search. */
        menu.add(createMenuItem(menu, "Menu.Main.Tools.Search", ID_SEARCH));

        /* Games */
        menuMgr.addSeparator(menu);
        // The games submenu is filled by the izone manager for the currently active user id.
        menu.add(createGamesMenu());

        /* Extension pluggin */
        menu.add(createExtensionMenu());

        /* Language */
        menu.add(createLanguageMenu());

        // Separates connection and feedback from the submenus above.
        menuMgr.addSeparator(menu);
        menu.add(createMenuItem(menu, "Menu.Main.Tools.Connection", ID_CONNECTION));
        menu.add(createMenuItem(menu, "Menu.Main.Tools.Feedback", ID_FEEDBACK));

        // Options sits alone at the end of the Tools menu.
        menuMgr.addSeparator(menu);
        menu.add(createMenuItem(menu, "Menu.Main.Tools.Options", ID_OPTIONS));
        menu.setOpaque(false);
        add(menu);

        /* Help Menu */
        menu = createMenu("Menu.Main.Help");
        // Help menu: web page, a separator, then About.
        menu.add(createMenuItem(menu, "Menu.Main.Help.QnextOnTheWeb", ID_HELP_WEB));

        /* About */
        menuMgr.addSeparator(menu);
        menu.add(createMenuItem(menu, "Menu.Main.Help.About", ID_ABOUT));
        menu.setOpaque(false);
        add(menu);
    }

    /**
     * Accepts the language files (qnext.*.xml) of the language directory.
     */
    public boolean accept(File dir, String name) {
        // Case-insensitive match on both ends, so "Qnext.fr_CA.XML" is accepted as well as
        // "qnext.fr_CA.xml", while "readme.xml" or "qnext.fr.txt" are rejected.
        if(name.toLowerCase().startsWith(QNEXT_PREFIX) && name.toLowerCase().endsWith(XML_SUFFIX)) {
            return (true);
        }
        return (false);
    }

    /**
     * Produces the menu list of games.
     * 
     *
     * @return The game menu
     */
    private InstanceMenu createGamesMenu() {
        // Game items are added by the izone manager, keyed to the active user id.
        InstanceMenu menu = createMenu("Menu.Main.Tools.Games");
        context.getIzoneManager().addGameItems(menu, context.getActiveUid());
        return (menu);
    }

    /**
     * Checks whether both locales have the same language.
     * @param current
     * @param menuItem
     */
    private boolean isSameLanguage(Locale current, Locale menuItem) {
        // Only the language part is compared, so fr_CA and fr_FR count as the same and both can
        // end up checked.
        if (current.getLanguage().equals(menuItem.getLanguage())) {
            return true;
        }
        return false;
    }

    /**
     * Get the locale of the translation, or null if none is set.
     * 
     * @return  Locale
     */
    private Locale getTranslateLocale() {
        // Returns null unless translate_language holds exactly two characters; the country is used
        // only if it too has exactly two, so "pt"/"BR" gives pt_BR while "pt"/"" or "pt"/"BRA"
        // give plain pt.
        Locale locale = null;
        String language = AppProperties.getProperty("translate_language", "");
        String country = AppProperties.getProperty("translate_country", "");
        if (language.length() == 2) {
            if (country.length() != 2) {
                locale = new Locale(language);
            } else {
                locale = new Locale(language, country);
            }
        }
        return locale;
    }

    /**
     * Get the available translation from Server.
     * 
     * @return       InstanceMenu
     */
    private InstanceMenu createTranslateMenu() {
        // Translation items reuse the language item's skin code; their visible text is replaced
        // below by the locale's display name.
        String code = "Menu.Main.Tools.Language.Item";
        Locale translate = getTranslateLocale();
        // Without a case table no submenu is made: null is returned and createLanguageMenu then
        // adds neither the submenu nor its separator.
        String[][] casetable = context.getCaseTable();
        if (casetable == null) {
            return null;
        }
        InstanceMenu menu = createMenu("Menu.Main.Tools.Translate.Language");
        for (int i = 0; i < casetable.length; i++) {
            String lang = casetable[i][0];
            String country = casetable[i][1];
            // An empty country is treated as none, so no country client property is stored and
            // handleMenuAction later writes "" for translate_country.
            if (country != null && country.length() == 0) {
                country = null;
            }
            Locale loc = (country == null) ? new Locale(lang) : new Locale(lang, country);
            // Identifiers run from ID_TRANSLATE_FIRST by row index: the third row (i = 2) gets
            // 1502, which handleMenuAction recognises by range.
            InstanceMenuItem menuItem = createMenuItem(menu, code, ID_TRANSLATE_FIRST + i);
            // With a translation active, names are shown in that language, e.g. Locale("de") reads
            // "Deutsch" under a German translate locale; otherwise the JVM default locale is used.
            menuItem.setText((translate != null) ? loc.getDisplayName(translate) : loc.getDisplayName());
            menuItem.putClientProperty(LANGUAGE_KEY, lang);
            if (country != null) {
                menuItem.putClientProperty(COUNTRY_KEY, country);
            }
            // Checks every entry whose language matches the current translation language, ignoring
            // country.
            if (translate != null) {
                if (isSameLanguage(translate, loc)) {
                    menuItem.setState(true);
                }
            }
        }
        return menu;
    }

    /**
     * Produces the menu list of languages.
     * 
     *
     * @return The language menu
     */
    private InstanceMenu createLanguageMenu() {
        // Language-file items reuse one skin code; setText below gives each its own label.
        String code = "Menu.Main.Tools.Language.Item";
        InstanceMenu menu = createMenu("Menu.Main.Tools.Language");
        // When a translation locale is set, no language-file item is checked, since the check
        // below only runs when translate is null.
        Locale translate = getTranslateLocale();
        InstanceMenu transMenu = createTranslateMenu();
        if (transMenu != null) {
            menu.add(transMenu);
            SkinMenu menuMgr = context.skin.skinMenu;
            menuMgr.addSeparator(menu);
        }
        // Lists install/language/ through accept, keeping only qnext.*.xml files.
        File dir = new File(context.getInstallPath() + "language/");
        String[] list = dir.list(this);
        // Sorting keeps identifier assignment alphabetical, so each file gets the same ID on every
        // build for an unchanged directory.
        Arrays.sort(list);
        for(int i = 0; i < list.length; i++) {
            // Strips the prefix and suffix: "qnext.fr_CA.xml" yields "fr_CA", which the split
            // below turns into language "fr" and country "CA".
            String str = list[i].substring(QNEXT_PREFIX.length(), list[i].length() - XML_SUFFIX.length());
            /* Split the language and country, separated by an underscore. */
            String lang = str;
            String country = null;
            // pos > 0 means a leading underscore does not split, and a name without one stays a
            // bare language.
            int pos = lang.indexOf('_');
            if (pos > 0) {
                country = lang.substring(pos + 1);
                lang = lang.substring(0, pos);
            }
            /* The default language file is treated as English. */
            if(lang.equals("default")) {
                // "qnext.default.xml" becomes the English locale, and "en" is the language stored
                // on the item.
                lang = "en";
            }
            Locale loc = (country == null) ? new Locale(lang) : new Locale(lang, country);

            // Identifiers run from ID_LANGUAGE_FIRST by sorted index, e.g. the fourth file gets
            // 1403.
            InstanceMenuItem menuItem = createMenuItem(menu, code, ID_LANGUAGE_FIRST + i);
            menuItem.setText(loc.getDisplayName());
            menuItem.putClientProperty(LANGUAGE_KEY, lang);
            if (country != null) {
                menuItem.putClientProperty(COUNTRY_KEY, country);
            }

            // With no translation active, the item matching the JVM default locale's language is
            // checked.
            if (translate == null) {
                if (isSameLanguage(Locale.getDefault(), loc)) {
                    menuItem.setState(true);
                }
            }
            
            menu.add(menuItem);
        }
        return (menu);
    }

    /**
     * Produces the list of registered extensions
     * 
     *
     */
    private InstanceMenu createExtensionMenu() {
        // Each live zone panel adds its own extension items; a failure in one panel is printed and
        // the remaining panels still run.
        InstanceMenu menu = createMenu("Menu.Main.Tools.Extension");
        ServiceManager zones = context.getLiveZonePanels();
        for(int i = 0; i < zones.size(); i++) {
            try {
                ExtensionMenuLoader.addMenuItems((LiveZonePanel) zones.get(i), menu);
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
        // A separator is added only when panels contributed something, so an empty list starts
        // directly with the HTTP application items.
        if (menu.getMenuComponentCount() > 0) {
            SkinMenu menuMgr = context.skin.skinMenu;
            menuMgr.addSeparator(menu);
        }
        // HTTP applications append their menus after the panels; failures are printed and skipped
        // in the same way.
        ServiceManager apps = context.getHttpApplications();
        for(int i = 0; i < apps.size(); i++) {
            try {
                ((HTTPApplication) apps.get(i)).createMenu(menu);
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
        return (menu);
    }

    /**
     * Construct a menu item for a menu.
     * @param menuGroup
     * @param code String
     * @param id int
     *
     * @return              InstanceMenuItem menu
     */
    private InstanceMenuItem createMenuItem(InstanceMenu menuGroup, String code, int id) {
        // Every item is built by the skin menu manager with this class as listener and the given
        // id, which actionPerformed later reads back through getMenuItemID.
        return context.skin.skinMenu.constructMenuItem(code, "???", this, menuGroup, id);
    }

    /**
     * Construct a menu for a menu bar.
     * @param code String
     * @return       InstanceMenu
     */
    private InstanceMenu createMenu(String code) {
        // Top-level and submenus come from the skin by code, with "???" as the second argument.
        return context.skin.skinMenu.constructMenu(code, "???");
    }

    /**
     * Handles all of the menu items.
     * 
     *
     * @param event Action notification
     */
    public void actionPerformed(ActionEvent event) {
        // The source item is mapped back to the numeric id it was created with.
        int id = context.skin.skinMenu.getMenuItemID((InstanceMenuItem) event.getSource());
        handleMenuAction(id, event);
    }

    /**
     * Ask for confirmation to restart.
     * @param langName
     * @return boolean
     */
    public boolean confirmRestart(String langName) {
        // Option order matters: doAlert returns the chosen index, and only index 0 (restart)
        // yields true.
        String[] options = {context.skin.findStringTableEntry("restart"), context.skin.findStringTableEntry("cancel")};
        // The "%1" placeholder in the language.alert text is replaced with the chosen item's
        // label.
        String message = Toolbox.replaceAll(context.skin.findStringTableEntry("language.alert"), "%1", langName);
        String title = context.skin.findStringTableEntry("language.alert.title");
        return (AlertDialog.doAlert(context, Skin.findImage("Common.Question"), "notify", context.getFrame(), message, title, options, 1) == 0);
    }
    
    /**
     * Enables the properties item only when the property register is enabled.
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // While the File menu is open, Properties is enabled only if PropertyRegister reports it
        // is enabled.
        propertiesItem.setEnabled(PropertyRegister.isEnabled());
    }

    /* (non-Javadoc)
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    /** {@inheritDoc} */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
        // Restores the item to enabled once the menu closes.
        propertiesItem.setEnabled(true);
    }

    /* (non-Javadoc)
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuCanceled(PopupMenuEvent event) {
    }

    /**
     * @param protocol protocol of the IM account to add
     */
    private void addImAccount(String protocol) {
        // The command array holds the action name, parent frame, protocol and a true flag, and is
        // handed to the "Instant Message" PeerNodeAPI.
        Object[] data = new Object[]{"addAccount", context.getFrame(), protocol, Boolean.valueOf(true)};
        PeerNodeAPI wrapper = PeerNodeAPI.accessPeerNodeAPI(context, "Instant Message");
        wrapper.perform(data);
    }

    /**
     * Creates email account dialog
     * @param node
     */
    public void openEmailAccountDialog(final AccountSource node) {
        // Dialog construction is deferred through Toolbox.invokeLater, unlike openContactDialog,
        // which builds its dialog immediately.
        Toolbox.invokeLater(new Runnable() {
            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run() {
                new EmailAccountDialog(context, context.getFrame(), node).close();
            }
        });
    }
    
    /**
     * Creates and opens contact dialog
     * @param id contact id
     */
    public void openContactDialog(int id) {
        // Built and closed synchronously on the calling thread.
        new EmailAccountDialog(context, context.getFrame(), id).close(); 
    }

    /**
     * Handle main menu actions
     * @param id - identifier of the menu item
     * @param event to be handled
     */
    public void handleMenuAction(int id, ActionEvent event) {
        // Thread validation runs before any action is dispatched.
        Skin.validateThread();
        if (id >= ID_LANGUAGE_FIRST && id <= ID_LANGUAGE_LAST) {
            InstanceMenuItem menuItem = (InstanceMenuItem) event.getSource();
            // Choosing the already-checked language does nothing, so no restart is offered.
            if (menuItem.getState()) { // already selected
                return;
            }
            String lang = (String) menuItem.getClientProperty(LANGUAGE_KEY);
            String country = (String) menuItem.getClientProperty(COUNTRY_KEY);
            if (confirmRestart(menuItem.getText())) {
                StringBuilder path = new StringBuilder();
                path.append(QnextServerCore.getAppDataDirectory()).append("qnext.properties");
                // Sets language and country, blanks both translate keys and resets
                // orientation_locale; a null country, as for the default language, makes
                // writeProperties comment out an existing country line ("# country=CA") and add no
                // new one.
                String[][] strdata = { {"language", lang},
                                       {"country", country},
                                       {"translate_language", ""},
                                       {"translate_country", ""},
                                       {"orientation_locale", "default"}}; // reset
                // Restart happens only if the file was written; writeProperties returns false on
                // any exception.
                if (AppProperties.writeProperties(path.toString(), strdata)) {
                    context.serverBridge.applicationRestart();
                }
            }
        } else if (id >= ID_TRANSLATE_FIRST && id <= ID_TRANSLATE_LAST) {
            InstanceMenuItem menuItem = (InstanceMenuItem) event.getSource();
            if (menuItem.getState()) {
                return;
            }
            // Values stored on the item by createTranslateMenu; country is absent when the server
            // row had none.
            String lang = (String) menuItem.getClientProperty(LANGUAGE_KEY);
            String country = (String) menuItem.getClientProperty(COUNTRY_KEY);
            if (confirmRestart(menuItem.getText())) {
                StringBuilder path = new StringBuilder();
                path.append(QnextServerCore.getAppDataDirectory()).append("qnext.properties");
                // A missing country becomes "" rather than null, so an existing translate_country
                // line is rewritten as empty instead of being commented out; orientation_locale
                // follows the language.
                String[][] strdata = { {"translate_language", lang},
                                       {"translate_country", (country != null) ? country : ""},
                                       {"orientation_locale", lang}}; // the same as language
                if (AppProperties.writeProperties(path.toString(), strdata)) {
                    context.serverBridge.applicationRestart();
                }
            }
        } else {
            switch(id) {
                case ID_ADD_FRIEND:
                    new AddPeerDialog(context, (PeerNode) null, (JFrame) null).show();
                    break;
                case ID_ABOUT:
                    new AboutDialog(context).close();
                    break;
    
                case ID_HELP_WEB: { /* Qnext web site */
                    // The URL token is the third element of the argument array, and the array
                    // length is passed with it.
                    String[] argsExec = {"", "", "%QNURL_QNEXT%"};
                    context.serverBridge.applicationBrowser(argsExec, argsExec.length);

                    break;
                }
                case ID_HELP_README:
                    String[] argsExec = {"", "", "%QNURL_README%"};
                    context.serverBridge.applicationBrowser(argsExec, argsExec.length);
                    break;
                case ID_HELP_CONTENTS:
                    String[] params = {"", "", "%QNURL_CONTENTS%"};
                    context.serverBridge.applicationBrowser(params, params.length);
                    break;
    
                case ID_TOGGLE_ON_TOP: {
                    // Flips the native always-on-top state to its opposite.
                    context.qnextApp.setNativeAlwaysOnTop(!context.qnextApp.getNativeAlwaysOnTop());
                    break;
                }
    
                case ID_FEEDBACK: {
                    new FeedbackDialog(context).close();
                    break;
                }
    
                case ID_CLOSE: { /* exit the application */
                    new ShutdownDialog(context, context.getFrame()).showDialog();
                    break;
                }
    
                case ID_MANAGE_SHARES: {
                    // Shows the zone, selects its first tab, then asks Home to display the shares.
                    context.setZoneVisible(true);
                    context.getLiveContent().setSelectedIndex(0);
                    Home.getInstance().displayShares();
                    break;
                }
    
                case ID_OPEN: {
                    // The Open dialog is created once and reused on later selections.
                    if(browser == null) {
                        browser = new OpenUrlDialog(context);
                    }
                    browser.show();
                    break;
                }
    
                case ID_PROPERTIES:
                    // Enablement is checked again when the item fires, not only when the menu
                    // opens.
                    if(PropertyRegister.isEnabled()) {
                        PropertyRegister.trigger();
                    }
                    break;
    
                case ID_EDIT_ACCOUNT:
                    context.qnextApp.editAccountProperties();
                    break;
                case ID_EDIT_CONTACT:
                    context.qnextApp.editContactSettings();
                    break;
                case ID_SIGN_OUT:
                    // The current account entry is marked inactive before the restart, which signs
                    // the user out.
                    context.getAccountManager().getCurrentEntry().setActive(false);
                    context.serverBridge.applicationRestart();
                    break;
                case ID_IM_MSN :
                    addImAccount("msn");
                    break;
                case ID_IM_ICQ :
                    addImAccount("icq");
                    break;
                case ID_IM_AIM :
                    addImAccount("aim");
                    break;
                case ID_IM_YAHOO :
                    addImAccount("yahoo");
                    break;
                case ID_IM_JABBER :
                    addImAccount("jabber");
                    break;
                case ID_IM_GOOGLE :
                    addImAccount("google");
                    break;
                case ID_IM_ICHAT :
                    addImAccount("ichat");
                    break;
                case ID_IM_FACEBOOK :
                    addImAccount("facebook");
                    break;
                case ID_IM_MYSPACE :
                    addImAccount("myspace");
                    break;
                case ID_EMAIL_HOTMAIL :
                    openContactDialog(AccountSource.MSN);
                    break;
                case ID_EMAIL_AOL :
                    openContactDialog(AccountSource.AOL);
                    break;
                case ID_EMAIL_YAHOO :
                    openContactDialog(AccountSource.YAHOO);
                    break;
                case ID_EMAIL_GMAIL :
                    openContactDialog(AccountSource.GMAIL);
                    break;
                case ID_EMAIL_OTHER :
                    // The email identifier with no item in createEmailMenu maps to
                    // AccountSource.DOTMAC.
                    openContactDialog(AccountSource.DOTMAC);
                    break;
                case ID_SEARCH:
                    context.searchHandler.show();
                    break;
                case ID_OPTIONS:
                    context.qnextApp.editOptions();
                    break;
    
                case ID_CONNECTION: {
                    // Proxy settings are marked configured, saved and followed by a restart only
                    // if the user confirms.
                    if (ConnectionWizard.confirmRestart(context)) {
                        ProxySettings.getInstance().setConfigured(true);
                        ProxySettings.getInstance().saveSettings(context, null);
                        context.serverBridge.applicationRestart();
                    }
                    break;
                }
            }
        }
    }
}
