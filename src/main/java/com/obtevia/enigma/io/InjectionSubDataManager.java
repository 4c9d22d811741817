/*
 * Supplies DataManager with a single fixed format for sub-injection data. Files use the "ebd"
 * extension, start from the "default_sub.ebd" asset and always go through InjectionDataIO, whether
 * or not the application has a template. Files are kept under dataDir/model/INJECTIONSUB.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.InjectionSubDataModel;

public class InjectionSubDataManager extends DataManager {

    private final static String TYPE = "INJECTIONSUB";

    private final static String EXT = "ebd";

    // current file id
    private final static String CURRENT_DATA = "current";

    // assets
    private final static String ASSET_DATA = "default_sub" + "." + EXT;

    private BaseApplication application;

    public InjectionSubDataManager() {
        super(null);
    }

    public InjectionSubDataManager(Context cxt, BaseApplication application) {
        super( cxt);
        this.application = application;

    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String dataDirPath() {
        // The model is read on each call, so after setApplication the path follows the new
        // application's model.
        return context.getApplicationInfo().dataDir
                + "/" + application.getModel() + "/" + getType()
                ;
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
    public DataFile newDataFile(String newName) {
        // The same file class as the main injection manager is used; only the type folder and the
        // model class differ.
        return new InjectionDataFile(newName, context);
    }

    @Override
    public InOutDataIO newDataIO() {
        return new InjectionDataIO();
    }

    @Override
    public InOutData newData() {
        return new InjectionSubDataModel(context, application);
    }

    /**
     * This replaces the application used by both dataDirPath and newData.
     */
    @Override
    public void setApplication(BaseApplication application) {
        this.application = application;

    }
}
