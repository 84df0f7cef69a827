// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): one data item of the program model.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One data description entry (levels 1-49, 66, 77, 78, 88), an FD/SD record item, a screen item or
 * a REPOSITORY class entry (level 0).
 */
public class VariableDeclaration {
    private final String name;
    private final Token nameToken;
    private final int level;
    private final boolean filler;
    private String picture;
    private String usage;
    private String value;
    private final List<String> values = new ArrayList<>();
    private String typeName;
    private boolean objectReference;
    private boolean external;
    private boolean global;
    private boolean used;
    private int prog;
    private VariableDeclaration parent;
    private String redefinesName;
    private VariableDeclaration redefines;
    private int occursMin;
    private int occursMax;
    private String dependingOn;
    private final List<String> indexNames = new ArrayList<>();
    private final List<VariableDeclaration> children = new ArrayList<>();
    private String section;

    public VariableDeclaration(String name, Token nameToken, int level, boolean filler) {
        this.name = name;
        this.nameToken = nameToken;
        this.level = level;
        this.filler = filler;
    }

    /** Name as written in the source ("FILLER" for unnamed items). */
    public String getName() {
        return name;
    }

    public Token getNameToken() {
        return nameToken;
    }

    /** Level number: 1-49, 66, 77, 78, 88; 0 for a REPOSITORY entry. */
    public int getLevel() {
        return level;
    }

    public boolean isFiller() {
        return filler;
    }

    /** Subordinate items (88 condition names included), in source order; a fresh list with its own cursor. */
    public VariableDeclarationList getChildren() {
        return new VariableDeclarationList(children);
    }

    public List<VariableDeclaration> getChildrenList() {
        return Collections.unmodifiableList(children);
    }

    /** Sequence number inside its record: 0 for 01/77/78 items, 1, 2, 3 ... for subordinate items. */
    public int getProg() {
        return prog;
    }

    /** The group item this item belongs to (the structural parent, never the REDEFINES object); null at the top. */
    public VariableDeclaration getParentNoRedefines() {
        return parent;
    }

    public VariableDeclaration getParent() {
        return parent;
    }

    /** The item named in REDEFINES, or null. */
    public VariableDeclaration getRedefines() {
        return redefines;
    }

    public String getRedefinesName() {
        return redefinesName;
    }

    /** The VALUE clause as written (literals separated by blanks), or null. */
    public String getValue() {
        return value;
    }

    /** The values of an 88 condition name, one entry per value or range ("1 THRU 5"). */
    public String[] getValues() {
        return values.toArray(new String[0]);
    }

    /** Java class of an object reference or REPOSITORY entry, or null. */
    public String getTypeName() {
        return typeName;
    }

    public String getPicture() {
        return picture;
    }

    public String getUsage() {
        return usage;
    }

    public boolean isObjectReference() {
        return objectReference;
    }

    /** True when the item, one of its subordinates or one of the groups holding it is referenced. */
    public boolean isUsed() {
        return used;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isGlobal() {
        return global;
    }

    /** OCCURS: minimum (the only count when there is no TO), or 0 without OCCURS. */
    public int getOccursMin() {
        return occursMin;
    }

    /** OCCURS: maximum number of occurrences, or 0 without OCCURS. */
    public int getOccurs() {
        return occursMax;
    }

    public String getDependingOn() {
        return dependingOn;
    }

    /** Names from INDEXED BY. */
    public List<String> getIndexNames() {
        return Collections.unmodifiableList(indexNames);
    }

    /** "WORKING-STORAGE", "LINKAGE", "SCREEN", "FILE", "LOCAL-STORAGE" or "REPOSITORY". */
    public String getSection() {
        return section;
    }

    // ---- set by the analyzer ----

    void setPicture(String picture) { this.picture = picture; }
    void setUsage(String usage) { this.usage = usage; }
    void setValue(String value) { this.value = value; }
    void addValue(String v) { values.add(v); }
    void setTypeName(String typeName) { this.typeName = typeName; }
    void setObjectReference(boolean b) { this.objectReference = b; }
    void setExternal(boolean b) { this.external = b; }
    void setGlobal(boolean b) { this.global = b; }
    void setProg(int prog) { this.prog = prog; }
    void setRedefinesName(String n) { this.redefinesName = n; }
    void setRedefines(VariableDeclaration v) { this.redefines = v; }
    void setOccurs(int min, int max) { this.occursMin = min; this.occursMax = max; }
    void setDependingOn(String d) { this.dependingOn = d; }
    void addIndexName(String n) { indexNames.add(n); }
    void setSection(String s) { this.section = s; }

    void addChild(VariableDeclaration child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * Marks this item, the groups holding it and the storage under it as used. Condition names
     * (88) under it stay as they are: they are only used when named themselves.
     */
    void markUsed() {
        for (VariableDeclaration p = parent; p != null && !p.used; p = p.parent)
            p.used = true;
        markDown();
    }

    private void markDown() {
        used = true;
        for (VariableDeclaration c : children)
            if (!c.used && c.level != 88)
                c.markDown();
    }

    @Override
    public String toString() {
        return level + " " + name;
    }
}
