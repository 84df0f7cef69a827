// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): GUI control and property words.
package com.iscobol.compiler;

/** Upper-case words of graphical screen items; the editor colours them as keywords. */
public class GuiWords {
    public static final String[] guiWords = {
        "LABEL", "ENTRY-FIELD", "PUSH-BUTTON", "CHECK-BOX", "RADIO-BUTTON", "SCROLL-BAR",
        "LIST-BOX", "COMBO-BOX", "FRAME", "TAB-CONTROL", "BAR", "GRID", "BITMAP", "TREE-VIEW",
        "WEB-BROWSER", "OLE", "STATUS-BAR", "SLIDER", "JAVA-BEAN", "DATE-ENTRY", "MENU",
        "TOOL-BAR", "FLOATING", "GRAPHICAL", "MODAL", "MODELESS", "INDEPENDENT", "HANDLE",
        "TITLE-BAR", "SYSTEM-MENU", "RESIZABLE", "NOTIFY", "EXCEPTION-VALUE", "SELF-ACT",
        "ENABLED", "VISIBLE", "CELL", "CELLS", "PIXEL", "PIXELS", "FONT", "ITEM", "ITEM-TO-ADD",
        "BITMAP-HANDLE", "BITMAP-NUMBER", "NO-BOX", "NO-TAB", "3-D", "BOXED", "COLUMN-HEADINGS",
        "HEADING-COLOR", "DIVIDERS", "MAX-TEXT", "LAYOUT-MANAGER", "EVENT-PROCEDURE",
        "TERMINATION-VALUE", "PROPERTIES", "CLOSE-WINDOW", "DISPLAY-COLUMNS", "DATA-COLUMNS",
        "SELECTION-INDEX", "SELECTION-TEXT", "MASS-UPDATE", "READ-ONLY", "TITLE-POSITION",
        "BACKGROUND-LOW", "BACKGROUND-HIGH", "BACKGROUND-STANDARD", "LINK-TO", "NUM-ROWS",
        "RECORD-DATA", "ROW-DIVIDERS", "COLUMN-DIVIDERS", "VIRTUAL-WIDTH", "TILED-HEADINGS",
        "CENTERED-HEADINGS", "ALIGNMENT", "AUTO-MINIMIZE", "HEIGHT-IN-CELLS", "WIDTH-IN-CELLS"
    };
}
