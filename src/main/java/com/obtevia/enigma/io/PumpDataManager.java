/*
 * Supplies DataManager with storage settings for pump data under dataDir/model/PUMP. With a
 * template, it uses "egp" files, the "default.egp" asset and EnigmaPumpDataIO. Without one, it
 * uses "ebd" files, the "pump.ebd" asset and PumpDataIO. New data objects are plain PumpData
 * instances that take neither context nor application.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

public class PumpDataManager extends DataManager {

    private final static String TYPE = "PUMP";

    private final static String EXT = "ebd";
    private final static String EXT_ENIGMA = "egp";

    // current file id
    private final static String CURRENT_DATA = "current";

    // assets
    private final static String ASSET_DATA = "pump" + "." + EXT;
    private final static String ASSET_DATA_ENIGMA  = "default" + "." + EXT_ENIGMA;

    private BaseApplication application;

    public PumpDataManager() {
        super(null);
    }

    public PumpDataManager(Context cxt, BaseApplication application) {
        super( cxt);
        this.application = application;

    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String dataDirPath() {
        return context.getApplicationInfo().dataDir
                + "/" + application.getModel() + "/" + getType()
                ;
    }

    @Override
    protected String oldDataDirPath() {
        // Without a template, the older location is dataDir/PUMP, which has no model folder. With
        // a template there is no older location, and null is returned.
        return (application.hasTemplate()) ? null :
                context.getApplicationInfo().dataDir
                + "/" + getType()
                ;
    }

    @Override
    protected String getAssetData() {
        return application.hasTemplate() ? ASSET_DATA_ENIGMA : ASSET_DATA;
    }

    @Override
    protected String getFileExt() {
        return application.hasTemplate() ? EXT_ENIGMA : EXT;
    }

    @Override
    public DataFile newDataFile(String newName) {
        // Pump files share the file class used by the injection managers.
        return new InjectionDataFile(newName, context);
    }

    @Override
    public InOutDataIO newDataIO() {
        return (application.hasTemplate()) ? new EnigmaPumpDataIO() : new PumpDataIO();
    }

    @Override
    public InOutData newData() {
        return new PumpData();
    }

}
