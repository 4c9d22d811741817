/*
 * Ties DataManager to the sub ignition data set. Files use the ebd extension and are stored per
 * application model under the app data directory in an IGNITIONSUB folder. They start from the
 * default_ignition_sub.ebd asset, are read and written through the injection IO classes, and are
 * turned into IgnitionSubDataModel objects. Because the folder follows the application's model,
 * changing the model switches which files this manager sees.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.IgnitionSubDataModel;

public class IgnitionSubDataManager extends DataManager {
    private static final String TYPE = "IGNITIONSUB";
    private static final String EXT = "ebd";
    private static final String ASSET_DATA = "default_ignition_sub.ebd";
    private static final String CURRENT_DATA = "current";

    private BaseApplication application;

    public IgnitionSubDataManager(Context context, BaseApplication application) {
        super(context);
        this.application = application;
    }
    /**
     * Without arguments, context and application stay unset until setContext and setApplication
     * are called, and no path can be built before then.
     */
    public IgnitionSubDataManager() {
        super();
    }
    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String dataDirPath() {
        // Resolves <app data dir>/<model>/IGNITIONSUB on each call.
        return this.context.getApplicationInfo().dataDir + "/" + this.application.getModel() + "/" + this.getType();
    }

    @Override
    protected String getAssetData() {
        return ASSET_DATA;
    }

    @Override
    protected String getFileExt() {
        return EXT;
    }

    @Override
    public DataFile newDataFile(String name) {
        return new InjectionDataFile(name, this.context);
    }

    @Override
    public InOutDataIO newDataIO() {
        return new InjectionDataIO();
    }

    @Override
    public InOutData newData() {
        return new IgnitionSubDataModel(this.context, this.application);
    }

    @Override
    public void setApplication(BaseApplication application) {
        this.application = application;
    }
}
