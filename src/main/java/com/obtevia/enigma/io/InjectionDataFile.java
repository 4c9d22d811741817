package com.obtevia.enigma.io;

import android.content.Context;

/**
 * A saved map or pump data file. The default data has no name of its own to show, so the screens
 * fall back to their titles for it.
 */
public class InjectionDataFile extends DataFile {

    public InjectionDataFile(String name, Context context) {
        super(name);
    }

    @Override
    public String getDisplayName() {
        if (DataManager.DEFAULT_DATA.equals(getName())) {
            return "";
        }
        return getName();
    }
}
