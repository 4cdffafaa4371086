package com.zalrelix.skin;

import com.zalrelix.sax.SAXHandler;

import javax.swing.AbstractButton;

/**
 * The mnemonic is simply a character.
 */

public class Mnemonic {

    private final static int noIndex = -1;

    // Represents a negative or invalid value.

    private int vKey = 0x00;

    // valid unicode character with virtual key

    private char mnemonicCharacter = 0x00;

    // valid unicode if no virtual key

    private int displayedMnemonicIndex = noIndex;

    // index into text for mnemonic display

    protected void parseMnemonic(String str) {
        // The format is a single character or a VK_ name, with an optional ":index" for the
        // displayed position. An empty string leaves every default. An index that fails to parse
        // is ignored, but the text before ':' is still used.
        if (str.length() > 0) {
            int index = str.indexOf(":");

            if (index >= 0) {
                try {
                    setDisplayedMnemonicIndex(Integer.parseInt(str.substring(index + 1)));
                } catch (Exception e) {
                }
                str = str.substring(0, index);
            }
            if (str.startsWith("VK_"))
                setVKey(SAXHandler.parseVKey(str.trim()));
            else
                setMnemonicCharacter(str.charAt(0));
        }
    }

    protected void setDisplayedMnemonicIndex(int val) {
        // Could compare against the text, but then we would
        // have to have a reference to the text.
        displayedMnemonicIndex = val;
    }

    public int getDisplayedMnemonicIndex() {
        return displayedMnemonicIndex;
    }

    public char getMnemonicCharacter() {
        return mnemonicCharacter;
    }

    protected void setMnemonicCharacter(char cVal) {
        mnemonicCharacter = cVal;
    }

    public int getVKey() {
        return vKey;
    }

    protected void setVKey(int vKey) {
        this.vKey = vKey;
    }

    /**
     * When no index has been set, this uses the first match of the mnemonic key code in the
     * upper-cased text. For example, key 'F' in "File" gives 0, and no match gives -1.
     */
    static protected int indexOfMnemonic(AbstractButton button, String text) {
        int result;
        result = button.getDisplayedMnemonicIndex();
        // API does not specify an invalid value.. look at UI instance
        if (!(result >= 0)) {
            result = text.toUpperCase().indexOf(button.getMnemonic());
        }
        return result;
    }

    /**
     * The character mnemonic is set first and a nonzero virtual key replaces it. The index is
     * applied only if one was parsed. An index past the end of the button text is rejected by
     * Swing, and that exception is swallowed here.
     */
    protected void applyTo(AbstractButton button) {
        try {
            button.setMnemonic(this.getMnemonicCharacter());
            if (this.getVKey() != 0)
                button.setMnemonic(this.getVKey());

            if (this.getDisplayedMnemonicIndex() != noIndex)
                button.setDisplayedMnemonicIndex(this.getDisplayedMnemonicIndex());
        } catch (Exception e) {
        }
    }
}
