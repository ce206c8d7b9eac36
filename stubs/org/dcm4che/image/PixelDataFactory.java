// Stand-in for dcm4che 1.x (org.dcm4che.image.PixelDataFactory), which no registry serves:
// DicomRandomizer only asks for the instance; pixel data passes through Dataset unchanged.
package org.dcm4che.image;

public class PixelDataFactory {

    private static final PixelDataFactory instance = new PixelDataFactory();

    public static PixelDataFactory getInstance() {
        return instance;
    }
}
