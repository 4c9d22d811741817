/*
 * Supplies the storage settings and factories that the DataManager base uses for this data kind.
 * Files live under the app data directory, in a folder for the application's model and then one
 * named by the type. The bundled default asset, the file extension and the reader/writer all
 * switch on whether the application has a template. The no-argument constructor leaves both
 * context and application null, so any method that reads them needs the two-argument constructor.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.InjectionDataModel;

public class InjectionDataManager extends DataManager {

    private final static String TYPE = "SUB";

    private final static String EXT = "ebd";
    private final static String EXT_ENIGMA = "egm";

    // current file id
    private final static String CURRENT_DATA = "current";

    // assets
    private final static String ASSET_DATA         = "default" + "." + EXT;

    private final static String ASSET_DATA_ENIGMA  = "default"
            + "." + EXT_ENIGMA;

    private BaseApplication application;

    public InjectionDataManager() {
        super(null);
    }

    public InjectionDataManager(Context cxt, BaseApplication application) {
        super( cxt);
        this.application = application;

    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String dataDirPath() {
        // For a model "M" this yields dataDir + "/M/SUB".
        return context.getApplicationInfo().dataDir
                + "/" + application.getModel() + "/" + getType()
                ;
    }

    @Override
    protected String getAssetData() {
        // getFileExt and newDataIO test the same flag, so a template gives "egm" files with
        // EnigmaFileDataIO and otherwise "ebd" with InjectionDataIO.
        return application.hasTemplate() ? ASSET_DATA_ENIGMA : ASSET_DATA;
    }

    @Override
    protected String getFileExt() {
        return application.hasTemplate() ? EXT_ENIGMA : EXT;
    }

    @Override
    public DataFile newDataFile(String newName) {
        return new InjectionDataFile(newName, context);
    }

    @Override
    public InOutDataIO newDataIO() {
        return (application.hasTemplate()) ? new EnigmaFileDataIO() : new InjectionDataIO();
    }

    @Override
    public InOutData newData() {
        return new InjectionDataModel(context, application);
    }

}
