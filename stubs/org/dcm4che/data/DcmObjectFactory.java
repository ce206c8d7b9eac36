// Stand-in for dcm4che 1.x (org.dcm4che.data.DcmObjectFactory), which no registry serves.
package org.dcm4che.data;

public class DcmObjectFactory {

    private static final DcmObjectFactory instance = new DcmObjectFactory();

    public static DcmObjectFactory getInstance() {
        return instance;
    }

    public Dataset newDataset() {
        return new Dataset();
    }
}
