/*
 * Ties DataManager to the full ignition data set. Files use the ebd extension and live under the
 * app data directory in one folder per application model. They are seeded from the
 * default_ignition_full.ebd asset and parsed into IgnitionFullDataModel objects through the
 * injection IO classes. The directory is resolved from the application's model on every call, so
 * the same manager moves to another folder when the model changes.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.IgnitionFullDataModel;

public class IgnitionFullDataManager extends DataManager {
    private static final String TYPE = "IGNITIONFULL";
    private static final String EXT = "ebd";
    private static final String ASSET_DATA = "default_ignition_full.ebd";
    private static final String CURRENT_DATA = "current";

    private BaseApplication application;

    public IgnitionFullDataManager(Context context, BaseApplication application) {
        super(context);
        this.application = application;
    }
    /**
     * Leaves context and application unset; setContext and setApplication must be called before
     * any path is resolved.
     */
    public IgnitionFullDataManager() {
        super();
    }
    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String dataDirPath() {
        // Layout is <app data dir>/<model>/IGNITIONFULL, which needs both context and application.
        return context.getApplicationInfo().dataDir + "/" + this.application.getModel() + "/" + this.getType();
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
        return new IgnitionFullDataModel(this.context, this.application);
    }

    @Override
    public void setApplication(BaseApplication application) {
        this.application = application;
    }
}
