// Stand-in for dcm4che 1.x (org.dcm4che.util.UIDGenerator), which no registry serves:
// hands on to PixelMed's UIDGenerator for a new DICOM UID each call.
package org.dcm4che.util;

import com.pixelmed.dicom.DicomException;

public class UIDGenerator {

    private static final UIDGenerator instance = new UIDGenerator();

    private final com.pixelmed.dicom.UIDGenerator generator = new com.pixelmed.dicom.UIDGenerator();

    public static UIDGenerator getInstance() {
        return instance;
    }

    public String createUID() {
        try {
            return generator.getAnotherNewUID();
        } catch (DicomException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
