package com.obtevia.enigma.io;

/**
 * A named data file of a DataManager, as the data list shows it.
 */
public abstract class DataFile {

    private String name;

    protected DataFile(String name) {
        this.name = name;
    }

    /**
     * The name the DataManager stores the file under, without its extension.
     */
    public String getName() {
        return name;
    }

    /**
     * The name shown to the user; empty for the default data.
     */
    public abstract String getDisplayName();

    public boolean canDelete() {
        return !DataManager.DEFAULT_DATA.equals(name);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
