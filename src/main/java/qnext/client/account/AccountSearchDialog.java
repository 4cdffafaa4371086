/*
 * Runs an operator-facing account search in a skinned dialog and hands back one chosen record. The
 * skin thread reads up to three field-and-text pairs plus the exact-match box and passes them to a
 * SearchWorker thread. The worker turns each filled pair into an AccountSearchRequest, sends them
 * together through the session's server layer, and on success replaces the shared results array.
 * ResultTableModel and ResultCellRenderer draw that array in the table. A double-click or the
 * "select" action copies the chosen row into the selected field and hides the dialog, so
 * showAndDispose returns and getSelected can be read.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.protocol.AccountSearchRequest;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

public final class AccountSearchDialog implements ApplicationCallback
{
    /**
     * When the server returns exactly this many records, the status uses the "search.Maximum" text
     * instead of "search.Found", so the operator can tell the list may be cut off.
     */
    private static final int MAX_RESULTS =
        40;

    private static final int UID_COLUMN =
        0;

    private static final int EMAIL_COLUMN =
        2;

    private static final int FIRST_NAME_COLUMN =
        3;

    private static final int MIDDLE_NAME_COLUMN =
        4;

    private static final int LAST_NAME_COLUMN =
        5;

    private static final int CITY_COLUMN =
        6;

    private static final int STATE_COLUMN =
        7;

    private static final int COUNTRY_COLUMN =
        8;

    private SkinDialog dialog =
        null;

    /**
     * Supplies the skin, used for widget lookup, strings and colours, and the serverLayer that
     * SearchWorker calls.
     */
    private QnextServerCore session;

    /**
     * Each criteria combo pairs with the text field below it, and each pair yields at most one
     * request. The combo's selected item must be a FrameItem, because SearchWorker casts it.
     */
    private InstanceComboBox firstCriteria =
        null;

    private InstanceTextField firstData =
        null;

    private InstanceComboBox secondCriteria =
        null;

    private InstanceTextField secondData =
        null;

    private InstanceComboBox thirdCriteria =
        null;

    private InstanceTextField thirdData =
        null;

    /**
     * Makes buildCriterion choose match type 1 instead of 2. resetForm does not clear it, so it
     * carries over to the next search.
     */
    private InstanceCheckBox exactMatch =
        null;


    /**
     * Disabled by parseAction when a search starts, and enabled again only at the end of the
     * worker's finally block.
     */
    private InstanceButton searchButton =
        null;

    /**
     * Enabled by the selection listener only while a row is selected and results is non-empty.
     */
    private InstanceButton selectButton =
        null;

    private InstanceTable resultsTable =
        null;

    /**
     * Set on the skin thread before a SearchWorker starts and cleared in that worker's finally
     * block. While it is set, further "search" actions are ignored.
     */
    private volatile boolean searching =
        false;

    private StatusControl status =
        null;


    /**
     * Starts as an empty array rather than null, so the model reports zero rows before any search.
     * Only a successful search replaces it. acceptSelection indexes it directly with the table's
     * selected row.
     */
    private DataRecord[] results =
        new DataRecord[0];

    /**
     * Stays null unless acceptSelection runs while a row is selected.
     */
    private DataRecord selected =
        null;

    /**
     * Must be called on the skin thread, which validateThread checks. The session is stored before
     * setUp because setUp and the table model both read this.session.skin.
     */
    public AccountSearchDialog(
        QnextServerCore server,
        Object owner,
        String title,
        String header,
        String help)
    {
        Skin.validateThread();
        this.session =
            server;
        try
        {
            // If setUp throws, the stack trace is printed and construction still completes, so
            // later widget fields may still be null.
            setUp(owner, title, header, help);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog box. Returns when the dialog box has been dismissed. The dialog box is disposed of on return.
     */
    public void showAndDispose()
    {
        Skin.validateThread();
        // setVisible blocks here until the dialog is hidden, either by acceptSelection or by the
        // user closing it. The dialog is then disposed, so this instance should not be shown
        // again.
        this.dialog.setVisible(true);
        this.dialog.dispose();
    }

    /**
     * Gets the user chosen by the operator.
     * 
     * @return null if none selected
     */
    public DataRecord getSelected()
    {
        return this.selected;
    }

    /**
     * argv[2] holds the action name, so at least three arguments are needed. Any action other than
     * "search" or "select" is ignored.
     */
    public void parseAction(InstanceQuery source, String[] argv, int argc)
    {
        Skin.validateThread();
        if (argc > 2)
        {
            if (argv[2].equalsIgnoreCase("search"))
            {
                // The searching flag stops a second worker from starting while one is already
                // running, even if the action arrives by some route other than the disabled
                // button.
                if (!this.searching)
                {
                    this.searching = true;
                    // The widget values are read here on the skin thread and passed in as
                    // constructor arguments, so the worker never reads the combos or text fields
                    // itself.
                    this.searchButton.setEnabled(false);
                    (new SearchWorker(this.firstCriteria.getSelectedItem(), this.firstData.getText(),
                                    this.secondCriteria.getSelectedItem(), this.secondData.getText(),
                                    this.thirdCriteria.getSelectedItem(), this.thirdData.getText(),
                                    this.exactMatch.isSelected())).start();
                }
            }
            else if (argv[2].equalsIgnoreCase("select"))
            {
                // Same path as a double-click. Nothing happens if no row is selected.
                acceptSelection();
            }
        }
    }

    /**
     * Sets up the dialog.
     */
    private void setUp(Object owner, String title, String header, String help) throws Exception
    {
        // Create the dialog box.
        if (owner instanceof JFrame)
            this.dialog =
                new SkinDialog(
                    this.session.skin,
                    this,
                    (JFrame) owner,
                    "SEARCH",
                    true,
                    null);
        else if (owner instanceof JDialog)
            this.dialog =
                new SkinDialog(
                    this.session.skin,
                    this,
                    (JDialog) owner,
                    "SEARCH",
                    null,
                    true,
                    null);
        // The skin's help label text is a template. Each "%1" in it is replaced with the help
        // argument, so "%1" in the template becomes e.g. "Find a contact".
        InstanceLabel summary =
            this.dialog.getSkinContentPane().findComponent("SEARCH.help", InstanceLabel.class);
        // Initialize the header.
        InstanceLabel myLabel =
            this.dialog.getSkinContentPane().findComponent("SEARCH.header", InstanceLabel.class);
        myLabel.setText(header);
        summary.setText(Toolbox.replaceAll(summary.getText(), "%1", help));
        // Search controls.
        this.firstCriteria =
            this.dialog.getSkinContentPane().findComponent("SEARCH.criteria1",
                            InstanceComboBox.class);
        this.firstData =
            this.dialog.getSkinContentPane().findComponent("SEARCH.data1", InstanceTextField.class);
        this.secondCriteria =
            this.dialog.getSkinContentPane().findComponent("SEARCH.criteria2",
                            InstanceComboBox.class);
        this.secondData =
            this.dialog.getSkinContentPane().findComponent("SEARCH.data2", InstanceTextField.class);
        this.thirdCriteria =
            this.dialog.getSkinContentPane().findComponent("SEARCH.criteria3",
                            InstanceComboBox.class);
        this.thirdData =
            this.dialog.getSkinContentPane().findComponent("SEARCH.data3", InstanceTextField.class);
        this.exactMatch =
            this.dialog.getSkinContentPane().findComponent("SEARCH.exact", InstanceCheckBox.class);
        this.searchButton =
            this.dialog.getSkinContentPane().findComponent("SEARCH.search", InstanceButton.class);
        this.selectButton =
            this.dialog.getSkinContentPane().findComponent("SEARCH.select", InstanceButton.class);
        // Stays disabled until the selection listener sees a selected row with results present.
        this.selectButton.setEnabled(false);
        // Initialize the results table.
        this.resultsTable =
            this.dialog.getSkinContentPane().findComponent("SEARCH.results", InstanceTable.class);
        this.resultsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.resultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Registered for JLabel.class because getColumnClass reports JLabel for every column, so
        // each cell goes through ResultCellRenderer.
        this.resultsTable.setDefaultRenderer(JLabel.class, new ResultCellRenderer());
        this.resultsTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                AccountSearchDialog.this.handleMouseClick(e);
            }
        });
        // The model reads the enclosing dialog's results array on every call, so assigning a new
        // array plus firing a change event is enough to refresh the table.
        ResultTableModel myModel =
            new ResultTableModel();
        this.resultsTable.setModel(myModel);
        // Widths are set in model column order, 0 to 8. m advances once per line, so each line
        // must match the column at that position in columnNames.
        int m = 0;
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(65);
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(90);
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(140);
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(80);
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(80);
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(80);
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(80);
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(80);
        this.resultsTable.getColumn(myModel.getColumnName(m++)).setPreferredWidth(80);
        this.resultsTable.changeSelection(0, 0, false, false);
        // Runs on every selection change, including the clearing caused when resetForm fires a
        // whole-table change event, so the select button tracks whether a usable row is selected.
        this.resultsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int row =
                    AccountSearchDialog.this.resultsTable.getSelectedRow();
                AccountSearchDialog.this.selectButton.setEnabled((row >= 0) && (AccountSearchDialog.this.results.length > 0));
            }
        });
        // Initialize the status control.
        InstanceLabel myStatus =
            this.dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        // Identity 2 is registered with the skin's error colour, or dark red if the skin defines
        // none. setStatus uses that identity for its timed messages.
        this.status =
            new StatusControl(myStatus);
        Color errorColor =
            this.session.skin.resolveColor(
                "Status.Error.Color",
                new Color(0x80, 0x0, 0x0));
        this.status.registerIdentity(2, "error", errorColor);
        // Default to the first text box.
        this.firstData.requestFocusInWindow();
        // Set the title.
        this.dialog.setTitle(title);
    }

    /**
     * With autoClear, the plain status is blanked first and the message is shown as a timed status
     * with identity 2, the error style. Without it, the message stays until replaced. SearchWorker
     * calls this from its own thread.
     */
    private void setStatus(final String status, final boolean autoClear)
    {
        if (autoClear)
        {
            this.status.setStatus("");
            this.status.setTimedStatus(2, status);
        }
        else
            this.status.setStatus(status);
    }

    /**
     * Called from the worker thread. invokeAndWait runs the reset on the skin thread and blocks
     * until it is done, which the worker's finally block relies on before clearing searching. All
     * three combos go back to index 0 and the texts are emptied.
     */
    private void resetForm()
    {
        Toolbox.invokeAndWait(new Runnable()
        {
            public void run()
            {
                AccountSearchDialog.this.firstCriteria.setSelectedIndex(0);
                AccountSearchDialog.this.secondCriteria.setSelectedIndex(0);
                AccountSearchDialog.this.thirdCriteria.setSelectedIndex(0);
                AccountSearchDialog.this.firstData.setText("");
                AccountSearchDialog.this.secondData.setText("");
                AccountSearchDialog.this.thirdData.setText("");
                AccountSearchDialog.this.firstData.requestFocusInWindow();
                // A TableModelEvent built from just the model means the whole table changed. It is
                // what makes the table re-read the results array that the worker has just
                // assigned.
                TableModelEvent e =
                    new TableModelEvent(AccountSearchDialog.this.resultsTable.getModel());
                AccountSearchDialog.this.resultsTable.tableChanged(e);
            }
        });
    }

    /**
     * The selected row is used directly as an index into results. This relies on the view and
     * model rows lining up, since no sorter is installed here.
     */
    private void acceptSelection()
    {
        Skin.validateThread();
        // Cache the selected user.
        int row =
            this.resultsTable.getSelectedRow();
        if (row >= 0)
        {
            this.selected =
                this.results[row];
            this.dialog.setVisible(false);
        }
    }

    private void handleMouseClick(MouseEvent e)
    {
        // Only a left-button double-click accepts. Single clicks just change the selection through
        // the table's normal behaviour.
        if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2))
            acceptSelection();
    }

    /**
     * Serves each record of the enclosing results array as one row of nine label columns. Column
     * names come from the skin's string table when the model is built.
     */
    public class ResultTableModel extends AbstractTableModel
    {
        public static final int UID_COLUMN =
            0;

        public static final int USERNAME_COLUMN =
            1;

        public static final int EMAIL_COLUMN =
            2;

        public static final int FIRST_NAME_COLUMN =
            3;

        public static final int MIDDLE_NAME_COLUMN =
            4;

        public static final int LAST_NAME_COLUMN =
            5;

        public static final int CITY_COLUMN =
            6;

        public static final int STATE_COLUMN =
            7;

        public static final int COUNTRY_COLUMN =
            8;

        /**
         * The table column names.
         */
        protected String[] columnNames =
            new String[] { AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.UID"),
                          AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.Username"),
                          AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.Email"),
                          AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.First"),
                          AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.Middle"),
                          AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.Last"),
                          AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.City"),
                          AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.State"),
                          AccountSearchDialog.this.session.skin.findStringTableEntry("search.results.Country") };

        /**
         * Only these two label instances are ever returned from getValueAt, and their text is
         * overwritten for each cell. This works because the table asks for a value and renders it
         * before moving to the next cell.
         */
        private JLabel uidLabel;
        private JLabel cellLabel;

        /**
         * Creates the cell labels.
         */
        public ResultTableModel()
        {
            // The UID label centres its text. All other columns share the default left-aligned
            // label.
            this.uidLabel =
                new JLabel("", SwingConstants.CENTER);
            this.cellLabel =
                new JLabel();
        }

        /**
         * Returns the column count.
         */
        public int getColumnCount()
        {
            return this.columnNames.length;
        }

        /**
         * Every column reports JLabel so the table picks the JLabel renderer registered in setUp.
         */
        public Class getColumnClass(int column)
        {
            return JLabel.class;
        }

        /**
         * Returns the row count.
         */
        public int getRowCount()
        {
            // Read live, so after results is replaced the count changes only once the table is
            // told through a model event.
            return AccountSearchDialog.this.results.length;
        }

        /**
         * Get a column name.
         */
        public String getColumnName(int index)
        {
            return this.columnNames[index];
        }

        /**
         * Get the value of a particular cell.
         */
        public Object getValueAt(int row, int column)
        {
            // A row outside the array, or a column not in the switch, yields an empty string
            // instead of a label. ResultCellRenderer then falls back to its default component.
            Object retVal =
                "";
            if ((row >= 0) && (row < AccountSearchDialog.this.results.length))
            {
                DataRecord record =
                    AccountSearchDialog.this.results[row];
                switch (column)
                {
                    case UID_COLUMN:
                        this.uidLabel.setText(record.getValue1());
                        retVal =
                            this.uidLabel;
                        break;
                    case USERNAME_COLUMN:
                        // The text columns are padded with one leading space as a left margin. The
                        // centred UID column is not padded.
                        this.cellLabel.setText(" " + record.getValue2());
                        retVal =
                            this.cellLabel;
                        break;
                    case EMAIL_COLUMN:
                        // The e-mail is only shown when the record marks it as visible.
                        if (record.getValue18().equals("1"))
                            this.cellLabel.setText(" " + record.getValue6());
                        else
                            this.cellLabel.setText(" ");
                        // When the flag in getValue18 is anything but "1", the cell shows a single
                        // space, so the column looks blank but keeps the same padding.
                        retVal =
                            this.cellLabel;
                        break;
                    case FIRST_NAME_COLUMN:
                        this.cellLabel.setText(" " + record.getValue3());
                        retVal =
                            this.cellLabel;
                        break;
                    case MIDDLE_NAME_COLUMN:
                        this.cellLabel.setText(" " + record.getValue5());
                        retVal =
                            this.cellLabel;
                        break;
                    case LAST_NAME_COLUMN:
                        // The getter numbers do not follow column order. Last name comes from
                        // getValue4 and middle name from getValue5, and likewise country from
                        // getValue9 before city and state from getValue10 and getValue11.
                        this.cellLabel.setText(" " + record.getValue4());
                        retVal =
                            this.cellLabel;
                        break;
                    case CITY_COLUMN:
                        this.cellLabel.setText(" " + record.getValue10());
                        retVal =
                            this.cellLabel;
                        break;
                    case STATE_COLUMN:
                        this.cellLabel.setText(" " + record.getValue11());
                        retVal =
                            this.cellLabel;
                        break;
                    case COUNTRY_COLUMN:
                        this.cellLabel.setText(" " + record.getValue9());
                        retVal =
                            this.cellLabel;
                        break;
                }
            }
            return retVal;
        }
    }

    /**
     * Styles the shared labels that the model returns as cell values, so they look like ordinary
     * table cells.
     */
    public class ResultCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Empty constructor.
         */
        public ResultCellRenderer()
        {

        }

        /**
         * Custom renderer for text cells.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column)
        {
            // The superclass is always asked for an unselected, unfocused cell. That gives the
            // base font, opacity and colours, and selection colouring is then applied separately
            // below.
            Component comp =
                super.getTableCellRendererComponent(table, value, false, false, row, column);
            // Only label values are restyled and returned. Any other value, such as the empty
            // string for an out-of-range cell, is drawn by the default component.
            if (value instanceof JLabel)
            {
                JLabel realLabel =
                    (JLabel) value;
                realLabel.setFont(comp.getFont());
                realLabel.setOpaque(comp.isOpaque());
                // Selection colours come from the table itself, so a selected row matches the
                // table's selection look even though the superclass was told the cell is
                // unselected.
                if (isSelected)
                {
                    realLabel.setBackground(AccountSearchDialog.this.resultsTable.getSelectionBackground());
                    realLabel.setForeground(AccountSearchDialog.this.resultsTable.getSelectionForeground());
                }
                else
                {
                    realLabel.setBackground(comp.getBackground());
                    realLabel.setForeground(comp.getForeground());
                }
                comp =
                    realLabel;
            }
            return comp;
        }
    }

    /**
     * Holds one search's inputs, copied from the widgets on the skin thread, and performs the
     * server call off that thread.
     */
    private class SearchWorker extends Thread
    {
        /**
         * The first criteria item.
         */
        FrameItem firstItem;

        /**
         * The second criteria item.
         */
        FrameItem secondItem;

        /**
         * The third criteria item.
         */
        FrameItem thirdItem;

        /**
         * The first data.
         */
        String firstValue;

        /**
         * The second data.
         */
        String secondValue;

        /**
         * The third data.
         */
        String thirdValue;
        
        /**
         * Whether exact match is wanted.
         */
        boolean exactMatch;

        /**
         * Builds, but does not start, the search worker.
         */
        private SearchWorker(
            Object firstItem,
            String firstValue,
            Object secondItem,
            String secondValue,
            Object thirdItem,
            String thirdValue,
            boolean exactMatch)
        {
            super();
            this.setName("Search account worker thread");
            // Combo items arrive as Object and are cast here. A combo item that is not a FrameItem
            // makes the constructor throw on the skin thread, before the worker starts.
            this.firstItem =
                (FrameItem) firstItem;
            this.secondItem =
                (FrameItem) secondItem;
            this.thirdItem =
                (FrameItem) thirdItem;
            this.firstValue =
                firstValue;
            this.secondValue =
                secondValue;
            this.thirdValue =
                thirdValue;
            this.exactMatch =
                exactMatch;
        }

        /**
         * Returns null for a pair that should not take part in the search: null or empty text, no
         * combo item, or an item whose value is negative. Otherwise it builds one request from the
         * text, a search-field code, a match type and a last argument that is always 1.
         */
        private AccountSearchRequest buildCriterion(FrameItem myItem, String myValue)
        {
            if (myValue == null)
                return null;
            if (myValue.length() == 0)
                return null;
            if (myItem == null)
                return null;
            if (myItem.getValue() < 0)
                return null;
            // Map the chosen combo box entry to the request's search field.
            int myCriteria =
                1;
            // The combo value is translated to a request field code: 0 to 2, 2 to 3, 3 to 5, 4 to
            // 4, 5 to 6, 6 to 9, 7 to 11 and 8 to 10. Value 1, and any value not listed, keeps the
            // default of 1. For example, an item of value 3 with "Smith" and exact match off gives
            // a request of ("Smith", 5, 2, 1).
            switch (myItem.getValue())
            {
                case 0:
                    myCriteria =
                        2;
                    break;
                case 2:
                    myCriteria =
                        3;
                    break;
                case 3:
                    myCriteria =
                        5;
                    break;
                case 4:
                    myCriteria =
                        4;
                    break;
                case 5:
                    myCriteria =
                        6;
                    break;
                case 6:
                    myCriteria =
                        9;
                    break;
                case 7:
                    myCriteria =
                        11;
                    break;
                case 8:
                    myCriteria =
                        10;
                    break;
            }
            // Match type is 1 when exact match was ticked and 2 otherwise.
            int myMatchType =
                2;
            if (exactMatch)
                myMatchType = 1;
            return new AccountSearchRequest(myValue, myCriteria, myMatchType, 1);
        }

        /**
         * Runs the search worker.
         */
        public void run()
        {
            // Every exit, including the no-criteria return and any exception, passes through the
            // finally block. That block clears the form, ends the searching state and re-enables
            // the search button.
            try
            {
                AccountSearchRequest myFirstCriterion =
                    buildCriterion(this.firstItem, this.firstValue);
                AccountSearchRequest mySecondCriterion =
                    buildCriterion(this.secondItem, this.secondValue);
                AccountSearchRequest myThirdCriterion =
                    buildCriterion(this.thirdItem, this.thirdValue);
                // The first count sizes the array, and the second pass fills it in order with no
                // gaps. For example, if only the second and third pairs are filled, the array has
                // length 2 and holds the second request and then the third.
                int criteria =
                    0;
                if (myFirstCriterion != null)
                    criteria++;
                if (mySecondCriterion != null)
                    criteria++;
                if (myThirdCriterion != null)
                    criteria++;
                // If no criteria, alert the user and leave.
                if (criteria == 0)
                {
                    // With nothing to search, a timed message is shown and no server call is made.
                    // The finally block still resets the form.
                    AccountSearchDialog.this.setStatus(
                        AccountSearchDialog.this.session.skin.findStringTableEntry("search.No_search"),
                        true);
                    return;
                }
                AccountSearchRequest[] mySearchCriteria =
                    new AccountSearchRequest[criteria];
                criteria =
                    0;
                if (myFirstCriterion != null)
                    mySearchCriteria[criteria++] = myFirstCriterion;
                if (mySecondCriterion != null)
                    mySearchCriteria[criteria++] = mySecondCriterion;
                if (myThirdCriterion != null)
                    mySearchCriteria[criteria++] = myThirdCriterion;          
                // The "search.Searching" text is set without auto-clear, so it stays until the
                // result or error message replaces it.
                AccountSearchDialog.this.setStatus(
                    AccountSearchDialog.this.session.skin.findStringTableEntry("search.Searching"),
                    false);
                // Execute the search.
                DataRecord[] mySearchResults =
                    null;
                // All criteria go to the server in a single call. This call blocks the worker
                // thread, not the skin thread.
                ServerResponse myResponse =
                    AccountSearchDialog.this.session.serverLayer.userSearch(mySearchCriteria, true);
                // Server data is used only when the error code is OPERATION_COMPLETED. Any other
                // code leaves mySearchResults null, and the response's error string is shown as a
                // timed message.
                if (myResponse.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
                {
                    mySearchResults =
                        (DataRecord[]) myResponse.getServerData();
                }
                if (mySearchResults == null)
                {
                    // Something bad happened. Alert the user.
                    AccountSearchDialog.this.setStatus(myResponse.getErrorString(), true);
                }
                else
                {
                    // Let the user know how much we found.
                    String myNote =
                        AccountSearchDialog.this.session.skin.findStringTableEntry("search.Found");
                    // The "%1" in the chosen text is replaced with the record count. For example,
                    // 40 records selects "search.Maximum" and inserts "40", while 12 records uses
                    // "search.Found" with "12".
                    if (mySearchResults.length == MAX_RESULTS)
                        myNote =
                            AccountSearchDialog.this.session.skin.findStringTableEntry("search.Maximum");
                    String foundMsg =
                        Toolbox.replaceAll(myNote, "%1", Integer.toString(mySearchResults.length));
                    AccountSearchDialog.this.setStatus(foundMsg, false);
                    // Assigned before the finally block runs resetForm, so the whole-table event
                    // fired there shows these records. A failed search leaves the earlier results
                    // on screen.
                    AccountSearchDialog.this.results =
                        mySearchResults;
                }
            }
            finally
            {
                // The order matters: the table is refreshed and searching is cleared before the
                // search button is re-enabled, so a new search cannot start before this cleanup is
                // done and is not ignored once the button is enabled.
                AccountSearchDialog.this.resetForm();
                AccountSearchDialog.this.searching =
                    false;
                (new SWOP(
                    SWOP.OP_ENABLE_COMPONENT,
                    AccountSearchDialog.this.searchButton,
                    Boolean.TRUE,
                    true)).go();
            }
        }
    }
}
