// Stand-in for DataExpress: the letter case a control keeps its text in.
package com.borland.dx.dataset;

public class CharacterCase {
    public static final int upperCase = 1;
}
