// Stand-in for dbswing: a text document that keeps its letters in one case, up to a length (-1: any).
package com.borland.dbswing;

import com.borland.dx.dataset.CharacterCase;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DBPlainDocument extends PlainDocument {
    private final int characterCase;
    private final int maxLength;

    public DBPlainDocument(int characterCase, int maxLength) {
        this.characterCase = characterCase;
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        // This stub applies only upperCase; dbswing's DBPlainDocument also lowers the letters for
        // lowerCase.
        if (text != null && characterCase == CharacterCase.upperCase) {
            text = text.toUpperCase();
        }
        if (text != null && maxLength >= 0 && getLength() + text.length() > maxLength) {
            text = text.substring(0, Math.max(0, maxLength - getLength()));
        }
        super.insertString(offset, text, attributes);
    }
}
